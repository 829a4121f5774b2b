package com.torrinor.ztaobao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

/** WebViewActivity as the detail page's 查看详情 opens it, with the item's click url. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	private static final String ERROR_PAGE = "file:///android_asset/web/error.html";

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	private static WebViewActivity open(String clickurl) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("clickurl", clickurl);
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
		Host.idleUntil(() -> web(w).getLastLoadedUrl() != null);
		return w;
	}

	private static ShadowWebView web(WebViewActivity w) {
		return shadowOf((WebView) w.findViewById(R.id.myweb));
	}

	private static void back(WebViewActivity w) {
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void headRequestChoosesPageOrErrorPage() throws Exception {
		String page = Host.stubUrl + "/item/1003.html";
		assertEquals(page, web(open(page)).getLastLoadedUrl());
		assertEquals(ERROR_PAGE, web(open(Host.stubUrl + "/item/999999.html")).getLastLoadedUrl());
		WebViewActivity w = open("http://127.0.0.1:1/item/1003.html"); // no answer
		assertEquals(ERROR_PAGE, web(w).getLastLoadedUrl());
		w.getAssets().open("web/error.html").close(); // shipped

		WebViewActivity tapped = open(page); // a tapped link is checked off the UI thread, loaded by it alone
		WebView view = tapped.findViewById(R.id.myweb);
		WebViewClient client = shadowOf(view).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(view, Host.stubUrl + "/item/999999.html"));
		Host.idleUntil(() -> ERROR_PAGE.equals(web(tapped).getLastLoadedUrl()));
		String other = Host.stubUrl + "/item/1014.html";
		assertTrue(client.shouldOverrideUrlLoading(view, other));
		Host.idleUntil(() -> other.equals(web(tapped).getLastLoadedUrl()));
	}

	@Test
	public void titleBackAndExit() throws Exception {
		WebViewActivity w = open(Host.stubUrl + "/item/1014.html");
		WebView view = w.findViewById(R.id.myweb);
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, "女裤 复古格子阔腿裤");
		assertEquals("女裤 复古格子阔腿裤", ((TextView) w.findViewById(R.id.title)).getText().toString());

		shadowOf(view).pushEntryToHistory(Host.stubUrl + "/item/1014.html");
		shadowOf(view).pushEntryToHistory(Host.stubUrl + "/item/1019.html");
		back(w);
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(w.isFinishing());
		back(w); // no more history
		assertTrue(w.isFinishing());

		w = open(Host.stubUrl + "/item/1014.html");
		RoboMenu menu = new RoboMenu(w);
		w.onCreateOptionsMenu(menu);
		assertEquals("退出", menu.findItem(0).getTitle().toString());
		w.onOptionsItemSelected(menu.findItem(0));
		assertTrue(w.isFinishing());
	}
}
