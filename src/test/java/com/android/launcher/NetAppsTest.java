/*
 * Tests of the recommended net apps: loading them from a LocalServer, downloading with progress,
 * pause and resume, failure and retry, then install. setUp starts a new server for each test and
 * tearDown stops whichever one mServer holds. The app's services are run by calling their
 * protected onHandleIntent through reflection, with the folder load on its own thread. A
 * download's progress is read from its DownloadTask row, and the tests poll with
 * LauncherTestSupport.waitFor until the expected state appears. Each download starts with a tap
 * and an OK in the prompt, in tapAndConfirm.
 */
package com.android.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.NetApp;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.download.DownloadService;
import com.android.launcher.download.DownloadTask;
import com.android.launcher.service.CustomJCommonService;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.FolderAppsEndpoints;
import stubs.LocalServer;

/** Recommended net apps from folder_apps.php, their download (progress, pause, failure) and install. */
@RunWith(RobolectricTestRunner.class)
public class NetAppsTest {
	/**
	 * Package name of the Quick Notes net app; it is also the key of its DownloadTask row and the
	 * package installed at the end.
	 */
	private static final String NOTES = "com.example.quicknotes";

	/**
	 * Replaced when a test restarts the server, so tearDown always stops the current instance.
	 */
	private LocalServer mServer;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
		mServer = LocalServer.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The service's worker thread runs loadFolderApps (it waits on the main thread for a folder it makes). */
	private void loadFolderApps() throws Exception {
		// The intent names ACTION_LOAD_FOLDER_APPS, the action that makes the service fetch the
		// recommended apps.
		final Intent intent = CustomJCommonService.actionCommonServiceIntent(mApp, CustomJCommonService.ACTION_LOAD_FOLDER_APPS, null);
		final CustomJCommonService service = Robolectric.buildService(CustomJCommonService.class, intent).create().get();
		// onHandleIntent is not public, so reflection lets the test call it directly and
		// synchronously on the worker.
		final Method handle = CustomJCommonService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Thread worker = new Thread(() -> {
			try {
				handle.invoke(service, intent);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		// The test goes on only after the whole load has finished.
		LauncherTestSupport.waitFor(() -> !worker.isAlive());
	}

	/** Runs the DownloadService intents the app started, as the system would. */
	private void runDownloadService() throws Exception {
		Method handle = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Intent intent;
		// Drains every started service; intents for other services are taken off the queue and
		// dropped.
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
				// Each DownloadService intent gets a freshly created service, as a new start
				// would.
				handle.invoke(Robolectric.buildService(DownloadService.class, intent).create().get(), intent);
			}
		}
	}

	/** A tap on the icon, then OK in the prompt it asks (mobile data), then the download service. */
	private void tapAndConfirm(View icon) throws Exception {
		icon.performClick();
		// getLatestDialog is the prompt the tap just opened.
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// button1 is the prompt's confirming button.
		prompt.findViewById(R.id.button1).performClick();
		runDownloadService();
	}

	private static View findItem(Launcher launcher, String title) {
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			// String.valueOf copes with a CharSequence title; a null title becomes "null" and
			// never matches.
			if (v.getTag() instanceof ItemInfo && title.equals(String.valueOf(((ItemInfo) v.getTag()).title))) {
				return v;
			}
		}
		// Null when no item has that title.
		return null;
	}

	/** Starts the Launcher, loads the folder apps and gives the recommended Quick Notes icon. */
	private View startWithQuickNotes() throws Exception {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		loadFolderApps();
		return findItem(launcher, "Quick Notes");
	}

	private int rowState(String pkg) {
		DownloadTask task = DownloadTask.getDownloadTask(mApp, DownloadTask.TYPE_LAUNCHER, pkg);
		// Gives 0 when no task row exists for the package.
		return task == null ? 0 : task.state;
	}

