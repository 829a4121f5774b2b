/*
 * Shows the web page named by the "clickurl" extra, with the header bar's back button closing the
 * activity. Before anything loads, a worker thread sends an HTTP HEAD request through
 * getRespStatus and posts a message to handler. On the main thread, handler loads the bundled
 * error page for a 404 and httpurl otherwise. Tapped links go through the same check. Load
 * progress drives the progress bar, page titles fill the header, and downloads go to another app
 * through ACTION_VIEW. The back key steps back in the WebView's history before it closes the
 * screen.
 */
package com.torrinor.ztaobao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewActivity extends Activity {
 
	private WebView mWeb;// 显示网页的WebView
	private ProgressDialog mDialog;// 请等待对话框加载
	private Handler mHandler;// 异步消息处理器
	private TextView mtitle;
	private Button back_btn;// 标题栏返回按钮
	private Bundle mBundle;
	/**
	 * The page handler loads when the check isn't a 404; shouldOverrideUrlLoading overwrites it
	 * with each tapped link.
	 */
	private String httpurl = "";
	/**
	 * Bundled asset page shown when the HEAD check gives 404 or the request fails.
	 */
	private String localurl = "file:///android_asset/web/error.html";
	private ProgressBar progressbar_updown;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected matches to finish the activity.
		menu.add(0, 0, 0, "退出");

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case 0:
			finish();
			break;

		default:
			break;
		}
		// Returns true for every item, marking the selection handled even for ids it ignores.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		mtitle = (TextView) this.findViewById(R.id.title);
		if (getIntent() != null) {
			mBundle = getIntent().getExtras();
			httpurl = mBundle.getString("clickurl");
		}
		progressbar_updown = (ProgressBar) this
				.findViewById(R.id.progressbar_updown);
		back_btn = (Button) this.findViewById(R.id.back);
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebViewActivity.this.finish();

			}
		});

		// The HEAD request runs off the main thread, where Android refuses network calls. msg.what
		// starts at 0, so any status other than 404, such as 200 or 500, loads httpurl.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				if (getRespStatus(httpurl) == HttpStatus.SC_NOT_FOUND) {
					msg.what = HttpStatus.SC_NOT_FOUND;
				}
				handler.sendMessage(msg);
			}
		}).start();
		// handler's message is queued on the main looper and handled only after onCreate returns,
		// by which time initLayout has assigned mWeb.
		initLayout();
	}

	/**
	 * 按键事件的消息分发
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	// 初始化布局
	private void initLayout() {
		mDialog = new ProgressDialog(this);
		mDialog.setCancelable(false);
		mDialog.setMessage("");
		mWeb = (WebView) findViewById(R.id.myweb);
		mWeb.getSettings().setJavaScriptEnabled(true);
		mHandler = new Handler();
		mWeb.setWebChromeClient(new WebChromeClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// 判断mDialog是否正在显示，如果显示则关闭
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is shown on every progress step and hidden once progress reaches 100.
				progressbar_updown.setProgress(newProgress);
				progressbar_updown.setVisibility(View.VISIBLE);
				if (newProgress == 100) {
					progressbar_updown.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// The page title goes both to the activity title and to the header TextView.
				setTitle(title);
				mtitle.setText(title);
				super.onReceivedTitle(view, title);
			}
		});
		mWeb.setWebViewClient(new WebViewClient() {

			// A tapped link gets the same HEAD check as the first page, on a worker thread, and
			// handler loads the chosen page; true keeps the WebView from loading the link itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				WebViewActivity.this.httpurl = url;
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						if (url.startsWith("http://")
								&& getRespStatus(url) == HttpStatus.SC_NOT_FOUND) {
							msg.what = HttpStatus.SC_NOT_FOUND;
						}
						handler.sendMessage(msg);
					}
				}).start();
				return true;
			}
		});
		mWeb.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// The download itself isn't done here; the URL is handed to whichever app handles
				// ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				WebViewActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * Created during field setup on the main thread, so loadUrl runs on the thread the WebView
	 * requires.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HttpStatus.SC_NOT_FOUND) {
				mWeb.loadUrl(WebViewActivity.this.localurl);
			} else {
				mWeb.loadUrl(WebViewActivity.this.httpurl);
			}
		}
	};

	/** 
	 * 获取网络访问状态码，如200，404 
	 *  
	 * @param url 
	 * @return int 
	 */
	private int getRespStatus(String url) {
		// Starting at not found means an IOException, such as an unreachable host, also leads to
		// the error page.
		int status = HttpStatus.SC_NOT_FOUND;
		// A new client per call, whose connection manager is shut down in finally on success and
		// on failure alike.
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpHead httpHead = new HttpHead(url);
			HttpResponse resp = httpClient.execute(httpHead);
			status = resp.getStatusLine().getStatusCode();
		} catch (IOException e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return status;
	}

	/**
	 * 返回键优先在网页中后退，无法后退时关闭页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret;

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Only the first press steps back; repeats of a held key, with a repeat count above 0,
			// finish the activity instead, as does a press with no history left.
			if (event.getRepeatCount() == 0 && mWeb.canGoBack()) {
				mWeb.goBack();
			} else {
				this.finish();
			}
			ret = true;
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

}
