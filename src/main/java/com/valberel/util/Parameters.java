/*
 * Holds the service addresses as mutable statics; WebserviceUtil posts every SOAP request to
 * webservice.
 */
package com.valberel.util;

/**
 * 
 * @Description: 初始化参数的类的封装
 * @File: Parameters.java
 * @Package com.valberel.util
 */
public class Parameters {
	public static String domain = "http://app.example:8080/" ;
	public static String webservice = "http://203.0.113.10:8080/VALBERELWebService.asmx";
}
