/*
 * Shows a swipeable detail view over the rows returned by ZSQLiteNtDatabase.Instance().getAll(),
 * opening on the index passed as "posID" in the launching intent. onCreate reads the extras and
 * the two favorite icons, then findView loads the list, sets the shared title and wires a
 * ViewPager whose DetailAdapter inflates one page per row. Each page can open the item's click
 * URL, toggle a comment panel, share the title and URL as plain text, or, after confirmation,
 * delete the row, reload the list and rebuild the pager. PageListener keeps the title in step with
 * the selected page, and mDatas, read by all of these, must be loaded before the adapter is set.
 */
package com.torrinor.ztaobao;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrinor.ztaobao.db.NameTx;
import com.torrinor.ztaobao.db.ZSQLiteNtDatabase;
import com.torrinor.ztaobao.model.taobaoke_items;
import com.torrinor.ztaobao.widget.CustomAlertDialog;

import java.util.ArrayList;

public class OneDetailActivity extends ZBaseActivity implements
		View.OnClickListener {

	/**
	 * Page positions index straight into this list, and it is replaced by a fresh query after
	 * every deletion.
	 */
	private ArrayList<NameTx> mDatas;
	private String pos = "";

	private TextView pager_details_name;// 名称
	/**
	 * The page widget fields are reassigned on every instantiateItem call, so they refer to the
	 * most recently inflated page, not necessarily the visible one.
	 */
	private TextView pager_details_favorite, pager_details_share;// 收藏、分享
	private TextView pager_details_buy, pager_details_comment;// 购买、评论
	private ImageView pager_details_image;// 图片
	private TextView pager_details_price;// 价格
	private Button backBtn;
	// 收藏和未收藏图片
	private Drawable favoriteD, favoriteN;

	private ViewPager mviewPage;
	private DetailAdapter mDetailAdapter;
	taobaoke_items taobaoke_items;
	private ListView comment_lv;
	private RelativeLayout comment_RL;
	/**
	 * Defaults to 0 when the intent has no extras, and must be a valid index into mDatas because
	 * findView reads mDatas.get(posID).
	 */
	private int posID;
	/**
	 * One flag serves every page, while each page's listener holds its own comment_RL, so the flag
	 * flips whichever page's comment button is pressed.
	 */
	private boolean comment_b = true;// 评论框初始隐藏，下次点击时显示

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);

		if (getIntent() != null && getIntent().getExtras() != null) {
			pos = getIntent().getExtras().getString("pos");
			posID = getIntent().getExtras().getInt("posID");
		}
		Resources resources = getResources();
		// 收藏和未收藏的图标获取
		favoriteD = resources.getDrawable(R.drawable.favorite_select);
		favoriteN = resources.getDrawable(R.drawable.favorite_normal);
		findView();
	}

	private void findView() {
		pager_details_name = (TextView) findViewById(R.id.details_name);
		pager_details_name.setTypeface(ZTaobaoApplication.tf);
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		mDatas = ZSQLiteNtDatabase.Instance().getAll();
		// Set here because setCurrentItem below runs before the listener is registered, so
		// onPageSelected is not called for the first page.
		pager_details_name.setText(Html.fromHtml(mDatas.get(posID).getTitle()));

		mviewPage = (ViewPager) findViewById(R.id.mViewPage);
		mDetailAdapter = new DetailAdapter();
		mviewPage.setAdapter(mDetailAdapter);
		mviewPage.setCurrentItem(posID);
		mviewPage.setOnPageChangeListener(new PageListener());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back: {
			OneDetailActivity.this.finish();
		}
			break;
		default:
			break;
		}

	}

	// 创建一个数据适配器
	private class DetailAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public int getCount() {
			// 返回要滑动的VIew的个数
			return mDatas.size() != 0 ? mDatas.size() : 0;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(View arg0, final int position) {
			Log.v("position==", position + "");
			View view = getLayoutInflater().inflate(
					R.layout.item_details_pager_new, null);

			// 评论RelativeLaout
			final RelativeLayout comment_RL = (RelativeLayout) view.findViewById(R.id.comment_RL);
			pager_details_image = (ImageView) view
					.findViewById(R.id.pager_details_image);
			pager_details_price = (TextView) view
					.findViewById(R.id.pager_details_price);
			pager_details_price.setTypeface(ZTaobaoApplication.tf);
			pager_details_buy = (TextView) view
					.findViewById(R.id.pager_details_webview);
			pager_details_buy.setTypeface(ZTaobaoApplication.tf);
			pager_details_comment = (TextView) view
					.findViewById(R.id.comment_tv);
			pager_details_comment.setTypeface(ZTaobaoApplication.tf);
			pager_details_share = (TextView) view.findViewById(R.id.share_tv);
			pager_details_share.setTypeface(ZTaobaoApplication.tf);
			pager_details_favorite = (TextView) view
					.findViewById(R.id.favorite_tv);
			pager_details_favorite.setTypeface(ZTaobaoApplication.tf);
			// Every new page starts in the selected state, with the favoriteD icon and this color.
			pager_details_favorite.setTextColor(0xfff47676);
			pager_details_favorite.setCompoundDrawablesWithIntrinsicBounds(
					null, favoriteD, null, null);

			final NameTx nameTx = mDatas.get(position);
			// The size suffix is appended to the stored URL, so "…/a.jpg" becomes
			// "…/a.jpg_300x300.jpg".
			setCacheImage(pager_details_image, nameTx.getPic_url() + "_300x300.jpg",
					R.drawable.item_bg);
			pager_details_price.setText("￥" + nameTx.getPrice());

			pager_details_buy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Uses nameTx, captured when the page was inflated, whereas share reads
					// mDatas.get(position) at click time.
					String url = nameTx.getClick_url();
					Intent getItemIntent = new Intent(
							Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(getItemIntent);
				}
			});

			pager_details_comment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// 评论框进行展示
					if (comment_b) {
						comment_RL.setVisibility(View.VISIBLE);
						Toast.makeText(OneDetailActivity.this, "显示",
								Toast.LENGTH_SHORT).show();
						comment_b = false;
					} else {
						comment_RL.setVisibility(View.GONE);
						Toast.makeText(OneDetailActivity.this, "隐藏",
								Toast.LENGTH_SHORT).show();
						comment_b = true;
					}

				}
			});

			pager_details_favorite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View arg0) {
					// Only the positive button acts; the negative listener does nothing, so the
					// dialog just closes.
					CustomAlertDialog.Builder dialog = new CustomAlertDialog.Builder(OneDetailActivity.this);
					dialog.setTitle("提    示");
					dialog.setMessage("是否该的宝贝");
					dialog.setPositiveButton("确 定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									((TextView) arg0).setTextColor(0xff494949);
									((TextView) arg0).setCompoundDrawablesWithIntrinsicBounds(
											null, favoriteN, null, null);
									// Deletes by the num_iid of the row currently at this page's
									// position, then reloads the list and resets the adapter so
									// the page count matches.
									ZSQLiteNtDatabase
											.Instance()
											.deleteSecret(
													mDatas.get(position)
															.getNum_iid());
									mDatas = ZSQLiteNtDatabase.Instance()
											.getAll();
									mviewPage.setAdapter(mDetailAdapter);
									// Picks the page to show: with 5 rows and index 4 deleted,
									// size becomes 4 and 4 < 3 fails, so page 3 is shown; deleting
									// index 1 keeps page 1, which now holds the former index 2.
									if (mDatas.size() == 0) {
										OneDetailActivity.this.finish();
									} else if (position < mDatas.size() - 1) {
										mviewPage.setCurrentItem(position);
									} else {
										mviewPage.setCurrentItem(mDatas.size() - 1);
									}
									// setAdapter has put the pager back on page 0, where
									// setCurrentItem(0) selects nothing.
									if (mDatas.size() > 0 && mviewPage.getCurrentItem() == 0) {
										new PageListener().onPageSelected(0);
									}

								}
							});
					dialog.setNegativeButton("取   消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});

					dialog.create().show();
				}
			});

			pager_details_share.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Html.fromHtml turns the HTML title into text, followed by the click URL and
					// a fixed signature line.
					String share = Html.fromHtml(mDatas.get(position).getTitle())
							+ " " + mDatas.get(position).getClick_url()
							+ "\n  ——推荐来自XXXX";
					Intent getItemIntent = new Intent(
							Intent.ACTION_SEND);
					getItemIntent.setType("text/plain");
					getItemIntent.putExtra(
							android.content.Intent.EXTRA_TEXT, share);
					getItemIntent.putExtra(
							android.content.Intent.EXTRA_SUBJECT, "分享");
					startActivity(getItemIntent);
				}
			});
			((ViewPager) arg0).addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returns no saved state, and restoreState ignores what it is given.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	// viewpager CHANGE监听
	class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int arg0) {
			Log.v("arg0==", arg0 + "");
			pager_details_name.setText(Html.fromHtml(mDatas.get(arg0).getTitle()));
			// The end check comes first, so with a single row (index 0 is also size − 1) only the
			// "nothing after" toast appears.
			if (arg0 == (mDatas.size() - 1)) {
				Toast.makeText(OneDetailActivity.this, "亲，后面没有了",
						Toast.LENGTH_SHORT).show();
			} else if (arg0 == 0) {
				Toast.makeText(OneDetailActivity.this, "亲，前面没有了",
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}

}
