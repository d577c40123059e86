/*
 * Robolectric tests of the workspace: the default layout, paging by swipe, launching, dragging an
 * icon, opening a folder, and apps being installed and removed. findItem looks up an item view by
 * its ItemInfo title. touch sends synthetic MotionEvents through the drag layer, and centerOf
 * turns a view into drag-layer coordinates for those events. Persistence is checked by starting a
 * second Launcher in the same test, which binds what the first one saved.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.db.LauncherSettings;
import com.obvivio.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The home screen, launching, moving icons, folders, apps coming and going. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Before
	public void setUp() {
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
	}

	/**
	 * Returns the first view, in page order, whose ItemInfo title matches; views with other tags
	 * are skipped. It returns null when no view matches, and the tests use that null to mean an
	 * app is gone.
	 */
	private static View findItem(Launcher launcher, String title) {
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			if (v.getTag() instanceof ItemInfo && title.equals(String.valueOf(((ItemInfo) v.getTag()).title))) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Down time and event time are both "now", with no meta state. The event goes to the drag
	 * layer so it passes through the launcher's own touch interception, as a real finger would.
	 * The event is recycled once dispatched.
	 */
	private static void touch(Launcher launcher, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		launcher.getDragLayer().dispatchTouchEvent(ev);
		ev.recycle();
	}

	/**
	 * The centre is the view's top-left in the drag layer plus half its size. For example, a view
	 * at (100, 200) that is 80x90 gives (140, 245).
	 */
	private static int[] centerOf(Launcher launcher, View v) {
		int[] loc = new int[2];
		launcher.getDragLayer().getLocationInDragLayer(v, loc);
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	@Test
	public void firstStartLoadsDefaultWorkspaceAndLaterStartsShowWhatWasSaved() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		// More than ten favorites rows after the first start shows that the default workspace was
		// written to the provider.
		Cursor c = launcher.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null, null, null, null);
		assertTrue(c.getCount() > 10);
		c.close();
		Workspace workspace = launcher.getWorkspace();
		assertEquals(3, workspace.getChildCount());
		assertTrue(findItem(launcher, "Settings") instanceof BubbleTextView);
		assertTrue(findItem(launcher, launcher.getString(R.string.folder_system)) instanceof FolderIcon);

		// a swipe to the left shows the next page
		int y = workspace.getHeight() / 2;
		// The finger goes down 10 px inside the right edge at mid-height and moves in two steps to
		// x = 10. That takes the workspace from page 0 to page 1.
		touch(launcher, MotionEvent.ACTION_DOWN, workspace.getWidth() - 10, y);
		touch(launcher, MotionEvent.ACTION_MOVE, workspace.getWidth() / 2, y);
		touch(launcher, MotionEvent.ACTION_MOVE, 10, y);
		touch(launcher, MotionEvent.ACTION_UP, 10, y);
		assertEquals(1, workspace.getCurrentPage());

		// The second Launcher must bind as many item views as the first, from the saved favorites.
		int count = LauncherTestSupport.itemViews(launcher).size();
		Launcher second = LauncherTestSupport.startLauncher().get();
		assertEquals(count, LauncherTestSupport.itemViews(second).size());
		assertNotNull(findItem(second, "Camera"));
	}

	@Test
	public void tapStartsTheAppAndAGoneAppGivesAToast() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		findItem(launcher, "Camera").performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.android.camera.Camera", started.getComponent().getClassName());

		// With activity checking on, startActivity fails when no activity resolves. After Settings
		// is uninstalled, its icon's click therefore produces the not-found toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		LauncherTestSupport.uninstallApp("com.android.settings", "com.android.settings.Settings");
		findItem(launcher, "Settings").performClick();
		assertEquals(launcher.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDragsAnIconToAFreeCellAndTheMoveIsKept() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		// Gallery's page is shown and the looper idled so that its icon has a position before
		// centerOf reads it.
		launcher.getWorkspace().setCurrentPage(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View gallery = findItem(launcher, "Gallery");
		CellLayout page = (CellLayout) launcher.getWorkspace().getChildAt(1);
		int[] from = centerOf(launcher, gallery);
		int[] pageXY = new int[2];
		launcher.getDragLayer().getLocationInDragLayer(page, pageXY);
		// Aims at the middle of column 3 (3.5 cells past the left padding) and row 4 (4.5 cell
		// heights from the page top). The asserted cellX 3 and cellY 4 follow from that.
		int toX = pageXY[0] + page.getPaddingLeft() + page.getCellWidth() * 7 / 2;
		int toY = pageXY[1] + page.getCellHeight() * 9 / 2;

		// The down event at the icon's centre comes before the long click, so the drag starts from
		// where the finger is.
		touch(launcher, MotionEvent.ACTION_DOWN, from[0], from[1]);
		assertTrue(gallery.performLongClick());
		touch(launcher, MotionEvent.ACTION_MOVE, toX, toY);
		touch(launcher, MotionEvent.ACTION_UP, toX, toY);

		CellLayout.LayoutParams lp = (CellLayout.LayoutParams) gallery.getLayoutParams();
		assertEquals(3, lp.cellX);
		assertEquals(4, lp.cellY);
		// A fresh Launcher reads the item's cell back from the database, which proves the move was
		// saved and not only laid out.
		Launcher second = LauncherTestSupport.startLauncher().get();
		ItemInfo moved = (ItemInfo) findItem(second, "Gallery").getTag();
		assertEquals(3, moved.cellX);
		assertEquals(4, moved.cellY);
	}

	@Test
	public void folderOpensWithItsAppsAndATapLaunchesOne() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		findItem(launcher, launcher.getString(R.string.folder_system)).performClick();
		Folder folder = launcher.getOpenFolder();
		assertNotNull(folder);
		CellLayout content = (CellLayout) folder.findViewById(R.id.folder_content);
		// The folder holds three shortcuts, and the cell at column 1, row 0 is expected to hold
		// Clock.
		assertEquals(3, content.getShortcutsAndWidgets().getChildCount());
		View clock = content.getChildAt(1, 0);
		assertEquals("Clock", ((ShortcutInfo) clock.getTag()).title.toString());
		clock.performClick();
		assertEquals("com.android.deskclock.DeskClock",
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void installedAppAppearsAndRemovedAppGoes() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		final Launcher l = launcher;
		// The package is installed first and then announced. The loader handles the broadcast on
		// its own thread, hence waitFor instead of a single idle.
		LauncherTestSupport.installApp("com.example.notes", "com.example.notes.Main", "Notes");
		launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		LauncherTestSupport.waitFor(() -> findItem(l, "Notes") != null);

		LauncherTestSupport.uninstallApp("com.android.camera", "com.android.camera.Camera");
		launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.camera")));
		LauncherTestSupport.waitFor(() -> findItem(l, "Camera") == null);
		// A new Launcher still lacks Camera, so the removal reached the database, not only the
		// open screen.
		assertNull(findItem(LauncherTestSupport.startLauncher().get(), "Camera"));
		// The first Launcher still shows the Notes icon it added while Camera was being removed.
		ArrayList<View> views = LauncherTestSupport.itemViews(launcher);
		assertTrue(views.contains(findItem(l, "Notes")));
	}
}
