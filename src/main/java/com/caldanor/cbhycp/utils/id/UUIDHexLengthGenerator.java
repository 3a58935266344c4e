/*
 * Builds identifiers from the values UUIDGenerator supplies, formats each as hex and joins them
 * with its separator, then fits the result to a configured length. generate increments a static
 * counter and assembles the full string. processLength then either cuts characters from the front
 * or prepends a separator plus a hex prefix that random derives from the clock, the counter and
 * getCount.
 */
package com.caldanor.cbhycp.utils.id;

import java.io.Serializable;

/**
 * 指定长度的标识符产生器
 *
 */
public class UUIDHexLengthGenerator extends UUIDGenerator {

    /**
     * The counter is shared by all instances, incremented on each generate, and added to the clock
     * value in random's prefix.
     */
    private static int mycount = 0;

    /**
     * The target length in characters. At 32 the assembled string is returned unchanged.
     */
    private int length = 32;

    public UUIDHexLengthGenerator() {
        super();
    }

    /**
     * 获得长度
     * 
     * @return 长度
     */
    public int getLength() {
        return length;
    }

    /**
     * 设置长度
     * 
     * @param length 长度
     */
    public void setLength(int length) {
        this.length = length;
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
        // Left-pads to eight hex digits, so 255 becomes "000000ff".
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
        // Left-pads to four hex digits, so 26 becomes "001a".
        sb.replace(4 - rtn.length(), 4, rtn);
        return sb.toString();
    }

    /**
     * 生成超出32位部分的前缀字符串
     * 
     * @param length 负数，其绝对值为前缀长度
     * @return 字符串
     */
    protected String random(int length) {
        long timenow = System.currentTimeMillis();

        String value = Long.toHexString(UUIDHexLengthGenerator.mycount + timenow);
        StringBuffer sb = new StringBuffer();

        // The argument is negative, so this loop fills the buffer with |length| zeros for the
        // replaces below.
        for (int i = length; i < 0; i++) {
            sb.append("0");
        }
        length = -length;
        if (length < 8) {
            // A prefix shorter than 8 takes the last |length| hex digits of counter plus time.
            sb.replace(0, length, value.substring(value.length() - length));
        }else if (length > 16) {
            // Above 16, only the first 16 places are filled, 8 from time and 8 from time plus
            // getCount. For 20, the last four stay "0000".
            sb.replace(0, 8, value.substring(value.length() - 8));
            
            value = Long.toHexString(UUIDHexLengthGenerator.mycount + timenow + this.getCount());
            sb.replace(8, 16, value.substring(value.length() - 8));
        }else{
            // From 8 to 16, the first 8 digits come from time and the rest from a second sum that
            // adds getCount and time/10000.
            sb.replace(0, 8, value.substring(value.length() - 8));

            value = Long.toHexString(UUIDHexLengthGenerator.mycount + timenow+ getCount() + timenow
                            / 10000L);
            sb.replace(8, length, value.substring(value.length() - length + 8));
        }

        return sb.toString();
    }

    /**
     * Unique across JVMs on this machine (unless they load this class
     * in the same quater second - very unlikely)
     */
    @Override
    public Serializable generate() {
        UUIDHexLengthGenerator.mycount++;
        StringBuffer buf = new StringBuffer(36);
        buf
                .append(format(getIP()))
                .append(getSeparator())
                .append(format(getJVM()))
                .append(getSeparator())
                .append(format(getHiTime()))
                .append(getSeparator())
                .append(format(getLoTime()))
                .append(getSeparator())
                .append(format(getCount()));
        buf.toString();
        return this.processLength(buf);
    }

    /**
     * 处理长度
     * 
     * @param buf StringBuffer
     * @return 字符串
     */
    private String processLength(StringBuffer buf) {
        if (this.getLength() != 32) {
            // Lengths are counted in characters of the joined string, separators included. For
            // length 20, len is 12 and 12 leading characters are deleted. For 40, len is -8, so an
            // 8-character prefix and a separator go in front.
            int len = 32 - this.getLength();
            if (len > 0) {
                buf.delete(0, len);
            }else{
                buf.insert(0, this.getSeparator());
                buf.insert(0, this.random(len));
            }
        }
        return buf.toString();
    }
}
