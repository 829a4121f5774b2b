// Stand-in for the TOP Android SDK: com.taobao.top.android.TopAndroidClient, which POSTs an API
// call as a UTF-8 form to the gateway (system property "top.url") and hands the JSON reply to a
// TopApiListener.
package com.taobao.top.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

public class TopAndroidClient {

	private static final String DEFAULT_URL = "http://localhost:18080/router/rest";
	private static final int TIMEOUT = 15000;

	private final String appKey;

	private TopAndroidClient(String appKey) {
		this.appKey = appKey;
	}

	public static TopAndroidClient getAndroidClientByAppKey(String appKey) {
		return new TopAndroidClient(appKey);
	}

	/**
	 * Calls the gateway, on a new thread when async is true, else on the calling thread. userId is
	 * accepted for the callers and not sent.
	 */
	public void api(final TopParameters params, Long userId, final TopApiListener listener, boolean async) {
		if (listener == null) {
			throw new IllegalArgumentException("listener must not be null");
		}
		if (async) {
			new Thread("TopAndroidClient") {
				public void run() {
					invoke(params, listener);
				}
			}.start();
		} else {
			invoke(params, listener);
		}
	}

	private void invoke(TopParameters params, TopApiListener listener) {
		JSONObject json;
		try {
			json = post(params);
		} catch (Exception e) {
			listener.onException(e);
			return;
		}
		JSONObject error = json.optJSONObject("error_response");
		if (error != null) {
			listener.onError(new ApiError());
		} else {
			listener.onComplete(json);
		}
	}

	private JSONObject post(TopParameters params) throws IOException, JSONException {
		StringBuilder form = new StringBuilder();
		appendParam(form, "method", params.getMethod());
		if (!params.getFields().isEmpty()) {
			appendParam(form, "fields", String.join(",", params.getFields()));
		}
		for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
			appendParam(form, entry.getKey(), entry.getValue());
		}
		appendParam(form, "app_key", appKey);
		appendParam(form, "format", "json");
		appendParam(form, "v", "2.0");
		byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

		String url = System.getProperty("top.url", DEFAULT_URL);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
			try {
				return new JSONObject(text);
			} catch (JSONException e) {
				if (status >= 400) {
					throw new IOException("HTTP " + status + " from " + url);
				}
				throw e;
			}
		} finally {
			conn.disconnect();
		}
	}

	private static void appendParam(StringBuilder form, String name, String value) {
		if (name == null || value == null) {
			return;
		}
		if (form.length() > 0) {
			form.append('&');
		}
		form.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
