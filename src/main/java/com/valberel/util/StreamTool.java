/*
 * Drains an input stream into a byte array in 1 KB reads, closes the stream, and returns null if
 * reading fails.
 */
package com.valberel.util;

import java.io.InputStream;

/***********************************************************
 * 功能说明: 流的工具类
 ***********************************************************/

public class StreamTool {
	/**
	 * @Description: 从流当中获取字节码数组
	 * @param in 输入流
	 * @return 输入流对应的字节码数组
	 */
	public byte[] readInputStreamToBytes(InputStream in) {
		try {
			MyByteArrayOutputStream bos = new MyByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int len = 0;
			while ((len = in.read(bytes)) != -1) {
				bos.write(bytes, 0, len);
			}
			in.close();
			bos.close();
			// toByteArray copies exactly size() bytes, so no spare buffer capacity is returned.
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
