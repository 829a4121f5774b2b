/*
 * Performs the blocking SOAP 1.1 exchange behind WcfAndroidClient.api. getUserListInfo builds the
 * SOAP action, calls accessWCF_Server against serviceUrl, and passes either the response string or
 * the thrown exception to the listener. workByEntry is a standalone map helper.
 */
package com.torrinor.ztaobao.wcf;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析数据类
 * 
 */
public class WCFConfig {

	/**
	 * 日志输出 TAG
	 */
	private static final String LOG_TAG = "WCFConfig";

	/**
	 * 第一部分:服务器地址以及命名空间
	 */
	public static String serviceUrl = "http://service.example/TBService.svc";
	/**
	 * Used twice: as the namespace of every request element built in WCFApi, and as the prefix of
	 * every SOAP action built below.
	 */
	public static String NameSpace = "http://tempuri.org/";

	/**
	 * 获取服务器上的数据
	 */
	public static String getUserListInfo(SoapObject request, final String method, WcfApiListener listener) {
		String SOAP_ACTION = NameSpace+ "TBKFPT/"+ method;
		String result = null;
		try {
			result = accessWCF_Server(serviceUrl, SOAP_ACTION, request, method);
			// onComplete runs inside the try, so an exception thrown by the listener itself is
			// caught and handed to onException. onError is never called on this path.
			listener.onComplete(result);
		} catch (Exception e) {
			listener.onException(e);
		}

		// null when the call failed, because result is assigned only after accessWCF_Server
		// returns.
		return result;
	}
	
	/**
	 * 对集合Map进行遍历 ， 取出封装在Map里面的数据
	 * 
	 * @param map
	 *            封装数据的Map
	 * @return Map.Entry<String, String>
	 */
	public static Map.Entry<String, String> workByEntry(Map<String, String> map) {

		// Walks every entry and keeps only the last one the iterator yields, so the result depends
		// on the map's iteration order. An empty map gives null.
		Set<Map.Entry<String, String>> entrys = map.entrySet();
		Map.Entry<String, String> maps = null;
		// 循环遍历,取出值
		for (Iterator<Map.Entry<String, String>> iterator = entrys.iterator(); iterator.hasNext();) {
			maps = iterator.next();
		}
		return maps;
	}

	/**
	 * 通过webService获取数据返回的字符串封装到String中
	 * 
	 * @param url
	 *            WebService路径
	 * @param SOAP_ACTION
	 *            命名空间和方法名
	 * @param request
	 *            SoapObject,用来封装传递的参数
	 * @param methodName
	 *            调用的方法名
	 * @return String
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static String accessWCF_Server(String url, String SOAP_ACTION, SoapObject request, String methodName)
			throws IOException, XmlPullParserException {
		String result = null;
		try {
			// 生成调用Webservice方法的SOAP请求信息,并指定SOAP的版本
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// 设置envelope的dotNet
			envelope.dotNet = true;
			// 设置outputSoapObject
			envelope.bodyOut = request;
			// 创建http发送连接,第一个参数是服务器地址;第二个参数是响应超时;
			HttpTransportSE hts = new HttpTransportSE(url,15000);
			// 使用call方法发起SOAP调用
			hts.call(SOAP_ACTION, envelope);
			// 得到响应,使用getResponse方法来获得WEB服务器的SOAP服务返回的消息
			Object obj = envelope.getResponse();
			// A null response body becomes the string "0", so callers receive "0" both for no body
			// and for a literal "0" reply.
			if (obj == null) {
				result = "0";
			} else {
				result = obj.toString();
			}
		} catch (Exception e) {
			throw e;
		}
		// Every successful result is printed to standard output.
		System.out.println("result:" + result);
		return result;
	}

}
