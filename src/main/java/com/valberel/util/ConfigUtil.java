/*
 * Persists three app settings as a JSON object in config.txt in the app's internal files folder.
 * getConfig reads the text through readFromFile and readInputStreamToBytes and fills a
 * ConfigWrapper, keeping the wrapper's defaults when the file is missing, empty or unreadable.
 * saveConfig and saveFavorities both overwrite the file with the same three keys.
 */
package com.valberel.util;

import android.content.Context;

import com.valberel.wrapper.ConfigWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 
 * @Description: 配置相关的工具类
 * @File: ConfigUtil.java
 * @Package com.valberel.util
 */
public class ConfigUtil {
	private static String fileName = "config.txt";

	/**
	 * @Description: 获取配置
	 * @Return: ConfigWrapper
	 */
	public static ConfigWrapper getConfig(Context ctx) {
		ConfigWrapper wrapper = new ConfigWrapper();
		try {
			String result = readFromFile(ctx, fileName);
			if (result == null || "".equals(result)) {
				return wrapper;
			}
			JSONObject jsonObj = new JSONObject(result);
			// Keys are read in order and a missing one throws, so earlier fields keep their parsed
			// values: if only notpromptVersion is absent, both flags are still set.
			wrapper.setSetfavoritiesInfront(jsonObj.getBoolean("isSetfavoritiesInfront"));
			wrapper.setShowGuide(jsonObj.getBoolean("isShowGuide"));
			wrapper.setNotpromptVersion(jsonObj.getInt("notpromptVersion"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return wrapper;
	}

	/**
	 * 
	 * @Description: 保存配置
	 * @Return: boolean
	 */
	public static boolean saveConfig(Context ctx, ConfigWrapper wrapper) {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		// Booleans and the int are written unquoted, which is valid JSON for these types.
		sb.append("\"isSetfavoritiesInfront\":" + wrapper.isSetfavoritiesInfront() + ",");
		sb.append("\"isShowGuide\":" + wrapper.isShowGuide() + ",");
		sb.append("\"notpromptVersion\":" + wrapper.getNotpromptVersion());
		sb.append("}");
		// 设置要保存的位置
		File folder = ctx.getFilesDir();
		File file = new File(folder, fileName);
		boolean isSuccess = false;
		try {
			// Opening the stream truncates the file, and true is returned only after the write and
			// close succeed.
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(sb.toString().getBytes("utf-8"));
			fos.close();
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * 
	 * @Description: 保存收藏夹
	 * @Return: boolean
	 */
	public static boolean saveFavorities(Context ctx, ConfigWrapper wrapper) {
		// Writes exactly what saveConfig writes; FavoritiesUtil.updateFavorities calls this one.
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"isSetfavoritiesInfront\":" + wrapper.isSetfavoritiesInfront() + ",");
		sb.append("\"isShowGuide\":" + wrapper.isShowGuide() + ",");
		sb.append("\"notpromptVersion\":" + wrapper.getNotpromptVersion());
		sb.append("}");
		// 设置要保存的位置
		File folder = ctx.getFilesDir();
		File file = new File(folder, fileName);
		boolean isSuccess = false;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(sb.toString().getBytes("utf-8"));
			fos.close();
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * 功能描述：从文件读取数据
	 * 
	 * @param fileName
	 * @return
	 */
	private static String readFromFile(Context ctx, String fileName) {
		String result = null;
		try {
			// 指定要读取的文件
			File folder = ctx.getFilesDir();
			File file = new File(folder, fileName);
			// A missing file throws here and yields null, which getConfig treats like an empty
			// file.
			FileInputStream in = new FileInputStream(file);
			result = readInputStreamToBytes(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 好处：可以动态的开辟内存空间，可以不要一开始就用到的引用所存的垃圾回收
	 * 
	 * @param in
	 * @return
	 */
	private static String readInputStreamToBytes(InputStream in) {
		try {
			MyByteArrayOutputStream bos = new MyByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int len = 0;
			while ((len = in.read(bytes)) != -1) {
				bos.write(bytes, 0, len);
			}
			in.close();
			bos.close();
			// getData returns the whole backing buffer, which can be longer than what was written,
			// so only the first size() bytes are decoded.
			return new String(bos.getData(), 0, bos.size(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
