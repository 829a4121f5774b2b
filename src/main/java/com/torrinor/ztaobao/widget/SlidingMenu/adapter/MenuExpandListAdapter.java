/*
 * Supplies the groups and children of an expandable category menu. The two constructors that call
 * init request the category list from WCFApi with this adapter as listener. onComplete parses the
 * JSON reply into a CateList on the UI thread and installs its entries as the groups. Each group
 * shows its top name, and its children are the comma-separated pieces of its child-name string.
 * Rows are tinted from a six-color cycle chosen by group position. Tapping a child hands its text
 * to gotoActivity, which either opens a new page or refreshes the current one.
 */
package com.torrinor.ztaobao.widget.SlidingMenu.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrinor.ztaobao.HomeActivityGroup;
import com.torrinor.ztaobao.R;
import com.torrinor.ztaobao.ZMainGridView2;
import com.torrinor.ztaobao.ZTaobaoApplication;
import com.torrinor.ztaobao.imagecache.ImageFetcher;
import com.torrinor.ztaobao.imagecache.ImageWorker;
import com.torrinor.ztaobao.jsonParse.BizException;
import com.torrinor.ztaobao.jsonParse.HttpJsonAdapter;
import com.torrinor.ztaobao.model.menuCate.CateList;
import com.torrinor.ztaobao.model.menuCate.MenuCate;
import com.torrinor.ztaobao.util.UiUtil;
import com.torrinor.ztaobao.wcf.WCFApi;
import com.torrinor.ztaobao.wcf.WcfApiListener;
import com.torrinor.ztaobao.wcf.WcfError;

import java.util.ArrayList;
import java.util.List;

