/*
 * Reads a string from a JSONObject, giving an empty string instead of throwing when the key is
 * missing.
 */
package com.valberel.util;

import org.json.JSONObject;

public class JSONObjectUtil {
	/**
	 * 
	 * @Description: 以异常的形式参数一些可能报错的代码
	 * @Return: String
	 */
	public static String get(JSONObject jsonObject, String key) {
		String result = "";
		try {
			result = jsonObject.getString(key);
		} catch (Exception e) {
		}
		return result;
	}
}
