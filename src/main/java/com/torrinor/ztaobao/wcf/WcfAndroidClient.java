/*
 * Lazily created singleton that sends a prepared SOAP request to WCFConfig.getUserListInfo, either
 * on a new Thread per call or on the caller's thread. It also holds the operation-name strings
 * that WCFApi uses for request names and sid values.
 */
package com.torrinor.ztaobao.wcf;

import org.ksoap2.serialization.SoapObject;

public class WcfAndroidClient {

	/**
	 * 工具类 单例模式
	 */
	private static WcfAndroidClient uniqueInstance = null;

	private WcfAndroidClient() {
	}

	public static WcfAndroidClient getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new WcfAndroidClient();
		}
		return uniqueInstance;
	}

	/**
	 * WCF方法名
	 */
	public static String GetUserListInfo = "GetUserListInfo";
	/**
	 * These names are public and non-final, so changing one changes the operation every later
	 * request uses.
	 */
	public static String AddUserBasicInfo = "AddUserBasicInfo";

	public static String login = "login";
	public static String register = "Register";

	public static String gethotkeywords = "gethotkeywords";
	public static String GetCategoryList = "GetCategoryList";
	
	public static String AddComment = "AddComment";
	public static String GetComment = "GetComment";

	
	public void api(final SoapObject request, final String _method, final WcfApiListener listener, boolean isThread) {
		// A null listener is rejected before any thread starts, because getUserListInfo calls the
		// listener without checking it.
		if (listener == null) {
			throw new IllegalArgumentException("listener must not null.");
		}
		// When isThread is true, api returns at once and the callbacks run on the worker thread,
		// so any UI work in them must be posted back. When false, the caller blocks for the whole
		// network round trip.
		if(isThread == true){
			new Thread() {
				public void run() {
					WCFConfig.getUserListInfo(request, _method, listener);
				}
			}.start();
		}else{
			WCFConfig.getUserListInfo(request, _method, listener);
		}
	}
}
