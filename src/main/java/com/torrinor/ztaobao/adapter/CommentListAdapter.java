/*
 * Binds a list of CommentListInfo to rows showing the user id and comment text. setmDatas keeps
 * the caller's list itself, not a copy, and redraws; before any set the list counts as empty.
 */
package com.torrinor.ztaobao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrinor.ztaobao.R;
import com.torrinor.ztaobao.ZTaobaoApplication;
import com.torrinor.ztaobao.model.commentlist.CommentListInfo;

import java.util.ArrayList;

/**
 * 评论列表
 */
public class CommentListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<CommentListInfo> mDatas;

	public CommentListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public void setmDatas(ArrayList<CommentListInfo> mDatas) {
		this.mDatas = mDatas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas != null ? mDatas.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Only valid after setmDatas, since getCount is 0 while the list is null.
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; typeface and text are set on every bind, so a reused row never
		// keeps old values.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_list, parent, false);
		}
		TextView userId = (TextView) convertView.findViewById(R.id.comment_UserID);
		userId.setTypeface(ZTaobaoApplication.tf);
		TextView content = (TextView) convertView.findViewById(R.id.comment_content);
		content.setTypeface(ZTaobaoApplication.tf);

		CommentListInfo info = mDatas.get(position);
		userId.setText(info.getUSER_ID());
		content.setText(info.getCOMMENT_CONTENT());
		return convertView;
	}
}
