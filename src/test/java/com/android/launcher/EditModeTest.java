package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher.bean.ItemInfo;
import com.obvivio.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Edit mode and its four panels. */
@RunWith(RobolectricTestRunner.class)
public class EditModeTest {

	@Before
	public void setUp() {
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
	}

	/**
	 * Returns null when no item has that title, so tests can assert that one is gone.
	 */
	private static View findItem(Launcher launcher, String title) {
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			// String.valueOf accepts any CharSequence title and turns a null one into "null".
			if (v.getTag() instanceof ItemInfo && title.equals(String.valueOf(((ItemInfo) v.getTag()).title))) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Moves the main looper's clock on by ms, running whatever falls due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits with the main looper's clock going on, for the panels' delayed loads. */
	private static void waitFor(BooleanSupplier condition) {
		// Each poll advances 50 ms. Without that, loads posted with a delay would never fall due
		// and the condition could never become true.
		LauncherTestSupport.waitFor(() -> {
			idle(50);
			return condition.getAsBoolean();
		});
	}

	/** The tiles of a panel's first page. */
	private static ViewGroup tiles(Launcher launcher, int panelId) {
		return (ViewGroup) ((PagedView) launcher.findViewById(panelId)).getPageAt(0);
	}

	private static int tileCount(Launcher launcher, int panelId) {
		ViewGroup page = tiles(launcher, panelId);
		// 0 while the panel has no first page yet.
		return page == null ? 0 : page.getChildCount();
	}

	/** Starts the Launcher and takes Edit from its menu (the menu key opens it). */
	private static Launcher startEditMode() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		// The menu key is sent as a down and up pair, as a real press sends it.
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Lets the menu's delayed work run before Edit is tapped.
		idle(600);
		launcher.getLauncherMenuView().findViewById(R.id.menu_edit).performClick();
		idle(600);
		return launcher;
	}

	@Test
	public void editBarHoldsIconsHidesAppsAndBackLeavesIt() {
		Launcher launcher = startEditMode();
		View bar = launcher.findViewById(R.id.layout_menu_editmode);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// the last page holds the "add page" button
		assertEquals(4, launcher.getWorkspace().getChildCount());

		// the arrange tray: a tapped icon leaves its page, a tap on it in the tray puts it back
		findItem(launcher, "Camera").performClick();
		idle(600);
		assertNull(findItem(launcher, "Camera"));
		// The tray's only tile is Camera.
		tiles(launcher, R.id.arrange_workspace).getChildAt(0).performClick();
		assertNotNull(findItem(launcher, "Camera"));
		assertEquals(0, tiles(launcher, R.id.arrange_workspace).getChildCount());

		// the hidden-apps panel: a tapped icon leaves its page and is listed there
		launcher.findViewById(R.id.layout_menu_widget).performClick();
		idle(600);
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.hide_app_tip).getVisibility());
		findItem(launcher, "Settings").performClick();
		idle(600);
		assertNull(findItem(launcher, "Settings"));
		assertEquals(1, tiles(launcher, R.id.hideapp_workspace).getChildCount());

		launcher.onBackPressed();
		assertEquals(View.GONE, bar.getVisibility());
		// Leaving edit mode drops the "add page" page, leaving 3 pages again.
		assertEquals(3, launcher.getWorkspace().getChildCount());
		// A fresh start reads what was saved, so the hidden app stays off the pages.
		assertNull(findItem(LauncherTestSupport.startLauncher().get(), "Settings"));
	}

	@Test
	public void aHiddenAppStaysHiddenAfterARestartAndComesBackOnTheShownPage() {
		Launcher launcher = startEditMode();
		launcher.findViewById(R.id.layout_menu_widget).performClick();
		findItem(launcher, "Settings").performClick();
		launcher.onBackPressed();

		launcher = startEditMode();
		launcher.findViewById(R.id.layout_menu_widget).performClick();
		idle(600);
		// The restore button of the one hidden app.
		View restore = tiles(launcher, R.id.hideapp_workspace).getChildAt(0).findViewById(R.id.item_btn);
		assertEquals("Settings", String.valueOf(((ItemInfo) restore.getTag()).title));
		// a new page from the last page's "add page" button, shown then; its screen id is not its index
		Workspace workspace = launcher.getWorkspace();
		// The "add page" page holds the button as the first child of its first item.
		ViewGroup addButton = (ViewGroup) ((CellLayout) workspace.getChildAt(3)).getShortcutsAndWidgets().getChildAt(0);
		addButton.getChildAt(0).performClick();
		// The 3 pages plus the new one and the "add page" page make 5.
		assertEquals(5, workspace.getChildCount());
		assertEquals(3, workspace.getCurrentPage());
		restore.performClick();
		// An item's parent is the page's shortcuts container, whose parent is the page itself.
		assertSame(workspace.getChildAt(3), findItem(launcher, "Settings").getParent().getParent());
		launcher.onBackPressed();

		launcher = LauncherTestSupport.startLauncher().get();
		// After a restart the app is still on the new page.
		assertSame(launcher.getWorkspace().getChildAt(3), findItem(launcher, "Settings").getParent().getParent());
	}

	@Test
	public void themePanelListsLocalThemesAndATapAsksForThatTheme() {
		final Launcher launcher = startEditMode();
		launcher.findViewById(R.id.layout_menu_transitions).performClick();
		// the shop entry, then the local themes
		waitFor(() -> tileCount(launcher, R.id.themeList) >= 2);
		// Tile 0 is the shop entry, so tile 1 is the first local theme.
		tiles(launcher, R.id.themeList).getChildAt(1).performClick();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent is the one from the tap.
		Intent change = sent.get(sent.size() - 1);
		assertEquals("action.changeTheme", change.getAction());
		assertNotNull(change.getStringExtra("theme_path"));
		// the launcher applies it and binds its pages again, out of edit mode
		waitFor(() -> !launcher.isWorkspaceLocked());
		assertEquals(View.GONE, launcher.findViewById(R.id.layout_menu_editmode).getVisibility());
		assertEquals(3, launcher.getWorkspace().getChildCount());
	}

	@Test
	public void wallpaperPanelsDefaultEntrySetsTheWallpaper() {
		final Launcher launcher = startEditMode();
		launcher.findViewById(R.id.layout_menu_wallpaper).performClick();
		// online, default, ..., other
		waitFor(() -> tileCount(launcher, R.id.wallpaperList) >= 3);
		// Tile 1 is the default entry.
		tiles(launcher, R.id.wallpaperList).getChildAt(1).performClick();
		waitFor(() -> launcher.getString(R.string.wallpaper_set_sucess).equals(ShadowToast.getTextOfLatestToast()));
	}
}
