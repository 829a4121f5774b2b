/*
 * Holds one progress dialog shared by update checks, with a null-safe way to close it and drop the
 * reference.
 */
package com.torrinor.ztaobao.Update;

import android.app.ProgressDialog;

public class UntilConfig {

	// 检查更新时共用的进度对话框
	public static ProgressDialog progressDialog;

	public static void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}
}
