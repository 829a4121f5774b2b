/*
 * Robolectric tests of the update check that the home group runs at start, of the rules for
 * reading the update feed, and of the UpdateDownload activity that fetches and installs the new
 * version. The download comes from the stub server and is stored at the apk path; removeDownload
 * deletes it after each test. Dialogs are found through ShadowAlertDialog, and check treats a
 * dialog as shown only when it differs from the latest one before the task ran. FeedActivity
 * replaces the feed url, so the same PageTask can read a local file or an unreachable address.
 */
package com.torrinor.ztaobao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.torrinor.ztaobao.Update.PageTask;
import com.torrinor.ztaobao.Update.UpdateDownload;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The update check that the home group starts, and the download of the new version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Where the download is stored; the install intent must point at this file.
	 */
	private final File apk = new File("/mnt/sdcard/QRManagerUpdate/ZTaobao.apk");

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// a phone's windows start in touch mode: no view holds the focus, keys go to the activity
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
	}

	@After
	public void removeDownload() {
		apk.delete();
		// Deletes the folder only if it is empty.
		apk.getParentFile().delete();
	}

	@Test
	public void newerRevisionOffersDownload() throws Exception {
		// With no SD card, confirming the offer only shows a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		HomeActivityGroup home = HomeTest.launch();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.update_title), shadowOf(offer).getTitle());
		// The message is the fixed strings followed by each of the feed's notes, one per line,
		// each ending with a newline.
		assertEquals(app.getString(R.string.update_newrevision) + "\n" + app.getString(R.string.update_content)
				+ "\n1. 新增商品评论功能\n2. 优化搜索速度，修复已知问题\n3. 分类菜单支持更多关键词\n",
				shadowOf(offer).getMessage());
		press(offer, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.update_cannotfindSD), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A fresh check gives a new dialog; cancelling it closes it and starts no download.
		AlertDialog cancelled = check(home);
		press(cancelled, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(cancelled.isShowing());
		assertNull(HomeTest.started(UpdateDownload.class));
		// Confirming starts UpdateDownload with the feed's url for the apk.
		press(check(home), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Host.stubUrl + "/download/ZTaobao.apk",
				HomeTest.started(UpdateDownload.class).getStringExtra(UpdateDownload.EXTRA_UPDATE_URL));
	}

	@Test
	public void feedRulesAndUnreachableFeed() throws Exception {
		File feed = File.createTempFile("update", ".xml");
		try {
			// only the item named app_name counts: its revision equals app_version
			write(feed, item("Other", "9.9") + item("ZTaobao", "1.0"));
			// Same revision as app_version: no dialog.
			assertNull(check(feed.toURI().toString()));
			write(feed, item("Other", "9.9"));
			// An item under another name is ignored, however high its revision.
			assertNull(check(feed.toURI().toString()));
			// Port 1 on the loopback address can't be reached, so the check shows the network
			// error message.
			AlertDialog error = check("http://127.0.0.1:1/update.xml");
			assertEquals(app.getString(R.string.update_network_or_connection_error), shadowOf(error).getMessage());
		} finally {
			feed.delete();
		}
	}

	@Test
	public void downloadShowsProgressInstallsAndCancels() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HomeTest.launch();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent intent = HomeTest.started(UpdateDownload.class);
		UpdateDownload d = download(intent);
		assertEquals(app.getString(R.string.update_downloadcomplete), HomeTest.text(d, R.id.ProgressInfo));
		ProgressBar bar = (ProgressBar) d.findViewById(R.id.DownloadProgress);
		byte[] served = Files.readAllBytes(new File("stubs/data/ZTaobao.apk").toPath());
		// The bar's maximum and its final progress both equal the size of the served file, and the
		// stored bytes equal it exactly.
		assertEquals(served.length, bar.getMax());
		assertEquals(served.length, bar.getProgress());
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));

		HomeTest.back(d);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's layout is inflated into a throwaway parent to read its progress and
		// status text.
		View shown = n.contentView.apply(app, new FrameLayout(app));
		assertEquals(served.length, ((ProgressBar) shown.findViewById(R.id.pb)).getProgress());
		assertEquals(app.getString(R.string.update_ok), HomeTest.text(shown, R.id.down_tv));

		// Install opens the stored file as a package archive and closes the screen.
		d.findViewById(R.id.Install).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk, new File(install.getData().getPath()));
		assertTrue(d.isFinishing());

		// A second download with the same intent; cancelling asks first, and yes both closes the
		// screen and removes the notification.
		UpdateDownload again = download(intent);
		again.findViewById(R.id.Cancel).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.cancel_update), shadowOf(ask).getMessage());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void nonNetworkUrlShowsError() throws Exception {
		Intent intent = new Intent(app, UpdateDownload.class).putExtra(UpdateDownload.EXTRA_UPDATE_URL,
				"ftp://localhost/ZTaobao.apk");
		// A url that is not http fails; the error dialog closes the screen, and no file is
		// written.
		UpdateDownload d = Robolectric.buildActivity(UpdateDownload.class, intent).setup().get();
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.update_error), shadowOf(error).getTitle());
		assertEquals(app.getString(R.string.update_errorurl), shadowOf(error).getMessage());
		press(error, DialogInterface.BUTTON_POSITIVE);
		assertTrue(d.isFinishing());
		assertFalse(apk.exists());
	}

	// ---- helpers ----

	private UpdateDownload download(Intent intent) throws Exception {
		// Only created, so the first text can be read before any reply is shown.
		ActivityController<UpdateDownload> c = Robolectric.buildActivity(UpdateDownload.class, intent).create();
		// the main looper has not run yet: no reply of the download is shown
		assertEquals(app.getString(R.string.update_downloading), HomeTest.text(c.get(), R.id.ProgressInfo));
		UpdateDownload d = c.start().resume().visible().get();
		// The Install button appears only when the download is complete.
		Host.idleUntil(() -> d.findViewById(R.id.Install).getVisibility() == View.VISIBLE);
		return d;
	}

	private static void press(AlertDialog dialog, int button) {
		// Clicks the button itself, so the dialog's own listener runs.
		dialog.getButton(button).performClick();
		HomeTest.idle();
	}

	/** Runs the update check as the home group does; the dialog it showed, or null. */
	private static AlertDialog check(Activity a) throws Exception {
		// Lets the method report only a dialog that this run showed.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		PageTask task = new PageTask();
		task.execute(a);
		// Waits for the task to finish, so a dialog it shows is already there.
		Host.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no new dialog appeared.
		return shown == before ? null : shown;
	}

	/** The update check of an activity whose update_configurl is feedUrl. */
	private static AlertDialog check(String feedUrl) throws Exception {
		// Static, so it must be set before the activity is built and read.
		FeedActivity.url = feedUrl;
		return check(Robolectric.buildActivity(FeedActivity.class).setup().get());
	}

	/**
	 * One feed entry with a name and a revision; the update url is fixed.
	 */
	private static String item(String name, String revision) {
		return "<Item><Name>" + name + "</Name><LatestRevision>" + revision
				+ "</LatestRevision><UpdateUrl>http://localhost/x.apk</UpdateUrl></Item>";
	}

	private static void write(File feed, String items) throws Exception {
		// Wraps the items in the feed's root element, written as UTF-8.
		Files.write(feed.toPath(), ("<UpdateInfos>" + items + "</UpdateInfos>").getBytes(StandardCharsets.UTF_8));
	}

	/** An activity whose resources give another update feed url. */
	public static class FeedActivity extends Activity {
		/**
		 * Read by the overriding Resources each time update_configurl is asked for.
		 */
		static String url;
		private Resources res;

		@Override
		public Resources getResources() {
			// Built once per activity on the base assets, display metrics and configuration; only
			// update_configurl changes, and every other id falls through to the base lookup.
			if (res == null) {
				Resources base = super.getResources();
				res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.update_configurl ? url : super.getString(id);
					}
				};
			}
			return res;
		}
	}
}
