/*
 * Feeds an expandable list with one group per Softs entry, showing icon, name, size and version,
 * and exactly one child per group holding the description and a download button. Group and child
 * views both look up the entry by group position in the same list, so child position plays no
 * part. setmSofts keeps the given list and redraws; with no list there are no groups.
 */
package com.torrinor.ztaobao.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrinor.ztaobao.R;
import com.torrinor.ztaobao.ZTaobaoApplication;
import com.torrinor.ztaobao.model.Softs;

import java.util.List;

/**
 * 精品推荐：每个软件一组，子项为简介和下载按钮
 */
public class RecommendAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<Softs> mSofts;

	public RecommendAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public void setmSofts(List<Softs> mSofts) {
		this.mSofts = mSofts;
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Child data is the group's own Softs, since each group has a single child.
		return mSofts.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.recommend_child_item, parent, false);
		}
		// final so the click listener below can use this row's entry.
		final Softs soft = mSofts.get(groupPosition);
		TextView desc = (TextView) convertView.findViewById(R.id.softs_desc);
		desc.setTypeface(ZTaobaoApplication.tf);
		desc.setText(soft.getSoftsDesc());
		Button down = (Button) convertView.findViewById(R.id.softs_down);
		down.setTypeface(ZTaobaoApplication.tf);
		// A new listener is set on every bind, so a recycled child view opens the URL of its
		// current group, not the one it was first built for.
		down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW on the parsed URL lets the system choose which app handles it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(soft.getSoftsUrl()));
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Always one child: the detail row.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mSofts.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mSofts != null ? mSofts.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.recommend_list, parent, false);
		}
		Softs soft = mSofts.get(groupPosition);
		ImageView icon = (ImageView) convertView.findViewById(R.id.softs_icon);
		// The icon is a Bitmap already held by the Softs object; nothing is loaded here.
		icon.setImageBitmap(soft.getSoftsIcon());
		TextView name = (TextView) convertView.findViewById(R.id.softs_name);
		name.setTypeface(ZTaobaoApplication.tf);
		name.setText(soft.getSoftsName());
		TextView size = (TextView) convertView.findViewById(R.id.softs_size);
		size.setTypeface(ZTaobaoApplication.tf);
		size.setText("大小：" + soft.getSoftsSize());
		TextView ver = (TextView) convertView.findViewById(R.id.softs_ver);
		ver.setTypeface(ZTaobaoApplication.tf);
		ver.setText("版本：" + soft.getSoftsVers());
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are just positions, so they do not stay with an entry when the list changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children report selectable, so the list delivers child clicks.
		return true;
	}
}
