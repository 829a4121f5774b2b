/*
 * Shows a paged, pull-to-refresh set of items fetched by keyword search, with subclasses changing
 * only the layout and the per-item view. onCreate wires the pull view and adapter, then either
 * shows the items already in DataStore.mDatas or requests the next page. PageDown hands
 * DataStore.nextPage to request and advances it at once. onComplete parses the reply on the UI
 * thread, appends the page to DataStore.mDatas and copies the whole store into the adapter. Every
 * outcome ends in loadEnd, which closes the dialog and the footer, and a tap opens NDetailActivity
 * with the list and the tapped position.
 */
package com.torrinor.ztaobao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrinor.ztaobao.adapter.BaseCacheAdapter;
import com.torrinor.ztaobao.imagecache.ImageWorker;
import com.torrinor.ztaobao.jsonParse.BizException;
import com.torrinor.ztaobao.jsonParse.HttpJsonAdapter;
import com.torrinor.ztaobao.model.TKItems;
import com.torrinor.ztaobao.model.taobaoke_item;
import com.torrinor.ztaobao.model.taobaoke_items;
import com.torrinor.ztaobao.util.DataStore;
import com.torrinor.ztaobao.widget.LoadingDialog;
import com.torrinor.ztaobao.widget.gridview2.PullToRefreshView;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 首页的格子视图（“女裤”的商品，每页12个）。商品放在 DataStore 里，和 ZMainGridView23 的列表共用，
 * 两个视图来回切换时不用重新请求。上拉脚加载下一页，最多到第10页。
 */
