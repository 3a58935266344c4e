package com.caldanor.cbhycp.utils.id;

import java.io.Serializable;

/**
 * This id generator generates the string result which is a combination
 * of the IP address,current time and an out counter of the JVM.<br>
 * 
 * <b>Note</b>:This id generator can only be call about 32767 times in one
 * milli second<br>
 * 
 */
public class UUIDHexGenerator extends UUIDGenerator {

    public UUIDHexGenerator() {
        super();
    }

    /**
     * 处理整数
     * 
     * @param value 整数
     * @return 字符串
     */
    protected String format(int value) {
        String rtn = Integer.toHexString(value);
        StringBuffer sb = new StringBuffer("00000000");
        sb.replace(8 - rtn.length(), 8, rtn);
        return sb.toString();
    }

    /**
     * 处理短整数
     * 
     * @param value 整数
     * @return 字符串
     */
    protected String format(short value) {
        String rtn = Integer.toHexString(value);
        StringBuffer sb = new StringBuffer("0000");
        sb.replace(4 - rtn.length(), 4, rtn);
        return sb.toString();
    }

    /**
     * Unique across JVMs on this machine (unless they load this class
     * in the same quater second - very unlikely)
     */
    @Override
    public Serializable generate() {
        StringBuffer buf = new StringBuffer(36);
        buf.append(format(getIP())).append(getSeparator()).append(
                format(getJVM())).append(getSeparator()).append(
                format(getHiTime())).append(getSeparator()).append(
                format(getLoTime())).append(getSeparator()).append(
                format(getCount()));
        buf.toString();
        return buf.toString();
    }
}
