package com.torrinor.ztaobao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrinor.ztaobao.db.NameTx;
import com.torrinor.ztaobao.db.ZSQLiteNtDatabase;
import com.torrinor.ztaobao.wcf.WCFConfig;
import com.torrinor.ztaobao.widget.CustomAlertDialog;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 收藏 tab, the saved-item detail screens and the 个人中心 tab. */
@RunWith(RobolectricTestRunner.class)
public class CollectCenterTest {

	private ActivityController<HomeActivityGroup> home;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	@Test
	public void favouritesTabListsSavedItemsOneOpenAtATime() throws Exception {
		GridView grid = (GridView) tab(R.id.home).findViewById(R.id.gridview);
		Host.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		grid.performItemClick(null, 0, 0);
		Activity detail = open(NDetailActivity.class, grid.getContext());
		click(detail, R.id.favorite_tv);
		Activity c = tab(R.id.active);
		View row = list(c).getExpandableListAdapter().getGroupView(0, false, null, list(c));
		assertEquals("孕妇女裤 托腹裤 ￥259.00 月销售量：5334", text(row, R.id.title) + " "
				+ text(row, R.id.price) + " " + text(row, R.id.volume));
		save("2", "<b>红</b>裙");
		home.pause().resume();
		assertEquals("孕妇女裤 托腹裤|红裙|", titles(c));
		child(c, 0);
		child(c, 1);
		assertFalse(list(c).isGroupExpanded(0));
		assertTrue(list(c).isGroupExpanded(1));
	}

	@Test
	public void searchBarListsMatchingTitles() throws Exception {
		save("1", "红色连衣裙");
		save("2", "蓝色牛仔裤");
		save("3", "<b>红色</b>毛衣");
		Activity c = tab(R.id.active);
		click(c, R.id.showSearch);
		assertEquals(View.VISIBLE, c.findViewById(R.id.collect_searchbar).getVisibility());
		((EditText) c.findViewById(R.id.collect_searchET)).setText("红色");
		assertEquals("红色连衣裙|红色毛衣|", titles(c));
		click(c, R.id.showSearch);
		assertEquals(View.GONE, c.findViewById(R.id.collect_searchbar).getVisibility());
	}

	@Test
	public void filteredRowOpensItsOwnItem() throws Exception {
		save("1", "托腹裤");
		save("2", "灯芯绒直筒长裤");
		save("3", "哈伦裤");
		save("4", "宽松直筒长裤");
		Activity c = tab(R.id.active);
		((EditText) c.findViewById(R.id.collect_searchET)).setText("直筒");
		child(c, 1).findViewById(R.id.child_details).performClick();
		assertEquals("宽松直筒长裤", text(open(NewOneDetailActivity.class, c), R.id.details_name));
	}

	@Test
	public void clearAllAsksFirst() throws Exception {
		save("1", "红裙");
		save("2", "蓝裤");
		Activity c = tab(R.id.active);
		click(c, R.id.collect_chear);
		answer("是否清空所有收藏的宝贝", R.id.negativeButton);
		assertEquals("红裙|蓝裤|", titles(c));
		assertEquals(2, db().getAll().size());
		click(c, R.id.collect_chear);
		answer("是否清空所有收藏的宝贝", R.id.positiveButton);
		assertEquals("", titles(c));
		assertEquals(0, db().getAll().size());
	}

	@Test
	public void openItemDeletesSharesAndShowsDetails() throws Exception {
		save("1", "红裙");
		save("2", "<b>蓝</b>裤");
		save("3", "白衫");
		Activity c = tab(R.id.active);
		View row = child(c, 1);
		row.findViewById(R.id.recommend).performClick();
		assertEquals("蓝裤 " + url("2"), shared(c));
		row.findViewById(R.id.child_details).performClick();
		assertEquals(1, started(NewOneDetailActivity.class, c).getIntExtra("posID", -1));
		row.findViewById(R.id.child_del).performClick();
		answer("是否删除该宝贝", R.id.negativeButton);
		assertEquals("红裙|蓝裤|白衫|", titles(c));
		row.findViewById(R.id.child_del).performClick();
		answer("是否删除该宝贝", R.id.positiveButton);
		assertEquals("红裙|白衫|", titles(c));
		assertEquals(2, db().getAll().size());
	}

