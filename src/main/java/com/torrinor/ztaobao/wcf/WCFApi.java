/*
 * Builds one SOAP request per remote operation and hands it to WcfAndroidClient with isThread
 * true. The call therefore runs on a new thread, and the listener's callbacks arrive off the
 * calling thread. Each request element is named after the operation. It carries sid, dataType "0"
 * and did "0", then adds that operation's own arguments. Results come back only through the
 * listener as raw response strings, so each method returns nothing.
 */
package com.torrinor.ztaobao.wcf;

import org.ksoap2.serialization.SoapObject;

public class WCFApi {

	/**
	 * Sends only the three common properties, with the operation name itself as sid.
	 */
	public static void TestGethotkeywords(WcfApiListener mWcfApiListener) {
		SoapObject request = new SoapObject(WCFConfig.NameSpace, WcfAndroidClient.gethotkeywords);
		request.addProperty("sid", WcfAndroidClient.gethotkeywords);
		request.addProperty("dataType", "0");
		request.addProperty("did", "0");
		WcfAndroidClient.getInstance().api(request,WcfAndroidClient.gethotkeywords, mWcfApiListener,true);
	}
	
	public static void TestGetCategoryList(WcfApiListener mWcfApiListener) {
		SoapObject request = new SoapObject(WCFConfig.NameSpace, WcfAndroidClient.GetCategoryList);
		request.addProperty("sid", WcfAndroidClient.GetCategoryList);
		request.addProperty("dataType", "0");
		request.addProperty("did", "0");
		WcfAndroidClient.getInstance().api(request,WcfAndroidClient.GetCategoryList, mWcfApiListener,true);
	}
	
	/**
	 * ksoap2 serializes properties in the order they are added, and here did is added before
	 * dataType, the reverse of the other methods.
	 */
	public static void TestAddComment(WcfApiListener mWcfApiListener,String userId,String target,String content) {//添加评论
		SoapObject request = new SoapObject(WCFConfig.NameSpace, WcfAndroidClient.AddComment);
		request.addProperty("sid", WcfAndroidClient.AddComment);
		request.addProperty("did", "0");
		request.addProperty("dataType", "0");
		request.addProperty("userId", userId);
		request.addProperty("target", target);
		request.addProperty("content", content);
		WcfAndroidClient.getInstance().api(request,WcfAndroidClient.AddComment, mWcfApiListener,true);
	}
	
	/**
	 * sid is the literal "GetComment". It matches WcfAndroidClient.GetComment only while that
	 * public, non-final static field keeps its first value.
	 */
	public static void TestGetComment(WcfApiListener mWcfApiListener,String mTagerget) {//获取评论
		SoapObject request = new SoapObject(WCFConfig.NameSpace, WcfAndroidClient.GetComment);
		request.addProperty("sid", "GetComment");
		request.addProperty("dataType", "0");
		request.addProperty("did", "0");
		request.addProperty("target", mTagerget);
		WcfAndroidClient.getInstance().api(request, WcfAndroidClient.GetComment, mWcfApiListener,true);
	}
	
	/**
	 * email and loginpass go to the server exactly as given, with no checks here, so null or empty
	 * values are sent unchanged.
	 */
	public static void TestRegister(WcfApiListener mWcfApiListener,String mEmail,String mLoginpass) {//注册
		SoapObject request = new SoapObject(WCFConfig.NameSpace, WcfAndroidClient.register);
		request.addProperty("sid", WcfAndroidClient.register);
		request.addProperty("dataType", "0");
		request.addProperty("did", "0");
		request.addProperty("email", mEmail);
		request.addProperty("loginpass", mLoginpass);
		WcfAndroidClient.getInstance().api(request,WcfAndroidClient.register, mWcfApiListener,true);
	}

	/**
	 * Uses the same properties as TestRegister; only the operation name differs, and it chooses
	 * both the request element and the SOAP action.
	 */
	public static void TestLogin(WcfApiListener mWcfApiListener, String mEmail, String mLoginpass) {//登录
		SoapObject request = new SoapObject(WCFConfig.NameSpace, WcfAndroidClient.login);
		request.addProperty("sid", WcfAndroidClient.login);
		request.addProperty("dataType", "0");
		request.addProperty("did", "0");
		request.addProperty("email", mEmail);
		request.addProperty("loginpass", mLoginpass);
		WcfAndroidClient.getInstance().api(request,WcfAndroidClient.login, mWcfApiListener,true);
	}
}
