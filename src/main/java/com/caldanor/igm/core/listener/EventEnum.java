/*
 * Lists the named events the app can raise, each bound to a string such as "network:online", and
 * lets callers test whether a string matches any of them.
 */
package com.caldanor.igm.core.listener;

import android.text.TextUtils;

/**
 * 事件名
 * @file EventEnum.java
 * @brief EventEnum
 */
public enum EventEnum {
  
	/**
	 * 网络在线
	 */
	networkOnline("network:online"),
	
	/**
	 * 网络离线
	 */
	networkOffline("network:offline"),
	
	/**
	 * 返回键按下
	 */
	backdown("buttondown:back"),
	
	/**
	 * home键按下
	 */
	homedown("buttondown:home"),
	
	/**
	 * session超时
	 */
	sessiontimeout("sessiontimeout"),
	
	/**
	 * 账号在其他地方登录
	 */
	otherLogin("otherLogin");
	
    private String name;

    private EventEnum(String name){
        this.name=name;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Compares against the bound strings, not the constant names, so "backdown" gives false and
     * "buttondown:back" gives true; null or empty input returns false before the loop.
     */
    public static boolean isSupport(String name) {
        if(TextUtils.isEmpty(name)) {
            return false;
        }
        EventEnum[] eventEnums = EventEnum.values();
        for(EventEnum event : eventEnums) {
            if(event.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
    
}
