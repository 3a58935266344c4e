/*
 * Runtime-retained method annotation listing permissions in value and matching failure messages in
 * msg, as AudioService.record pairs RECORD_AUDIO with its message.
 */
package com.caldanor.cbhycp.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CMPluginPermission {
    String [] value();
    String [] msg(); //权限不足失败提示信息
}
