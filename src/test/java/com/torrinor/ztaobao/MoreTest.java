/*
 * Robolectric tests that drive the more tab inside HomeActivityGroup, each one clicking an entry
 * of MoreActivity and checking views, started intents, dialogs, toasts or files on the device
 * storage. openMoreTab runs before every test: it builds the home group, switches to the tab,
 * takes the tab's activity from the group, and drains any intents already recorded. Started
 * activities are only recorded, not launched, so tests read the next intent through started() and
 * build the target activity from it themselves. clickGroup, text, openCapture and feed keep the
 * list, view and camera-frame work in one place.
 */
package com.torrinor.ztaobao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torrinor.ztaobao.Zxing.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The 更多 tab: recommendations, two-dimension code, clear cache, help and about. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * Rebuilt by openMoreTab before every test, so no test sees another's group.
	 */
	private HomeActivityGroup home;
	/**
	 * The activity the tab shows; click looks ids up in it, so it must be set before any click.
	 */
	private MoreActivity more;

	@Before
	public void openMoreTab() throws Exception {
		// Runs before anything is built, as it does in the other test classes here.
		Host.prepare();
		home = Robolectric.buildActivity(HomeActivityGroup.class).setup().get();
		home.findViewById(R.id.more).performClick();
		// The tab's screen is a child activity of the group, so it is read from the group's local
		// activity manager rather than from a started intent.
		more = (MoreActivity) home.getLocalActivityManager().getCurrentActivity();
		// Pulls recorded intents until none is left, so the first started() call of a test returns
		// only what that test's own click started.
		while (started() != null) // the first-run help
			;
	}

	@Test
	public void recommendationsListTheSoftsAndGoBack() {
		// The recommendations open in place inside MoreActivity: the menu is hidden and the title
		// and back button change, and no new activity is started.
		click(R.id.commendation);
		assertEquals(View.GONE, more.findViewById(R.id.more_linear).getVisibility());
		assertEquals("精品推荐", text(more, R.id.more_title));
		assertEquals(View.VISIBLE, more.findViewById(R.id.commend_back).getVisibility());
		ExpandableListView list = (ExpandableListView) more.findViewById(R.id.softs_ExpandList);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		String[] names = { "天气小助手", "随手记账本", "便签手电筒" };
		assertEquals(names.length, adapter.getGroupCount());
		for (int i = 0; i < names.length; i++) {
			View row = adapter.getGroupView(i, false, null, list);
			assertEquals(names[i], text(row, R.id.softs_name));
			ImageView icon = (ImageView) row.findViewById(R.id.softs_icon);
			// Each icon must be a decoded bitmap, not just any drawable, so a missing or
			// unreadable image fails here.
			assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
		}

		// Clicks go through clickGroup so the list's own click handling changes expansion; after
		// group 0 and then group 1, the assertions require only group 1 to be open.
		clickGroup(list, 0);
		clickGroup(list, 1);
		assertFalse(list.isGroupExpanded(0));
		assertTrue(list.isGroupExpanded(1));
		View child = adapter.getChildView(1, 0, true, null, list);
		assertEquals("记录每天的收入和花费，按月汇总，简单好用。", text(child, R.id.softs_desc));
		child.findViewById(R.id.softs_down).performClick();
		// The download button of the second entry (group 1) starts a view intent for soft/2.apk on
		// the local stub server.
		Intent down = started();
		assertEquals(Intent.ACTION_VIEW, down.getAction());
		assertEquals("http://localhost:18080/soft/2.apk", down.getDataString());

		// Back must undo every change of the recommendations screen: title, menu, list and the
		// back button itself.
		click(R.id.commend_back);
		assertEquals("更     多", text(more, R.id.more_title));
		assertEquals(View.VISIBLE, more.findViewById(R.id.more_linear).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.commend_Linear).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.commend_back).getVisibility());
	}

	@Test
	public void twoCodeShowsTheScannedText() throws Exception {
		// openCapture also checks that the twocode entry targets CaptureActivity.
		ActivityController<CaptureActivity> capture = openCapture();
		// The decoded text is shown in txtResult straight after one preview frame, with no looper
		// run in between.
		Camera camera = feed(capture, "ztaobao 2code");
		assertEquals("ztaobao 2code", text(capture.get(), R.id.txtResult));
		capture.get().findViewById(R.id.capture_back).performClick();
		assertTrue(capture.get().isFinishing());
		// Back only marks the activity as finishing; the camera is released when it pauses, so the
		// pause must happen before the release check.
		capture.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void clearCacheAsksThenDeletesThePictures() throws Exception {
		// Files are created under this folder so that the clear-cache dialog has something to
		// delete.
		File cache = new File("/mnt/sdcard/maxhsh/cache/gril_street");
		File made = cache;
		// Climbs to the highest folder on the path whose parent already exists; that folder and
		// everything under it are what mkdirs may create.
		while (!made.getParentFile().exists())
			made = made.getParentFile();
		// True only when the whole path was already there, in which case cleanup leaves every
		// folder in place.
		boolean existed = made.exists();
		cache.mkdirs();
		File[] pics = { new File(cache, "5d41402abc4b2a76b9719d911017c592"),
				new File(cache, "7d793037a0760186574b0282f2f435e7") };
		try {
			for (File pic : pics) {
				FileOutputStream out = new FileOutputStream(pic);
				// The content is three fixed bytes; only the files' existence is checked.
				out.write(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff });
				out.close();
			}
			click(R.id.Clear);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("是否清除缓存？", text(dialog.getWindow().getDecorView(), R.id.message));
			assertEquals("取 消", text(dialog.getWindow().getDecorView(), R.id.negativeButton));
			// Cancel must close the dialog and leave both files.
			dialog.findViewById(R.id.negativeButton).performClick();
			assertFalse(dialog.isShowing());
			assertTrue(pics[0].exists() && pics[1].exists());

			click(R.id.Clear);
			dialog = ShadowDialog.getLatestDialog();
			assertEquals("确 认", text(dialog.getWindow().getDecorView(), R.id.positiveButton));
			// Confirm deletes every file in the folder and then shows a success toast.
			dialog.findViewById(R.id.positiveButton).performClick();
			assertFalse(pics[0].exists() || pics[1].exists());
			assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
		} finally {
			for (File pic : pics)
				pic.delete();
			// Deletes folders from the deepest one upward and stops after made. The loop also ends
			// when a folder still exists after a failed delete, for example because it holds other
			// files.
			if (!existed) // the folders this test made
				for (File dir = cache; dir.delete() || !dir.exists(); dir = dir.getParentFile())
					if (dir.equals(made))
						break;
		}
	}

	@Test
	public void helpShowsFourPagesAndClosesPastTheLast() {
		click(R.id.help);
		Intent intent = started();
		// Help and about share HelpViewActivity; the More extra picks which one it shows.
		assertEquals("help", intent.getStringExtra("More"));
		HelpViewActivity help = Robolectric.buildActivity(HelpViewActivity.class, intent).setup().get();
		assertEquals(View.GONE, help.findViewById(R.id.about_topbar).getVisibility());
		ViewPager pager = (ViewPager) help.findViewById(R.id.helpPages);
		assertEquals(4, pager.getAdapter().getCount());
		// Starts on the last of the four pages, where a further drag to the left closes the
		// screen.
		pager.setCurrentItem(3);
		long t = SystemClock.uptimeMillis();
		float x = 250;
		// The drag begins at x = 250; each move goes 20 px further left, for at most 20 moves
		// (down to x = -150).
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		int moves = 0;
		while (!help.isFinishing() && moves < 20) { // dragging on to the left at the last page
			x -= 20;
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + ++moves, MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		assertTrue(help.isFinishing());
		// The screen must close no earlier than the third move, that is after at least 60 px of
		// drag, from x 250 to 190.
		assertTrue("closed on the first step", moves > 2);
	}

	@Test
	public void aboutShowsOnePageUnderItsBar() {
		click(R.id.about);
		Intent intent = started();
		assertEquals("about", intent.getStringExtra("More"));
		// The same activity as help, built from the about intent: the top bar is shown and there
		// is a single page.
		HelpViewActivity about = Robolectric.buildActivity(HelpViewActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_topbar).getVisibility());
		assertEquals(1, ((ViewPager) about.findViewById(R.id.helpPages)).getAdapter().getCount());
		about.findViewById(R.id.about_back).performClick();
		assertTrue(about.isFinishing());
	}

	private void click(int id) {
		more.findViewById(id).performClick();
	}

	private Intent started() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The intent may be recorded on the application or on the home group, so both are checked,
		// the application first.
		return intent != null ? intent : shadowOf(home).getNextStartedActivity();
	}

	private static void clickGroup(ExpandableListView list, int group) {
		// Turns the group index into its flat list position through a packed position; a click at
		// that position is what toggles the group, as a real tap does.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		list.performItemClick(list.getExpandableListAdapter().getGroupView(group, false, null, list),
				flat, group);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(android.app.Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private ActivityController<CaptureActivity> openCapture() {
		click(R.id.twocode);
		Intent intent = started();
		assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs the whole start-up sequence, so the camera is opened and its preview
		// callback is registered before feed reads them.
		return Robolectric.buildActivity(CaptureActivity.class, intent).setup();
	}

	/** One NV21 preview frame: white, with a QR code of the text in its luminance. */
	private static Camera feed(ActivityController<CaptureActivity> capture, String code)
			throws Exception {
		// The camera is read from the private mCamera field, so renaming that field breaks this
		// helper.
		Camera camera = ReflectionHelpers.getField(capture.get(), "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// An NV21 frame holds w*h luminance bytes followed by w*h/2 chroma bytes; for a 640x480
		// preview that is 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		// All bytes, chroma included, start at 0xff, so the background is white.
		Arrays.fill(frame, (byte) 0xff);
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				if (qr.get(x, y))
					frame[(y + 90) * w + x + 170] = 0;
		// Hands the frame to the callback the activity registered, as the camera would with a real
		// preview.
		shadowOf(camera).invokePreviewCallback(frame);
		return camera;
	}
}
