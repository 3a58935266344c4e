/*
 * Null and blank checks for strings and lists, a numeric comparison of two strings, and a check
 * that a string's length lies strictly between two bounds.
 */
package com.caldanor.cbhycp.utils;

import java.util.List;

public class StringUtil {	
	/**
	 * 转化为空字符串
	 * **/
	public static String ParseNull(String value) {
		// Null or whitespace-only input becomes the empty string; any other value is returned
		// untrimmed.
		if (value == null || "".equals(value.trim())) {
			value = "";
		}
		return value.toString();
	}
	
	/**
	 * 判断字符串是否为空返回boolean
	 * **/
	public static boolean isEmpty(String str) {
		boolean bool = false;
		if(str == null || str.trim().length()==0){
			bool = true;
		}
		return bool;
	}
	public static boolean isEmptyForList(List<? extends Object> listResult) {
		boolean bool = false;
		if(listResult == null || listResult.isEmpty() || listResult.size()==0){
			bool = true;
		}
		return bool;
	}
    /**
     * 
     * @param firStr 第一个数字字符串
     * @param secStr 第二个数字字符串
     * @param ifequal 相等的时候是否通过(true代表通过) 
     * @return 任一为空时返回true，无法解析时返回false
     */
    public static boolean isBigger(String firStr, String secStr, boolean ifequal) {
        // If either string is empty, the method returns true without parsing.
        if (!StringUtil.isEmpty(firStr)
                && !StringUtil.isEmpty(secStr)) {
            int equalResult = -10000;
            try {
                Double fir = Double.valueOf(firStr);
                // Double.compareTo ranks NaN above every number, so isBigger("NaN", "1", false) is
                // true, and isBigger("2", "2", false) is false.
                equalResult = fir.compareTo(Double.valueOf(secStr));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (equalResult > 0) {
                return true;
            } else if (equalResult == 0) {
                return ifequal;
            } else {
                return false;
            }
        }
        return true;
    }
    public static boolean  CheckStringSize(String str,int intBegin,int intEnd)
	{
		boolean ret=false;
		if(null==str)
		{
			ret=false;
		}else {
			// Both bounds are exclusive: "abc" passes with (0, 5) but fails with (3, 5).
			if((str.toString().length()>intBegin)&&(str.toString().length()<intEnd))
			{
				ret=true;
			}else{
				ret=false;
			}
		}		
		return ret;
	}
}
