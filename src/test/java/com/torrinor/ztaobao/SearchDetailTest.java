/*
 * Robolectric tests of the search tab, the results grid, and both item detail pagers, plus unit
 * checks of KeywordsFlow, HttpJsonAdapter, ImageFetcher and UiUtil that these screens rely on.
 * Network replies come from the stub server at Host.stubUrl, and Host.idleUntil waits for
 * asynchronous results. The helpers form a chain: home() builds the group and waits for the hot
 * words, openSearch switches to the tab, grid opens results for a word, tap clicks one cell and
 * returns the intent it started, and detail builds NDetailActivity from that intent. Some tests
 * write static state that the screens read: keywordJson, Namekeywords and WCFConfig.serviceUrl.
 */
package com.torrinor.ztaobao;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrinor.ztaobao.db.ZSQLiteNtDatabase;
import com.torrinor.ztaobao.imagecache.ImageFetcher;
import com.torrinor.ztaobao.jsonParse.BizException;
import com.torrinor.ztaobao.jsonParse.HttpJsonAdapter;
import com.torrinor.ztaobao.model.results.GethotkeyInfos;
import com.torrinor.ztaobao.model.taobaoke_item;
import com.torrinor.ztaobao.util.UiUtil;
import com.torrinor.ztaobao.wcf.WCFConfig;
import com.torrinor.ztaobao.widget.KeywordsFlow;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Search tab, results grid and the item detail pagers, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SearchDetailTest {

	/**
	 * The fallback words in the exact order the app uses. The whole list is compared with
	 * Namekeywords, so its order and its repeated 男鞋 entry both matter.
	 */
	private static final List<String> DEFAULTS = Arrays.asList("童装", "品质男装", "卫衣", "风衣", "夹克",
			"男包", "男鞋", "女包", "男鞋", "保暖内衣", "手机", "羽绒服", "秋冬新装", "棉衣", "雪地靴", "女靴",
			"牛仔裤", "秋冬大衣", "打底裤", "套装", "打底衫");
	// 阔腿裤 finds 1028, 1003, 1014, 1019; 1003's title holds <span>
	private static final String WORD = "阔腿裤";
	/**
	 * Item 1003 is the second result for WORD (position 1); its title is expected without the span
	 * tags it has on the server.
	 */
	private static final String TITLE_1003 = "女裤 垂感阔腿裤 百搭";

	/**
	 * The application that records most started intents; next reads it first.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by home(); tests use it to switch tabs after openSearch.
	 */
	private HomeActivityGroup home;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	private HomeActivityGroup home() throws Exception {
		home = Robolectric.buildActivity(HomeActivityGroup.class).setup().get();
		// The hot-word reply arrives asynchronously; the search tab reads keywordJson, so it must
		// be loaded before the tab opens.
		Host.idleUntil(() -> HomeActivityGroup.keywordJson != null);
		return home;
	}

	private SearchActivity openSearch() throws Exception {
		// Clicking the memeber id opens the search tab.
		home().findViewById(R.id.memeber).performClick();
		shadowOf(getMainLooper()).idle();
		// Drains the intents the first start recorded, so next sees only what a test's own click
		// starts.
		while (shadowOf(app).getNextStartedActivity() != null)
			; // the help screen of a first start
		return (SearchActivity) home.getLocalActivityManager().getCurrentActivity();
	}

	private static List<String> words(Activity a) {
		return words((ViewGroup) a.findViewById(R.id.frameLayout1));
	}

	/**
	 * An intent may be recorded on the application or on the activity that started it, so both are
	 * asked, the application first.
	 */
	private Intent next(Activity a) {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i != null ? i : shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Takes either an activity or a view, so the same helper reads texts from screens and from
	 * list rows.
	 */
	private static String text(Object v, int id) {
		return ((TextView) (v instanceof Activity ? ((Activity) v).findViewById(id)
				: ((View) v).findViewById(id))).getText().toString();
	}

	/**
	 * Toasts are posted to the main looper, so it is run before the latest toast is read.
	 */
	private static String toast() {
		shadowOf(getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private SearchGridView grid(String word) throws Exception {
		Intent i = new Intent(app, SearchGridView.class).putExtra("searchText", word);
		SearchGridView g = Robolectric.buildActivity(SearchGridView.class, i).setup().get();
		// The wait ends either when the activity finishes (no results) or when the first cell is
		// laid out, so every caller checks which one happened.
		Host.idleUntil(() -> g.isFinishing() || gridView(g).getChildCount() > 0);
		return g;
	}

	private static GridView gridView(Activity a) {
		return a.findViewById(R.id.gridview);
	}

	/** The intent a tap on item pos of the results for WORD starts. */
	private Intent tap(int pos) throws Exception {
		GridView gv = gridView(grid(WORD));
		// The item id passed is the position, as the grid's adapter is assumed to use.
		gv.performItemClick(gv.getChildAt(pos), pos, pos);
		// The grid's context is the SearchGridView activity, which starts the detail.
		return next((Activity) gv.getContext());
	}

	private NDetailActivity detail(int pos) throws Exception {
		return Robolectric.buildActivity(NDetailActivity.class, tap(pos)).setup().get();
	}

	/** The page the pager shows. */
	private static View page(Activity a) {
		// The shown page is the child whose left edge equals the pager's scroll offset; for
		// example, with 480 px pages and item 1 current, scrollX is 480.
		ViewPager p = a.findViewById(R.id.mViewPage);
		for (int i = 0; i < p.getChildCount(); i++)
			if (p.getChildAt(i).getLeft() == p.getScrollX())
				return p.getChildAt(i);
		throw new AssertionError("no page shown");
	}

	/** Waits until the view shows the picture downloaded for url. */
	private static void showsPicture(ImageView v, String url) throws Exception {
		Host.idleUntil(() -> {
			// The view must draw the very Bitmap cached under url, so a placeholder or another
			// item's picture does not pass.
			Bitmap b = ZTaobaoApplication.getImageLruCache().get(url);
			return b != null && v.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) v.getDrawable()).getBitmap() == b;
		});
	}

	private static void shake(SearchActivity s, float x, float z) {
		SensorManager sm = (SensorManager) s.getSystemService(Context.SENSOR_SERVICE);
		// y stays at 9.8 while x and z vary; the shake test shows that (13.9, -13.9) does not
		// count as a shake and (0, -14.5) does.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, 9.8f, z }).build());
	}

	@Test
	public void searchTabShowsHotWordsElseDefaults() throws Exception {
		SearchActivity s = openSearch();
		// The hot words are the comma-separated field of the same JSON the home group loaded.
		List<String> hot = Arrays.asList(HttpJsonAdapter.getInstance()
				.get(HomeActivityGroup.keywordJson, GethotkeyInfos.class).getHotkeywords().split(","));
		// Only MAX words are shown, all from the hot list, while Namekeywords keeps the full list.
		assertEquals(KeywordsFlow.MAX, words(s).size());
		assertTrue(words(s).toString(), hot.containsAll(words(s)));
		assertEquals(hot, Arrays.asList(SearchActivity.Namekeywords));

		// An empty hotkeywords field makes the tab fall back to DEFAULTS once it is opened again.
		HomeActivityGroup.keywordJson = "{\"result\":\"0\",\"desc\":\"\",\"hotkeywords\":\"\"}";
		home.findViewById(R.id.home).performClick();
		home.findViewById(R.id.memeber).performClick();
		shadowOf(getMainLooper()).idle();
		s = (SearchActivity) home.getLocalActivityManager().getCurrentActivity();
		assertEquals(KeywordsFlow.MAX, words(s).size());
		assertTrue(words(s).toString(), DEFAULTS.containsAll(words(s)));
		assertEquals(DEFAULTS, Arrays.asList(SearchActivity.Namekeywords));

		// With no earlier list and JSON that can't be parsed, the tab still shows defaults instead
		// of failing.
		SearchActivity.Namekeywords = null; // no list came yet, and this one can't be read
		HomeActivityGroup.keywordJson = "{\"result\":";
		home.findViewById(R.id.home).performClick();
		home.findViewById(R.id.memeber).performClick();
		shadowOf(getMainLooper()).idle();
		s = (SearchActivity) home.getLocalActivityManager().getCurrentActivity();
		assertTrue(words(s).toString(), DEFAULTS.containsAll(words(s)));
	}

	@Test
	public void shakeShowsNewWordsAndEmptiesTheBox() throws Exception {
		SearchActivity s = openSearch();
		TextView box = s.findViewById(R.id.searchET);
		box.setText("羽绒服");
		View first = ((ViewGroup) s.findViewById(R.id.frameLayout1)).getChildAt(0);
		// A weak tilt changes nothing: the same first child view and the typed text stay.
		shake(s, 13.9f, -13.9f); // not a shake
		assertSame(first, ((ViewGroup) s.findViewById(R.id.frameLayout1)).getChildAt(0));
		assertEquals("羽绒服", box.getText().toString());

		// A shake replaces the word views with new ones, still MAX of them, and empties the search
		// box.
		shake(s, 0, -14.5f);
		assertNotSame(first, ((ViewGroup) s.findViewById(R.id.frameLayout1)).getChildAt(0));
		assertEquals(KeywordsFlow.MAX, words(s).size());
		assertEquals("", box.getText().toString());

		SensorManager sm = (SensorManager) s.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer listener exists only while the tab is shown; leaving the tab pauses it
		// and unregisters it.
		assertTrue(shadowOf(sm).hasListener(s));
		home.findViewById(R.id.home).performClick(); // leaves the tab: paused
		assertFalse(shadowOf(sm).hasListener(s));
	}

	@Test
	public void wordOrSearchButtonOpensResults() throws Exception {
		SearchActivity s = openSearch();
		s.findViewById(R.id.searchBT).performClick();
		// An empty box only shows a toast; no results screen is started.
		assertEquals("请输入关键字", toast());
		assertNull(next(s));

		// Any word view works; its text becomes the searchText extra.
		TextView word = (TextView) ((ViewGroup) s.findViewById(R.id.frameLayout1)).getChildAt(3);
		word.performClick();
		Intent i = next(s);
		assertEquals(SearchGridView.class.getName(), i.getComponent().getClassName());
		assertEquals(word.getText().toString(), i.getStringExtra("searchText"));

		((TextView) s.findViewById(R.id.searchET)).setText("女裤");
		s.findViewById(R.id.searchBT).performClick();
		assertEquals("女裤", next(s).getStringExtra("searchText"));
	}

	@Test
	public void resultsGridPagesOpensDetailAndCloses() throws Exception {
		SearchGridView g = grid("女裤");
		GridView gv = gridView(g);
		assertEquals("女裤", text(g, R.id.topbar_title));
		// The first page holds 12 results.
		assertEquals(12, gv.getAdapter().getCount());
		View cell = gv.getChildAt(0);
		assertEquals("￥259.00", text(cell, R.id.price));
		assertEquals("5334", text(cell, R.id.volume));
		showsPicture((ImageView) cell.findViewById(R.id.mImage),
				Host.stubUrl + "/pics/1023.jpg_80x80.jpg");

		// Each pull loads another page: 12, then 24, then 30, so the third page holds only 6.
		pull(g, 24);
		pull(g, 30);
		// An unreadable reply keeps the 30 results and shows the network error toast.
		g.onComplete(new JSONObject("{\"taobaoke_items_get_response\":[]}")); // a reply that can't be read
		assertEquals(30, gv.getAdapter().getCount());
		assertEquals("网络连接错误，请稍后再试", toast());
		// A null view is enough; the intent carries the position and the whole list of 30 items,
		// of which number 22 is 1016.
		gv.performItemClick(null, 22, 22);
		Intent i = next(g);
		assertEquals(NDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(22, i.getIntExtra("pos", -1));
		List<?> items = (List<?>) i.getSerializableExtra("taobaoke_items");
		assertEquals(30, items.size());
		assertEquals(1016, ((taobaoke_item) items.get(22)).getNum_iid());

		g.findViewById(R.id.search_back).performClick();
		assertTrue(g.isFinishing());

		// WORD returns a single page of 4, so a pull finds nothing more and only shows a toast.
		SearchGridView few = grid(WORD); // one page: a pull for more says so and keeps it
		pull(few, 4);
		Host.idleUntil(() -> "请重新输入关键词".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(few.isFinishing());
		assertEquals(4, gridView(few).getAdapter().getCount());

		// No results at all: the grid closes itself and asks for a new word.
		SearchGridView none = grid("无此商品");
		assertTrue(none.isFinishing());
		assertEquals("请重新输入关键词", toast());
	}

	private static void pull(SearchGridView g, int expected) throws Exception {
		GridView gv = gridView(g);
		// Selecting the last item puts the list at its bottom, where a drag upward asks for the
		// next page.
		gv.setSelection(gv.getAdapter().getCount() - 1);
		shadowOf(getMainLooper()).idle();
		View v = g.findViewById(R.id.main_pull_refresh_view);
		long t = SystemClock.uptimeMillis();
		// Down at y = 300, a small move to 280, then a 230 px drag up to 50, then release; every
		// event shares one time stamp.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 280 },
				{ MotionEvent.ACTION_MOVE, 50 }, { MotionEvent.ACTION_UP, 50 } };
		for (int[] m : moves)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
		// Waits for the new count, so callers pass the total they expect after the page is loaded.
		Host.idleUntil(() -> gv.getAdapter().getCount() == expected);
	}

	@Test
	public void detailShowsItemAndPages() throws Exception {
		// Position 1 opens on item 1003; the name above the pager follows the current page.
		NDetailActivity d = detail(1);
		assertEquals(TITLE_1003, text(d, R.id.details_name));
		View page = page(d);
		assertEquals("￥39.00", text(page, R.id.pager_details_price));
		showsPicture((ImageView) page.findViewById(R.id.pager_details_image),
				Host.stubUrl + "/pics/1003.jpg_300x300.jpg");
		// The web button opens WebViewActivity with the item's click url.
		page.findViewById(R.id.pager_details_webview).performClick();
		Intent web = next(d);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(Host.stubUrl + "/item/1003.html", web.getStringExtra("clickurl"));

		ViewPager pager = d.findViewById(R.id.mViewPage);
		// Page 3 (1019) is the last, so a toast says there is nothing after it; page 0 (1028)
		// gives the matching toast at the start.
		pager.setCurrentItem(3);
		assertEquals("女裤 针织阔腿裤 垂坠", text(d, R.id.details_name));
		assertEquals("亲，后面没有了", toast());
		pager.setCurrentItem(0);
		assertEquals("女裤 醋酸缎面阔腿裤", text(d, R.id.details_name));
		assertEquals("亲，前面没有了", toast());
	}

	@Test
	public void commentsNeedLoginAndArePostedAndListed() throws Exception {
		// Position 2 opens on item 1014.
		NDetailActivity d = detail(2);
		View box = d.findViewById(R.id.comment_RL);
		TextView et = d.findViewById(R.id.searchET);
		ListView list = d.findViewById(R.id.comment_LV);
		// Without a login the comment button opens CenterActivity and sets loginFromDetail.
		d.findViewById(R.id.comment_tv).performClick();
		assertEquals(CenterActivity.class.getName(), next(d).getComponent().getClassName());
		assertTrue(UiUtil.loginFromDetail);

		// Auto-login with a user name counts as logged in for the comment button.
		d.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putBoolean("AUTO_LOGIN", true)
				.putString("USERNAME", "lin@example.com").commit();
		View open = d.findViewById(R.id.comment_tv);
		open.performClick();
		assertEquals(View.VISIBLE, box.getVisibility());
		open.performClick();
		assertEquals(View.GONE, box.getVisibility());
		// The button toggles the comment box: open, closed, open again for the empty post.
		open.performClick();
		d.findViewById(R.id.searchBT).performClick();
		assertEquals("输入的评论不能为空！", toast());

		for (String comment : new String[] { "颜色正", "很合身" }) {
			et.setText(comment);
			d.findViewById(R.id.searchBT).performClick();
			// The count is taken before the wait, so each post must add exactly one row.
			int rows = list.getAdapter().getCount() + 1;
			Host.idleUntil(() -> list.getAdapter().getCount() == rows);
			assertEquals("发表评论成功", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, box.getVisibility());
			// A successful post hides the box, so it is reopened for the next comment.
			open.performClick();
		}
		// each page lists its own item's comments, every row shown
		ViewPager pager = d.findViewById(R.id.mViewPage);
		// Page 1 (item 1003) has no comments; going back to page 2 lists both, and the second row
		// holds the later one.
		pager.setCurrentItem(1);
		Host.idleUntil(() -> list.getAdapter().getCount() == 0);
		pager.setCurrentItem(2);
		Host.idleUntil(() -> list.getChildCount() == 2);
		assertEquals("lin@example.com", text(list.getChildAt(1), R.id.comment_UserID));
		assertEquals("很合身", text(list.getChildAt(1), R.id.comment_content));

		// the page turns before the reply comes: it is still read as a posted comment
		CountDownLatch turned = new CountDownLatch(1);
		// A local server that holds each request until the latch is counted down, then forwards
		// the body to the stub service and relays its reply.
		HttpServer gate = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		gate.createContext("/", ex -> { // answers as the stub server, once the page has turned
			try {
				turned.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			HttpURLConnection c = (HttpURLConnection) new URL(Host.stubUrl + "/TBService.svc").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(ex.getRequestBody().readAllBytes());
			byte[] reply = c.getInputStream().readAllBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		gate.start();
		// Points the service at the gate so the reply can be held back.
		WCFConfig.serviceUrl = "http://localhost:" + gate.getAddress().getPort() + "/TBService.svc";
		// Clears older toasts so the wait below sees only the toast of this post.
		ShadowToast.reset();
		et.setText("再来一件");
		d.findViewById(R.id.searchBT).performClick();
		// The page turns while the post is held. The reply still gives the success toast, but page
		// 1's list stays empty.
		pager.setCurrentItem(1);
		turned.countDown();
		Host.idleUntil(() -> "发表评论成功".equals(ShadowToast.getTextOfLatestToast()));
		Host.idleUntil(() -> list.getAdapter().getCount() == 0);
		gate.stop(0);
	}

	@Test
	public void shareOffersTitleAndLink() throws Exception {
		NDetailActivity d = detail(1);
		d.findViewById(R.id.share_tv).performClick();
		Intent chooser = next(d);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a send intent whose text is the title, one space, then the item url.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(TITLE_1003 + " " + Host.stubUrl + "/item/1003.html",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void olderDetailPagerShowsBuysAndSaves() throws Exception {
		// Reuses the grid's extras but sends them to the older DetailActivity.
		Intent i = tap(1).setClass(app, DetailActivity.class);
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
		View page = page(d);
		assertEquals(TITLE_1003, text(page, R.id.pager_details_name));
		// This pager also shows the click count and a price without the currency sign.
		assertEquals("866", text(page, R.id.pager_details_click));
		assertEquals("39.00", text(page, R.id.pager_details_price));
		showsPicture((ImageView) page.findViewById(R.id.pager_details_image),
				Host.stubUrl + "/pics/1003.jpg_300x300.jpg");

		// Buy opens the item url with a view intent.
		page.findViewById(R.id.pager_details_buy).performClick();
		Intent buy = next(d);
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(Host.stubUrl + "/item/1003.html", buy.getDataString());

		// Favorite stores the item; the first stored row must be 1003.
		page.findViewById(R.id.pager_details_favorite).performClick();
		assertEquals("收藏成功", toast());
		assertEquals("1003", ZSQLiteNtDatabase.Instance().getAll().get(0).getNum_iid());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void keywordsFlowKeepsMaxReplacesAndWaitsForLayout() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		KeywordsFlow flow = new KeywordsFlow(a);
		// The flow accepts exactly MAX words and refuses any more.
		for (int i = 0; i < KeywordsFlow.MAX; i++)
			assertTrue(flow.feedKeyword("w" + i));
		assertFalse(flow.feedKeyword("extra"));
		// Showing before layout adds no children; the views appear once the flow is laid out and
		// the looper runs.
		flow.go2Show(1);
		assertEquals(0, flow.getChildCount()); // not laid out yet
		a.setContentView(flow);
		shadowOf(getMainLooper()).idle();
		assertEquals(KeywordsFlow.MAX, flow.getChildCount());
		assertFalse(words(flow).contains("extra"));

		// rubKeywords clears the fed words, so the next show has only the one new word.
		flow.rubKeywords();
		flow.feedKeyword("新");
		flow.go2Show(2);
		assertEquals(Arrays.asList("新"), words(flow));
	}

	/**
	 * Every child of the flow is expected to be a TextView.
	 */
	private static List<String> words(ViewGroup flow) {
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < flow.getChildCount(); i++)
			words.add(((TextView) flow.getChildAt(i)).getText().toString());
		return words;
	}

	@Test
	public void jsonAdapterTurnsMalformedJsonIntoBizException() {
		try {
			// Truncated JSON must come out as a BizException with a message, not a parser
			// exception.
			HttpJsonAdapter.getInstance().get("{\"result\":", GethotkeyInfos.class);
			fail();
		} catch (BizException e) {
			assertFalse(e.getMessage().isEmpty());
		}
	}

	@Test
	public void imageWorkerShowsCachedKeepsNewestAndLoadingOnFailure() throws Exception {
		// The fetcher gets its own cache, so b can be put in before any load.
		LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(1000);
		Bitmap cached = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		String a = Host.stubUrl + "/pics/a.jpg", b = Host.stubUrl + "/pics/b.jpg";
		cache.put(b, cached);
		AtomicBoolean done = new AtomicBoolean();
		// done is set once a download has been processed, whether or not it returned a bitmap.
		ImageFetcher f = new ImageFetcher(app, 100) {
			@Override
			protected Bitmap processBitmap(String url) {
				Bitmap bm = super.processBitmap(url);
				done.set(true);
				return bm;
			}
		};
		f.setImageCache(cache);
		// Delivering a result reads the view's tag, so arrived marks that a result has reached the
		// view.
		AtomicBoolean arrived = new AtomicBoolean(); // the worker's result asks the view's tag
		ImageView view = new ImageView(app) {
			@Override
			public Object getTag() {
				arrived.set(true);
				return super.getTag();
			}
		};
		// A cached url is drawn at once, with no looper run.
		f.loadImage(b, view); // cached: shown at once
		assertSame(cached, ((BitmapDrawable) view.getDrawable()).getBitmap());
		// The view is reused for b while a downloads; once a's result arrives, b's bitmap must
		// still be shown.
		f.loadImage(a, view); // a download, then the view is reused for b
		f.loadImage(b, view);
		Host.idleUntil(arrived::get);
		assertSame(cached, ((BitmapDrawable) view.getDrawable()).getBitmap());

		done.set(false);
		f.setLoadingImage(R.drawable.item_bg);
		// A failed download keeps the loading drawable that was set at the start, even after the
		// main looper has run.
		f.loadImage(Host.stubUrl + "/missing.jpg", view);
		Drawable loading = view.getDrawable();
		Host.idleUntil(done::get);
		shadowOf(getMainLooper()).idle();
		assertSame(loading, view.getDrawable());
		assertEquals(R.drawable.item_bg, shadowOf(loading).getCreatedFromResId());
	}

	@Test
	public void listHeightIsTheSumOfItsRows() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(a);
		// The starting height of 7 shows that the helper overwrites the height.
		list.setLayoutParams(new ViewGroup.LayoutParams(200, 7));
		list.setDividerHeight(3);
		list.setAdapter(new ArrayAdapter<String>(a, R.layout.comment_list, R.id.comment_content,
				new String[0]));
		new UiUtil().setListViewHeightBasedOnChildren(list);
		// With no rows the height becomes 0.
		assertEquals(0, list.getLayoutParams().height);
		ArrayAdapter<String> rows = new ArrayAdapter<String>(a, R.layout.comment_list,
				R.id.comment_content, new String[] { "a", "b", "c" });
		list.setAdapter(rows);
		new UiUtil().setListViewHeightBasedOnChildren(list);
		View row = rows.getView(0, null, list);
		row.measure(0, 0); // unspecified, as for a list not laid out
		assertTrue(row.getMeasuredHeight() > 0);
		// Three rows plus two 3 px dividers; for 40 px rows that gives 126.
		assertEquals(3 * row.getMeasuredHeight() + 2 * 3, list.getLayoutParams().height);
	}
}
