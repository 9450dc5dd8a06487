/*
 * Fetches JSON strings from a SOAP 1.2 service. Each public method has readSoap load the request
 * template webservice/soap12.xml from assets with the operation name filled in. sendSoap posts it
 * to Parameters.webservice, and parseSoap pulls the text of the element named after the operation
 * plus 'Result' from the reply. Any exception yields null; a non-200 reply yields an empty string.
 */
package com.valberel.util;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

/***********************************************************
 * 功能说明: 调用webservice的工具类
 ***********************************************************/

public class WebserviceUtil {
	/**
	 * 
	 * @Description: 获取菜单信息
	 * @param context 上下文
	 * @return 菜单的json数据
	 */
	public static String getMenus(Context context){
		String result = null;
		try {
			// A null template makes sendSoap throw on getBytes, which is caught and turned into
			// null.
			result = readSoap(context, "GetVALBERELMenuJSONString");
			result = sendSoap(result, "GetVALBERELMenuJSONStringResult");
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * 
	 * @Description: 获取pdf
	 * 
	 */
	public static String getPdfs(Context context){
		String result = null;
		try {
			result = readSoap(context, "GetBooksJSONString");
			result = sendSoap(result, "GetBooksJSONStringResult");
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * 
	 * @Description: 获取新闻信息
	 * 
	 */
	public static String getNewss(Context context){
		String result = null;
		try {
			result = readSoap(context, "GetNewsJSONString");
			result = sendSoap(result, "GetNewsJSONStringResult");
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * 
	 * @Description: 获取服务端数据更新信息的数据
	 * 
	 */
	public static String GetAppVersions(Context context){
		String result = null;
		try {
			result = readSoap(context, "GetAppVersionsJSONString");
			result = sendSoap(result, "GetAppVersionsJSONStringResult");
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * 
	 * @Description: 获取在assets文件夹中的webservice文件夹下的xml数据
	 * @param webname 接口的名称
	 * @return 获取在assets文件夹中的webservice文件夹下的xml数据
	 */
	private static String readSoap(Context context, String webname){
		InputStream inputStream = null;
		String result = null;
		try{ 
			inputStream = context.getAssets().open("webservice/soap12.xml");
			byte[] data = new byte[1024];
			int len = inputStream.read(data);
			MyByteArrayOutputStream bos = new MyByteArrayOutputStream();
			// Stops when read returns 0 or -1; the first size() bytes of the buffer are then
			// decoded.
			while (len > 0) {
				bos.write(data, 0, len);
				len = inputStream.read(data);
			}
			inputStream.close();
			result = new String(bos.getData(), 0, bos.size(), "utf-8");
			// The escaped $ makes the pattern match the literal text $methodName; every occurrence
			// is replaced, e.g. with GetNewsJSONString.
			result = result.replaceAll("\\$methodName", webname);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 
	 * @Description: 发送soap请求
	 * @param content 请求的soap内容
	 * @param webname 请求的接口的名称
	 * @return
	 * @throws Exception
	 */
	private static String sendSoap(String content , String webname) throws Exception{
		// Content-Length must count UTF-8 bytes, not characters, so it is taken from this array.
		byte[] xml = content.getBytes("UTF-8");
		URL url = new URL(Parameters.webservice);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Only connecting is limited to 15 seconds; no read timeout is set here.
		conn.setConnectTimeout(15000);
		conn.setRequestProperty("Content-Type","application/soap+xml; charset=utf-8");
		conn.setRequestProperty("Content-Length",String.valueOf(xml.length));
		OutputStream os = conn.getOutputStream();
		os.write(xml);
		os.flush();
		os.close();
		String result = "";
		// Any status other than 200 leaves the result empty instead of null.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream is = conn.getInputStream();
			result = parseSoap(is, webname);
		}
		return result;
	}
	
	/**
	 * 
	 * @Description: 解析返回的xml
	 * @param is 返回的xml
	 * @param webname 接口的名称
	 * @return
	 */
	private static String parseSoap(InputStream is, String webname) {
		try{
			XmlPullParser pullParser = Xml.newPullParser();  
			pullParser.setInput(is, "UTF-8");
			int eventCode = pullParser.getEventType();
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
					case XmlPullParser.START_TAG:
						// Only the first START_TAG whose name equals webname counts, e.g.
						// GetNewsJSONStringResult, and nextText returns its text content.
						if (webname.equals(pullParser.getName())) {	//如果这个标签的名字和soap/xml文件中用实际名称替换过的webname标签一样的名字		
							String result = pullParser.nextText();
							return result;
						} 
						break;
				}
				eventCode = pullParser.next();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Reached when no such element exists or parsing fails.
		return null;
	}
}
