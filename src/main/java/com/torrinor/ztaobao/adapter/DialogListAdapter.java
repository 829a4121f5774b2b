/*
 * Shows a fixed string array as plain text rows built in code, without a layout file.
 */
package com.torrinor.ztaobao.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrinor.ztaobao.ZTaobaoApplication;

/**
 * 对话框中的列表，每行一个文字
 */
public class DialogListAdapter extends BaseAdapter {

	private Context mContext;
	private String[] mItems;

	public DialogListAdapter(Context context, String[] items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		// The array must be non-null; its length is the row count.
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(mContext);
			// 12 dp converted to pixels for the current density, e.g. 24 px at density 2.0.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
					mContext.getResources().getDisplayMetrics());
			tv.setPadding(pad, pad, pad, pad);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setTypeface(ZTaobaoApplication.tf);
		}
		// Text is set on every call, so recycled rows show their current item.
		tv.setText(mItems[position]);
		return tv;
	}
}