	private static byte[] served(String url) throws Exception {
		// Fetches the file straight from the server, so the downloaded copy can be compared byte
		// for byte.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void recommendedAppsDownloadWithProgressInstallAndBecomeTheApp() throws Exception {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		loadFolderApps();

		// the desktop's recommended apps and the games folder the service made for the others
		View notes = findItem(launcher, "Quick Notes");
		assertTrue(notes.getTag() instanceof NetApp);
		IconCache iconCache = LauncherAppState.getInstance().getIconCache();
		// The net app's icon is one fetched for it, not the cache's default icon.
		assertFalse(iconCache.isDefaultIcon(((NetApp) notes.getTag()).getIcon(iconCache)));
		assertTrue(findItem(launcher, "Daily News").getTag() instanceof NetApp);
		FolderIcon games = (FolderIcon) findItem(launcher, "Games");
		// The Games folder holds the three other recommended apps.
		assertEquals(3, games.getFolderInfo().contents.size());
		assertTrue(games.getFolderInfo().contents.get(0) instanceof NetApp);

		// a tap asks, then the download shows its progress on the icon, with no notification
		NetApp app = (NetApp) notes.getTag();
		tapAndConfirm(notes);
		// Polls until the icon's progress bar exists and has moved past 0.
		LauncherTestSupport.waitFor(() -> {
			ProgressBar bar = (ProgressBar) notes.findViewById(R.id.pb_download);
			return bar != null && bar.getProgress() > 0;
		});
		// A launcher-started download posts no notification.
		assertEquals(0, shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		// finished: the apk is the served one, and the next tap sends it to the installer
		LauncherTestSupport.waitFor(() -> rowState(NOTES) == DownloadTask.STATE_FINISH);
		File apk = new File(Util.getDownloadedFilePath(app.url));
		assertArrayEquals(served(app.url), Files.readAllBytes(apk.toPath()));
		notes.performClick();
		// The second tap, after the download finished, starts the installer.
		Intent install = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The standard MIME type for Android package files.
		assertEquals("application/vnd.android.package-archive", install.getType());

		// installed: the net-app icon becomes the app, in its place
		LauncherTestSupport.installApp(NOTES, NOTES + ".MainActivity", "Quick Notes");
		// The package-added broadcast is what turns the net-app icon into the installed app.
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", NOTES, null)));
		LauncherTestSupport.waitFor(() -> !(notes.getTag() instanceof NetApp));
		ShortcutInfo installed = (ShortcutInfo) notes.getTag();
		assertEquals(new ComponentName(NOTES, NOTES + ".MainActivity"), installed.intent.getComponent());
		// The shortcut keeps the net app's id, so it takes over the same item.
		assertEquals(app.id, installed.id);
		int icons = 0;
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			icons += v.getTag() instanceof ShortcutInfo && NOTES.equals(((ShortcutInfo) v.getTag()).packName) ? 1 : 0;
		}
		// Exactly one shortcut for the package means the install replaced the icon instead of
		// adding another.
		assertEquals(1, icons);
		notes.performClick();
		assertEquals(NOTES, shadowOf(mApp).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void pausedDownloadGoesOnFromWhereItStopped() throws Exception {
		View notes = startWithQuickNotes();
		String url = ((NetApp) notes.getTag()).url;
		File apk = new File(Util.getDownloadedFilePath(url));
		tapAndConfirm(notes);
		// Waits until some bytes are on disk, so the pause lands mid-download.
		LauncherTestSupport.waitFor(() -> apk.length() > 0);

		// a tap while it downloads pauses it
		notes.performClick();
		runDownloadService();
		// Waits for the paused state before checking that the file stops growing.
		LauncherTestSupport.waitFor(() -> rowState(NOTES) == DownloadTask.STATE_PAUSE);
		Thread.sleep(200);
		// Runs any main-thread work the pause posted.
		shadowOf(Looper.getMainLooper()).idle();
		final long paused = apk.length();
		Thread.sleep(200);
		// The length is unchanged 200 ms later, so writing really stopped.
		assertEquals(paused, apk.length());
		byte[] whole = served(url);
		// The pause came before the end of the file.
		assertTrue(paused < whole.length);

		// the next tap goes on: the file never starts over and ends whole
		tapAndConfirm(notes);
		LauncherTestSupport.waitFor(() -> {
			// Checked on every poll: the file never shrinks, so resuming appends instead of
			// starting over.
			assertTrue(apk.length() >= paused);
			return rowState(NOTES) == DownloadTask.STATE_FINISH;
		});
		assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void downloadFailsWhileTheServerIsGoneAndCanBeRetried() throws Exception {
		View notes = startWithQuickNotes();
		String url = ((NetApp) notes.getTag()).url;

		// Stopping the server before the tap makes the download fail.
		mServer.stop();
		tapAndConfirm(notes);
		LauncherTestSupport.waitFor(() -> rowState(NOTES) == DownloadTask.STATE_FAIL);

		// back on line, a tap retries it
		mServer = LocalServer.start();
		tapAndConfirm(notes);
		LauncherTestSupport.waitFor(() -> rowState(NOTES) == DownloadTask.STATE_FINISH);
		assertArrayEquals(served(url), Files.readAllBytes(new File(Util.getDownloadedFilePath(url)).toPath()));
	}

	@Test
	public void downloadsThatTheServerRefusesFailAndTheNextTryStillGetsTheFile() throws Exception {
		View notes = startWithQuickNotes();
		String url = ((NetApp) notes.getTag()).url;

		// the file host answers two tries with a "not found" page
		AtomicInteger refused = new AtomicInteger();
		// Replaces the file host's answer with a 404 page and counts each request.
		mServer.register(FolderAppsEndpoints.FILES_HOST, "", request -> {
			refused.incrementAndGet();
			request.send(404, "text/html", "<html>not found</html>".getBytes(StandardCharsets.UTF_8));
		});
		for (int i = 1; i <= 2; i++) {
			final int tries = i;
			tapAndConfirm(notes);
			// Waits for the request count to equal this try's number as well as the failed state,
			// so each try is known to have reached the server.
			LauncherTestSupport.waitFor(() -> refused.get() == tries && rowState(NOTES) == DownloadTask.STATE_FAIL);
		}

		// then it has the file: the third try gets it whole
		FolderAppsEndpoints.register(mServer);
		tapAndConfirm(notes);
		LauncherTestSupport.waitFor(() -> rowState(NOTES) == DownloadTask.STATE_FINISH);
		assertArrayEquals(served(url), Files.readAllBytes(new File(Util.getDownloadedFilePath(url)).toPath()));
	}
}
