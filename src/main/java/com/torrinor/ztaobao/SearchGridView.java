/*
 * Shows search results as a paged grid for the keyword passed in the "searchText" extra. request
 * sends an asynchronous items query of 12 per page through TopAndroidClient, and the reply arrives
 * at onComplete, onError or onException. onComplete parses the JSON into TKItems on the UI thread:
 * the first reply creates MDataAdapter, and later replies append to its list. Pulling the footer
 * loads pages 2 to 10 through PageDown, and pulling the header only closes itself after a second.
 * Tapping an item opens NDetailActivity with the whole list and the tapped position, and
 * UiDataChange restarts the search with a new keyword.
 */
package com.torrinor.ztaobao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrinor.ztaobao.adapter.BaseCacheAdapter;
import com.torrinor.ztaobao.imagecache.ImageFetcher;
import com.torrinor.ztaobao.imagecache.ImageWorker;
import com.torrinor.ztaobao.jsonParse.BizException;
import com.torrinor.ztaobao.jsonParse.HttpJsonAdapter;
import com.torrinor.ztaobao.model.TKItems;
import com.torrinor.ztaobao.model.taobaoke_item;
import com.torrinor.ztaobao.widget.LoadingDialog;
import com.torrinor.ztaobao.widget.SlidingMenu.adapter.MenuListAdapter;
import com.torrinor.ztaobao.widget.gridview2.PullToRefreshView;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchGridView extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener, TopApiListener, AdapterView.OnItemClickListener,
		MenuListAdapter.FlashData {
	private Button backBtn;
	private TextView title;
	// 刷新控件
	PullToRefreshView mPullToRefreshView;
	// UI控件
	GridView mGridView;
	// AppKey
	private TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
	/**
	 * Never assigned in this class, so it stays null, and request's null check lets every call
	 * through.
	 */
	private Long userId;
	/**
	 * Page number of the latest request; starts at 1, grows in PageDown, and goes back to 1 in
	 * UiDataChange.
	 */
	private int nextPage = 1;
	private MDataAdapter mMDataAdapter;
	/**
	 * Default keyword, replaced in onCreate by the "searchText" extra that SearchActivity puts in.
	 */
	private String txsearch = "女裤";
	private LoadingDialog mLoadingDialog;

	Animation inAnima;
	Animation outAnima;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inAnima = new AlphaAnimation(0.1f, 1f);
		inAnima.setDuration(1000);

		outAnima = new AlphaAnimation(1f, 0.1f);
		outAnima.setDuration(1000);

		setContentView(R.layout.search_gridview);

		if (getIntent() != null) {
			txsearch = getIntent().getExtras().getString("searchText");
		}
		// findView must come before request, since request shows mLoadingDialog, which findView
		// creates; the extra is read first so the title shows the keyword.
		findView();
		request(txsearch, nextPage + "");
	}

	private void findView() {
		mPullToRefreshView = (PullToRefreshView) this
				.findViewById(R.id.main_pull_refresh_view);
		mGridView = (GridView) this.findViewById(R.id.gridview);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mLoadingDialog = new LoadingDialog(this, R.style.dialog);
		title = (TextView) this.findViewById(R.id.topbar_title);
		title.setTypeface(ZTaobaoApplication.tf);
		title.setText(txsearch);
		backBtn = (Button) this.findViewById(R.id.search_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SearchGridView.this.finish();
			}
		});
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// PageDown runs on a new thread. When it returns true the footer stays open until
		// onComplete or loadFailed closes it; when it returns false, it is closed here on the UI
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d("bsh", "refreshing");
					if (!PageDown()) {
						// 过了第10页不再请求，收起脚
						runOnUiThread(new Runnable() {
							public void run() {
								mPullToRefreshView.onFooterRefreshComplete();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Header pulls load nothing; the header is simply closed 1000 ms later on the view's
		// thread.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	/**
	 * Going to next page.
	 * 
	 * @return true if succeed
	 */
	private boolean PageDown() {
		// nextPage is incremented before the check, so pulls load pages 2 through 10. Later pulls
		// send no request, and nextPage keeps growing; the caller closes the footer then.
		nextPage++;
		if (nextPage <= 10) {
			request(txsearch, nextPage + "");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds a query for fourteen item fields, sorted by commission number descending, 12 items a
	 * page, so page n covers items 12(n-1)+1 to 12n, for example page 3 holds items 25 to 36. The
	 * call returns at once, and the reply comes back through the listener callbacks.
	 */
	public void request(String keyword, String currentPage) {
		TopParameters params = new TopParameters();
		// 请求接口名
		params.setMethod("taobao.taobaoke.items.get");
		// 设置该接口需要返回的字段
		params.addFields("num_iid", "title", "nick", "pic_url", "price",
				"click_url", "commission", "commission_rate", "commission_num",
				"commission_volume", "shop_click_url", "seller_credit_score",
				"item_location", "volume");
		// 搜索的关键词
		params.addParam("keyword", keyword);
		// 昵称
		params.addParam("nick", "demo_nick");
		// 淘客的PID
		params.addParam("pid", "YOUR_PID");
		// 代表终端
		params.addParam("is_mobile", "true");
		// 页码
		params.addParam("page_no", currentPage);
		// 返回记录数
		params.addParam("page_size", "12");
		// 排序规则
		params.addParam("sort", "commissionNum_desc");
		// Only page 1 shows the loading dialog; for later pages the footer already shows progress,
		// so the dialog is just dismissed.
		if (!currentPage.equals("1")) {
			if (mLoadingDialog != null)
				mLoadingDialog.dismiss();
		} else
			mLoadingDialog.show();

		if (userId == null) {
			client.api(params, userId, this, true);
		}
	}

	private TKItems mTKItems;

	@Override
	public void onComplete(JSONObject json) {
		// The click listener is set only once a reply arrives, so a tap cannot reach onItemClick
		// before mMDataAdapter exists.
		mGridView.setOnItemClickListener(this);
		// The JSON is turned into a string on the callback thread; parsing and all view changes
		// happen inside runOnUiThread.
		final String result = json.toString();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mTKItems = HttpJsonAdapter.getInstance().get(result,
							TKItems.class);
				} catch (BizException e) {
					e.printStackTrace();
					Log.v("AddUserBasicInfo", e.getMessage());
					loadFailed();
					return;
				}
				if (mTKItems.getTaobaoke_items_get_response()
						.getTaobaoke_items() != null) {
					// A grid with no adapter means this is the first page: setmDatas keeps the
					// parsed list itself and notifies. After that, addList appends to the same
					// list, and invalidateViews redraws.
					if (mGridView.getAdapter() == null) {
						mMDataAdapter = new MDataAdapter(
								SearchGridView.this);
						mGridView.setAdapter(mMDataAdapter);
						mMDataAdapter
								.setmDatas(mTKItems
										.getTaobaoke_items_get_response()
										.getTaobaoke_items().getTaobaoke_item());
					} else {
						mMDataAdapter.addList(mTKItems
								.getTaobaoke_items_get_response()
								.getTaobaoke_items().getTaobaoke_item());
						mGridView.invalidateViews();
						mPullToRefreshView.onFooterRefreshComplete();
					}
				} else {
					// A null taobaoke_items means nothing (more) matched; a screen with no items
					// shown closes.
					Toast.makeText(SearchGridView.this, "请重新输入关键词",
							Toast.LENGTH_LONG).show();
					if (mGridView.getAdapter() == null)
						SearchGridView.this.finish();
				}
				// Dismissing the dialog and closing the footer happen on every path that didn't
				// already return through loadFailed.
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}
				mPullToRefreshView.onFooterRefreshComplete();
			}
		});

	}

	@Override
	public void onError(ApiError error) {
		loadFailed();
	}

	@Override
	public void onException(Exception exception) {
		loadFailed();
	}

	/** A failed request, or a reply that can't be read, closes the dialog and the footer, and says so. */
	private void loadFailed() {
		runOnUiThread(new Runnable() {
			public void run() {
				mLoadingDialog.dismiss();
				mPullToRefreshView.onFooterRefreshComplete();
				Toast.makeText(SearchGridView.this, "网络连接错误，请稍后再试",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Holds the growing item list for the grid; getCount reports 0 until setmDatas has been
	 * called.
	 */
	class MDataAdapter extends BaseCacheAdapter {

		private ArrayList<taobaoke_item> mDatas;

		public List<taobaoke_item> getmDatas() {
			return mDatas;
		}

		public void setmDatas(ArrayList<taobaoke_item> mDatas) {
			this.mDatas = mDatas;
			notifyDataSetChanged();
		}

		/**
		 * Requires setmDatas to have run first, because mDatas is null until then; onComplete's
		 * adapter check keeps that order.
		 */
		public void addList(ArrayList<taobaoke_item> list) {
			mDatas.addAll(list);
		}

		public MDataAdapter(Activity context) {
			super(context);
		}

		@Override
		public int getCount() {
			return mDatas != null ? mDatas.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Position mod 6 picks the layout, alternating bottom and top, and one of six
			// background colours; position 8 gives 2, the bottom layout with the third colour.
			// convertView is never reused, and a new view is inflated on every call.
			if (position % 6 == 0) {
				convertView = mInflater.inflate(R.layout.grid_item_buttom, null);
				RelativeLayout topLayout = (RelativeLayout) convertView
						.findViewById(R.id.buttom);
				topLayout.setBackgroundColor(0xff83cdcd);
			} else if (position % 6 == 1) {
				convertView = mInflater.inflate(R.layout.grid_item_top, null);
				RelativeLayout buttom = (RelativeLayout) convertView
						.findViewById(R.id.top);
				buttom.setBackgroundColor(0xff77c6e0);
			} else if (position % 6 == 2) {
				convertView = mInflater.inflate(R.layout.grid_item_buttom, null);
				RelativeLayout topLayout = (RelativeLayout) convertView
						.findViewById(R.id.buttom);
				topLayout.setBackgroundColor(0xff95ca7b);
			} else if (position % 6 == 3) {
				convertView = mInflater.inflate(R.layout.grid_item_top, null);
				RelativeLayout buttom = (RelativeLayout) convertView
						.findViewById(R.id.top);
				buttom.setBackgroundColor(0xfff98cc3);
			} else if (position % 6 == 4) {
				convertView = mInflater.inflate(R.layout.grid_item_buttom, null);
				RelativeLayout topLayout = (RelativeLayout) convertView
						.findViewById(R.id.buttom);
				topLayout.setBackgroundColor(0xffff899a);
			} else if (position % 6 == 5) {
				convertView = mInflater.inflate(R.layout.grid_item_top, null);
				RelativeLayout buttom = (RelativeLayout) convertView
						.findViewById(R.id.top);
				buttom.setBackgroundColor(0xfff99179);
			}
			TextView price = (TextView) convertView.findViewById(R.id.price);
			price.setTypeface(ZTaobaoApplication.tf);
			TextView volume = (TextView) convertView.findViewById(R.id.volume);
			volume.setTypeface(ZTaobaoApplication.tf);
			ImageView mImage = (ImageView) convertView.findViewById(R.id.mImage);

			taobaoke_item mtaobaoke_item = mDatas.get(position);
			price.setText("￥" + mtaobaoke_item.getPrice());
			volume.setText(mtaobaoke_item.getVolume() + "");
			// The image URL is pic_url with "_80x80.jpg" appended.
			String urlResult = mtaobaoke_item.getPic_url() + "_80x80.jpg";
			setCacheImage(mImage, urlResult);
			return convertView;
		}

		public void setCacheImage(ImageView imageView, String imageUrl) {
			// Each call builds a new ImageFetcher, but every fetcher is given the same
			// application-wide LRU cache from ZTaobaoApplication.
			ImageWorker mImageWorker = new ImageFetcher(
					ZTaobaoApplication.context,
					ZTaobaoApplication.getLongest());
			mImageWorker
					.setImageCache(ZTaobaoApplication.getImageLruCache());
			mImageWorker.loadImage(imageUrl, imageView);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, NDetailActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putInt("pos", position);
		// The cast holds because getmDatas returns the adapter's ArrayList, and the detail screen
		// gets every loaded item along with the tapped index "pos".
		intent.putExtra("taobaoke_items", (Serializable) mMDataAdapter.getmDatas());
		intent.putExtras(mBundle);
		startActivity(intent);

	}

	@Override
	public void UiDataChange(String key) {
		// The list is cleared in place and the adapter stays on the grid. As a result, the reply
		// to the new request takes the addList branch of onComplete and fills the emptied list
		// from page 1.
		if (mGridView.getAdapter() != null) {
			mMDataAdapter.getmDatas().clear();
			mMDataAdapter.notifyDataSetChanged();
		}
		txsearch = key;
		title.setText(key);
		nextPage = 1;
		request(key, "1");

	}

}
