/*
 * Shows every saved item from ZSQLiteNtDatabase as a page of a ViewPager, with a bar that comments
 * on, deletes or shares the current item. onCreate reads the chosen item's num_iid, and findView
 * loads all saved items and builds the views and pager. InitData then ties the bar to one item's
 * index and requests that item's comments, and each page selection calls InitData again for the
 * new index. Requests go through WCFApi with a Reply listener, whose replies reach onComplete and
 * are parsed by ApiFlag as either an added comment or a comment list. mDatas and posID are shared
 * by all of these, and mDatas is reloaded after a delete.
 */
package com.torrinor.ztaobao;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrinor.ztaobao.adapter.CommentListAdapter;
import com.torrinor.ztaobao.db.NameTx;
import com.torrinor.ztaobao.db.ZSQLiteNtDatabase;
import com.torrinor.ztaobao.jsonParse.BizException;
import com.torrinor.ztaobao.jsonParse.HttpJsonAdapter;
import com.torrinor.ztaobao.model.addcomment.AddComment;
import com.torrinor.ztaobao.model.commentlist.GetCommentInfo;
import com.torrinor.ztaobao.model.taobaoke_items;
import com.torrinor.ztaobao.util.UiUtil;
import com.torrinor.ztaobao.wcf.WCFApi;
import com.torrinor.ztaobao.wcf.WcfApiListener;
import com.torrinor.ztaobao.wcf.WcfError;
import com.torrinor.ztaobao.widget.CustomAlertDialog;

import java.util.ArrayList;

/**
 * 商品详细页2
 */