public class MenuExpandListAdapter extends BaseExpandableListAdapter implements
		WcfApiListener {
	/**
	 * CHILD_NAME and CHILD_NAMES are overwritten by every getChildrenCount call, so they only hold
	 * the last group counted.
	 */
	String CHILD_NAME = "";
	private String[] CHILD_NAMES;
	private ArrayList<MenuCate> mDatas;
	private int pressedId; // 菜单样式
	private Activity mContext;
	private MenuListAdapter.FlashData mFlashData;
	protected LayoutInflater mInflater;
	private CateList mCateList;
	protected ImageWorker mImageWorker;
	protected HomeActivityGroup mHomeActivityGroup;

	/**
	 * Does not call init, so no request is made and the menu stays empty until setmDatas is
	 * called.
	 */
	public MenuExpandListAdapter(Activity context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
	}

	public MenuExpandListAdapter(Activity context, int pressedId,
			MenuListAdapter.FlashData _mFlashData) {
		this.mContext = context;
		this.pressedId = pressedId;
		mFlashData = _mFlashData;
		init();
	}
	
	/**
	 * mContext stays null with this constructor, so only the HomeActivityGroup branches in init
	 * and onComplete run.
	 */
	public MenuExpandListAdapter(HomeActivityGroup context, int pressedId) {
		mHomeActivityGroup = context;
		this.pressedId = pressedId;
		init();
	}

	/**
	 * Each constructor that calls init sets only one of mHomeActivityGroup or mContext, so the
	 * inflater comes from whichever one was supplied.
	 */
	private void init() {
		WCFApi.TestGetCategoryList(this);
		 if (mHomeActivityGroup != null){
			 mInflater = LayoutInflater.from(mHomeActivityGroup);
		 }
		 if (mContext != null){
			 mInflater = LayoutInflater.from(mContext);
		 }
	}

	/**
	 * When pressedId is 0, it starts ZMainGridView2 with the keyword under "txsearch" and toggles
	 * the menu. Otherwise it toggles the menu of the current ZMainGridView2 and passes the keyword
	 * to FlashData.
	 */
	private void gotoActivity(String keyword) {
		Intent intent = new Intent();
		if (pressedId == 0) { // 跳新页面
			intent.setClass(mHomeActivityGroup, ZMainGridView2.class);
			Bundle mBuddle = new Bundle();
			mBuddle.putString("txsearch", keyword);
			intent.putExtras(mBuddle);
			mHomeActivityGroup.startActivity(intent);
			mHomeActivityGroup.overridePendingTransition(R.anim.push_in, R.anim.push_out);
			mHomeActivityGroup.getScrollView().clickMenuBtn();;
		} else {
			// This cast requires mContext to be a ZMainGridView2.
			ZMainGridView2 activity = (ZMainGridView2) mContext;
			activity.getScrollView().clickMenuBtn();
			mFlashData.UiDataChange(keyword);
		}
	}

	public List<MenuCate> getmDatas() {
		return mDatas;
	}

	/**
	 * notifyDataSetChanged makes the list re-query the group and child counts and rebind its rows.
	 */
	public void setmDatas(ArrayList<MenuCate> mDatas) {
		this.mDatas = mDatas;
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_child_item_one, null);
		}
		RelativeLayout item = (RelativeLayout) convertView
				.findViewById(R.id.item);
		TextView child_cate = (TextView) convertView
				.findViewById(R.id.child_cate);
		// The group position picks the color pair modulo 6. For example, group 7 gives 7 % 6 = 1,
		// which is the pink background with pink text.
		if (groupPosition % 6 == 0) {
			item.setBackgroundColor(Color.parseColor("#CFF4F4"));
			child_cate.setTextColor(Color.parseColor("#34B3B3"));
		} else if (groupPosition % 6 == 1) {
			item.setBackgroundColor(Color.parseColor("#FDD3E8"));
			child_cate.setTextColor(Color.parseColor("#F03F8E"));
		} else if (groupPosition % 6 == 2) {
			item.setBackgroundColor(Color.parseColor("#B1E7F9"));
			child_cate.setTextColor(Color.parseColor("#21A5D1"));
		} else if (groupPosition % 6 == 3) {
			item.setBackgroundColor(Color.parseColor("#FCBEC7"));
			child_cate.setTextColor(Color.parseColor("#F55068"));
		} else if (groupPosition % 6 == 4) {
			item.setBackgroundColor(Color.parseColor("#BDDFAC"));
			child_cate.setTextColor(Color.parseColor("#499822"));
		} else if (groupPosition % 6 == 5) {
			item.setBackgroundColor(Color.parseColor("#FCB9AA"));
			child_cate.setTextColor(Color.parseColor("#DF5018"));

		}
		// The child text fades in over 600 ms each time a row is bound, including when a recycled
		// row is reused.
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(600);
		child_cate.setAnimation(animation);
		child_cate.setTypeface(ZTaobaoApplication.tf);
		// child names of this group, not of the group last counted
		final String[] childNames = mDatas.get(groupPosition).getCHILD_NAME().split(",");
		// childPosition stays below the array length because getChildrenCount splits the same
		// string the same way.
		child_cate.setText(childNames[childPosition]);
		// The listener captures this group's array and position, so a recycled row always opens
		// the keyword it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoActivity(childNames[childPosition]);
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count is the number of pieces after splitting on commas. For example, "a,b,c"
		// gives 3, and because String.split drops trailing empty strings, "a,b," gives 2.
		CHILD_NAME = mDatas.get(groupPosition).getCHILD_NAME();
		CHILD_NAMES = CHILD_NAME.split(",");
		return mDatas != null ? CHILD_NAMES.length : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// The count is zero until data arrives, so no child methods are asked for before then.
		return mDatas != null ? mDatas.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, which matches hasStableIds returning false.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_item, null);
		}
		RelativeLayout item = (RelativeLayout) convertView
				.findViewById(R.id.item);
		// These group colors are the darker shades of the same six-step cycle used for the
		// children.
		if (groupPosition % 6 == 0) {
			item.setBackgroundColor(Color.parseColor("#83CDCD"));
		} else if (groupPosition % 6 == 1) {
			item.setBackgroundColor(Color.parseColor("#F98CC3"));
		} else if (groupPosition % 6 == 2) {
			item.setBackgroundColor(Color.parseColor("#77C6E0"));
		} else if (groupPosition % 6 == 3) {
			item.setBackgroundColor(Color.parseColor("#FF899A"));
		} else if (groupPosition % 6 == 4) {
			item.setBackgroundColor(Color.parseColor("#95CA7B"));
		} else if (groupPosition % 6 == 5) {
			item.setBackgroundColor(Color.parseColor("#F99179"));
		}

		TextView mCate = (TextView) convertView.findViewById(R.id.mCate);
		MenuCate mMenuCate = mDatas.get(groupPosition);
		mCate.setTypeface(ZTaobaoApplication.tf);
		mCate.setText(mMenuCate.getTOP_NAME());
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * The parsing and setmDatas are posted to the owning activity's UI thread, so the adapter
	 * change and any toast happen there. A result of "0" installs the list; any other result shows
	 * its description.
	 */
	@Override
	public void onComplete(final String json) {
		Log.v("catelistjson", json + "--");
		if (json != null) {
			if (mHomeActivityGroup != null) {
				mHomeActivityGroup.runOnUiThread(new Runnable() {
					public void run() {
						try {
							mCateList = HttpJsonAdapter.getInstance()
									.get(json, CateList.class);
						} catch (BizException e) {
							e.printStackTrace();
							Log.v("AddUserBasicInfo", e.getMessage());
						}
						if (mCateList != null) {
							if (mCateList.getResult().equals("0")) {
								setmDatas(mCateList.getCommentList());
							} else {
								UiUtil.showToast(mContext,
										mCateList.getDesc());
							}
						}
					}
				});
			}
			if (mContext != null) {
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						try {
							mCateList = HttpJsonAdapter.getInstance()
									.get(json, CateList.class);
						} catch (BizException e) {
							e.printStackTrace();
							Log.v("AddUserBasicInfo", e.getMessage());
						}
						if (mCateList != null) {
							if (mCateList.getResult().equals("0")) {
								setmDatas(mCateList.getCommentList());
							} else {
								UiUtil.showToast(mContext,
										mCateList.getDesc());
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Errors are ignored, so the menu stays empty if the request fails.
	 */
	@Override
	public void onError(WcfError error) {
	}

	/**
	 * Exceptions are also ignored and leave the data unchanged.
	 */
	@Override
	public void onException(Exception e) {
	}

	/**
	 * Builds a new ImageFetcher on every call but shares the application's LRU cache. The local
	 * variable hides the mImageWorker field, which is left unset.
	 */
	public void setCacheImage(ImageView imageView, String imageUrl) {
		ImageWorker mImageWorker = new ImageFetcher(ZTaobaoApplication.context,
				ZTaobaoApplication.getLongest());
		mImageWorker.setImageCache(ZTaobaoApplication.getImageLruCache());
		Log.v("imageUrl", imageUrl);
		mImageWorker.loadImage(imageUrl, imageView);
	}
}
