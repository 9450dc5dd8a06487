/*
 * Stores the favorites list as a JSON array in favorities.txt in the app's internal files folder,
 * each record holding id, name, href and isSelcted. Every change reads the whole list through
 * getFavorities, rebuilds the full array text by hand and overwrites the file. The
 * isSetfavoritiesInfront flag from ConfigUtil decides how addFavorities sets selection, and the
 * list form of updateFavorities turns that flag on before writing.
 */
package com.valberel.util;

import android.content.Context;

import com.valberel.wrapper.ConfigWrapper;
import com.valberel.wrapper.FavoritiesWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @Description: 收藏夹相关的工具类
 * @File: FavoritiesUtil.java
 * @Package com.valberel.util
 */
public class FavoritiesUtil {
	private static String fileName = "favorities.txt";

	/**
	 * 
	 * @Description: 获取列表
	 * @Return: List<FavoritiesWrapper>
	 */
	public static List<FavoritiesWrapper> getFavorities(Context ctx) {
		// Null means no file or an empty file, which clearFavorities leaves behind; a file holding
		// '[]' gives an empty list instead.
		List<FavoritiesWrapper> list = null;
		try {
			String result = readFromFile(ctx, fileName);
			if (result == null || "".equals(result)) {
				return list;
			}
			// The list exists before parsing starts, so a malformed third record still returns the
			// first two.
			list = new ArrayList<FavoritiesWrapper>();
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				FavoritiesWrapper wrapper = new FavoritiesWrapper();
				wrapper.setId(jsonObject.getLong("id"));
				wrapper.setName(jsonObject.getString("name"));
				wrapper.setHref(jsonObject.getString("href"));
				wrapper.setSelcted(jsonObject.getBoolean("isSelcted"));
				list.add(wrapper);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 
	 * @Description: 获取收藏夹中的选中的数据
	 * @Return: List<FavoritiesWrapper>
	 */
	public static List<FavoritiesWrapper> getSelectedFavorities(Context ctx) {
		List<FavoritiesWrapper> list = null;
		try {
			String result = readFromFile(ctx, fileName);
			if (result == null || "".equals(result)) {
				return list;
			}
			list = new ArrayList<FavoritiesWrapper>();
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Only selected records are built; a record missing any key throws, and the
				// records gathered so far are returned.
				boolean isSelcted = jsonObject.getBoolean("isSelcted");
				if(isSelcted){
					FavoritiesWrapper wrapper = new FavoritiesWrapper();
					wrapper.setId(jsonObject.getLong("id"));
					wrapper.setName(jsonObject.getString("name"));
					wrapper.setHref(jsonObject.getString("href"));
					wrapper.setSelcted(isSelcted);
					list.add(wrapper);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 
	 * @Description: 添加收藏夹
	 * @Return: boolean
	 */
	public static boolean addFavorities(Context ctx, FavoritiesWrapper wrapper) {
		// The flag and the stored list are read first; the stored list is then written back after
		// the new entry.
		ConfigWrapper configWrapper = ConfigUtil.getConfig(ctx);
		StringBuffer sb = new StringBuffer();
		List<FavoritiesWrapper> list = getFavorities(ctx);
		// With the flag off, the new entry and the first stored one are selected and the rest
		// cleared: stored [A,B,C] become [new:true, A:true, B:false, C:false].
		if (!configWrapper.isSetfavoritiesInfront()) {
			sb.append("[");
			sb.append("{");
			sb.append("\"id\":" + wrapper.getId() + ",");
			// quote escapes quotes and backslashes so names and hrefs stay valid JSON.
			sb.append("\"name\":" + JSONObject.quote(wrapper.getName()) + ",");
			sb.append("\"href\":" + JSONObject.quote(wrapper.getHref()) + ",");
			sb.append("\"isSelcted\":true");
			sb.append("}");
			// A null list from getFavorities means only the new entry is written.
			for (int i = 0; list != null && i < list.size(); i++) {
				sb.append(",");
				FavoritiesWrapper item = list.get(i);
				sb.append("{");
				sb.append("\"id\":" + item.getId() + ",");
				sb.append("\"name\":" + JSONObject.quote(item.getName()) + ",");
				sb.append("\"href\":" + JSONObject.quote(item.getHref()) + ",");
				if (i == 0) {
					sb.append("\"isSelcted\":true");
				} else {
					sb.append("\"isSelcted\":false");
				}
				sb.append("}");
			}
			sb.append("]");
		} else {
			sb.append("[");
			sb.append("{");
			sb.append("\"id\":" + wrapper.getId() + ",");
			sb.append("\"name\":" + JSONObject.quote(wrapper.getName()) + ",");
			sb.append("\"href\":" + JSONObject.quote(wrapper.getHref()) + ",");
			sb.append("\"isSelcted\":false");
			sb.append("}");
			for (int i = 0; list != null && i < list.size(); i++) {
				sb.append(",");
				FavoritiesWrapper item = list.get(i);
				sb.append("{");
				sb.append("\"id\":" + item.getId() + ",");
				sb.append("\"name\":" + JSONObject.quote(item.getName()) + ",");
				sb.append("\"href\":" + JSONObject.quote(item.getHref()) + ",");
				sb.append("\"isSelcted\":" + item.isSelcted());
				sb.append("}");
			}
			sb.append("]");
		}
		// 设置要保存的位置
		File folder = ctx.getFilesDir();
		File file = new File(folder, fileName);
		boolean isSuccess = false;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Overwrites the file; true is returned only after write and close succeed.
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
	 * @Description: 删除收藏夹
	 * @Return: boolean
	 */
	public static boolean deleteFavorities(Context ctx, FavoritiesWrapper wrapper) {
		// Starts true and is cleared only if writing fails, so a name that matches nothing still
		// returns true.
		boolean isSuccess = true;
		List<FavoritiesWrapper> list = getFavorities(ctx);
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; list != null && i < list.size(); i++) {
			FavoritiesWrapper item = list.get(i);
			// Matches by name, not id, so every record sharing the name is removed; a null name in
			// wrapper removes nothing.
			if (item.getName().equals(wrapper.getName())) {
				continue;
			}
			// Anything after '[' means a record was already written and needs a comma; when every
			// record is skipped the file becomes '[]'.
			if (sb.length() > 1) {
				sb.append(",");
			}
			sb.append("{");
			sb.append("\"id\":" + item.getId() + ",");
			sb.append("\"name\":" + JSONObject.quote(item.getName()) + ",");
			sb.append("\"href\":" + JSONObject.quote(item.getHref()) + ",");
			sb.append("\"isSelcted\":" + item.isSelcted());
			sb.append("}");
		}
		sb.append("]");
		// 设置要保存的位置
		File folder = ctx.getFilesDir();
		File file = new File(folder, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(sb.toString().getBytes("utf-8"));
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * 
	 * @Description: 清除收藏夹
	 * @Return: boolean
	 */
	public static boolean clearFavorities(Context ctx) {
		// 设置要保存的位置
		File folder = ctx.getFilesDir();
		File file = new File(folder, fileName);
		boolean isSuccess = false;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// An empty file makes getFavorities and getSelectedFavorities return null rather than
			// an empty list.
			fos.write("".getBytes());
			fos.close();
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * 
	 * @Description: 更新收藏夹
	 * @Return: boolean
	 */
	public static boolean updateFavorities(Context ctx, List<FavoritiesWrapper> list) {
		boolean isSuccess = false;
		// The flag is saved first; if that fails, the list is not written and false is returned.
		ConfigWrapper configWrapper = ConfigUtil.getConfig(ctx);
		configWrapper.setSetfavoritiesInfront(true);
		// saveFavorities writes the full config, so the other two settings are carried over from
		// getConfig.
		boolean isSuccessOfConfig = ConfigUtil.saveFavorities(ctx, configWrapper);
		if (!isSuccessOfConfig) {
			return isSuccess;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		// list must not be null; it is used outside any try.
		for (int i = 0; i < list.size(); i++) {
			FavoritiesWrapper item = list.get(i);
			if (i != 0) {
				sb.append(",");
			}
			sb.append("{");
			sb.append("\"id\":" + item.getId() + ",");
			sb.append("\"name\":" + JSONObject.quote(item.getName()) + ",");
			sb.append("\"href\":" + JSONObject.quote(item.getHref()) + ",");
			sb.append("\"isSelcted\":" + item.isSelcted());
			sb.append("}");
		}
		sb.append("]");
		// 设置要保存的位置
		File folder = ctx.getFilesDir();
		File file = new File(folder, fileName);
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
	 * 
	 * @Description: 更新单项数据
	 * @Return: boolean
	 */
	public static boolean updateFavorities(Context ctx, FavoritiesWrapper newWrapper) {
		List<FavoritiesWrapper> list = getFavorities(ctx);
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; list != null && i < list.size(); i++) {
			FavoritiesWrapper item = list.get(i);
			// The comma depends on position only, so a replaced record keeps the array well
			// formed.
			if (i != 0) {
				sb.append(",");
			}
			// Every record with the same id is replaced; when no id matches, the file is rewritten
			// unchanged and newWrapper is not added.
			if (newWrapper.getId() == item.getId()) {
				item = newWrapper;
			}
			sb.append("{");
			sb.append("\"id\":" + item.getId() + ",");
			sb.append("\"name\":" + JSONObject.quote(item.getName()) + ",");
			sb.append("\"href\":" + JSONObject.quote(item.getHref()) + ",");
			sb.append("\"isSelcted\":" + item.isSelcted());
			sb.append("}");
		}
		sb.append("]");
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
			FileInputStream in = new FileInputStream(file);
			// Reads the whole file as UTF-8; a missing file gives null.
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
			// Only the first size() bytes of the backing buffer are written data.
			return new String(bos.getData(), 0, bos.size(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
