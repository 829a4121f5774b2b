package com.torrinor.ztaobao.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 关键字飞入：把排队的关键字散放在自己的范围里，带动画出现。
 * go2Show(1) 从外面飞进来并缩小到原大小，go2Show(2) 从中心放大散开。
 */
public class KeywordsFlow extends FrameLayout implements OnGlobalLayoutListener {

	/** 一次最多显示的关键字数 */
	public static final int MAX = 10;

	/** go2Show(1)：从外面飞入；其他（2）：从中心散开 */
	private static final int ANIMATION_OUTSIDE_IN = 1;

	private static final long ANIM_DURATION = 800;

	private static final int[] COLORS = { 0xffe91e63, 0xff2196f3, 0xff4caf50,
			0xffff9800, 0xff9c27b0, 0xff009688, 0xfff44336, 0xff3f51b5 };

	private List<String> mKeywords = new ArrayList<String>(MAX);
	private OnClickListener mItemClickListener;
	private Typeface mTypeface;
	private Random mRandom = new Random();
	private int mWidth, mHeight;
	/** 要显示但还没排版（宽度为0）时等 onGlobalLayout */
	private boolean mPending;
	private int mAnimType;

	public KeywordsFlow(Context context) {
		super(context);
		init();
	}

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public boolean feedKeyword(String keyword) {
		if (mKeywords.size() < MAX) {
			mKeywords.add(keyword);
			return true;
		}
		return false;
	}

	public void rubKeywords() {
		mKeywords.clear();
	}

	public void go2Show(int animType) {
		mAnimType = animType;
		mPending = true;
		show();
	}

	public void setOnItemClickListener(OnClickListener listener) {
		mItemClickListener = listener;
	}

	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
	}

	@Override
	public void onGlobalLayout() {
		if (getWidth() != mWidth || getHeight() != mHeight) {
			mWidth = getWidth();
			mHeight = getHeight();
			show();
		}
	}

	private void show() {
		if (!mPending || mWidth == 0 || mHeight == 0) {
			return;
		}
		mPending = false;
		removeAllViews();
		int count = mKeywords.size();
		if (count == 0) {
			return;
		}
		// 每个字一行，行的顺序打乱，横向位置随机
		List<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			rows.add(i);
		}
		Collections.shuffle(rows, mRandom);
		int rowHeight = mHeight / count;
		for (int i = 0; i < count; i++) {
			TextView txt = new TextView(getContext());
			txt.setText(mKeywords.get(i));
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + mRandom.nextInt(11));
			txt.setTextColor(COLORS[mRandom.nextInt(COLORS.length)]);
			txt.setSingleLine(true);
			if (mTypeface != null) {
				txt.setTypeface(mTypeface);
			}
			txt.setOnClickListener(mItemClickListener);

			int textWidth = (int) txt.getPaint().measureText(mKeywords.get(i));
			int textHeight = (int) (txt.getPaint().getFontSpacing());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
			params.leftMargin = mRandom.nextInt(Math.max(1, mWidth - textWidth));
			params.topMargin = rows.get(i) * rowHeight
					+ mRandom.nextInt(Math.max(1, rowHeight - textHeight));
			addView(txt, params);
			txt.startAnimation(getAnimation(params.leftMargin + textWidth / 2,
					params.topMargin + textHeight / 2));
		}
	}

	/** x, y 是字的中心 */
	private Animation getAnimation(int x, int y) {
		AnimationSet set = new AnimationSet(true);
		if (mAnimType == ANIMATION_OUTSIDE_IN) {
			// 从外面（离中心更远处）飞进来，由大变小
			int dx = x - mWidth / 2, dy = y - mHeight / 2;
			set.addAnimation(new TranslateAnimation(dx, 0, dy, 0));
			set.addAnimation(new ScaleAnimation(2f, 1f, 2f, 1f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		} else {
			// 从中心散开，由小变大
			set.addAnimation(new TranslateAnimation(mWidth / 2 - x, 0, mHeight / 2 - y, 0));
			set.addAnimation(new ScaleAnimation(0f, 1f, 0f, 1f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		}
		set.addAnimation(new AlphaAnimation(0f, 1f));
		set.setDuration(ANIM_DURATION);
		return set;
	}
}
