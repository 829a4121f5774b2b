/*
 * Reuses the loading, paging and click handling of ZMainGridView22 and its shared DataStore items,
 * overriding only the layout and the row view, which shows image, title, price and sales count in
 * one list row.
 */
package com.torrinor.ztaobao;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrinor.ztaobao.imagecache.ImageWorker;
import com.torrinor.ztaobao.model.taobaoke_item;

/**
 * 首页的列表视图：和 ZMainGridView22 同样的商品，一行一个（图、标题、价格、销量）。
 */
public class ZMainGridView23 extends ZMainGridView22 {

	@Override
	protected int getLayoutId() {
		return R.layout.m_gridview23;
	}

	@Override
	protected View getItemView(int position, taobaoke_item item,
			LayoutInflater inflater, ImageWorker imageWorker) {
		View convertView = inflater.inflate(R.layout.list_item, null);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView price = (TextView) convertView.findViewById(R.id.price);
		TextView volume = (TextView) convertView.findViewById(R.id.volume);
		ImageView mImage = (ImageView) convertView.findViewById(R.id.mImage);

		// Font comes from the application-wide typeface set in ZTaobaoApplication.onCreate.
		title.setTypeface(ZTaobaoApplication.tf);
		// 标题里有 <span> 之类的高亮标记，去掉
		title.setText(Html.fromHtml(item.getTitle()).toString());
		price.setText("￥" + item.getPrice());
		// Sales count gets a label here, unlike the bare number in the grid cell.
		volume.setText("销量 " + item.getVolume());
		imageWorker.loadImage(item.getPic_url() + "_120x120.jpg", mImage);
		return convertView;
	}
}