public class ZMainGridView22 extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener, TopApiListener,
		AdapterView.OnItemClickListener {

	/**
	 * Client used for every page request; this activity is the listener that receives each reply.
	 */
	private TopAndroidClient client = TopAndroidClient
			.getAndroidClientByAppKey("YOUR_APP_KEY");

	/**
	 * Search keyword sent with every page request.
	 */
	private String txsearch = "女裤";

	private LoadingDialog mLoadingDialog;

	private MDataAdapter mMDataAdapter;

	/** GridView（22）或 ListView（23），布局里的 id 都是 gridview */
	AdapterView<ListAdapter> mGridView;

	PullToRefreshView mPullToRefreshView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		// The unchecked cast lets one field hold either a GridView or a ListView; the annotation
		// above silences its warning.
		mGridView = (AdapterView<ListAdapter>) findViewById(R.id.gridview);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// 在 ActivityGroup 里时对话框要挂在外层窗口上
		mLoadingDialog = new LoadingDialog(getParent() != null ? getParent()
				: this, R.style.dialog);

		mMDataAdapter = new MDataAdapter(this);
		mGridView.setAdapter(mMDataAdapter);
		mGridView.setOnItemClickListener(this);

		// 已经加载过的商品直接显示
		if (DataStore.mDatas != null) {
			mMDataAdapter.setmDatas(DataStore.mDatas);
		} else {
			// Nothing stored yet, so fetch page DataStore.nextPage; when that is 1 the request
			// also shows the loading dialog.
			PageDown();
		}
	}

	/** 布局：ZMainGridView23 换成列表 */
	protected int getLayoutId() {
		return R.layout.m_gridview22;
	}

	/** 一个商品的视图：六种颜色的格子，ZMainGridView23 换成一行 */
	protected View getItemView(int position, taobaoke_item item,
			LayoutInflater inflater, ImageWorker imageWorker) {
		View convertView;
		int color;
		// Colour cycles every six positions, e.g. position 7 gives 7 % 6 = 1, the second colour.
		switch (position % 6) {
		case 0:
			color = 0xff83cdcd;
			break;
		case 1:
			color = 0xff77c6e0;
			break;
		case 2:
			color = 0xff95ca7b;
			break;
		case 3:
			color = 0xfff98cc3;
			break;
		case 4:
			color = 0xffff899a;
			break;
		default:
			color = 0xfff99179;
			break;
		}
		// 双数位置用 grid_item_buttom，单数位置用 grid_item_top
		if (position % 2 == 0) {
			convertView = inflater.inflate(R.layout.grid_item_buttom, null);
			((RelativeLayout) convertView.findViewById(R.id.buttom))
					.setBackgroundColor(color);
		} else {
			convertView = inflater.inflate(R.layout.grid_item_top, null);
			((RelativeLayout) convertView.findViewById(R.id.top))
					.setBackgroundColor(color);
		}
		TextView price = (TextView) convertView.findViewById(R.id.price);
		TextView volume = (TextView) convertView.findViewById(R.id.volume);
		ImageView mImage = (ImageView) convertView.findViewById(R.id.mImage);

		price.setText("￥" + item.getPrice());
		volume.setText("" + item.getVolume());
		// The suffixed string is the full picture URL, and ImageWorker uses it both as the memory
		// cache key and as the ImageView tag.
		imageWorker.loadImage(item.getPic_url() + "_120x120.jpg", mImage);
		return convertView;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// A footer pull asks for the following page; past page 10 PageDown only closes the footer.
		PageDown();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// 下拉不重新加载，一秒后收起
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	/**
	 * 请求 DataStore.nextPage 这一页并往后数一页，最多到第10页（12 × 10 = 120 个）；过了就只收起脚。
	 */
	private void PageDown() {
		// nextPage moves on as soon as the request is sent, whether or not it succeeds; e.g. after
		// page 3 fails, the next pull asks for page 4.
		if (DataStore.nextPage <= 10) {
			request(DataStore.nextPage + "");
			DataStore.nextPage++;
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	/**
	 * Builds one call for page currentPage with 12 items a page and sort commissionNum_desc; the
	 * reply comes back to onComplete, onError or onException of this activity.
	 */
	private void request(String currentPage) {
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

		// 第一页显示加载框，后面的页由脚显示进度
		if (currentPage.equals("1")) {
			mLoadingDialog.show();
		}
		client.api(params, null, this, true);
	}

	@Override
	public void onComplete(JSONObject json) {
		// 在后台线程回来，解析和刷新放到 UI 线程
		final String result = json.toString();
		runOnUiThread(new Runnable() {

			public void run() {
				TKItems tkItems = null;
				try {
					tkItems = HttpJsonAdapter.getInstance().get(result,
							TKItems.class);
				} catch (BizException e) {
					e.printStackTrace();
					Log.v("AddUserBasicInfo", e.getMessage());
					// A reply that cannot be parsed is handled like a network failure: dialog and
					// footer close and the error toast shows.
					loadFailed();
					return;
				}
				// A null items object is taken to mean no results for the keyword.
				taobaoke_items items = tkItems.getTaobaoke_items_get_response()
						.getTaobaoke_items();
				if (items != null) {
					if (DataStore.mDatas == null) {
						// The first page's list becomes the shared store itself; later pages are
						// appended to it.
						DataStore.mDatas = items.getTaobaoke_item();
					} else {
						DataStore.mDatas.addAll(items.getTaobaoke_item());
					}
					// The adapter gets a fresh copy of the whole store, so the view grows by one
					// page per reply.
					mMDataAdapter.setmDatas(DataStore.mDatas);
				} else {
					Toast.makeText(ZMainGridView22.this, "请重新输入关键词",
							Toast.LENGTH_LONG).show();
				}
				// Runs after both the success branch and the no-result branch.
				loadEnd();
			}
		});
	}

	@Override
	public void onError(ApiError error) {
		// loadFailed posts its work to the UI thread, so it works whichever thread calls it.
		loadFailed();
	}

	@Override
	public void onException(Exception exception) {
		loadFailed();
	}

	/** 请求失败或回复读不了：收起加载框和脚，并提示 */
	private void loadFailed() {
		runOnUiThread(new Runnable() {
			public void run() {
				loadEnd();
				Toast.makeText(ZMainGridView22.this, "网络连接错误，请稍后再试",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/** 一次请求结束：收起加载框和脚 */
	private void loadEnd() {
		// Dismiss is called after every page, including later pages that never showed the dialog.
		mLoadingDialog.dismiss();
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 整个列表（ArrayList 可序列化）和位置一起交给详情页
		Intent intent = new Intent(this, NDetailActivity.class);
		// Passes the adapter's copy, so positions match the rows the user sees even if the store
		// has grown since.
		intent.putExtra("taobaoke_items", mMDataAdapter.getmDatas());
		intent.putExtra("pos", position);
		startActivity(intent);
	}

	/**
	 * 拿 DataStore.mDatas 的一份拷贝：另一个视图（还活着、没显示）往 DataStore 里加了商品，
	 * 这个列表也不会在没通知的情况下变长。
	 */
	class MDataAdapter extends BaseCacheAdapter {

		/**
		 * Snapshot replaced on every setmDatas; null before the first set, when getCount reports
		 * 0.
		 */
		private ArrayList<taobaoke_item> mDatas;

		public MDataAdapter(Activity context) {
			super(context);
		}

		public ArrayList<taobaoke_item> getmDatas() {
			return mDatas;
		}

		public void setmDatas(ArrayList<taobaoke_item> datas) {
			mDatas = new ArrayList<taobaoke_item>(datas);
			notifyDataSetChanged();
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
			// Row look comes from getItemView, which subclasses override and which always inflates
			// a fresh view.
			return getItemView(position, mDatas.get(position), mInflater,
					mImageWorker);
		}
	}
}
