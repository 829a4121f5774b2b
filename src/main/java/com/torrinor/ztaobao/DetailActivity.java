/*
 * Shows a swipeable pager of product items passed in the launching intent, starting at the index
 * given as pos. The adapter builds each page on demand from the matching list entry, filling in
 * its image, price, title and volume. The buy button opens the item's click URL through an
 * ACTION_VIEW intent. The favorite icon copies the item into a NameTx record and stores it through
 * the shared database instance. A page-change listener shows a toast when the first or last page
 * is selected.
 */
package com.torrinor.ztaobao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrinor.ztaobao.db.NameTx;
import com.torrinor.ztaobao.db.ZSQLiteNtDatabase;
import com.torrinor.ztaobao.model.taobaoke_item;
import com.torrinor.ztaobao.model.taobaoke_items;
import com.torrinor.ztaobao.util.UiUtil;

import java.util.ArrayList;

public class     DetailActivity extends ZBaseActivity {

	/**
	 * Each instantiateItem call reassigns these view fields, so they always point at the views of
	 * the most recently built page, not at the one on screen.
	 */
	private TextView page_details_title;
	private ImageView pager_details_image;
	private TextView pager_details_name;
	private TextView pager_details_likes;
	private TextView pager_details_click;
	private TextView pager_details_price;

	private ImageView pager_details_favorite;
	private Button pager_details_buy;
	private ViewPager mViewPage;
	// 初始显示的条目位置
	private int pos = 0;
	private MyPagerAdapter awesomeAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.detail_new);
		mDatas = (ArrayList<taobaoke_item>) getIntent()
				.getSerializableExtra("taobaoke_items");
		// If the key is missing, getInt returns 0, so pos stays at the first item.
		if (null != getIntent() && null != getIntent().getExtras()) {
			pos = getIntent().getExtras().getInt("pos");
		}
		page_details_title = (TextView) findViewById(R.id.topbar_title);
		page_details_title.setTypeface(ZTaobaoApplication.tf);
		mViewPage = (ViewPager) findViewById(R.id.mViewPage);
		awesomeAdapter = new MyPagerAdapter();
		mViewPage.setAdapter(awesomeAdapter);
		// The current item is set after the adapter is attached, because there is nothing to
		// select before then. The listener is attached after that, so the initial jump does not
		// show the edge toasts.
		mViewPage.setCurrentItem(pos);
		mViewPage.setOnPageChangeListener(new GuidePageChangeListener());
	}

	/**
	 * Both the adapter's count and the listener's edge checks read this list. It is assigned in
	 * onCreate before the pager is set up.
	 */
	ArrayList<taobaoke_item> mDatas;
	taobaoke_items taobaoke_items;

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// With a single item, index 0 is also the last index, so only the "nothing after"
			// toast shows.
			if (arg0 == mDatas.size() - 1) {
				Toast.makeText(DetailActivity.this, "亲，后面没有了",
						Toast.LENGTH_LONG).show();
			} else if (arg0 == 0) {
				Toast.makeText(DetailActivity.this, "亲，前面没有了",
						Toast.LENGTH_LONG).show();

			}
		}

	}
	
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count is the list size, so the pager has one page per item.
			return (mDatas.size());
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * The view is its own page key, so the object passed in is the view to remove.
		 */
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * 这个方法用来实例化页卡
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			View view = getLayoutInflater().inflate(R.layout.item_details_pager, null);
			pager_details_image = (ImageView) view
					.findViewById(R.id.pager_details_image);
			pager_details_name = (TextView) view
					.findViewById(R.id.pager_details_name);
			pager_details_name.setTypeface(ZTaobaoApplication.tf);
			pager_details_likes = (TextView) view
					.findViewById(R.id.pager_details_likes);
			pager_details_likes.setTypeface(ZTaobaoApplication.tf);
			pager_details_click = (TextView) view
					.findViewById(R.id.pager_details_click);
			pager_details_click.setTypeface(ZTaobaoApplication.tf);
			pager_details_price = (TextView) view
					.findViewById(R.id.pager_details_price);
			pager_details_price.setTypeface(ZTaobaoApplication.tf);
			pager_details_buy = (Button) view
					.findViewById(R.id.pager_details_buy);
			pager_details_buy.setTypeface(ZTaobaoApplication.tf);
			pager_details_favorite = (ImageView) view
					.findViewById(R.id.pager_details_favorite);
			// Final so both click listeners below capture the item for this position rather than a
			// later one.
			final taobaoke_item mtaobaoke_item = mDatas.get(position);
			// 填充数据
			setCacheImage(pager_details_image, mtaobaoke_item.getPic_url()
					+ "_300x300.jpg");
			pager_details_price.setText(mtaobaoke_item.getPrice());
			pager_details_name.setText(Html.fromHtml(mtaobaoke_item.getTitle()));
			// Concatenating with an empty string passes a String to setText. If the volume is
			// numeric, this keeps it from being read as a string resource id.
			pager_details_click.setText(mtaobaoke_item.getVolume() + "");
			pager_details_buy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = mtaobaoke_item.getClick_url();
					Log.v("url----", url);
					// The click URL opens in whichever app handles it.
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				}
			});
			
			pager_details_favorite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap builds a fresh NameTx from the item and passes it to insertMess.
					// num_iid and volume are stored as text.
					NameTx mNameTx = new NameTx();
					String num_iid = mtaobaoke_item.getNum_iid()+"";
					mNameTx.setNum_iid(num_iid);
					String title = mtaobaoke_item.getTitle();
					mNameTx.setTitle(title);
					String click_url = mtaobaoke_item.getClick_url();
					mNameTx.setClick_url(click_url);
					String pic_url = mtaobaoke_item.getPic_url();
					mNameTx.setPic_url(pic_url);
					String price = mtaobaoke_item.getPrice();
					mNameTx.setPrice(price);
					String volume = mtaobaoke_item.getVolume() + "";
					mNameTx.setVolume(volume);
					ZSQLiteNtDatabase.Instance().insertMess(mNameTx);
					UiUtil.showToast(DetailActivity.this,"收藏成功");
					
				}
			});
			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the inflated view itself, so identity is the match test.
			return arg0 == arg1;
		}

		public void finishUpdate(View arg0) {

		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		public Parcelable saveState() {
			// Returning null means the adapter keeps no state across pager save and restore.
			return null;
		}

		public void startUpdate(View arg0) {

		}
	}
}
