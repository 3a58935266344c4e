/*
 * Defines the result codes the fingerprint plugin returns, each pairing a string key sent to
 * callers with a Chinese description used as the reply message.
 */
package com.caldanor.cbhycp.plugins.fingerprint;

/**
 * 指纹校验常量
 */

public class FingerprintConstant {

    public enum RETCODE {

        SUCCESS("1", "认证成功"),
        FAILE("0", "认证失败"),
        UNSUPPORT("2", "设备不支持"),
        DISABLE("3", "设备未开启指纹识别"),
        DOING("4", "正在认证"),
        FAILETOOMUCH("5", "失败次数过多"),
        ERROR("9", "未知错误");


        private String key;
        private String value;

        RETCODE(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
