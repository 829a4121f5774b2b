/*
 * Lazily created singleton that maps JSON text onto a given class with one shared Gson instance.
 */
package com.torrinor.ztaobao.jsonParse;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * 用Gson把服务器返回的JSON转成实体类（字段名即JSON键名）
 */
public class HttpJsonAdapter {

	private static HttpJsonAdapter instance;
	private Gson mGson;

	private HttpJsonAdapter() {
		mGson = new Gson();
	}

	public static synchronized HttpJsonAdapter getInstance() {
		if (instance == null) {
			instance = new HttpJsonAdapter();
		}
		return instance;
	}

	public <T> T get(String json, Class<T> cls) throws BizException {
		try {
			return mGson.fromJson(json, cls);
		} catch (JsonParseException e) { // JsonSyntaxException也在此
			// Some Gson exceptions carry no message, so toString is used instead, keeping the
			// BizException message non-null.
			String msg = e.getMessage();
			throw new BizException(msg != null ? msg : e.toString());
		}
	}
}
