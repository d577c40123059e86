package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.launcher.bean.LocalWallpaper;
import com.android.launcher.bean.OnLineWallpaper;
import com.android.launcher.crop.CropImageActivity;
import com.obvivio.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.LocalServer;

/** The wallpaper picker, the online detail and the preview (crop) screen. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	/**
	 * Started fresh for every test and stopped in tearDown, so handlers a test registers don't
	 * carry over to the next.
	 */
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		LauncherTestSupport.newProcess();
		server = LocalServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the picker as the menu's Theme button does. */
	private static WallpaperActivity openPicker(Context from) {
		// Robolectric only records the started intent. The picker is then built from that intent,
		// so it gets the same extras the menu's call puts in it.
		WallpaperActivity.actionWallpaperActivity(from, true);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
	}

	private static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every item on the local page must be a LocalWallpaper, or this cast throws.
			names.add(((LocalWallpaper) adapter.getItem(i)).wallpaperName);
		}
		return names;
	}

	private static GridView onlineGrid(WallpaperActivity picker) {
		// The online grid is looked up inside the online page's view, not in the activity.
		return (GridView) picker.wallPaperGridView.findViewById(R.id.theme_gridview_result);
	}

	private static int count(GridView grid) {
		// The adapter is null until the first online page arrives. Counting that as 0 lets waitFor
		// poll before then.
		return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
	}

	private static OnLineWallpaper online(GridView grid, int i) {
		return (OnLineWallpaper) grid.getAdapter().getItem(i);
	}

	/** Drags the grid up until its last tile shows whole, and lets go: the grid then reports it is idle. */
	private static void scrollToEnd(GridView grid) {
		long t = SystemClock.uptimeMillis();
		float x = grid.getWidth() / 2f;
		// The press starts 5 px above the bottom edge, so it lands inside the grid.
		float y = grid.getHeight() - 5;
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The loop stops only once the last item is laid out and its bottom edge is within the
		// grid. Each move lifts the finger 20 px over 100 ms.
		while (grid.getLastVisiblePosition() < grid.getCount() - 1
				|| grid.getChildAt(grid.getChildCount() - 1).getBottom() > grid.getHeight()) {
			t += 100;
			y -= 20;
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The release comes a second after the last move, so it carries next to no velocity. No
		// fling follows, and the grid goes straight to idle.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static Bitmap wallpaper() {
		Context app = RuntimeEnvironment.getApplication();
		// This is null until something sets a wallpaper. Tests compare the returned object by
		// identity to see that a new one was set.
		return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	/** The system's wallpaper manager, keeping the size and the offsets the home screen asks for. */
	@Implements(WallpaperManager.class)
	public static class RecordingWallpaperManager extends ShadowWallpaperManager {
		/**
		 * These are static, so they outlive each WallpaperManager instance and earlier tests.
		 * Readers use only the last entry or a change in size.
		 */
		static final List<Float> sOffsets = new ArrayList<Float>();
		static int sWidth;

		@Implementation
		protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
			// Only the width is kept; the height is ignored.
			sWidth = minimumWidth;
		}

		@Implementation
		protected void setWallpaperOffsets(IBinder windowToken, float xOffset, float yOffset) {
			sOffsets.add(xOffset);
		}
	}

	@Test
	@Config(qualifiers = "zh-rCN", shadows = RecordingWallpaperManager.class)
	public void pickerListsLocalAndOnlineWallpapersAndSetsThem() throws Exception {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		// The PNG is written before the picker opens, so the local page lists it as a downloaded
		// wallpaper.
		File cache = new File(LauncherApplication.getInstance().getWallPaperCacheDir());
		File downloaded = new File(cache, "saved.png");
		try (FileOutputStream out = new FileOutputStream(downloaded)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		WallpaperActivity picker = openPicker(launcher);
		// local page: photo, default and the downloaded file; its "live" button shows the live wallpapers
		LauncherTestSupport.waitFor(() -> picker.ownGridView.getAdapter() != null);
		assertEquals(List.of(picker.getString(R.string.wallpaper_photo_title), picker.getString(R.string.wallpaper_default),
				picker.getString(R.string.wallpaper_download)), names(picker.ownGridView.getAdapter()));
		picker.localWallpaperDong.performClick();
		LauncherTestSupport.waitFor(() -> picker.ownGridView.getAdapter().getCount() == 1);
		assertEquals(picker.getString(R.string.wallpaper_live_title), names(picker.ownGridView.getAdapter()).get(0));
		picker.localWallpaperJing.performClick();
		LauncherTestSupport.waitFor(() -> picker.ownGridView.getAdapter().getCount() == 3);

		// online page (the picker opens on it when connected): the server's categories, the first one's
		// wallpapers 18 at a time, newest first; hot lists them by rank
		assertEquals(1, picker.pager.getCurrentItem());
		GridView grid = onlineGrid(picker);
		LauncherTestSupport.waitFor(() -> count(grid) == 18);
		// The category name comes from the zh-rCN qualifier on this test.
		assertEquals("风景", picker.onLineWallpaperTypeName.getText().toString());
		assertEquals(4, picker.onLineWallpaperTypeGrid.getAdapter().getCount());
		for (int i = 1; i < 18; i++) {
			// atime is compared as a string, so newest first holds only while all values share one
			// fixed-width format.
			assertTrue(online(grid, i - 1).atime.compareTo(online(grid, i).atime) >= 0);
		}
		scrollToEnd(grid);
		LauncherTestSupport.waitFor(() -> count(grid) == 36);
		picker.onLineWallpaperHot.performClick();
		// Hot replaces the list with a fresh first page of 18 rather than appending.
		LauncherTestSupport.waitFor(() -> count(grid) == 18);
		for (int i = 1; i < 18; i++) {
			// Ranks are parsed as numbers, because string order would put "9" after "10".
			assertTrue(Integer.parseInt(online(grid, i - 1).rank) >= Integer.parseInt(online(grid, i).rank));
		}

		// a thumbnail opens the detail screen; its Set makes it the wallpaper and keeps it in the local list
		LauncherTestSupport.waitFor(() -> grid.getChildCount() > 0);
		grid.getChildAt(0).findViewById(R.id.theme_item_img).performClick();
		Intent detailIntent = shadowOf(picker).getNextStartedActivity();
		assertEquals(WallpaperDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		WallpaperDetailActivity detail = Robolectric.buildActivity(WallpaperDetailActivity.class, detailIntent).setup().get();
		View set = detail.findViewById(R.id.ll_setwallpaper);
		// Set is clicked only once it is enabled and the image is laid out.
		LauncherTestSupport.waitFor(() -> set.isEnabled() && detail.findViewById(R.id.wallpaperImg).getHeight() > 0);
		set.performClick();
		File kept = new File(cache, detailIntent.getStringExtra("dlUri").replaceAll(".*/", "") + ".jpg");
		LauncherTestSupport.waitFor(() -> wallpaper() != null && kept.length() > 0);
		picker.wallpaper_own.performClick();
		// The kept file now follows photo, default and saved.png as a fourth entry.
		LauncherTestSupport.waitFor(() -> picker.ownGridView.getAdapter().getCount() == 4);
		assertEquals(picker.getString(R.string.wallpaper_download), names(picker.ownGridView.getAdapter()).get(3));

		// a downloaded entry opens the preview: Set with "scroll" sets it twice the screen wide, Delete removes the file
		picker.ownGridView.performItemClick(null, 2, 2);
		Intent cropIntent = shadowOf(picker).getNextStartedActivity();
		assertEquals(downloaded.getAbsolutePath(), cropIntent.getStringExtra("url"));
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		assertEquals(View.VISIBLE, crop.findViewById(R.id.delete_btn).getVisibility());
		crop.findViewById(R.id.scroll_type).performClick();
		Bitmap before = wallpaper();
		crop.findViewById(R.id.btn_setwallpaper).performClick();
		// A different bitmap object shows the wallpaper was set again.
		LauncherTestSupport.waitFor(() -> crop.isFinishing() && wallpaper() != before);
		int width = crop.getResources().getDisplayMetrics().widthPixels;
		// The scroll type stores twice the screen width; a 480 px screen stores 960.
		assertEquals(width * 2, crop.getSharedPreferences("setting_info", 0).getInt("wallpaper_width", 0));

		// the home screen asks for that size, and the wallpaper moves with the pages: 0 on the first, 1 on the last
		Workspace pages = LauncherTestSupport.startLauncher().get().getWorkspace();
		List<Float> offsets = RecordingWallpaperManager.sOffsets;
		assertEquals(width * 2, RecordingWallpaperManager.sWidth);
		pages.setCurrentPage(pages.getPageCount() - 1);
		assertEquals(1f, offsets.get(offsets.size() - 1), 0f);
		pages.setCurrentPage(0);
		assertEquals(0f, offsets.get(offsets.size() - 1), 0f);
		// a fixed one stays put
		CropImageActivity fixed = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		fixed.findViewById(R.id.fixed_type).performClick();
		Bitmap scrolling = wallpaper();
		fixed.findViewById(R.id.btn_setwallpaper).performClick();
		LauncherTestSupport.waitFor(() -> fixed.isFinishing() && wallpaper() != scrolling);
		int moves = offsets.size();
		pages.setCurrentPage(pages.getPageCount() - 1);
		assertEquals(moves, offsets.size());

		CropImageActivity again = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		again.findViewById(R.id.delete_btn).performClick();
		// button1 is the confirming button of the delete dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertFalse(downloaded.exists());
		assertTrue(again.isFinishing());
	}

	@Test
	public void onlinePagesFollowOneAnotherUntilTheCategoryEnds() {
		WallpaperActivity picker = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
		GridView grid = onlineGrid(picker);
		LauncherTestSupport.waitFor(() -> count(grid) == 18);
		// the first category (from the asset in this locale) has 40 wallpapers: 18, 18, then 4
		scrollToEnd(grid);
		LauncherTestSupport.waitFor(() -> count(grid) == 36);
		scrollToEnd(grid);
		LauncherTestSupport.waitFor(() -> count(grid) == 40);
		// past the end a scroll asks again and gets nothing more
		scrollToEnd(grid);
		// The loading view shows right after the scroll, even though no item follows.
		assertEquals(View.VISIBLE, picker.loading.getVisibility());
		LauncherTestSupport.waitFor(() -> picker.loading.getVisibility() == View.GONE);
		assertEquals(40, count(grid));
		// each page went on where the last one stopped: no wallpaper twice, newest first throughout
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < 40; i++) {
			// A duplicate id would mean a page started again instead of going on from the last
			// one.
			assertFalse(ids.contains(online(grid, i).id));
			ids.add(online(grid, i).id);
			assertTrue(i == 0 || online(grid, i - 1).atime.compareTo(online(grid, i).atime) >= 0);
		}
	}

	@Test
	public void withoutNetworkThePickerStaysLocalAndTheOnlineTabSaysSo() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		WallpaperActivity picker = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
		GridView grid = onlineGrid(picker);
		// Children must exist before the network goes, so there is a thumbnail to tap.
		LauncherTestSupport.waitFor(() -> count(grid) == 18 && grid.getChildCount() > 0);

		// the network goes: a thumbnail tap says so and opens nothing
		shadowOf(cm).setActiveNetworkInfo(null);
		// The socket is closed straight away, so the proxy port property points at a port nothing
		// listens on.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		grid.getChildAt(0).findViewById(R.id.theme_item_img).performClick();
		assertEquals(picker.getString(R.string.theme_no_net), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(picker).getNextStartedActivity());

		// opened offline, the picker shows the local tab; the online tab finds nothing
		WallpaperActivity offline = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
		assertEquals(0, offline.pager.getCurrentItem());
		LauncherTestSupport.waitFor(() -> offline.ownGridView.getAdapter() != null);
		// Only photo and default: this test writes no downloaded file.
		assertEquals(2, offline.ownGridView.getAdapter().getCount());
		offline.wallpaper_net.performClick();
		TextView message = (TextView) offline.wallPaperGridView.findViewById(R.id.tv_message);
		LauncherTestSupport.waitFor(() -> message.getText().toString().equals(offline.getString(R.string.theme_search_no_result)));
		assertEquals(View.GONE, onlineGrid(offline).getVisibility());

		// back on the local tab, its wallpapers show again, with no loading over them
		offline.wallpaper_own.performClick();
		LauncherTestSupport.waitFor(() -> offline.pager.getCurrentItem() == 0);
		assertEquals(View.VISIBLE, offline.ownGridView.getVisibility());
		assertEquals(View.GONE, offline.loadingLayout.getVisibility());
	}
}