	@Test
	public void savedItemDetailPagesCommentsAndRemoves() throws Exception {
		save("51", "<b>红</b>裙");
		save("52", "蓝裤");
		Activity c = tab(R.id.active);
		child(c, 1).findViewById(R.id.child_details).performClick();
		Activity d = open(NewOneDetailActivity.class, c);
		assertEquals("蓝裤", text(d, R.id.details_name));
		assertEquals(0xfff47676, ((TextView) d.findViewById(R.id.favorite_tv)).getCurrentTextColor());
		page(d, "￥52").findViewById(R.id.pager_details_webview).performClick();
		assertEquals(url("52"), started(WebViewActivity.class, d).getStringExtra("clickurl"));
		click(d, R.id.share_tv);
		assertEquals("蓝裤 " + url("52"), shared(d));
		// 未登录：评论先去个人中心，注册并登录后回来
		click(d, R.id.comment_tv);
		Activity center = open(CenterActivity.class, d);
		assertEquals(View.VISIBLE, center.findViewById(R.id.center_topbar).getVisibility());
		click(center, R.id.registerTV);
		submit(center, email(), "pw");
		toast("注册成功");
		click(center, R.id.ok_btn);
		Host.idleUntil(center::isFinishing);
		click(d, R.id.comment_tv);
		assertEquals(View.VISIBLE, d.findViewById(R.id.comment_RL).getVisibility());
		((EditText) d.findViewById(R.id.searchET)).setText("好看");
		click(d, R.id.searchBT);
		toast("发表评论成功");
		ListView comments = (ListView) d.findViewById(R.id.comment_LV);
		Host.idleUntil(() -> comments.getAdapter().getCount() == 1);
		assertEquals("好看", text(comments.getAdapter().getView(0, null, comments), R.id.comment_content));
		click(d, R.id.favorite_tv);
		answer("是否删除该宝贝", R.id.positiveButton);
		assertEquals("红裙", text(d, R.id.details_name));
		assertNotNull(page(d, "￥51"));
		click(d, R.id.favorite_tv);
		answer("是否删除该宝贝", R.id.positiveButton);
		assertTrue(d.isFinishing());
		assertEquals(0, db().getAll().size());
	}

