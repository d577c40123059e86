/*
 * Exercises the screen manager, a grid of screen thumbnails over the workspace, under Robolectric
 * with a paused main looper. Helpers show the grid, find a thumbnail by index, turn a view's
 * centre into DragLayer coordinates and replay a long-press drag as DragLayer touch events,
 * advancing fake time between steps. The tests add, delete, set home and reorder screens, then
 * start the launcher again to check that items and the home screen moved with their screens.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.launcher.bean.ItemInfo;
import com.obvivio.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The screen manager (ThumbView) over the workspace. */
@RunWith(RobolectricTestRunner.class)
public class ScreenManagerTest {

	@Before
	public void setUp() {
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
	}

	private static void idle(long ms) {
		// Advances the main looper's fake clock by ms, running posted and delayed work that falls
		// due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The screen manager's grid of thumbnails, shown. */
	private static CellLayout showThumbs(Launcher launcher) {
		launcher.showThumbView();
		idle(300);
		return (CellLayout) launcher.findViewById(R.id.thumbview_content);
	}

	private static View thumb(CellLayout grid, int index) {
		// Thumbnails fill rows of THUMB_COLUMN cells, so index i is at column i % THUMB_COLUMN and
		// row i / THUMB_COLUMN; for example, with 3 columns, index 3 is column 0 of row 1.
		return grid.getChildAt(index % ThumbView.THUMB_COLUMN, index / ThumbView.THUMB_COLUMN);
	}

	private static int[] centerOf(Launcher launcher, View v) {
		int[] loc = new int[2];
		// Coordinates are taken relative to the DragLayer because the touch events are dispatched
		// to it.
		launcher.getDragLayer().getLocationInDragLayer(v, loc);
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	private static void touch(Launcher launcher, int action, int[] xy) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, xy[0], xy[1], 0);
		launcher.getDragLayer().dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Long-presses a screen's thumbnail and drags it onto the place of another. */
	private static void drag(Launcher launcher, CellLayout grid, int from, int to) {
		// The target centre is measured before the drag starts, while the thumbnails are still in
		// their original places.
		int[] target = centerOf(launcher, thumb(grid, to));
		touch(launcher, MotionEvent.ACTION_DOWN, centerOf(launcher, thumb(grid, from)));
		// The long click comes after the down, so the drag begins from a touch already in
		// progress.
		thumb(grid, from).performLongClick();
		// the DragLayer takes the touch over at the first move; the next ones reach the drag
		touch(launcher, MotionEvent.ACTION_MOVE, target);
		touch(launcher, MotionEvent.ACTION_MOVE, target);
		idle(200);
		// The up at the target drops the thumbnail, and 300 ms of idle lets the reorder settle
		// before the caller asserts.
		touch(launcher, MotionEvent.ACTION_UP, target);
		idle(300);
	}

	private static CellLayout pageOf(Launcher launcher, String title) {
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			if (v.getTag() instanceof ItemInfo && title.equals(String.valueOf(((ItemInfo) v.getTag()).title))) {
				// An item view sits in a container whose parent is its screen's CellLayout, hence
				// the two getParent calls; null if no item has the title.
				return (CellLayout) v.getParent().getParent();
			}
		}
		return null;
	}

	@Test
	public void thumbnailsAddDeleteSetHomeAndReorderScreens() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		Workspace workspace = launcher.getWorkspace();
		CellLayout grid = showThumbs(launcher);
		// one per screen, then "+"
		assertEquals(4, grid.getShortcutsAndWidgets().getChildCount());

		// Index 3 is the last cell, the "+" thumbnail, so a click adds a fourth, empty screen, and
		// that screen's delete button is shown.
		thumb(grid, 3).performClick();
		assertEquals(4, workspace.getChildCount());
		View delete = thumb(grid, 3).findViewById(R.id.thumb_btn_del);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		idle(500);
		// Deleting the new empty screen brings the count back to three.
		assertEquals(3, workspace.getChildCount());

		// thumb_item_bottom on the third thumbnail makes that screen the home screen.
		thumb(grid, 2).findViewById(R.id.thumb_item_bottom).performClick();
		View first = workspace.getChildAt(0);
		drag(launcher, grid, 0, 2);
		// Dragging index 0 onto index 2 moves the first screen's own view object to position 2.
		assertSame(first, workspace.getChildAt(2));
	}

	@Test
	public void aReorderKeepsItemsWithTheirScreenAndTheHomeScreenFollows() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		CellLayout grid = showThumbs(launcher);
		thumb(grid, 2).findViewById(R.id.thumb_item_bottom).performClick();
		drag(launcher, grid, 0, 2);

		// The checks run on the launcher returned by a second startLauncher.
		launcher = LauncherTestSupport.startLauncher().get();
		// Moving screen 0 to index 2 shifts the others down one, so Camera's screen is now third
		// and Gallery's, second before, is now first.
		assertSame(launcher.getWorkspace().getChildAt(2), pageOf(launcher, "Camera"));
		assertSame(launcher.getWorkspace().getChildAt(0), pageOf(launcher, "Gallery"));
		// the home screen, third before, went one place up
		assertEquals(1, launcher.getWorkspace().getCurrentPage());
	}

	@Test
	public void aScreenWithItemsOrTheHomeScreenIsNotDeleted() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		CellLayout grid = showThumbs(launcher);
		View delete = thumb(grid, 1).findViewById(R.id.thumb_btn_del);
		// Screen 1 has items, so its delete button is GONE, and even a forced click leaves three
		// screens.
		assertEquals(View.GONE, delete.getVisibility());
		delete.performClick();
		idle(500);
		assertEquals(3, launcher.getWorkspace().getChildCount());
	}
}
