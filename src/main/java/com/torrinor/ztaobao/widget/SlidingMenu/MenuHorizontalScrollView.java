package com.torrinor.ztaobao.widget.SlidingMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.torrinor.ztaobao.widget.SlidingMenu.callback.SizeCallBack;

/**
 * 侧滑菜单：横向一排放一个透明占位（菜单那么宽）和页面，盖在菜单列表上面。
 * 滚到页面（scrollX = 占位宽）是关着，滚到 0 页面移到右边、露出下面的菜单。
 */
public class MenuHorizontalScrollView extends HorizontalScrollView {

	/** 菜单是否打开 */
	public static boolean menuOut;

	private Button menuBtn;
	/** 透明占位的宽，也就是关着时的 scrollX */
	private int menuWidth;
	private float downX;
	private int touchSlop;
	/** 打开/关上时的滑动 */
	private Scroller slider;
	private Runnable slideStep = new Runnable() {
		@Override
		public void run() {
			if (slider.computeScrollOffset()) {
				scrollTo(slider.getCurrX(), 0);
				postDelayed(this, 16);
			}
		}
	};

	public MenuHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MenuHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	private void init() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		slider = new Scroller(getContext());
	}

	/**
	 * children[0] 透明占位，children[1] 页面，排进唯一的子布局里；排版后按 sizeCallBack 定大小，
	 * 然后关着菜单。menu 是垫在下面的菜单列表，菜单打开时按在占位上的触摸落到它身上。
	 */
	public void initViews(final View[] children, final SizeCallBack sizeCallBack,
			ExpandableListView menu) {
		final ViewGroup parent = (ViewGroup) getChildAt(0);
		for (View child : children) {
			parent.addView(child);
		}
		getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				sizeCallBack.onGlobalLayout();
				int w = getMeasuredWidth();
				int h = getMeasuredHeight();
				int[] dims = new int[2];
				for (int i = 0; i < children.length; i++) {
					sizeCallBack.getViewSize(i, w, h, dims);
					children[i].setLayoutParams(new LinearLayout.LayoutParams(dims[0], dims[1]));
					if (i == 0) {
						menuWidth = dims[0];
					}
				}
				// 新的大小排好以后才滚得过去
				post(new Runnable() {
					@Override
					public void run() {
						scrollTo(menuWidth, 0);
						menuOut = false;
					}
				});
			}
		});
	}

	public void setMenuBtn(Button menuBtn) {
		this.menuBtn = menuBtn;
	}

	public void clickMenuBtn() {
		if (!menuOut) {
			slideTo(0);
			menuOut = true;
		} else {
			slideTo(menuWidth);
			menuOut = false;
		}
	}

	/** 300 毫秒滑到 x */
	private void slideTo(int x) {
		slider.forceFinished(true);
		removeCallbacks(slideStep);
		slider.startScroll(getScrollX(), 0, x - getScrollX(), 0, 300);
		post(slideStep);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 菜单打开时，按在菜单那一块（占位露出的部分）不归自己，交给下面的菜单列表
		if (menuOut && ev.getAction() == MotionEvent.ACTION_DOWN
				&& ev.getX() < menuWidth - getScrollX()) {
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			slider.forceFinished(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 抬手不要惯性滑动：父类按取消处理，然后停在打开或关上
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			if (menuOut && ev.getAction() == MotionEvent.ACTION_UP
					&& Math.abs(ev.getX() - downX) <= touchSlop) {
				// 菜单打开时页面的触摸都被 SlidingLinearLayout 截下，点一下露出的页面（菜单按钮）就是关菜单
				menuBtn.performClick();
			} else {
				snap();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** 拖动结束：过了一半就打开，否则关上 */
	private void snap() {
		if (getScrollX() < menuWidth / 2) {
			slideTo(0);
			menuOut = true;
		} else {
			slideTo(menuWidth);
			menuOut = false;
		}
	}
}