	@Test
	public void olderSavedItemPagerBuysCommentsSharesAndRemoves() throws Exception {
		save("61", "<b>红</b>裙");
		save("62", "蓝裤");
		Activity d = Robolectric.buildActivity(OneDetailActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), OneDetailActivity.class).putExtra("posID", 1)).setup().get();
		assertEquals("蓝裤", text(d, R.id.details_name));
		((ViewPager) d.findViewById(R.id.mViewPage)).setCurrentItem(0);
		assertEquals("红裙", text(d, R.id.details_name));
		View page = page(d, "￥61");
		page.findViewById(R.id.pager_details_webview).performClick();
		Intent buy = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(url("61"), buy.getDataString());
		page.findViewById(R.id.comment_tv).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.comment_RL).getVisibility());
		page.findViewById(R.id.comment_tv).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.comment_RL).getVisibility());
		page.findViewById(R.id.share_tv).performClick();
		Intent send = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("红裙 " + url("61")));
		page.findViewById(R.id.favorite_tv).performClick();
		answer("是否该的宝贝", R.id.positiveButton);
		assertEquals("蓝裤", text(d, R.id.details_name));
		assertNull(page(d, "￥61"));
		assertEquals(1, db().getAll().size());
	}

	@Test
	public void newUserRegistersFromTheLoginForm() throws Exception {
		Activity c = tab(R.id.nearby);
		assertEquals(View.GONE, c.findViewById(R.id.center_topbar).getVisibility());
		assertEquals("登    录", text(c, R.id.ok_btn));
		submit(c, "", "");
		toast("邮箱、密码不能为空");
		submit(c, "abc", "pw");
		toast("邮箱格式不正确定");
		click(c, R.id.registerTV);
		assertEquals("注    册", text(c, R.id.ok_btn));
		String email = email();
		submit(c, email, "pw");
		toast("注册成功");
		assertEquals("登    录", text(c, R.id.ok_btn));
		click(c, R.id.registerTV);
		submit(c, email, "pw2");
		toast("该邮箱已注册");
	}

	@Test
	public void loginShowsPanelRemembersAndLogsOut() throws Exception {
		Activity c = tab(R.id.nearby);
		String email = email();
		WCFConfig.serviceUrl = "http://localhost:1/TBService.svc"; // nothing answers there
		submit(c, email, "pw");
		toast("网络连接错误，请稍后再试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		WCFConfig.serviceUrl = Host.stubUrl + "/TBService.svc";
		click(c, R.id.registerTV);
		submit(c, email, "pw");
		toast("注册成功");
		submit(c, email, "bad");
		toast("邮箱或密码错误");
		click(c, R.id.check_img);
		submit(c, email, "pw");
		Host.idleUntil(() -> c.findViewById(R.id.myCenter_Linear).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, c.findViewById(R.id.center_Linear).getVisibility());
		assertEquals(email, text(c, R.id.username));
		Activity again = tab(R.id.nearby);
		assertEquals(View.VISIBLE, again.findViewById(R.id.myCenter_Linear).getVisibility());
		assertEquals(email, text(again, R.id.username));
		click(again, R.id.finish_btn);
		assertEquals(View.VISIBLE, again.findViewById(R.id.center_Linear).getVisibility());
		assertEquals(email + " pw", text(again, R.id.email_ET) + " " + text(again, R.id.password_ET));
		Activity later = tab(R.id.nearby);
		assertEquals(View.VISIBLE, later.findViewById(R.id.center_Linear).getVisibility());
		assertEquals(email + " pw", text(later, R.id.email_ET) + " " + text(later, R.id.password_ET));
	}

	@Test
	public void emailCheckAcceptsAddressesOnly() throws Exception {
		CenterActivity c = (CenterActivity) tab(R.id.nearby);
		assertTrue(c.isEmail("a.b-c_1@mail.example.com"));
		assertFalse(c.isEmail("a@b.c"));
	}

	// ---- helpers ----

	private Activity tab(int id) {
		if (home == null)
			home = Robolectric.buildActivity(HomeActivityGroup.class).setup();
		home.get().findViewById(id).performClick();
		idle();
		return home.get().getLocalActivityManager().getCurrentActivity();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ZSQLiteNtDatabase db() {
		return ZSQLiteNtDatabase.Instance();
	}

	private static String url(String id) {
		return Host.stubUrl + "/item/" + id + ".html";
	}

	private static String email() {
		return "u" + System.nanoTime() + "@mail.com";
	}

	/** Saves an item with its id as price and volume. */
	private static void save(String id, String title) {
		NameTx n = new NameTx();
		n.setNum_iid(id);
		n.setTitle(title);
		n.setPrice(id);
		n.setVolume(id);
		n.setClick_url(url(id));
		n.setPic_url(Host.stubUrl + "/pics/" + id + ".jpg");
		db().insertMess(n);
	}

	private static ExpandableListView list(Activity c) {
		return (ExpandableListView) c.findViewById(R.id.mExpandList);
	}

	/** The titles of the rows the favourites list shows. */
	private static String titles(Activity c) {
		ExpandableListView l = list(c);
		String s = "";
		for (int i = 0; i < l.getExpandableListAdapter().getGroupCount(); i++)
			s += text(l.getExpandableListAdapter().getGroupView(i, false, null, l), R.id.title) + "|";
		return s;
	}

	/** Taps group g's row and returns its open child row. */
	private static View child(Activity c, int g) {
		ExpandableListView l = list(c);
		int p = l.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
		l.performItemClick(null, p, g);
		idle();
		return l.getExpandableListAdapter().getChildView(g, 0, true, null, l);
	}

	/** The page of the pager that shows this price, or null. */
	private static View page(Activity d, String price) {
		ViewPager p = (ViewPager) d.findViewById(R.id.mViewPage);
		for (int i = 0; i < p.getChildCount(); i++)
			if (price.equals(text(p.getChildAt(i), R.id.pager_details_price)))
				return p.getChildAt(i);
		return null;
	}

	private static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null && a.getParent() != null)
			i = shadowOf(a.getParent()).getNextStartedActivity();
		return i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Intent started(Class<?> cls, Activity from) {
		Intent i = next(from);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static <T extends Activity> T open(Class<T> cls, Object from) {
		return Robolectric.buildActivity(cls, started(cls, (Activity) from)).setup().get();
	}

	/** The text the share chooser was opened with. */
	private static String shared(Activity a) {
		Intent i = next(a);
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		return ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Checks the question of the latest CustomAlertDialog and taps one of its buttons. */
	private static void answer(String question, int button) {
		Dialog d = null;
		for (Dialog x : ShadowDialog.getShownDialogs())
			if (x instanceof CustomAlertDialog)
				d = x;
		assertTrue(d.isShowing());
		assertEquals(question, text(d.findViewById(android.R.id.content), R.id.message));
		d.findViewById(button).performClick();
		idle();
	}

	private static void submit(Activity c, String email, String password) {
		((EditText) c.findViewById(R.id.email_ET)).setText(email);
		((EditText) c.findViewById(R.id.password_ET)).setText(password);
		click(c, R.id.ok_btn);
	}

	private static void toast(String text) throws InterruptedException {
		Host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
