/*
 * Walks the launch path once: the splash until it finishes, then the home group built from the
 * intent the splash started, and prints the title, the tab labels and the first cells of the home
 * grid.
 */
package com.torrinor.ztaobao;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its launcher icon would, against the stub server, and prints the home screen.
 * It is the start, not a test: it asserts nothing. Run it with
 * {@code mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		// Same preparation as the tests, so the app talks to the stub server.
		Host.prepare();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), ZWelcomeActicity.class);
		final ActivityController<ZWelcomeActicity> splash = Robolectric.buildActivity(
				ZWelcomeActicity.class, launch).setup();
		System.out.println("Splash shown; waiting for it to end");
		// The splash finishes itself once its delay has passed; idleUntil keeps the looper running
		// meanwhile.
		Host.idleUntil(() -> splash.get().isFinishing());
		// The first started intent is the one the splash raised for the home group, and it is used
		// to build the group.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final HomeActivityGroup home = Robolectric.buildActivity(HomeActivityGroup.class, next)
				.setup().get();
		// The child page, its grid and its adapter may not exist yet while the group starts, so
		// each is checked for null before the count.
		Host.idleUntil(() -> grid(home) != null && grid(home).getAdapter() != null
				&& grid(home).getAdapter().getCount() > 0);

		System.out.println("== " + text(home, R.id.topbar_title) + " ==");
		System.out.println("Tabs: " + text(home, R.id.home) + " | " + text(home, R.id.active) + " | "
				+ text(home, R.id.nearby) + " | " + text(home, R.id.memeber) + " | "
				+ text(home, R.id.more));
		GridView grid = grid(home);
		Adapter adapter = grid.getAdapter();
		System.out.println("Grid: " + adapter.getCount() + " items");
		// Prints at most six cells, fewer if the first page holds fewer items.
		for (int i = 0; i < Math.min(6, adapter.getCount()); i++) {
			// A null convertView makes the adapter inflate a fresh cell to read price and sales
			// from.
			View cell = adapter.getView(i, null, grid);
			System.out.println("  " + ((TextView) cell.findViewById(R.id.price)).getText()
					+ "  sales " + ((TextView) cell.findViewById(R.id.volume)).getText());
		}
	}

	private static GridView grid(HomeActivityGroup home) {
		// The grid lives in the group's current child page, here the home tab.
		return (GridView) home.getLocalActivityManager().getCurrentActivity()
				.findViewById(R.id.gridview);
	}

	private static CharSequence text(HomeActivityGroup home, int id) {
		return ((TextView) home.findViewById(id)).getText();
	}
}
