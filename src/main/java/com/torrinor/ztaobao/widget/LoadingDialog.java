package com.torrinor.ztaobao.widget;

import android.app.Dialog;
import android.content.Context;

import com.torrinor.ztaobao.R;

/**
 * 加载中对话框：一个转圈和“加载中…”。
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.loading_dialog);
		setCanceledOnTouchOutside(false);
	}
}
