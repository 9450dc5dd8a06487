/*
 * Exposes ByteArrayOutputStream's backing buffer so readers can decode it without the copy
 * toByteArray makes.
 */
package com.valberel.util;

import java.io.ByteArrayOutputStream;

/***********************************************************
 * 功能说明: 解决读取流时候的翻倍异常
 * 官方显示, byte[] toByteArray() 
        Creates a newly allocated byte array. Its size is the current size of this output stream 
        and the valid contents of the buffer have been copied into it.
 ***********************************************************/

public class MyByteArrayOutputStream extends ByteArrayOutputStream {
	public byte[] getData() {
		// The buffer may be longer than size(); only the first size() bytes hold data.
		return buf;
	}

}
