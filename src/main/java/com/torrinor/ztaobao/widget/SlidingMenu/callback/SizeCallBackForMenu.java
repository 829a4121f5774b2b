package com.torrinor.ztaobao.widget.SlidingMenu.callback;

import android.widget.Button;

/**
 * 菜单打开时页面只露出菜单按钮那么宽：左边的透明占位 = 屏宽 - 按钮宽，页面占满屏幕。
 */
public class SizeCallBackForMenu implements SizeCallBack {

	private Button menuBtn;
	private int menuBtnWidth;

	public SizeCallBackForMenu(Button menuBtn) {
		this.menuBtn = menuBtn;
	}

	@Override
	public void onGlobalLayout() {
		menuBtnWidth = menuBtn.getMeasuredWidth();
	}

	@Override
	public void getViewSize(int idx, int w, int h, int[] dims) {
		dims[0] = w;
		dims[1] = h;
		// 第0个是透明占位
		if (idx == 0) {
			dims[0] = w - menuBtnWidth;
		}
	}
}
