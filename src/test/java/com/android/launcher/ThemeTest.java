/*
 * Robolectric tests of the theme screens: the shop list, a theme's detail with its previews,
 * download, apply, the list of local themes and deletion. They also cover the start-up paths that
 * apply a named theme or mark the shop shortcut for new themes. The local server serves the one
 * theme, and each download is followed by polling the download manager's state for that theme's
 * id. Each test starts a fresh process with the apps installed. Several tests first plant a
 * partial file and its theme.db row to drive the resume and failure paths.
 */
package com.android.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.bean.ThemeDownloadInfo;
import com.android.launcher.db.LauncherSettings;
import com.android.launcher.db.ThemeDB;
import com.android.launcher.download.ThemeDownloadManager;
import com.android.launcher.net.HttpController;
import com.android.launcher.service.CustomJCommonService;
import com.android.launcher.util.Const;
import com.android.launcher.util.SPUtil;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.Util;
import com.android.launcher.view.ProgressHorizontal;
import com.obvivio.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import stubs.LocalServer;
import stubs.ThemeEndpoints;

/** Theme shop, detail, download, apply and my themes; the download's resume and failure paths. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	/** The server's theme (stubs/theme/blue). */
	private static final int BLUE = 101;

	private LocalServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = LocalServer.start();
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString().trim();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The shop, once its list came. */
	private static GridView openShop() {
		ThemeShopActivity shop = Robolectric.buildActivity(ThemeShopActivity.class).setup().get();
		GridView grid = (GridView) shop.findViewById(R.id.subjectmall_gv);
		// The adapter appears only once the list has arrived, so its presence marks the end of
		// loading.
		LauncherTestSupport.waitFor(() -> grid.getAdapter() != null);
		return grid;
	}

	/** A tap on a theme of a grid, and the screen it starts. */
	private static Activity tap(GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		// The grid's context must be the activity that hosts it, since that activity's next
		// started intent is read.
		Intent intent = shadowOf((Activity) grid.getContext()).getNextStartedActivity();
		// The detail screen is built from the intent the tap started, so a tap that starts nothing
		// fails here.
		return Robolectric.buildActivity(ThemeDetailActivity.class, intent).setup().get();
	}

	private static ProgressHorizontal button(Activity detail) {
		return (ProgressHorizontal) detail.findViewById(R.id.download_progress);
	}

	private static void waitForState(int state) {
		LauncherTestSupport.waitFor(() -> {
			// Polls until the theme's entry exists and has reached the given state.
			ThemeDownloadInfo info = ThemeDownloadManager.getInstance().getDownloadMap().get(BLUE);
			return info != null && info.getDownloadState() == state;
		});
	}

	private static File downloaded() {
		return new File(LauncherApplication.getInstance().getThemeCacheDir(), "Blue.apk");
	}

	/** What an earlier run left of a download: the part on disk and its row in theme.db. */
	private static void leaveUnfinished(byte[] part, long size) throws Exception {
		// The part is written where a finished download would go, under the same name.
		Files.write(downloaded().toPath(), part);
		ThemeDownloadInfo info = new ThemeDownloadInfo();
		info.setId(BLUE);
		info.setAppName("Blue");
		info.setVersion("1.0");
		info.setUrl("http://" + ThemeEndpoints.HOST + "/files/blue.apk");
		info.setAppSize(size);
		// The row's current size matches the part's length.
		info.setCurrentSize(part.length);
		ThemeDB.getInstance().insertThemeUnfinished(info);
		// A new process, so the next screens start from what is on disk and in theme.db, as after
		// a restart.
		LauncherTestSupport.newProcess();
	}

	@Test
	public void shopDetailDownloadApplyAndMyThemes() throws Exception {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		GridView shop = openShop();
		// The server lists one theme.
		assertEquals(1, shop.getAdapter().getCount());
		assertEquals("Blue", text(shop.getAdapter().getView(0, null, shop), R.id.sub_title));

		Activity detail = tap(shop, 0);
		assertEquals("Blue", text(detail, R.id.subject_title));
		assertEquals("Obvivio Studio", text(detail, R.id.author));
		// The size shown is the server file's length, formatted.
		assertEquals(Util.formatFileSize(ThemeEndpoints.apk("blue").length()), text(detail, R.id.size));
		// the previews (cover and two pages) page in the full-screen pager
		Gallery gallery = (Gallery) detail.findViewById(R.id.gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		// A tap on the third preview opens the pager at that page.
		gallery.performItemClick(null, 2, 2);
		ThemeImageActivity image = Robolectric.buildActivity(ThemeImageActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) image.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());

		button(detail).performClick();
		waitForState(ThemeDownloadManager.STATE_DOWNLOADED);
		// A finished download fills the button's progress up to its max.
		assertEquals(button(detail).getMax(), button(detail).getProgress());
		assertArrayEquals(Files.readAllBytes(ThemeEndpoints.apk("blue").toPath()), Files.readAllBytes(downloaded().toPath()));

		// Apply, with the launcher running: it takes the theme and its views re-theme
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// A running task whose base activity is the Launcher class stands for the launcher
		// running, the case this part checks.
		task.baseActivity = new ComponentName(launcher, Launcher.class);
		shadowOf((ActivityManager) launcher.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		// A second click on the same button, with the download done, applies the theme.
		button(detail).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Polls until the workspace is unlocked again before the new theme is checked.
		LauncherTestSupport.waitFor(() -> !launcher.isWorkspaceLocked());
		assertEquals("com.obvivio.launcher.theme.blue", ThemeUtil.getInstant(launcher).mCurrentPkg);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> ThemeUtil.ACTION_UPDATE_THEME.equals(i.getAction())));
		View icon = LauncherTestSupport.itemViews(launcher).stream().filter(v -> v instanceof BubbleTextView)
				.findFirst().get();
		// The first item view that is an icon must show the theme's label colour.
		assertEquals(0xffcce4ff, ((TextView) icon.findViewById(R.id.textview)).getCurrentTextColor());

		// My themes: the default one and Blue, ticked
		ThemeMineActivity mine = Robolectric.buildActivity(ThemeMineActivity.class).setup().get();
		GridView grid = (GridView) mine.findViewById(R.id.subjectmall_gv);
		LauncherTestSupport.waitFor(() -> grid.getVisibility() == View.VISIBLE);
		// Three tiles: the shop tile at 0, the default theme at 1 and Blue at 2.
		assertEquals(3, grid.getAdapter().getCount());
		View blue = grid.getAdapter().getView(2, null, grid);
		assertEquals("Blue", text(blue, R.id.sub_title));
		assertEquals(View.VISIBLE, blue.findViewById(R.id.selected).getVisibility());
		// Only the applied theme is ticked.
		assertEquals(View.GONE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.selected).getVisibility());
	}

	@Test
	public void downloadLeftUnfinishedContinuesFromItsPartAfterARestart() throws Exception {
		byte[] apk = Files.readAllBytes(ThemeEndpoints.apk("blue").toPath());
		// Half of the file is left on disk, while the row records the full size.
		leaveUnfinished(Arrays.copyOf(apk, apk.length / 2), apk.length);

		Activity detail = tap(openShop(), 0);
		// Progress starts at half, within 1 to allow for rounding.
		assertEquals(button(detail).getMax() / 2, button(detail).getProgress(), 1);
		button(detail).performClick();
		waitForState(ThemeDownloadManager.STATE_DOWNLOADED);
		// The request asked for the rest of the file from the end of the part. Example: a
		// 1001-byte file leaves a 500-byte part, so the header is bytes=500-.
		assertEquals("bytes=" + apk.length / 2 + "-", ThemeEndpoints.lastRange);
		assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
		// theme.db follows right after the state
		LauncherTestSupport.waitFor(() -> ThemeDB.getInstance().queryAllThemeUnfinished().isEmpty());
		// The row moves from the unfinished table to the finished one.
		assertEquals("Blue", ThemeDB.getInstance().queryAllThemeFinished().get(0).getAppName());
	}

	@Test
	public void downloadWithoutTheServerPausesAndContinuesWhenItIsBack() throws Exception {
		Activity detail = tap(openShop(), 0);
		// the host is gone: nothing listens at the proxy's port any more
		String port = System.getProperty("http.proxyPort");
		mServer.stop();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		button(detail).performClick();
		// The failed connection pauses the download rather than ending it in error.
		waitForState(ThemeDownloadManager.STATE_PAUSED);

		// With a new server running, the next click resumes the paused download to the end.
		mServer = LocalServer.start();
		button(detail).performClick();
		waitForState(ThemeDownloadManager.STATE_DOWNLOADED);
		assertArrayEquals(Files.readAllBytes(ThemeEndpoints.apk("blue").toPath()), Files.readAllBytes(downloaded().toPath()));
	}

	@Test
	public void downloadThatIsNoThemeFileIsAnErrorAndIsDropped() throws Exception {
		byte[] apk = Files.readAllBytes(ThemeEndpoints.apk("blue").toPath());
		// a part that is not the start of this theme's file
		leaveUnfinished(new byte[100], apk.length);

		Activity detail = tap(openShop(), 0);
		button(detail).performClick();
		// The resumed file cannot be read as a theme, so the download ends in error.
		waitForState(ThemeDownloadManager.STATE_ERROR);
		// the file and the row go right after the state
		LauncherTestSupport.waitFor(() -> !downloaded().exists()
				&& ThemeDB.getInstance().queryAllThemeUnfinished().isEmpty());
		// Nothing was recorded as finished.
		assertTrue(ThemeDB.getInstance().queryAllThemeFinished().isEmpty());
	}

	@Test
	public void aThemeNamedForTheStartSetsItsLandscapeWallpaperWholeAtTheScreensHeight() throws Exception {
		File themes = new File(Environment.getExternalStorageDirectory(), "theme");
		themes.mkdirs();
		File apk = new File(themes, "Blue.apk");
		Files.copy(ThemeEndpoints.apk("blue").toPath(), apk.toPath());
		// theme.txt holds the theme file's path, in UTF-8.
		Files.write(new File(themes, "theme.txt").toPath(), apk.getPath().getBytes("UTF-8"));
		Launcher launcher = LauncherTestSupport.startLauncher().get();

		// 640x300 px: scaled to the screen's height, as wide as the size stored for the pages to scroll
		int height = LauncherAppState.getInstance().getScreenHeight();
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(launcher)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(height, wallpaper.getHeight());
		assertEquals(640 * height / 300, wallpaper.getWidth());
		assertEquals(wallpaper.getWidth(), SettingInfo.getInstance(launcher).getWallpaperWidth());
		// The stored name of the current wallpaper marks it as the theme's own.
		assertEquals("主题壁纸", SPUtil.getInstant(launcher).getString(ThemeUtil.CURRENT_WALLPAPER, ""));
	}

	@Test
	public void aLocalThemeNotInUseIsDeleted() throws Exception {
		// A theme file copied straight into the cache counts as a local theme, with no download.
		Files.copy(ThemeEndpoints.apk("blue").toPath(), downloaded().toPath());
		ThemeMineActivity mine = Robolectric.buildActivity(ThemeMineActivity.class).setup().get();
		GridView grid = (GridView) mine.findViewById(R.id.subjectmall_gv);
		LauncherTestSupport.waitFor(() -> grid.getVisibility() == View.VISIBLE);
		assertEquals("Blue", text(grid.getAdapter().getView(2, null, grid), R.id.sub_title));

		Activity detail = tap(grid, 2);
		View delete = detail.findViewById(R.id.theme_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// button1 of the confirm dialog goes ahead with the deletion.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertFalse(downloaded().exists());
		// The list closes, and the detail screen starts a fresh one.
		assertTrue(mine.isFinishing());
		assertEquals(ThemeMineActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineTheShopTileOnlyTellsSo() {
		ThemeMineActivity mine = Robolectric.buildActivity(ThemeMineActivity.class).setup().get();
		GridView grid = (GridView) mine.findViewById(R.id.subjectmall_gv);
		LauncherTestSupport.waitFor(() -> grid.getVisibility() == View.VISIBLE);
		// The network is removed only after the grid is shown, so the list itself loaded; the tap
		// on the shop tile then finds no network.
		shadowOf((ConnectivityManager) mine.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals(mine.getString(R.string.net_unconnect_reset), ShadowToast.getTextOfLatestToast());
		// The tap starts nothing.
		assertNull(shadowOf(mine).getNextStartedActivity());
	}

	@Test
	public void aNewThemeOnTheServerMarksTheShopShortcutOnce() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// One day's length in milliseconds, set before the launcher starts so that the start reads
		// it.
		SettingInfo.getInstance(app).setRuntimeCount(AlarmManager.INTERVAL_DAY);
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		// the shop's shortcut on the home screen, as the service's addShortcut asks for it
		ShortcutInfo shop = new ShortcutInfo();
		shop.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
		shop.title = app.getString(R.string.theme_title);
		shop.intent = new Intent(Intent.ACTION_MAIN).setComponent(ComponentName.unflattenFromString(Const.THEME_SHOP_INTENT));
		// Stored on the first screen in order, with 0 and 3 as its cell.
		LauncherModel.addOrMoveItemInDatabase(launcher, shop, LauncherSettings.Favorites.CONTAINER_DESKTOP,
				launcher.getWorkspace().getScreenOrder().get(0), 0, 3);

		// the check the launcher's start asked the service for, on the service's worker thread
		Intent intent;
		// Skips the other service requests until it reaches the one whose action extra is the
		// theme check.
		do {
			intent = shadowOf((Application) app).getNextStartedService();
		} while (!CustomJCommonService.ACTION_CHECK_THEME_NEW.equals(intent.getStringExtra("action")));
		CustomJCommonService service = Robolectric.buildService(CustomJCommonService.class, intent).create().get();
		// onHandleIntent is protected, so reflection opens it.
		Method handle = CustomJCommonService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Intent check = intent;
		// Runs on its own thread, off the main looper, as the service's worker would.
		Thread worker = new Thread(() -> {
			try {
				handle.invoke(service, check);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		// Waits for the check to finish before its result is read.
		LauncherTestSupport.waitFor(() -> !worker.isAlive());
		// Bit 0 of the shortcut's mark is set.
		assertEquals(1, shop.iconMark & 1);
		// the server's count is kept: the same list is no news
		assertEquals(1, SettingInfo.getInstance(app).getLastThemeCount());
		// Asked again with the kept count, the server's unchanged list is not new.
		assertFalse(HttpController.getInstance().checkHaveNewTheme(app, SettingInfo.getInstance(app).getLastThemeCount()));
	}
}
