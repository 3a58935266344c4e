/*
 * Supplies the parts a subclass combines into an identifier: the local address packed into an int,
 * a time value fixed at class load, a shared rolling counter, two slices of the current time and a
 * separator.
 */
package com.caldanor.cbhycp.utils.id;

import java.net.InetAddress;

/**
 * UUID生成器基类，提供IP地址、JVM启动时间、当前时间和计数器几个组成部分
 *
 */
public abstract class UUIDGenerator implements IdentifierGenerator {

    private static final int IP;

    /**
     * Milliseconds shifted right by 8 bits, so in units of 256 ms, then truncated to int.
     */
    private static final int JVM = (int) (System.currentTimeMillis() >>> 8);

    private static short counter = 0;

    static {
        int ipadd;
        try {
            byte[] bytes = InetAddress.getLocalHost().getAddress();
            ipadd = (bytes[0] << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
        } catch (Exception e) {
            ipadd = 0;
        }
        IP = ipadd;
    }

    /**
     * 本机IP地址（取不到时为0）
     */
    protected int getIP() {
        return IP;
    }

    /**
     * 类加载时间，区分同一台机器上的不同JVM
     */
    protected int getJVM() {
        return JVM;
    }

    /**
     * 计数器，0到32767循环，同一毫秒内区分多次调用
     */
    protected short getCount() {
        synchronized (UUIDGenerator.class) {
            // After 32767 is returned, the post-increment wraps the short to -32768, so the next
            // call resets it to 0.
            if (counter < 0) {
                counter = 0;
            }
            return counter++;
        }
    }

    /**
     * 当前时间的高16位
     */
    protected short getHiTime() {
        return (short) (System.currentTimeMillis() >>> 32);
    }

    /**
     * 当前时间的低32位
     */
    protected int getLoTime() {
        return (int) System.currentTimeMillis();
    }

    /**
     * 各部分之间的分隔符，为空时整串为32位十六进制
     */
    protected String getSeparator() {
        return "";
    }
}
