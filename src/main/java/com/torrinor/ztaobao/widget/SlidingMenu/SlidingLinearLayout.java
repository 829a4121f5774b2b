/*
 * Intercepts every touch event meant for its children while the last down event started within 20
 * raw pixels of the screen's left edge, or while the menu is open.
 */
package com.torrinor.ztaobao.widget.SlidingMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SlidingLinearLayout extends LinearLayout {

	private float lastMotionX = -1;

	public SlidingLinearLayout(Context context,AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			lastMotionX = (int)ev.getRawX() ;
		}
		// Before any down event arrives, lastMotionX is still -1, so those events are intercepted
		// as well.
		if(lastMotionX < 20 || MenuHorizontalScrollView.menuOut){
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
