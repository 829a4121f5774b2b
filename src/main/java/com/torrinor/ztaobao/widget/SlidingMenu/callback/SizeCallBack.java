/*
 * Callback for layout completion and for reporting view size values.
 */
package com.torrinor.ztaobao.widget.SlidingMenu.callback;

public interface SizeCallBack {
	public void onGlobalLayout();

	public void getViewSize(int left,int top,int right,int[] bottom);
}
