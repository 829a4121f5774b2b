// Stand-in for the TOP Android SDK: com.taobao.top.android.api.ApiError, the code and messages
// of an "error_response" reply.
package com.taobao.top.android.api;

public class ApiError {

	private String errorCode;
	private String msg;
	private String subCode;
	private String subMsg;

	public ApiError(String errorCode, String msg, String subCode, String subMsg) {
		this.errorCode = errorCode;
		this.msg = msg;
		this.subCode = subCode;
		this.subMsg = subMsg;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMsg() {
		return msg;
	}

	/** null when the reply had no sub_code. */
	public String getSubCode() {
		return subCode;
	}

	/** null when the reply had no sub_msg. */
	public String getSubMsg() {
		return subMsg;
	}

	@Override
	public String toString() {
		return "ApiError [errorCode=" + errorCode + ", msg=" + msg + ", subCode=" + subCode + ", subMsg=" + subMsg + "]";
	}
}
