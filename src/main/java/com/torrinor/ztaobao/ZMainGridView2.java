/*
 * Shows items from the Top API method taobao.taobaoke.items.get in a pull-to-refresh grid, set
 * beside an expandable menu in a sliding scroll view. onCreate builds the views and requests page
 * 1 for the keyword from the intent. request() sends the call with this activity as listener.
 * onComplete parses the reply on the UI thread and appends it to MDataAdapter. onError and
 * onException go to loadFailed. Footer pulls page forward up to page 10. A search or menu pick
 * clears the list and restarts at page 1. txsearch, nextPage and mMDataAdapter are the state these
 * paths share.
 */
package com.torrinor.ztaobao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import com.torrinor.ztaobao.util.DataStore;
import com.torrinor.ztaobao.widget.LoadingDialog;
import com.torrinor.ztaobao.widget.SlidingMenu.MenuHorizontalScrollView;
import com.torrinor.ztaobao.widget.SlidingMenu.adapter.MenuExpandListAdapter;
import com.torrinor.ztaobao.widget.SlidingMenu.adapter.MenuListAdapter;
import com.torrinor.ztaobao.widget.SlidingMenu.callback.SizeCallBackForMenu;
import com.torrinor.ztaobao.widget.gridview2.PullToRefreshView;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZMainGridView2 extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener, TopApiListener,
		AdapterView.OnItemClickListener, MenuListAdapter.FlashData,
		ExpandableListView.OnGroupExpandListener {

	/**
	 * Each activity instance gets its client by app key, and every request() call goes through it.
	 */
	private TopAndroidClient client = TopAndroidClient
			.getAndroidClientByAppKey("YOUR_APP_KEY");

	private MenuHorizontalScrollView scrollView;

	private TextView gvTitle;

	private Button menuBtn;

	private ExpandableListView menuList;

	/**
	 * The transparent spacer and the grid page, handed to scrollView.initViews in this order.
	 */
	private View[] children;

	private LayoutInflater inflater;

	private MenuExpandListAdapter menuListAdapter;

	private LoadingDialog mLoadingDialog;

	private MDataAdapter mMDataAdapter;

	private Button search;

	private Button showSearch;

	private RelativeLayout searchbar;

	private EditText etsearch;

	/**
	 * userId is never assigned in this class, so it stays null and request() always reaches
	 * client.api.
	 */
	private Long userId;

	/**
	 * Page of the last request: starts at 1, is raised by PageDown, and is reset to 1 for each new
	 * keyword.
	 */
	private int nextPage = 1;

	private TKItems mTKItems;

	private String txsearch = "女裤";

	private View currentPage;

	/**
	 * Starts true, so the first showSearch click shows the search bar.
	 */
	private boolean searchHidden = true;

	GridView mGridView;

	PullToRefreshView mPullToRefreshView;

	Animation inAnima;
	Animation outAnima;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inAnima = new AlphaAnimation(0.1f, 1.0f);
		inAnima.setDuration(1000);
		outAnima = new AlphaAnimation(1.0f, 0.1f);
		outAnima.setDuration(1000);
		inflater = LayoutInflater.from(this);
		setContentView(inflater.inflate(R.layout.menu_scroll_view, null));
		scrollView = (MenuHorizontalScrollView) findViewById(R.id.mScrollView);

		menuListAdapter = new MenuExpandListAdapter(ZMainGridView2.this, 1,
				this);
		menuList = (ExpandableListView) findViewById(R.id.menuList);
		menuList.setGroupIndicator(null);

		menuList.setAdapter(menuListAdapter);
		menuList.setOnGroupExpandListener(this);
		// Publishes the scroll view through a static field of DataStore so other code can reach
		// the menu.
		DataStore.scrollView = scrollView;
		currentPage = inflater.inflate(R.layout.m_gridview2, null);
		menuBtn = (Button) currentPage.findViewById(R.id.menuBtn);
		View leftView = new View(ZMainGridView2.this);
		leftView.setBackgroundColor(Color.TRANSPARENT);
		children = new View[] { leftView, currentPage };
		scrollView.initViews(children, new SizeCallBackForMenu(menuBtn),
				menuList);

		scrollView.setMenuBtn(menuBtn);
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.clickMenuBtn();
			}
		});

		// The launching intent needs extras with a "txsearch" string; that value replaces the
		// default keyword and becomes the title.
		if (getIntent() != null) {
			txsearch = getIntent().getExtras().getString("txsearch");
		}

		gvTitle = (TextView) currentPage.findViewById(R.id.topbar_title);

		gvTitle.setTypeface(ZTaobaoApplication.tf);
		gvTitle.setText(txsearch);
		showSearch = (Button) currentPage.findViewById(R.id.showSearch);
		searchbar = (RelativeLayout) currentPage.findViewById(R.id.searchbar);
		etsearch = (EditText) currentPage.findViewById(R.id.etsearch);
		etsearch.setTypeface(ZTaobaoApplication.tf);
		search = (Button) currentPage.findViewById(R.id.search);
		mPullToRefreshView = (PullToRefreshView) currentPage
				.findViewById(R.id.main_pull_refresh_view);
		mGridView = (GridView) currentPage.findViewById(R.id.gridview);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		mLoadingDialog = new LoadingDialog(ZMainGridView2.this, R.style.dialog);

		showSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click flips both searchHidden and the visibility.
				if (searchHidden) {
					searchbar.setVisibility(View.VISIBLE);
					searchHidden = false;
				} else {
					searchbar.setVisibility(View.GONE);
					searchHidden = true;
				}

			}
		});
		// The first request is page 1, so request() shows the loading dialog.
		request(txsearch, nextPage + "");
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 得到输入的文字

				String keyword = etsearch.getEditableText().toString();
				// An empty keyword only shows a toast and leaves the current list and page
				// untouched.
				if (keyword.equals("")) {
					Toast.makeText(ZMainGridView2.this, "请输入关键字",
							Toast.LENGTH_LONG).show();
				} else {
					// The adapter is set only after the first response, so there is nothing to
					// clear before then. Resetting nextPage means the next footer pull asks for
					// page 2 of the new keyword.
					if (mGridView.getAdapter() != null) {
						mMDataAdapter.getmDatas().clear();
					}
					txsearch = keyword;
					nextPage = 1;
					request(txsearch, "1");
				}
			}
		});

	}

	public MenuHorizontalScrollView getScrollView() {
		return scrollView;
	}

	public void setScrollView(MenuHorizontalScrollView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// PageDown runs on a worker thread. When it sends a request, onComplete or loadFailed
		// closes the footer, so the footer is closed here only once the page limit is passed.
		new Thread(new Runnable() {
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
		// A header pull reloads nothing; it only closes the header after 1000 ms.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	/**
	 * nextPage is raised before the check, so footer pulls request pages 2 to 10. With nextPage at
	 * 10, it becomes 11 and the method returns false with no request. Later pulls keep raising it,
	 * so the limit holds until a new keyword resets it to 1.
	 */
	private boolean PageDown() {
		boolean isNext = true;
		nextPage++;
		if (nextPage <= 10) {
			request(txsearch, nextPage + "");
		} else
			isNext = false;
		return isNext;

	}

	/**
	 * The currentPage parameter shadows the View field of the same name. Each call asks for 12
	 * items of that page, sorted by commission count descending.
	 */
	public void request(String txsearch, String currentPage) {

		TopParameters params = new TopParameters();
		params.setMethod("taobao.taobaoke.items.get");
		params.addFields("num_iid", "title", "nick", "pic_url", "price",
				"click_url", "commission", "commission_rate", "commission_num",
				"commission_volume", "shop_click_url", "seller_credit_score",
				"item_location", "volume");
		params.addParam("keyword", txsearch);
		params.addParam("nick", "demo_nick");
		params.addParam("pid", "YOUR_PID");
		params.addParam("is_mobile", "true");
		params.addParam("page_no", currentPage);

		params.addParam("page_size", "12");
		params.addParam("sort", "commissionNum_desc");

		// Page 1 means a new keyword and shows the loading dialog. Later pages come from footer
		// pulls and only dismiss any open dialog.
		if (!currentPage.equals("1")) {
			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
			}
		} else {
			mLoadingDialog.show();
		}

		if (userId == null)
			client.api(params, userId, this, true);

	}

	@Override
	public void onComplete(final JSONObject json) {
		// Item clicks are wired on each response, so the grid ignores clicks until the first one
		// arrives.
		mGridView.setOnItemClickListener(this);
		// The JSON is turned into a string here, and parsing happens inside the UI-thread
		// runnable.
		final String result = json.toString();

		runOnUiThread(new Runnable() {

			public void run() {
				try {
					// A reply that can't be mapped to TKItems ends in loadFailed and leaves the
					// list unchanged.
					mTKItems = HttpJsonAdapter.getInstance().get(
							result, TKItems.class);
				} catch (BizException e) {
					e.printStackTrace();
					Log.v("AddUserBasicInfo", e.getMessage());
					loadFailed();
					return;
				}

				// The first response installs an empty list. Every response, including a new
				// search after clearing, is appended. A response with no taobaoke_items shows the
				// list as it is (empty after a new search) and a toast.
				if (mGridView.getAdapter() == null) {
					mMDataAdapter = new MDataAdapter(ZMainGridView2.this);
					mGridView.setAdapter(mMDataAdapter);
					mMDataAdapter.setmDatas(new ArrayList<taobaoke_item>());
				}
				if (mTKItems.getTaobaoke_items_get_response()
						.getTaobaoke_items() != null) {
					mMDataAdapter.addList(mTKItems
							.getTaobaoke_items_get_response()
							.getTaobaoke_items().getTaobaoke_item());
					// addList does not notify the adapter, so the grid is redrawn here to show the
					// appended items.
					mGridView.invalidateViews();
					mPullToRefreshView.onFooterRefreshComplete();
				} else {
					mMDataAdapter.notifyDataSetChanged();
					Toast.makeText(ZMainGridView2.this, "请重新输入关键词",
							Toast.LENGTH_LONG).show();
				}

				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}
				// Runs on both branches, so the footer is closed even when the reply had no items.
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
				Toast.makeText(ZMainGridView2.this, "网络连接错误，请稍后再试",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		taobaoke_item taobaoke_item = mMDataAdapter.getmDatas().get(position);
		Intent intent = new Intent(this, NDetailActivity.class);

		Bundle mBundle = new Bundle();
		mBundle.putInt("pos", position);

		// The whole current list goes to NDetailActivity together with the clicked position. The
		// cast works because mDatas is an ArrayList.
		intent.putExtra("taobaoke_items",
				(Serializable) mMDataAdapter.getmDatas());
		intent.putExtras(mBundle);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes an open menu first; a second back then finishes the activity.
			if (MenuHorizontalScrollView.menuOut) {
				scrollView.clickMenuBtn();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks before finishing: Confirm closes the dialog and finishes the activity, Cancel only
	 * closes the dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认退出吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ZMainGridView2.this.finish();
			}
		});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void UiDataChange(String key) {
		if (mGridView.getAdapter() != null) {
			mMDataAdapter.getmDatas().clear();
		}
		this.txsearch = key;
		gvTitle.setText(key);
		nextPage = 1;
		request(key, "1");
	}

	/**
	 * Grid adapter over the list that onComplete grows one page at a time. setmDatas must run
	 * before addList, and onComplete does that when it installs the adapter.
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

		public void addList(ArrayList<taobaoke_item> list) {
			mDatas.addAll(list);
		}

		public MDataAdapter(Activity context) {
			super(context);
		}

		@Override
		public int getCount() {
			// Before setmDatas the list is null, so the grid shows no rows.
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

			// convertView is not reused; each call inflates a new row. Even residues use
			// grid_item_buttom and odd ones grid_item_top, each of the six residues with its own
			// colour. For example, position 7 gives 7 % 6 = 1, the top layout with 0xff77c6e0.
			if (position % 6 == 0) {
				convertView = mInflater.inflate(R.layout.grid_item_buttom,
						null);
				((RelativeLayout) convertView.findViewById(R.id.buttom))
						.setBackgroundColor(0xff83cdcd);
			} else if (position % 6 == 1) {
				convertView = mInflater.inflate(R.layout.grid_item_top, null);
				((RelativeLayout) convertView.findViewById(R.id.top))
						.setBackgroundColor(0xff77c6e0);
			} else if (position % 6 == 2) {
				convertView = mInflater.inflate(R.layout.grid_item_buttom,
						null);
				((RelativeLayout) convertView.findViewById(R.id.buttom))
						.setBackgroundColor(0xff95ca7b);

			} else if (position % 6 == 3) {
				convertView = mInflater.inflate(R.layout.grid_item_top, null);
				((RelativeLayout) convertView.findViewById(R.id.top))
						.setBackgroundColor(0xfff98cc3);

			} else if (position % 6 == 4) {
				convertView = mInflater.inflate(R.layout.grid_item_buttom,
						null);
				((RelativeLayout) convertView.findViewById(R.id.buttom))
						.setBackgroundColor(0xffff899a);

			} else if (position % 6 == 5) {
				convertView = mInflater.inflate(R.layout.grid_item_top, null);
				((RelativeLayout) convertView.findViewById(R.id.top))
						.setBackgroundColor(0xfff99179);
			}

			// Both layouts must contain the price, volume and mImage ids.
			TextView price = (TextView) convertView.findViewById(R.id.price);
			TextView volume = (TextView) convertView.findViewById(R.id.volume);
			ImageView mImage = (ImageView) convertView
					.findViewById(R.id.mImage);

			taobaoke_item mtaobaoke_item = mDatas.get(position);
			price.setText("￥" + mtaobaoke_item.getPrice());
			volume.setText("" + mtaobaoke_item.getVolume());

			// The size suffix is appended to the full URL, so ".../a.jpg" becomes
			// ".../a.jpg_120x120.jpg".
			String urlResult = mtaobaoke_item.getPic_url() + "_120x120.jpg";
			setCacheImage(mImage, urlResult);
			return convertView;
		}

		public void setCacheImage(final ImageView imageView,
				final String imageUrl) {
			// A new ImageFetcher is built for every row shown, and all of them share the
			// application's LRU cache.
			ImageWorker mImageWorker = new ImageFetcher(ZTaobaoApplication.context, ZTaobaoApplication.getLongest());

			mImageWorker.setImageCache(ZTaobaoApplication.getImageLruCache());
			Log.v("imageUrl", imageUrl);
			mImageWorker.loadImage(imageUrl, imageView);
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Collapses every group except the one just expanded, so only the new one stays open. The
		// check tests groupPosition, not i, and it is true when this callback fires for that
		// group.
		for (int i = 0; i < menuListAdapter.getGroupCount(); i++) {

			if (groupPosition != i) {

				if (menuList.isGroupExpanded(groupPosition)) {
					menuList.collapseGroup(i);
				}
			}

		}

	}

}
