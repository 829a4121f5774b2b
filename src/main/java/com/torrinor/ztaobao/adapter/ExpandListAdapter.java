/*
 * Shows saved NameTx items as an expandable list. Each item is one group row with picture, title,
 * price and monthly sales, and expanding it gives exactly one child row of actions. The child row
 * can delete the item after confirmation, share its title and link, or open a detail screen.
 * Deletion removes the record from ZSQLiteNtDatabase, reloads the full list from it and refreshes
 * the view through setmDatas, so the list matches the database after a delete.
 */
package com.torrinor.ztaobao.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrinor.ztaobao.NewOneDetailActivity;
import com.torrinor.ztaobao.R;
import com.torrinor.ztaobao.ZTaobaoApplication;
import com.torrinor.ztaobao.db.NameTx;
import com.torrinor.ztaobao.db.ZSQLiteNtDatabase;
import com.torrinor.ztaobao.imagecache.ImageFetcher;
import com.torrinor.ztaobao.imagecache.ImageWorker;
import com.torrinor.ztaobao.util.UiUtil;
import com.torrinor.ztaobao.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ExpandListAdapter extends BaseExpandableListAdapter {
	
	protected Context mContext;
	protected LayoutInflater mInflater;
	private ArrayList<NameTx> mDatas;
	/**
	 * Handles the image load process in background and sets the result to
	 * ImageView.
	 */
	protected ImageWorker mImageWorker;
	
	public List<NameTx> getmDatas() {
		return mDatas;
	}

	/**
	 * Replaces the list and notifies the view; passing null shows an empty list, as both counts
	 * then return 0.
	 */
	public void setmDatas(ArrayList<NameTx> mDatas) {
		this.mDatas = mDatas;
		notifyDataSetChanged();
	}
	
	public ExpandListAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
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
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Reuses a recycled view when one is given; the listeners below are set again on each call
		// so they capture the current group position.
		if(convertView== null){
			convertView = mInflater.inflate(R.layout.collect_child_item, null);
		}
		
		TextView del = (TextView)convertView.findViewById(R.id.child_del);
		del.setTypeface(ZTaobaoApplication.tf);
		TextView recommend = (TextView)convertView.findViewById(R.id.recommend);
		recommend.setTypeface(ZTaobaoApplication.tf);
		TextView details = (TextView)convertView.findViewById(R.id.child_details);
		details.setTypeface(ZTaobaoApplication.tf);
		
		del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Del_Dialog( groupPosition);
			}
		});
		recommend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// The share text is the title with HTML markup removed, a space, and then the
					// item's click URL.
					String share = Html.fromHtml(mDatas.get(groupPosition).getTitle()) + " " + mDatas.get(groupPosition).getClick_url();
					UiUtil.Share(share, mContext);
			}
		});
		details.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(mContext,NewOneDetailActivity.class);
					Bundle mBundle = new Bundle();
					// The detail screen receives the item's num_iid under "pos" and its group
					// index under "posID".
					mBundle.putString("pos",mDatas.get(groupPosition).getNum_iid());
					mBundle.putInt("posID",groupPosition);
					intent.putExtras(mBundle);
					mContext.startActivity(intent);
			}
		});
		// Slides the child row in from the right: it starts shifted by its own full width and
		// moves into place over 200 ms, each time the view is bound.
		TranslateAnimation showaction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		showaction.setDuration(200);
		convertView.startAnimation(showaction);
		return convertView;
	}
	
	/**
	 * position is the group index when the dialog is built, and the delete uses that item's
	 * num_iid; mContext must be an Activity, since it is cast to reach the window manager.
	 */
	protected void Del_Dialog(final int position){
    	CustomAlertDialog.Builder dialog = new CustomAlertDialog.Builder(mContext);

		dialog.setMessage("是否删除该宝贝");
		dialog.setPositiveButton("确 定",
			new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ZSQLiteNtDatabase.Instance().deleteSecret(mDatas.get(position).getNum_iid());
					
					// The list is rebuilt from the database instead of being edited in place;
					// setmDatas then redraws it.
					mDatas = ZSQLiteNtDatabase.Instance().getAll();
					setmDatas(mDatas);
				}
			});
		dialog.setNegativeButton("取   消",
			new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		Dialog mDialog = dialog.create();
		mDialog.show();
		WindowManager windowManager = ((Activity) mContext)
				.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		// The dialog width is three quarters of the screen width, so 1080 px gives 810 px; it is
		// applied to the window after show.
		lp.width = (int) (display.getWidth() * 0.75); // 设置宽度
		mDialog.getWindow().setAttributes(lp);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group has one child, the action row, whenever data is set.
		return mDatas!=null?1:0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return mDatas!=null?mDatas.size():0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions, which shift after a delete; this is why hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		if(convertView== null){
			convertView = mInflater.inflate(R.layout.collect_item, null);
		}
		ImageView mImage = (ImageView)convertView.findViewById(R.id.mImage);
		TextView title = (TextView)convertView.findViewById(R.id.title);
		title.setTypeface(ZTaobaoApplication.tf);
		TextView price = (TextView)convertView.findViewById(R.id.price);
		price.setTypeface(ZTaobaoApplication.tf);
		TextView volume = (TextView)convertView.findViewById(R.id.volume);
		volume.setTypeface(ZTaobaoApplication.tf);
		
		NameTx mNameTx = mDatas.get(groupPosition);
		// Requests an 80x80 variant by appending a suffix to the picture URL, so "a.jpg" becomes
		// "a.jpg_80x80.jpg".
		String urlResult = mNameTx.getPic_url() + "_80x80.jpg";
		
		title.setText(Html.fromHtml(mNameTx.getTitle()));
		price.setText("￥"+mNameTx.getPrice());
		volume.setText("月销售量：" + mNameTx.getVolume());
		
		setCacheImage(mImage, urlResult);
		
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
	 * Builds a new loader on each call from the application context, with no placeholder image;
	 * every loader uses the same application LRU cache.
	 */
	public void setCacheImage(ImageView imageView, String imageUrl){
		ImageWorker mImageWorker = new ImageFetcher(ZTaobaoApplication.context, ZTaobaoApplication.getLongest());
		mImageWorker.setImageCache(ZTaobaoApplication.getImageLruCache());
		Log.v("imageUrl",  imageUrl);
		mImageWorker.loadImage(imageUrl, imageView);
	}

}
