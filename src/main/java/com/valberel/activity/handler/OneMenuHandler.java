/*
 * Builds a menu tree up to three levels deep from a JSON config kept under the app's files folder,
 * shows one top-level entry's children in the sliding menu, and refreshes that config from a web
 * service in the background. createMenus loads and parses the local file into innerMenuList, fills
 * the sliding menu, then calls updateMenus. The worker thread in updateMenus writes the server
 * JSON over config.txt, compares it with innerMenuList, downloads icons when something differs,
 * and posts to a Handler that reloads the file and rebuilds the menu. innerMenuList is the state
 * shared by isNeedUpdate, swidthProducts and the refresh path, and clicks on menu items load their
 * href into the WebView.
 */
package com.valberel.activity.handler;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.valberel.R;
import com.valberel.activity.OneMenuActivity;
import com.valberel.util.BitmapUtil;
import com.valberel.util.JSONObjectUtil;
import com.valberel.util.MyByteArrayOutputStream;
import com.valberel.util.Parameters;
import com.valberel.util.WebserviceUtil;
import com.valberel.view.slidingMenu.MenuWrapper;
import com.valberel.view.slidingMenu.MySlidingMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneMenuHandler {

	private OneMenuActivity activity;
	private MySlidingMenu mySlidingMenu;
	private WebView webview;
	private ImageView lenovoProsBtn;
	private ImageView thinkProsBtn;

	/**
	 * 内存菜单
	 */
	private List<InnerMenu> innerMenuList;

	/**
	 * Only stores the views and activity; nothing is read or built until createMenus is called.
	 */
	public OneMenuHandler(OneMenuActivity activity, MySlidingMenu mySlidingMenu, WebView webview,
			ImageView lenovoProsBtn, ImageView thinkProsBtn) {
		this.activity = activity;
		this.mySlidingMenu = mySlidingMenu;
		this.webview = webview;
		this.lenovoProsBtn = lenovoProsBtn;
		this.thinkProsBtn = thinkProsBtn;
	}

	/**
	 * innerMenuList must be assigned before updateMenus starts, because the worker thread compares
	 * the server list against it; a missing or unreadable config leaves the list empty and the
	 * menu blank.
	 */
	public void createMenus() {
		// 读取本地配置文件.
		String json = loadConfig();

		// 解析.
		List<InnerMenu> list = new ArrayList<InnerMenu>();
		// parseJson catches its own errors, so a broken file yields whatever entries were parsed
		// before the failure.
		parseJson(list, json);

		// 交给内存.
		innerMenuList = list;

		// 显示think的菜单.
		addToSlidingMenu(innerMenuList, "ThinkProducts");

		// 更新菜单.
		updateMenus();
	}

	/**
	 * 更新菜单后, 刷新界面.
	 */
	private void refreshMenus() {
		// 读取本地配置文件.
		String json = loadConfig();

		// 解析.
		List<InnerMenu> list = new ArrayList<InnerMenu>();
		// Rereads config.txt, which the worker thread has just overwritten with the server JSON,
		// so the rebuilt menu reflects the new data.
		parseJson(list, json);

		// 交给内存.
		innerMenuList = list;

		// 显示think的菜单.
		// 由于lenovo的按钮是默认隐藏的, 所以第一次运行不会显示.
		if (mySlidingMenu.getWidth() > 10) {
			// The other product button is shown only when the sliding menu is wider than 10
			// pixels, while the button for the entry about to be listed is hidden.
			lenovoProsBtn.setVisibility(View.VISIBLE);
		}
		thinkProsBtn.setVisibility(View.GONE);
		// The view always returns to the fixed default top-level entry after an update, whatever
		// entry the user had selected.
		activity.setCurrentProducts("think");
		swidthProducts("ThinkProducts");
	}

	/**
	 * 读取本地配置文件内容, 不存在时从assets复制一份.
	 */
	private String loadConfig() {

		// Stays null if any file or asset step throws, which callers pass on to parseJson.
		String content = null;

		try {
			// 判断本地有没有image存储空间.
			File rootFolder = activity.getFilesDir();
			File menuFolder = new File(rootFolder, "menus");
			// Seeding from assets happens only when the menus folder is absent; if the folder
			// exists but config.txt does not, the read below throws and null is returned.
			if (!menuFolder.exists()) {
				// 创建文件夹/menus/images
				menuFolder.mkdir();
				File imagesFolder = new File(menuFolder, "images");
				imagesFolder.mkdir();

				// 创建/menus/config.txt文件.
				File config = new File(menuFolder, "config.txt");
				OutputStream outputStream = new FileOutputStream(config);
				InputStream inputStream = activity.getAssets().open("menus/config.txt");
				byte[] b = new byte[1024];
				int len = inputStream.read(b);
				while (len > 0) {
					outputStream.write(b, 0, len);
					len = inputStream.read(b);
				}
				outputStream.flush();
				inputStream.close();
				outputStream.close();
			}

			// 读取json.
			File config = new File(menuFolder, "config.txt");
			FileInputStream fileInputStream = new FileInputStream(config);
			MyByteArrayOutputStream byteArrayOutputStream = new MyByteArrayOutputStream();
			{
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = fileInputStream.read(buffer)) != -1) {
					byteArrayOutputStream.write(buffer, 0, len);
				}
			}
			fileInputStream.close();
			byteArrayOutputStream.close();
			// Decoding is bounded by size() so only the bytes actually written are turned into the
			// UTF-8 string.
			content = new String(byteArrayOutputStream.getData(), 0, byteArrayOutputStream.size(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return content;

	}

	/**
	 * 连接webservice, 检查菜单是否需要更新. 如果需要更新, 开始线程下载内容.
	 */
	private void updateMenus() {

		// Created on the thread that calls updateMenus, so handleMessage, and with it refreshMenus
		// and the toast, run on that thread rather than on the worker.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 刷新界面.
				OneMenuHandler.this.refreshMenus();

				// 气泡提示.
				Toast toast = Toast.makeText(activity, "menu updated", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 80);
				toast.show();
			}
		};

		// Order on the worker: fetch, validate the JSON, overwrite config.txt, compare with
		// memory, download icons, then notify; any exception skips the remaining steps.
		new Thread() {
			public void run() {
				try {
					// 连接到服务器.
					String json = WebserviceUtil.getMenus(activity);
					// 如果取到json串, 则为true
					if (json != null && !json.equals("")) {
						// 把json串取出来和本地比.
						List<InnerMenu> list = new ArrayList<InnerMenu>();
						// Throws on an answer that is not menu JSON, so config.txt is kept.
						new JSONArray(json);
						parseJson(list, json);

						// 写入本地配置文件
						File rootFolder = activity.getFilesDir();
						File menuFolder = new File(rootFolder, "menus");
						File config = new File(menuFolder, "config.txt");
						// The file is rewritten whenever valid JSON arrives, even if the
						// comparison below finds no change.
						OutputStream outputStream = new FileOutputStream(config);
						byte[] b = json.getBytes();
						outputStream.write(b, 0, b.length);
						outputStream.flush();
						outputStream.close();

						// 比较线上数据和本地数据.
						// 如果不相同返回true.
						boolean needUpdate = isNeedUpdate(list);
						// The message is sent only after every icon download has finished, so the
						// rebuilt menu finds the new images on disk.
						if (needUpdate) {
							// 开始下载.
							downloadImages(list);
							// 刷新界面.
							handler.sendMessage(new Message());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * 开始下载.
	 * 
	 * @param list
	 */
	private void downloadImages(List<InnerMenu> list) {
		// 如果download内容为空, 直接返回.
		if (list.size() == 0) {
			return;
		}

		// 下载图标到本地.
		File rootFolder = activity.getFilesDir();
		File menuFolder = new File(rootFolder, "menus");
		File imagesFolder = new File(menuFolder, "images");
		// Only level-two and level-three icons are fetched; img_url on top-level entries is not
		// downloaded.
		for (InnerMenu product : list) {
			for (int i = 0; product.childs != null && i < product.childs.size(); i++) {
				InnerMenu twoLevel = product.childs.get(i);
				downloadImagesItem(twoLevel, imagesFolder);
				// 如果第三层不为空
				if (twoLevel.childs != null && twoLevel.childs.size() != 0) {
					for (InnerMenu third : twoLevel.childs) {
						downloadImagesItem(third, imagesFolder);
					}
				}
			}
		}
	}

	/**
	 * 下载图标, 并存入设备中.
	 * 
	 * @param item
	 * @param imagesFolder
	 */
	private void downloadImagesItem(InnerMenu item, File imagesFolder) {

		if (item.img_url == null || item.img_url.equals("")) {
			return;
		}

		try {
			URL url = new URL(Parameters.domain + "/" + item.img_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// A 15-second connect timeout is set on each icon request.
			conn.setConnectTimeout(15 * 1000);
			conn.setRequestMethod("GET");
			// A non-200 response writes no file and is not retried, so createBitmap falls back to
			// the bundled asset.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();

				String fileName = item.img_url;
				// 创建图标. 此处没写目录创建, 因为这个目录上面已经有了.
				int index1;
				int index2;
				index1 = fileName.lastIndexOf("/");
				index2 = fileName.lastIndexOf("\\");
				// The name after whichever separator comes last is kept: "icons/a/b.png" gives
				// index1 5, index2 -1, so "b.png"; "a\\b.png" gives index1 -1, index2 1, so
				// "b.png"; with no separator the name is unchanged. createBitmap derives the same
				// name.
				if (index1 >= index2 && index1 != -1) {
					// 如果有/并且/在后
					fileName = fileName.substring(index1 + 1);
				} else if (index2 != -1) {
					// 如果有\而且\在后
					fileName = fileName.substring(index2 + 1);
				}
				// 上面的工作已经使这个文件只出现了名称.
				File file = new File(imagesFolder, fileName);
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = inputStream.read(buffer);
				while (len != -1) {
					fileOutputStream.write(buffer, 0, len);
					len = inputStream.read(buffer);
				}
				// 最后工作
				fileOutputStream.flush();
				fileOutputStream.close();
				inputStream.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 外部发来一个目录list, 和内部的目录list做相比.
	 * 
	 * @param list
	 * @return
	 */
	private boolean isNeedUpdate(List<InnerMenu> list) {

		// 如果目录为空, 直接返回.
		if (list == null || list.size() == 0) {
			return false;
		}

		for (InnerMenu product : list) {

			if (product.childs == null || product.childs.size() == 0) {
				continue;
			}

			for (InnerMenu twoLevel : product.childs) {
				// 取出对应位置的innerMenu
				InnerMenu iim = getInnerMenuByName(twoLevel.name, innerMenuList);
				if (!equalInnerMenu(twoLevel, iim)) {
					// 如果不相等, 结束
					return true;
				}

				if (twoLevel.childs != null && twoLevel.childs.size() != 0) {
					for (InnerMenu thirdLevle : twoLevel.childs) {
						InnerMenu iThirdLevle = getInnerMenuByName(thirdLevle.name, innerMenuList);
						if (!equalInnerMenu(thirdLevle, iThirdLevle)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * 在目录中查找一个目录.
	 * 
	 * @param name
	 * @param list
	 * @return
	 */
	private InnerMenu getInnerMenuByName(String name, List<InnerMenu> list) {

		// 如果目录为空, 直接返回.
		if (list == null || list.size() == 0) {
			return null;
		}

		for (InnerMenu product : list) {

			if (product.name != null && product.name.equals(name)) {
				return product;
			}

			if (product.childs == null || product.childs.size() == 0) {
				continue;
			}

			for (InnerMenu twoLevle : product.childs) {
				if (twoLevle.name != null && twoLevle.name.equals(name)) {
					return twoLevle;
				}

				if (twoLevle.childs != null && twoLevle.childs.size() != 0) {
					for (InnerMenu thirdLevle : twoLevle.childs) {
						if (thirdLevle.name != null && thirdLevle.name.equals(name)) {
							return thirdLevle;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * 判断文件夹是否相同.
	 * 
	 * @param one
	 * @param two
	 * @return
	 */
	private boolean equalInnerMenu(InnerMenu one, InnerMenu two) {
		// Fields are compared only when set on the first argument, in the order name, img_url,
		// href, bgColor; for example one.href null and two.href "x" still count as equal.
		boolean returnBool = true;
		if (one == null && two == null) {
			returnBool = true;
		} else if (one != null && two == null) {
			returnBool = false;
		} else if (one == null && two != null) {
			returnBool = false;
		} else {
			if (one.name != null && !one.name.equals(two.name)) {
				returnBool = false;
			} else if (one.img_url != null && !one.img_url.equals(two.img_url)) {
				returnBool = false;
			} else if (one.href != null && !one.href.equals(two.href)) {
				returnBool = false;
			} else if (one.bgColor != null && !one.bgColor.equals(two.bgColor)) {
				returnBool = false;
			} else {
				returnBool = true;
			}
		}

		return returnBool;
	}

	/**
	 * 读取json配置内容.
	 * 
	 * @param list
	 * @param json
	 * @return
	 */
	private List<InnerMenu> parseJson(List<InnerMenu> list, String json) {

		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				// An element that is not a JSON object throws here and ends parsing, keeping
				// entries already added.
				JSONObject obj = (JSONObject) arr.get(i);

				// get properties.
				String name = JSONObjectUtil.get(obj, "name");
				String img_url = JSONObjectUtil.get(obj, "img_url");
				String href = JSONObjectUtil.get(obj, "href");
				String bgColor = JSONObjectUtil.get(obj, "bgColor");

				// 没有背景色时使用默认红色.
				if (bgColor.equals("")) {
					bgColor = "ffDA291E";
				}

				// 子菜单.
				String childs = JSONObjectUtil.get(obj, "childs");

				List<InnerMenu> childWrapper = null;
				if (!"".equals(childs)) {
					childWrapper = new ArrayList<InnerMenu>();
					parseJson(childWrapper, childs);
				}

				InnerMenu wrapper = new InnerMenu(name, img_url, href, bgColor, childWrapper);
				list.add(wrapper);
			}

			return list;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 改变左边栏目产品类型.
	 * 
	 * @param productsName
	 */
	public void swidthProducts(String productsName) {

		// Clears the existing items first so the new entry's children are not appended to the old
		// ones, then redraws.
		mySlidingMenu.reset();

		addToSlidingMenu(innerMenuList, productsName);

		mySlidingMenu.invalidate();
	}

	/**
	 * 把内存中的菜单列表解析出来放入设置中.
	 * 
	 * @param wrappers
	 * @param productsName
	 */
	private void addToSlidingMenu(List<InnerMenu> wrappers, String productsName) {

		// InnerMenus是目录
		List<InnerMenu> thinkProducts = null;

		// oneInnerMenu是一级菜单, thinkProducts是二级菜单列表.
		InnerMenu oneInnerMenu = null;
		// Uses the first top-level entry whose name matches; if none matches, the menu stays
		// empty.
		for (int i = 0; i < wrappers.size(); i++) {
			if (wrappers.get(i).name.equals(productsName)) {
				oneInnerMenu = wrappers.get(i);
				break;
			}
		}

		if (oneInnerMenu != null) {

			// 取所有二级菜单.
			thinkProducts = oneInnerMenu.childs;

			// 解析目录, 填充到slidingMenu里.
			for (int i = 0; thinkProducts != null && i < thinkProducts.size(); i++) {

				// 取出一个二级菜单
				final InnerMenu innerWrapper = thinkProducts.get(i);

				// 准备slidingWrapper.
				final List<MenuWrapper> outMenuChilds = new ArrayList<MenuWrapper>();
				MenuWrapper outMenu = new MenuWrapper();
				outMenu.bgColor = activity.getResources().getColor(R.color.color_DA291E);
				outMenu.text = innerWrapper.name;
				// Expects eight hex digits with alpha first: "ffDA291E" parses to the long
				// 0xFFDA291E, and the int cast keeps those 32 bits as an opaque ARGB colour.
				long bgColor = Long.parseLong(innerWrapper.bgColor, 16);
				outMenu.bgColor = (int) bgColor;
				outMenu.image = createBitmap(innerWrapper.img_url);

				// A level-two entry with an empty href gets no click listener, while every
				// level-three entry gets one.
				if (!innerWrapper.href.equals("")) {
					outMenu.onClickListener = new MySlidingMenu.MyOnClickListener() {
						@Override
						public void onClick(View view) {
							// webview显示
							OneMenuHandler.this.webview.loadUrl(innerWrapper.href);
						}
					};
				}

				for (int j = 0; innerWrapper.childs != null && j < innerWrapper.childs.size(); j++) {
					final InnerMenu innerChild = innerWrapper.childs.get(j);

					MenuWrapper outMenuChild = new MenuWrapper();
					long bgColor2 = Long.parseLong(innerChild.bgColor, 16);
					outMenuChild.bgColor = (int) bgColor2;
					// Closes the sliding menu before loading the page.
					outMenuChild.onClickListener = new MySlidingMenu.MyOnClickListener() {
						@Override
						public void onClick(View view) {
							// 点击其他产品.
							// 上滑
							OneMenuHandler.this.activity.closeSliding(thinkProsBtn);
							// webview显示
							OneMenuHandler.this.webview.loadUrl(innerChild.href);
						}
					};
					outMenuChild.text = innerChild.name;

					outMenuChilds.add(outMenuChild);
				}

				// One menu row per level-two entry with its level-three entries as children; any
				// deeper levels are not shown.
				mySlidingMenu.addMenu(outMenu, outMenuChilds);
			}
		}
	}

	/**
	 * 生成图标.
	 * 
	 * @param href
	 * @return
	 */
	private Bitmap createBitmap(String href) {
		try {
			if (href == null || href.equals("")) {
				return null;
			}

			String fileName = href;
			// 获得图标位置
			int index;
			// substring keeps the separator itself, which the replace calls then strip: "a/b.png"
			// becomes "/b.png", then "b.png".
			index = Math.max(href.lastIndexOf("/"), href.lastIndexOf("\\"));
			if (index != -1) {
				fileName = fileName.substring(index);
			}
			fileName = fileName.replace("\\", "").replace("/", "");

			// 判断文件在不在.
			InputStream inputStream = null;
			File rootFolder = activity.getFilesDir();
			String filePath = "menus/images/" + fileName;
			File file = new File(rootFolder, filePath);
			// A downloaded icon takes precedence over the bundled asset; if neither exists, the
			// open throws and the item gets no image.
			if (file.exists()) {
				inputStream = new FileInputStream(file);
			} else {
				inputStream = activity.getAssets().open("menus/images/" + fileName);
			}

			Bitmap bitmap = BitmapUtil.createBitmap(activity, inputStream);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * webview内部历史返回.
	 */
	public void webviewGoBack() {
		// Back navigation stays inside the WebView history until it is exhausted, and only then
		// closes the activity with its exit animation.
		if (webview.canGoBack()) {
			// 如果有返回记录, 则内部返回.
			webview.goBack();
		} else {
			// 如果没有返回记录, 结束当前界面.
			activity.finish();
			activity.overridePendingTransition(R.anim.othertomain_enter, R.anim.othertomain_exit);
		}
	}

	/**
	 * One node of the menu tree; childs is null when the JSON gave no children, which every
	 * traversal checks before iterating.
	 */
	private class InnerMenu {

		public String name;
		public String img_url;
		public String href;
		public String bgColor;

		public List<InnerMenu> childs;

		public InnerMenu(String name, String img_url, String href, String bgColor, List<InnerMenu> childs) {
			super();
			this.name = name;
			this.img_url = img_url;
			this.href = href;
			this.bgColor = bgColor;
			this.childs = childs;
		}
	}

}
