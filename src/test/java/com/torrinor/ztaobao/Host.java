/*
 * Each run gets a stub server and a service URL pointing at it, a sdksandbox flag swapped for a
 * fake with one flag off, and app static fields and the database singleton reset so nothing leaks
 * from earlier tests. idleUntil is the polling loop the tests use to wait for work done on other
 * threads.
 */
package com.torrinor.ztaobao;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.torrinor.ztaobao.db.ZSQLiteNtDatabase;
import com.torrinor.ztaobao.util.DataStore;
import com.torrinor.ztaobao.util.UiUtil;
import com.torrinor.ztaobao.wcf.WCFConfig;
import com.torrinor.ztaobao.widget.SlidingMenu.MenuHorizontalScrollView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The Android host's part that Robolectric leaves to the start and the tests: the stub server in
 * place of the app's servers, the platform flag that lets ActivityGroup start its children, and a
 * fresh app state for each run.
 */
public final class Host {

	/**
	 * The stub server's base URL, set by every call to prepare.
	 */
	public static String stubUrl;

	public static void prepare() throws Exception {
		// The service URL is taken from the server's reply, so the app's calls go to the stub.
		stubUrl = StubServer.start();
		WCFConfig.serviceUrl = stubUrl + "/TBService.svc";
		Field flags = Flags.class.getDeclaredField("FEATURE_FLAGS");
		flags.setAccessible(true);
		// The fake is built over the current flags object, then turns off the sandbox
		// activity-context flag.
		FakeFeatureFlagsImpl fake = new FakeFeatureFlagsImpl((FeatureFlags) flags.get(null));
		fake.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// The static field is replaced so that the platform code reading the flags sees the fake.
		flags.set(null, fake);
		// Robolectric keeps one class loader for all tests, so the app's statics carry over.
		HomeActivityGroup.keywordJson = null;
		SearchActivity.Namekeywords = null;
		DataStore.mDatas = null;
		DataStore.nextPage = 1;
		MenuHorizontalScrollView.menuOut = false;
		UiUtil.loginFromDetail = false;
		// Clearing the private singleton makes the next use open a new database.
		Field db = ZSQLiteNtDatabase.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
	}

	/** Runs the main looper until the condition holds, as background replies arrive. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// A wall-clock deadline of 15 seconds, after which the wait fails with an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs every task already queued on the main looper, including replies posted by
			// background threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// The sleep gives background threads time to finish and post their replies.
			Thread.sleep(20);
		}
	}
}
