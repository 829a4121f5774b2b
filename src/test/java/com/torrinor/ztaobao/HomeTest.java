/*
 * Drives the app's splash, home group, keyword grid and sliding menu through Robolectric against
 * the stub server, and asserts what a user would see. Every test starts with Host.prepare, and
 * most then call launch, which waits for the home tab's first page and for a new alert dialog. The
 * helpers at the end stand in for the user: drag sends one four-event gesture to the decor view,
 * pullUp scrolls a grid to its end and drags its footer upward, back sends a key down/up pair, and
 * pick, click and row walk the expandable menu. started drains the application's queue of started
 * intents, so each call consumes what it passes over. Waits go through Host.idleUntil, which idles
 * the main looper until background replies have arrived.
 */
package com.torrinor.ztaobao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.torrinor.ztaobao.model.taobaoke_item;
import com.torrinor.ztaobao.widget.CustomAlertDialog;
import com.torrinor.ztaobao.widget.SlidingMenu.MenuHorizontalScrollView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home screens, started as the launcher and the user start them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		// Run before every test, because the app's static fields and the stub server state would
		// otherwise carry over from the previous test.
		Host.prepare();
		// a phone's windows start in touch mode: no view holds the focus, keys go to the activity
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void splashOpensHomeAfterTwoSeconds() throws Exception {
		// Taken before either splash is built, so the check after the wait covers the whole splash
		// delay.
		long start = System.currentTimeMillis();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), ZWelcomeActicity.class);
		// a splash left with Back opens nothing
		Robolectric.buildActivity(ZWelcomeActicity.class, launch).setup().get().onBackPressed();
		// A second splash; the first was left with Back, so any home intent found later must come
		// from this one.
		Activity splash = Robolectric.buildActivity(ZWelcomeActicity.class, launch).setup().get();
		// The first child of the content frame must have been inflated from the splash layout.
		assertEquals(R.layout.zwelcomeactivity, shadowOf(((ViewGroup) splash.findViewById(android.R.id.content))
				.getChildAt(0)).getSourceLayoutResId());
		// Drains the intent queue; nothing has started the home group yet, not even the splash
		// left with Back.
		assertNull(started(HomeActivityGroup.class));
		// idleUntil sleeps 20 ms between idles, so real time passes while the splash's delay runs
		// down.
		Host.idleUntil(splash::isFinishing);
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertNotNull(started(HomeActivityGroup.class));
		// started consumed the one home intent, so a second null proves the splash started the
		// group exactly once.
		assertNull(started(HomeActivityGroup.class));
	}

	@Test
	public void helpOpensOnFirstLaunchOnly() throws Exception {
		// a platform of API 24 on refuses preferences that other apps may read or write
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
		// On the first launch help must open, with the extra "More" set to "help".
		launch();
		assertEquals("help", started(HelpViewActivity.class).getStringExtra("More"));
		// The preference written by the first launch stays within this test, so a second launch
		// starts no help intent.
		launch();
		assertNull(started(HelpViewActivity.class));
	}

	@Test
	public void homeTabPagesItemsAndOpensDetail() throws Exception {
		HomeActivityGroup home = launch();
		assertEquals("美衣间", text(home, R.id.topbar_title));
		AdapterView<?> grid = grid(home);
		// On launch the home tab shows a ZMainGridView22, and the stub server's first page holds
		// 12 items.
		assertTrue(current(home) instanceof ZMainGridView22);
		assertEquals(12, grid.getCount());
		// Expected colours of the first six cells, in position order.
		int[] colours = { 0xff83cdcd, 0xff77c6e0, 0xff95ca7b, 0xfff98cc3, 0xffff899a, 0xfff99179 };
		for (int i = 0; i < 6; i++) {
			// A null convertView makes the adapter inflate a fresh cell, independent of what is on
			// screen.
			View cell = grid.getAdapter().getView(i, null, grid);
			// Even positions carry their colour on R.id.buttom and odd ones on R.id.top; for
			// example, position 3 checks R.id.top against 0xfff98cc3.
			View bg = cell.findViewById(i % 2 == 0 ? R.id.buttom : R.id.top);
			assertEquals(colours[i], ((ColorDrawable) bg.getBackground()).getColor());
		}
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("￥259.00", text(first, R.id.price));
		assertEquals("5334", text(first, R.id.volume));
		pullUp(home, grid, 200);
		// The footer switches to its loading text as soon as the gesture ends, before any reply
		// comes.
		assertEquals("正在加载…", text(current(home), R.id.pull_to_load_text));
		// The second page is appended to the first, so the count goes from 12 to 24.
		Host.idleUntil(() -> grid.getCount() == 24);
		int pos = grid.getFirstVisiblePosition();
		// Clicks the first visible child, passing its position as both position and id.
		grid.performItemClick(grid.getChildAt(0), pos, pos);
		Intent detail = started(NDetailActivity.class);
		assertEquals(pos, detail.getIntExtra("pos", -1));
		// The detail screen receives the tapped position and the whole list of 24 items, not only
		// the shown ones.
		assertEquals(24, ((List<?>) detail.getSerializableExtra("taobaoke_items")).size());
	}

	@Test
	public void rightButtonSwapsGridAndList() throws Exception {
		HomeActivityGroup home = launch();
		View right = home.findViewById(R.id.menuRight);
		// The right button swaps the page for a ZMainGridView23 and changes its own background to
		// match.
		right.performClick();
		idle();
		assertTrue(current(home) instanceof ZMainGridView23);
		assertEquals(R.drawable.menu_unfole9_selector, bg(right));
		// The list page also uses R.id.gridview, which is why grid() finds it.
		AdapterView<?> list = grid(home);
		assertEquals(12, list.getCount());
		assertEquals("孕妇女裤 托腹裤", text(list.getChildAt(0), R.id.title));
		// The swap back is checked with no idle, so it must happen synchronously within the click.
		right.performClick();
		assertTrue(current(home) instanceof ZMainGridView22);
		assertEquals(R.drawable.menu_unfold_list_selector, bg(right));
	}

	@Test
	public void menuListsCategoriesAndOpensKeyword() throws Exception {
		HomeActivityGroup home = launch();
		ExpandableListView menu = (ExpandableListView) home.findViewById(R.id.menuList);
		// The menu's categories arrive from the server separately; the test waits until all seven
		// groups are in.
		Host.idleUntil(() -> menu.getExpandableListAdapter().getGroupCount() == 7);
		home.findViewById(R.id.menuBtn).performClick();
		idle();
		// The static menuOut flag together with a scroll of 0 means the menu is fully shown.
		assertTrue(MenuHorizontalScrollView.menuOut);
		assertEquals(0, home.findViewById(R.id.mScrollView).getScrollX());
		// With the menu open, Back closes the menu instead of showing the quit dialog.
		back(home);
		assertFalse(MenuHorizontalScrollView.menuOut);
		assertFalse(ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
		home.findViewById(R.id.menuBtn).performClick();
		idle();
		View trousers = row(menu, "裤子");
		// Group rows get their own background colours, read from the R.id.item view.
		assertEquals(0xff83cdcd, ((ColorDrawable) trousers.findViewById(R.id.item).getBackground()).getColor());
		assertEquals(0xfff98cc3,
				((ColorDrawable) row(menu, "上衣").findViewById(R.id.item).getBackground()).getColor());
		// Opening 裤子 shows its child 打底裤; opening 上衣 afterwards must leave 女裤, another child of
		// 裤子, not shown.
		click(menu, "裤子");
		assertNotNull(row(menu, "打底裤"));
		click(menu, "上衣");
		assertNull(row(menu, "女裤"));
		// Tapping a child starts ZMainGridView2 with the keyword in "txsearch" and sets the
		// push_in/push_out transition.
		row(menu, "卫衣").performClick();
		Intent open = started(ZMainGridView2.class);
		assertEquals("卫衣", open.getStringExtra("txsearch"));
		assertEquals(R.anim.push_in, shadowOf(home).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.push_out, shadowOf(home).getPendingTransitionExitAnimationResourceId());
		idle();
		// After the looper runs, the menu has closed itself behind the started page.
		assertFalse(MenuHorizontalScrollView.menuOut);
	}

	@Test
	public void keywordGridReloadsSearchesPagesAndOpensDetail() throws Exception {
		HomeActivityGroup home = launch();
		pick(home, "裤子", "女裤");
		// Robolectric only records the started intent, so the test builds the keyword page from
		// that intent itself.
		ZMainGridView2 g = Robolectric.buildActivity(ZMainGridView2.class, started(ZMainGridView2.class))
				.setup().get();
		AdapterView<?> grid = (AdapterView<?>) g.findViewById(R.id.gridview);
		Host.idleUntil(() -> grid.getCount() == 12);
		assertEquals("女裤", text(g, R.id.topbar_title));
		pullUp(g, grid, 200);
		Host.idleUntil(() -> grid.getCount() == 24);
		// Picking from the keyword page's own menu reloads that same page under the new keyword
		// instead of starting another one.
		pick(g, "裤子", "男裤");
		assertFalse(MenuHorizontalScrollView.menuOut);
		assertEquals("男裤", text(g, R.id.topbar_title));
		// Waits until the reply for the new keyword has replaced every item, checked on titles
		// stripped of tags.
		Host.idleUntil(() -> only(grid, "男裤"));
		View bar = g.findViewById(R.id.searchbar), search = g.findViewById(R.id.search);
		g.findViewById(R.id.showSearch).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Searching with an empty field only raises a toast.
		search.performClick();
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		pullUp(g, grid, 200); // 男裤 has no second page
		Host.idleUntil(() -> "请重新输入关键词".equals(ShadowToast.getTextOfLatestToast()));
		// The stub server's first page for 男裤 holds two items, and the failed second page leaves
		// them in place.
		assertEquals(2, grid.getCount());
		((TextView) g.findViewById(R.id.etsearch)).setText("风衣");
		search.performClick();
		Host.idleUntil(() -> only(grid, "风衣"));
		g.findViewById(R.id.showSearch).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		idle();
		// Clicks the second shown child, so the detail screen receives position 1.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent detail = started(NDetailActivity.class);
		assertEquals(1, detail.getIntExtra("pos", -1));
		// The detail screen receives the whole current list, whatever its size after the searches.
		assertEquals(grid.getCount(), ((List<?>) detail.getSerializableExtra("taobaoke_items")).size());
		g.findViewById(R.id.menuBtn).performClick();
		idle();
		// The first Back only closes the menu; the second one finishes the page.
		back(g);
		assertFalse(MenuHorizontalScrollView.menuOut);
		assertFalse(g.isFinishing());
		back(g);
		assertTrue(g.isFinishing());
	}

	@Test
	public void newKeywordPagesFromItsFirstPage() throws Exception {
		// Checks that a new keyword typed into a page that has already loaded page 2 starts again
		// from page 1: after the new search and one pull, its 24 titles must match those of a page
		// opened fresh on that keyword.
		ZMainGridView2 g = keywordGrid("女裤");
		AdapterView<?> grid = (AdapterView<?>) g.findViewById(R.id.gridview);
		pullUp(g, grid, 200);
		Host.idleUntil(() -> grid.getCount() == 24);
		((TextView) g.findViewById(R.id.etsearch)).setText("裤");
		g.findViewById(R.id.search).performClick();
		// The count falling back to 12 shows the search replaced the list instead of appending to
		// it.
		Host.idleUntil(() -> grid.getCount() == 12);
		pullUp(g, grid, 200);
		Host.idleUntil(() -> grid.getCount() == 24);
		ZMainGridView2 fresh = keywordGrid("裤");
		AdapterView<?> first = (AdapterView<?>) fresh.findViewById(R.id.gridview);
		pullUp(fresh, first, 200);
		Host.idleUntil(() -> first.getCount() == 24);
		// Titles are compared position by position, so order must match as well as content.
		for (int i = 0; i < 24; i++)
			assertEquals(((taobaoke_item) first.getItemAtPosition(i)).getTitle(),
					((taobaoke_item) grid.getItemAtPosition(i)).getTitle());
	}

	@Test
	public void keywordGridsSayWhenNoItemsOrNoReplyCome() throws Exception {
		// The stub server returns no items for this keyword.
		ZMainGridView2 g = Robolectric.buildActivity(ZMainGridView2.class, new Intent(
				RuntimeEnvironment.getApplication(), ZMainGridView2.class).putExtra("txsearch", "无此商品")).setup().get();
		AdapterView<?> grid = (AdapterView<?>) g.findViewById(R.id.gridview);
		// The page's private loading dialog is read by reflection so the test can check that it is
		// hidden afterwards.
		Dialog loading = ReflectionHelpers.getField(g, "mLoadingDialog");
		Host.idleUntil(() -> "请重新输入关键词".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, grid.getCount());
		assertFalse(loading.isShowing());
		((TextView) g.findViewById(R.id.etsearch)).setText("女裤");
		g.findViewById(R.id.search).performClick();
		Host.idleUntil(() -> grid.getCount() == 12);

		// A reply whose items key holds an array rather than the expected structure must raise the
		// network toast and leave the 12 items in the adapter.
		g.onComplete(new JSONObject("{\"taobaoke_items_get_response\":[]}")); // a reply that can't be read
		assertEquals(12, grid.getAdapter().getCount());
		assertEquals("网络连接错误，请稍后再试", ShadowToast.getTextOfLatestToast());

		System.setProperty("top.url", "http://localhost:1/router/rest"); // nothing answers there
		// The property is JVM-wide, so the finally block clears it even when an assertion fails,
		// and later tests don't inherit the dead address.
		try {
			int toasts = ShadowToast.shownToastCount();
			pullUp(g, grid, 200);
			// After the failed request the footer must return to its idle text.
			Host.idleUntil(() -> "上拉加载更多".equals(text(g, R.id.pull_to_load_text)));
			// A failed page raises exactly one toast.
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			// A home group opened against the dead address must hide its loading dialog and show
			// the network toast.
			HomeActivityGroup home = Robolectric.buildActivity(HomeActivityGroup.class).setup().get();
			Dialog homeLoading = ReflectionHelpers.getField(current(home), "mLoadingDialog");
			Host.idleUntil(() -> !homeLoading.isShowing());
			assertEquals("网络连接错误，请稍后再试", ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty("top.url");
		}
	}

	@Test
	public void bottomTabsShowTheirPages() throws Exception {
		HomeActivityGroup home = launch();
		View titleBar = home.findViewById(R.id.titleBar), right = home.findViewById(R.id.menuRight);
		// Each bottom tab swaps the group's child page; assertTab also checks that only that tab
		// is lit.
		home.findViewById(R.id.active).performClick();
		assertTab(home, R.id.active, R.drawable.collect_press, CollectActivity.class);
		assertEquals(View.GONE, titleBar.getVisibility());
		home.findViewById(R.id.nearby).performClick();
		assertTab(home, R.id.nearby, R.drawable.mycenter_press, CenterActivity.class);
		assertEquals("个人中心", text(home, R.id.topbar_title));
		assertEquals(View.VISIBLE, titleBar.getVisibility());
		assertEquals(R.drawable.title_collect_selector, bg(right));
		// On the centre tab the right button carries the collect background and opens the collect
		// tab.
		right.performClick();
		assertTab(home, R.id.active, R.drawable.collect_press, CollectActivity.class);
		home.findViewById(R.id.memeber).performClick();
		assertTab(home, R.id.memeber, R.drawable.search_press, SearchActivity.class);
		assertEquals("搜     索", text(home, R.id.topbar_title));
		home.findViewById(R.id.more).performClick();
		assertTab(home, R.id.more, R.drawable.more_press, MoreActivity.class);
		assertEquals(View.GONE, titleBar.getVisibility());
		home.findViewById(R.id.home).performClick();
		assertTab(home, R.id.home, R.drawable.homepage_press, ZMainGridView22.class);
		assertEquals("美衣间", text(home, R.id.topbar_title));
		assertEquals(View.VISIBLE, titleBar.getVisibility());
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		HomeActivityGroup home = launch();
		// the grid takes the focus when its items arrive before the menu's categories
		grid(home).requestFocus();
		// Back with no menu open asks before quitting, through a CustomAlertDialog.
		back(home);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof CustomAlertDialog && ask.isShowing());
		assertEquals("确认退出吗？", text(ask, R.id.message));
		// The negative button closes the dialog and keeps the group running.
		ask.findViewById(R.id.negativeButton).performClick();
		assertFalse(ask.isShowing());
		assertFalse(home.isFinishing());
		back(home);
		ask = ShadowDialog.getLatestDialog();
		// The positive button closes the dialog and finishes the group.
		ask.findViewById(R.id.positiveButton).performClick();
		assertFalse(ask.isShowing());
		assertTrue(home.isFinishing());
	}

	@Test
	public void footerWantsLastRowWholeAndLongPullHeaderCloses() throws Exception {
		HomeActivityGroup home = launch();
		AdapterView<?> grid = grid(home);
		Activity tab = current(home);
		// At the top of the grid an upward drag must not start loading.
		drag(home, 160, 300, 160, 100); // at the top
		assertEquals("上拉加载更多", text(tab, R.id.pull_to_load_text));
		// Position 11 is the last of the 12 items.
		grid.setSelection(11);
		idle();
		((AbsListView) grid).scrollListBy(-20); // last row cut off
		// With the last row cut off the footer must stay idle, since loading needs the last row
		// wholly shown.
		drag(home, 160, 300, 160, 100);
		assertEquals("上拉加载更多", text(tab, R.id.pull_to_load_text));
		// A 60 px pull is below the distance needed to load; 200 px elsewhere is enough.
		pullUp(home, grid, 60); // too short
		assertEquals("上拉加载更多", text(tab, R.id.pull_to_load_text));
		grid.setSelection(0);
		idle();
		// A 200 px downward drag at the top starts a refresh.
		drag(home, 160, 150, 160, 350);
		assertEquals("正在刷新…", text(tab, R.id.pull_to_refresh_text));
		idle();
		// Once the refresh is done the header returns to its idle text and the grid still holds 12
		// items.
		assertEquals("下拉可以刷新", text(tab, R.id.pull_to_refresh_text));
		assertEquals(12, grid.getCount());
	}

	@Test
	public void menuDragSnapsOpenOrShut() throws Exception {
		HomeActivityGroup home = launch();
		View scroll = home.findViewById(R.id.mScrollView);
		// The shut menu is scrolled off to the left, so the scroll offset is positive.
		int shut = scroll.getScrollX();
		assertTrue(shut > 0);
		// A 60 px drag from the left edge snaps back shut, while the 200 px drag that follows
		// opens the menu fully.
		drag(home, 5, 200, 65, 200);
		idle();
		assertEquals(shut, scroll.getScrollX());
		assertFalse(MenuHorizontalScrollView.menuOut);
		drag(home, 5, 200, 205, 200);
		idle();
		assertEquals(0, scroll.getScrollX());
		assertTrue(MenuHorizontalScrollView.menuOut);
		// While the menu is open, dragging 60 px on the page's edge does not close it.
		drag(home, shut + 20, 200, shut - 40, 200);
		idle();
		assertEquals(0, scroll.getScrollX());
		drag(home, shut + 20, 200, shut + 20, 200); // a tap on the page's edge
		idle();
		assertEquals(shut, scroll.getScrollX());
		assertFalse(MenuHorizontalScrollView.menuOut);
	}

	@Test
	public void setCurrentActivityRefusesBadNames() throws Exception {
		HomeActivityGroup home = launch();
		Activity shown = current(home);
		// Each bad name must throw with its own message.
		refuses(home, "NDetailActivity", "尚未注册此Activity");
		refuses(home, "", "参数为空");
		// A refused name leaves the shown child in place and the content frame holding only one
		// view.
		assertSame(shown, current(home));
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.content)).getChildCount());
		// A group built without setup has no content view yet, so even a valid name is refused.
		refuses(Robolectric.buildActivity(HomeActivityGroup.class).get(), "ZMainGridView22", "内容VIEW尚未创建");
	}

	@Test
	public void pagingStopsAfterPageTen() throws Exception {
		HomeActivityGroup home = launch();
		// The home grid's pages are empty from page 4 on, the 卫衣 grid's from page 2.
		pageToEleven(home, current(home), grid(home), 4);
		ZMainGridView2 search = keywordGrid("卫衣");
		AdapterView<?> grid = (AdapterView<?>) search.findViewById(R.id.gridview);
		pageToEleven(search, search, grid, 2);
	}

	// ---- helpers ----

	/** Pulls pages 2..10 (from firstEmpty on they bring no items and a toast), then once more: no request. */
	static void pageToEleven(Activity a, Activity page, AdapterView<?> grid, int firstEmpty) throws Exception {
		// Pages 2 to 10 are pulled, then page 11; for example, with firstEmpty 4, pages 2 and 3
		// raise no toast, pages 4 to 10 raise one each, and page 11 raises none because no request
		// is sent.
		for (int p = 2; p <= 11; p++) {
			int toasts = ShadowToast.shownToastCount();
			pullUp(a, grid, 200);
			// The footer returning to its idle text marks the end of each load, whether it
			// succeeded or failed.
			Host.idleUntil(() -> "上拉加载更多".equals(text(page, R.id.pull_to_load_text)));
			idle();
			assertEquals(toasts + (p >= firstEmpty && p <= 10 ? 1 : 0), ShadowToast.shownToastCount());
		}
	}

	static void refuses(HomeActivityGroup home, String name, String why) {
		try {
			home.setCurrentActivity(name);
			// fail() throws AssertionError, an Error, so the catch below lets it through and a
			// name that isn't refused fails the test.
			fail();
		} catch (Exception e) {
			assertEquals(why, e.getMessage());
		}
	}

	/** Opens the home group and waits for its first page and its update check. */
	static HomeActivityGroup launch() throws Exception {
		// Remembered so the wait below needs a new alert dialog, the one launch waits for, and not
		// one left by an earlier launch.
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		HomeActivityGroup home = Robolectric.buildActivity(HomeActivityGroup.class,
				new Intent(RuntimeEnvironment.getApplication(), HomeActivityGroup.class)).setup().get();
		Host.idleUntil(() -> grid(home).getCount() > 0
				&& ShadowAlertDialog.getLatestAlertDialog() != before);
		// One more simulated second, so work posted after the first page also runs.
		idle();
		return home;
	}

	/** Opens the keyword's grid as the menu does and waits for its first page. */
	static ZMainGridView2 keywordGrid(String keyword) throws Exception {
		ZMainGridView2 g = Robolectric.buildActivity(ZMainGridView2.class, new Intent(
				RuntimeEnvironment.getApplication(), ZMainGridView2.class).putExtra("txsearch", keyword)).setup().get();
		AdapterView<?> grid = (AdapterView<?>) g.findViewById(R.id.gridview);
		Host.idleUntil(() -> grid.getCount() > 0);
		return g;
	}

	static AdapterView<?> grid(ActivityGroup home) {
		// The grid belongs to the group's current child page, not to the group's own layout.
		return (AdapterView<?>) current(home).findViewById(R.id.gridview);
	}

	static Activity current(ActivityGroup home) {
		return home.getLocalActivityManager().getCurrentActivity();
	}

	/** The next started intent for cls, or null; earlier intents for other classes are dropped. */
	static Intent started(Class<?> cls) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	static void idle() {
		// Advances the main looper's clock by one second, running every task due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static String text(Object root, int id) {
		// Accepts an Activity, a Dialog or a View as the root to search.
		View v = root instanceof Activity ? ((Activity) root).findViewById(id)
				: root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** Drags a finger over the activity's window from (x0,y0) to (x1,y1) and lifts it. */
	static void drag(Activity a, float x0, float y0, float x1, float y1) {
		View root = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Down at the start, a move to the midpoint, a move to the end, then up at the end;
		// drag(160,300,160,100) moves 100 px and then another 100.
		float[][] points = { { x0, y0 }, { (x0 + x1) / 2, (y0 + y1) / 2 }, { x1, y1 }, { x1, y1 } };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			// All events share the down time t and are spaced 20 ms apart.
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], points[i][0], points[i][1], 0);
			root.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Scrolls the grid to its end and pulls its footer up by dy pixels. */
	static void pullUp(Activity a, AdapterView<?> grid, int dy) {
		// Selecting the last item brings the footer within reach of the drag.
		grid.setSelection(grid.getCount() - 1);
		idle();
		int[] at = new int[2];
		grid.getLocationInWindow(at);
		// In window coordinates, 40 px above the grid's bottom edge, so the drag starts on the
		// grid.
		float y = at[1] + grid.getHeight() - 40;
		drag(a, 160, y, 160, y - dy);
	}

	static int bg(View v) {
		// The resource id the background drawable was created from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * The five bottom tabs, all checked by assertTab.
	 */
	static final int[] TABS = { R.id.home, R.id.active, R.id.nearby, R.id.memeber, R.id.more };

	/** The tab's page is shown, and only this tab is lit, with its pressed icon. */
	static void assertTab(ActivityGroup home, int tab, int icon, Class<?> page) {
		assertEquals(page, current(home).getClass());
		// The content frame's first child must be the current page's decor view, so the shown page
		// and the current child agree.
		assertTrue(((ViewGroup) home.findViewById(R.id.content)).getChildAt(0) == current(home)
				.getWindow().getDecorView());
		for (int id : TABS)
			assertEquals(id == tab, ((TextView) home.findViewById(id)).getCurrentTextColor() == Color.WHITE);
		TextView lit = (TextView) home.findViewById(tab);
		// Index 1 of the compound drawables is the top icon.
		assertEquals(icon, shadowOf(lit.getCompoundDrawables()[1]).getCreatedFromResId());
	}

	/** The shown row of the list whose text is the given one, or null. */
	static View row(ViewGroup list, String label) {
		// Idles first so rows just expanded or collapsed are laid out.
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			// Group rows carry their label in R.id.mCate, child rows in R.id.child_cate.
			TextView t = (TextView) r.findViewById(R.id.mCate);
			if (t == null)
				t = (TextView) r.findViewById(R.id.child_cate);
			if (t != null && t.getText().toString().equals(label))
				return r;
		}
		return null;
	}

	/** Taps a group row of the menu. */
	static void click(ExpandableListView menu, String group) {
		View r = row(menu, group);
		// The row's flat position in the list, which performItemClick needs along with its id.
		int pos = menu.getPositionForView(r);
		menu.performItemClick(r, pos, menu.getItemIdAtPosition(pos));
		idle();
	}

	/** Opens the sliding menu of a, opens the group and taps the keyword. */
	static void pick(Activity a, String group, String keyword) throws Exception {
		ExpandableListView menu = (ExpandableListView) a.findViewById(R.id.menuList);
		// The menu's groups arrive from the server; tapping before they do would find no rows.
		Host.idleUntil(() -> menu.getExpandableListAdapter().getGroupCount() > 0);
		a.findViewById(R.id.menuBtn).performClick();
		click(menu, group);
		row(menu, keyword).performClick();
		idle();
	}

	/** The grid has items, and each has the word in its title. */
	static boolean only(AdapterView<?> grid, String word) {
		Adapter items = grid.getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (!((taobaoke_item) items.getItem(i)).getTitle().replaceAll("<[^>]*>", "").contains(word))
				return false;
		// An empty grid counts as false, so callers keep waiting until items arrive.
		return items.getCount() > 0;
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Lets the effects of the key, such as a menu closing or a dialog showing, run before the
		// test checks them.
		idle();
	}
}