public class NewOneDetailActivity extends ZBaseActivity implements
		View.OnClickListener, WcfApiListener {
	/**
	 * name, comment, share and favorite are views of the activity layout. buy, like image and
	 * price, is reassigned in instantiateItem, so it points at whichever page was inflated last.
	 */
	private TextView pager_details_name, pager_details_buy,
			pager_details_share, pager_details_favorite, pager_details_comment;
	private Button searchBT, backBtn;
	private EditText searchET;
	private ViewPager mviewPage;
	private DetailAdapter mDetailAdapter;
	private ImageView pager_details_image;
	private TextView pager_details_price;
	taobaoke_items taobaoke_items;
	private Drawable favoriteD, favoriteN;
	/**
	 * num_iid of the item to open, from the "pos" extra; findView compares it with each saved
	 * item's num_iid.
	 */
	private String pos = "";
	/**
	 * Index into mDatas of the shown item. It starts from the "posID" extra, is replaced by the
	 * index whose num_iid equals pos, then follows page selection. onComplete uses it to refresh
	 * the list after a comment is posted.
	 */
	private int posID;
	private ArrayList<NameTx> mDatas;
	private SharedPreferences loginShared;
	private RelativeLayout comment_RL;
	private ListView comment_lv;
	/**
	 * True while comment_RL is hidden. The comment button flips the two together, and a page
	 * change or a posted comment sets it back to true.
	 */
	private boolean comment_b = true;
	private AddComment mAddComment;
	private GetCommentInfo mGetCommentInfo;
	private CommentListAdapter mCommentlist;
	/**
	 * Names the kind of the next request, so it is set just before each WCFApi call. Its Reply
	 * keeps it, so each reply is read as the request that asked for it.
	 */
	private String ApiFlag = "ADDCOMMENT";
	private int MOD = Context.MODE_PRIVATE;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_new);
		if (getIntent() != null && getIntent().getExtras() != null) {
			pos = getIntent().getExtras().getString("pos");
			posID = getIntent().getExtras().getInt("posID");
		}
		Resources res = getResources();
		favoriteD = res.getDrawable(R.drawable.favorite_select);
		favoriteN = res.getDrawable(R.drawable.favorite_normal);

		findView();
		// findView must run first: InitData needs the views and mDatas loaded there, and posID
		// turned there into the index of the saved item whose num_iid is pos.
		InitData(posID);
	}

	private void findView() {
		loginShared = getSharedPreferences("UserInfo", MOD);
		comment_RL = (RelativeLayout) findViewById(R.id.comment_RL);
		pager_details_name = (TextView) findViewById(R.id.details_name);
		pager_details_name.setTypeface(ZTaobaoApplication.tf);
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(this);

		pager_details_comment = (TextView) findViewById(R.id.comment_tv);
		pager_details_comment.setTypeface(ZTaobaoApplication.tf);

		pager_details_share = (TextView) findViewById(R.id.share_tv);
		pager_details_share.setTypeface(ZTaobaoApplication.tf);

		pager_details_favorite = (TextView) findViewById(R.id.favorite_tv);
		pager_details_favorite.setTypeface(ZTaobaoApplication.tf);
		pager_details_favorite.setTextColor(0xfff47676);
		pager_details_favorite.setCompoundDrawablesWithIntrinsicBounds(null,
				favoriteD, null, null);
		mDatas = ZSQLiteNtDatabase.Instance().getAll();
		// If several saved items have num_iid pos, the last one wins; with no match, posID keeps
		// the value from the extra.
		for (int i = 0; i < mDatas.size(); i++) {
			if (mDatas.get(i).getNum_iid().equals(pos)) {
				posID = i;
			}
		}

		mviewPage = (ViewPager) findViewById(R.id.mViewPage);
		mDetailAdapter = new DetailAdapter();
		mviewPage.setAdapter(mDetailAdapter);
		// The page listener is set only after this, so this jump fires no onPageSelected; onCreate
		// calls InitData itself instead.
		mviewPage.setCurrentItem(posID);
		mviewPage.setOnPageChangeListener(new PageListener());

		comment_lv = (ListView) findViewById(R.id.comment_LV);
		mCommentlist = new CommentListAdapter(this);
		comment_lv.setAdapter(mCommentlist);

		searchET = (EditText) findViewById(R.id.searchET);
		searchBT = (Button) findViewById(R.id.searchBT);
	}

	/**
	 * Every listener below captures index rather than reading posID, so each call replaces all of
	 * them to follow the current page.
	 */
	private void InitData(final int index) {
		pager_details_name.setText(Html.fromHtml(mDatas.get(index).getTitle()));
		ApiFlag = "COMMENTLIST";
		WCFApi.TestGetComment(new Reply(), mDatas.get(index).getNum_iid());
		searchBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String content = searchET.getText().toString();
				// A blank comment only shows a toast. The user name comes from the "USERNAME"
				// preference, or "" if none is stored.
				if (content != null && !content.equals("")) {
					ApiFlag = "ADDCOMMENT";
					String numid = mDatas.get(index).getNum_iid();
					WCFApi.TestAddComment(
							new Reply(),
							loginShared.getString("USERNAME", ""), numid,
							content);
				} else {
					UiUtil.showToast(NewOneDetailActivity.this, "输入的评论不能为空！");
				}
			}
		});

		pager_details_comment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// AUTO_LOGIN serves as the logged-in test. Otherwise CenterActivity is opened with
				// UiUtil.loginFromDetail set.
				if (loginShared.getBoolean("AUTO_LOGIN", false)) {
					if (comment_b) {
						comment_RL.setVisibility(View.VISIBLE);
						comment_b = false;
					} else {
						comment_RL.setVisibility(View.GONE);
						comment_b = true;
					}
				} else {
					UiUtil.loginFromDetail = true;
					Intent intent = new Intent(NewOneDetailActivity.this,
							CenterActivity.class);
					startActivity(intent);
				}
			}
		});

		pager_details_favorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				CustomAlertDialog.Builder dialog = new CustomAlertDialog.Builder(
						NewOneDetailActivity.this);
				dialog.setTitle("提    示");
				dialog.setMessage("是否删除该宝贝");
				dialog.setPositiveButton("确 定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The item is deleted by num_iid and mDatas is reloaded.
								// setAdapter then rebuilds every page, because the default
								// getItemPosition reports pages as unchanged and existing pages
								// would keep showing the deleted item.
								ZSQLiteNtDatabase.Instance().deleteSecret(
										mDatas.get(index).getNum_iid());
								mDatas = ZSQLiteNtDatabase.Instance().getAll();
								mviewPage.setAdapter(mDetailAdapter);
								if (mDatas.size() == 0) {
									finish();
								} else {
									// The pager stays on the same index, which now holds the next
									// item, or moves to the new last item. Example: deleting index
									// 1 of 5 leaves 4 items and shows index 1; deleting index 4 of
									// 5 shows index 3.
									if (index < mDatas.size() - 1) {
										mviewPage.setCurrentItem(index);
									} else {
										mviewPage.setCurrentItem(mDatas.size()
												- 1);
									}
									// setAdapter has put the pager back on page 0, where
									// setCurrentItem(0) selects nothing.
									if (mviewPage.getCurrentItem() == 0) {
										new PageListener().onPageSelected(0);
									}
								}
							}
						});
				dialog.setNegativeButton("取   消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				Dialog mDialog = dialog.create();
				mDialog.show();
				WindowManager windowManager = getWindowManager();
				Display display = windowManager.getDefaultDisplay();
				WindowManager.LayoutParams lp = mDialog.getWindow()
						.getAttributes();
				// The dialog is set to three quarters of the screen width after show(), for
				// example 540 px on a 720 px wide display.
				lp.width = (int) (display.getWidth() * 0.75);
				mDialog.getWindow().setAttributes(lp);

			}
		});

		pager_details_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Html.fromHtml drops the title's markup, and the click URL is appended after one
				// space.
				String share = Html.fromHtml(mDatas.get(index).getTitle())
						+ " " + mDatas.get(index).getClick_url();
				UiUtil.Share(share, NewOneDetailActivity.this);
			}
		});
	}

	private class DetailAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Both branches return the size, so no items gives an empty pager.
			return (mDatas.size() != 0) ? mDatas.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View pageView;
			pageView = getLayoutInflater().inflate(
					R.layout.details_new_pager_item, null);
			pager_details_image = (ImageView) pageView
					.findViewById(R.id.pager_details_image);
			pager_details_price = (TextView) pageView
					.findViewById(R.id.pager_details_price);
			pager_details_price.setTypeface(ZTaobaoApplication.tf);
			pager_details_buy = (TextView) pageView
					.findViewById(R.id.pager_details_webview);
			pager_details_buy.setTypeface(ZTaobaoApplication.tf);

			final NameTx nameTx = mDatas.get(position);
			// The image URL is pic_url with "_300x300.jpg" appended, so "a.jpg" becomes
			// "a.jpg_300x300.jpg".
			setCacheImage(pager_details_image,
					nameTx.getPic_url() + "_300x300.jpg",
					R.drawable.item_bg);
			pager_details_price.setText("￥" + nameTx.getPrice());
			pager_details_buy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url = nameTx.getClick_url();
					Intent mIntent = new Intent();
					mIntent.setClass(NewOneDetailActivity.this,
							WebViewActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putString("clickurl", url);
					mIntent.putExtras(mBundle);
					NewOneDetailActivity.this.startActivity(mIntent);
				}
			});
			((ViewPager) collection).addView(pageView, 0);
			return pageView;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {

			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no pager state, and restoreState ignores what it gets.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}

	class PageListener implements ViewPager.OnPageChangeListener {
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageScrollStateChanged(int arg0) {

		}

		/**
		 * InitData runs before posID is updated. With a single item, position 0 equals size - 1,
		 * so only the "nothing after" toast appears.
		 */
		public void onPageSelected(int position) {
			InitData(position);
			posID = position;
			comment_RL.setVisibility(View.GONE);
			comment_b = true;
			if (position == mDatas.size() - 1) {
				Toast.makeText(NewOneDetailActivity.this, "亲，后面没有了",
						Toast.LENGTH_SHORT).show();
			} else if (position == 0) {
				Toast.makeText(NewOneDetailActivity.this, "亲，前面没有了",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Reached through Reply, which has already set ApiFlag to the request's own kind and runs on
	 * the UI thread, so runOnUiThread runs each block at once. A parse failure leaves the result
	 * null and shows nothing.
	 */
	@Override
	public void onComplete(String json) {
		if (ApiFlag.equals("ADDCOMMENT")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {
						mAddComment = HttpJsonAdapter.getInstance().get(
								json, AddComment.class);
					} catch (BizException e) {
						e.printStackTrace();
						Log.v("AddUserBasicInfo", e.getMessage());
						mAddComment = null;
					}
					if (mAddComment != null) {
						// A result of "0" means success; any other result shows the server's desc
						// text.
						if (mAddComment.getResult().equals("0")) {
							UiUtil.showToast(NewOneDetailActivity.this, "发表评论成功");
							ApiFlag = "COMMENTLIST";
							// The list is requested again for posID, the page that is current now.
							WCFApi.TestGetComment(new Reply(), mDatas
									.get(posID).getNum_iid());
							comment_RL.setVisibility(View.GONE);
							comment_b = true;
						} else {
							UiUtil.showToast(NewOneDetailActivity.this,
									mAddComment.getDesc());
						}
					}
				}
			});
		} else if (ApiFlag.equals("COMMENTLIST")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {
						mGetCommentInfo = HttpJsonAdapter.getInstance().get(
								json, GetCommentInfo.class);
					} catch (BizException e) {
						e.printStackTrace();
						Log.v("AddUserBasicInfo", e.getMessage());
						mGetCommentInfo = null;
					}
					if (mGetCommentInfo != null) {
						if (mGetCommentInfo.getResult().equals("0")) {
							mCommentlist.setmDatas(mGetCommentInfo
									.getCommentList());
							// Called after setmDatas so that it measures comment_lv with the new
							// rows.
							new UiUtil().setListViewHeightBasedOnChildren(comment_lv);
						} else {
							UiUtil.showToast(NewOneDetailActivity.this,
									mGetCommentInfo.getDesc());
						}
					}
				}
			});
		}
	}

	/**
	 * Failed requests are not reported to the user.
	 */
	@Override
	public void onError(WcfError error) {

	}

	@Override
	public void onException(Exception e) {

	}

	/** The comment lists asked for so far; only the reply to the last one is shown. */
	private int commentLists;

	/**
	 * Listens for one request: keeps the ApiFlag it was sent with and hands its reply to
	 * onComplete on the UI thread with that flag, dropping a comment list that a later one
	 * replaces.
	 */
	private class Reply implements WcfApiListener {
		private final String flag = ApiFlag;
		/**
		 * Only comment-list requests are numbered. Example: lists requested for pages 1 and 2 get
		 * 1 and 2, and if the first reply arrives after the second request, commentLists is 2, so
		 * that reply is dropped. Add-comment replies get 0 and always pass.
		 */
		private final int list = flag.equals("COMMENTLIST") ? ++commentLists : 0;

		@Override
		public void onComplete(final String json) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (list == 0 || list == commentLists) {
						// Another request may have changed ApiFlag since this one was sent, so it
						// is set back before onComplete reads it.
						ApiFlag = flag;
						NewOneDetailActivity.this.onComplete(json);
					}
				}
			});
		}

		@Override
		public void onError(WcfError e) {
			// Errors and exceptions skip the staleness check and are passed on from the calling
			// thread, not the UI thread.
			NewOneDetailActivity.this.onError(e);
		}

		@Override
		public void onException(Exception e) {
			NewOneDetailActivity.this.onException(e);
		}
	}
}
