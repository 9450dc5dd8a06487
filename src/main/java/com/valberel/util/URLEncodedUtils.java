/*
 * Wraps URLEncoder for form encoding: spaces become + and reserved characters become %XX of their
 * bytes in the given encoding, so & gives %26.
 */
package com.valberel.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 
 * @Description: url编码的工具类
 * @File: URLEncodedUtils.java
 * @Package com.valberel.util
 */
public class URLEncodedUtils {

	public static String encode(String content, String encoding) throws UnsupportedEncodingException {
		return URLEncoder.encode(content, encoding);
	}
}
