// Stand-in for the TOP Android SDK: com.taobao.top.android.api.TopApiListener, the callback of
// TopAndroidClient.api.
package com.taobao.top.android.api;

import org.json.JSONObject;

public interface TopApiListener {

	/** Any reply without "error_response", as parsed JSON. */
	public void onComplete(JSONObject json);

	/** A reply holding "error_response". */
	public void onError(ApiError error);

	/** The call failed: network error, HTTP error without a JSON body, or a reply that is not JSON. */
	public void onException(Exception e);
}
