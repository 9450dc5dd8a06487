/*
 * Moves a file by deleting any existing target, then renaming.
 */
package com.valberel.util;

import java.io.File;

/**
 * 
 * @Description: 文件相关的工具类
 * @File: FileUtil.java
 * @Package com.valberel.util
 */
public class FileUtil {

	/**
	 * @Description: 移动文件, 目标文件存在时被替换
	 */
	public static boolean moveFile(File from, File to) {
		to.delete();
		// If the rename fails, false comes back and the old target is already gone.
		return from.renameTo(to);
	}
}
