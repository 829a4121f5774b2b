// Stand-in for the TOP Android SDK: com.taobao.top.android.api.ApiError, the type that
// TopApiListener.onError receives for an "error_response" reply.
package com.taobao.top.android.api;

public class ApiError {
}
