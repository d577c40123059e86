/*
 * Push-message tests. A JSON message is put in a Bundle, handed to CustomJPushService through
 * actionPushService and run by BackgroundTestSupport, then the main looper is idled so posted work
 * lands. Each notification is found by the push id plus 10000. A tap is simulated by running the
 * notification's PendingIntent service intent through the push service again. Action "e" carries
 * typed messages: 1 a link, 2 an app, 3 a rich page; action "p" carries folder actions. setUp
 * starts a LocalServer for each test and tearDown stops it.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.android.launcher.bean.FolderInfo;
import com.android.launcher.bean.NetApp;
import com.android.launcher.download.DownloadService;
import com.android.launcher.download.DownloadTask;
import com.android.launcher.push.CustomJPushService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import stubs.LocalServer;

/** Push messages show their notification; a tap opens the url, the app, its download or the rich page; "p" adds a folder app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String NOTES = "com.example.quicknotes";
	/**
	 * The apk URL is built from the package name.
	 */
	private static final String NOTES_APK = "http://dl.launcher-service.example/apk/" + NOTES + ".apk";

	private LocalServer mServer;
	private Application mApp;
	private NotificationManager mNotificationManager;

	@Before
	public void setUp() throws Exception {
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
		mServer = LocalServer.start();
		mApp = RuntimeEnvironment.getApplication();
		mNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The push SDK hands a message on to the push service, which runs. */
	private void push(String action, JSONObject message) {
		Bundle data = new Bundle();
		// The push service reads the whole message as one JSON string under "message".
		data.putString("message", message.toString());
		CustomJPushService.actionPushService(mApp, action, data);
		BackgroundTestSupport.runStartedServices(CustomJPushService.class);
		// Runs whatever the service posted to the main thread, such as showing the notification.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONObject message(int type, long id, String title, JSONObject data, int clear) throws Exception {
		// content is the title plus " ...", so "News" gives "News ...". data is nested as a
		// string, not an object. clear 1 leaves the notification clearable, while 0 sets
		// FLAG_NO_CLEAR, as the first test checks.
		return new JSONObject().put("type", type).put("id", id).put("title", title).put("content", title + " ...")
				.put("icon", "http://dl.launcher-service.example/icon/" + NOTES + ".png").put("data", data.toString())
				.put("clear", clear);
	}

	/** A tap on the push's notification: its intent goes to the push service, which runs it. */
	private void tap(long id) {
		// Notification id is the push id plus 10000, so push 1 is 10001; the long id is cast to
		// int.
		PendingIntent tap = shadowOf(mNotificationManager).getNotification((int) id + 10000).contentIntent;
		// The tap must target a service, not an activity, for the push service to handle it.
		assertTrue(shadowOf(tap).isServiceIntent());
		BackgroundTestSupport.run(CustomJPushService.class, shadowOf(tap).getSavedIntent());
	}

	@Test
	public void eachPushShowsItsNotificationAndATapOpensWhatItNames() throws Exception {
		// a link
		push("e", message(1, 1, "News", new JSONObject().put("au", "http://www.example.com/news"), 1));
		Notification news = shadowOf(mNotificationManager).getNotification(10001);
		assertEquals("News", news.tickerText.toString());
		// clear 1 leaves FLAG_NO_CLEAR unset.
		assertEquals(0, news.flags & Notification.FLAG_NO_CLEAR);
		tap(1);
		Intent opened = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The link push opens its "au" URL with ACTION_VIEW.
		assertEquals(Uri.parse("http://www.example.com/news"), opened.getData());

		// an installed app: it starts; the notification stays until tapped
		JSONObject camera = new JSONObject().put("package", "com.android.camera").put("downloadType", 2)
				.put("downloadParam1", "").put("q", "com.android.camera");
		push("e", message(2, 2, "Camera", camera, 0));
		assertTrue((shadowOf(mNotificationManager).getNotification(10002).flags & Notification.FLAG_NO_CLEAR) != 0);
		tap(2);
		// The installed camera is started by its activity class.
		assertEquals("com.android.camera.Camera", shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

		// an app not installed: its download starts
		JSONObject notes = new JSONObject().put("package", NOTES).put("downloadType", 2).put("downloadParam1", NOTES_APK)
				.put("q", NOTES).put("dt", 2).put("u", NOTES_APK);
		push("e", message(2, 3, "Quick Notes", notes, 1));
		tap(3);
		Intent download = shadowOf(mApp).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		// The download is marked as a push download, and its task list names the package and apk
		// URL.
		assertEquals(DownloadTask.TYPE_PUSH, download.getIntExtra("type", 0));
		ArrayList<DownloadTask> tasks = download.getParcelableArrayListExtra("task");
		assertEquals(NOTES, tasks.get(0).pkg);
		assertEquals(NOTES_APK, tasks.get(0).downloadUrl);

		// a rich page: the zip is fetched and unpacked before the notification shows; a tap opens its page
		push("e", message(3, 4, "Spring", new JSONObject().put("rich", "http://push.launcher-service.example/rich/spring.zip"), 1));
		File page = new File(mApp.getFilesDir(), "rich/index.html");
		// The page exists before any tap, so the zip was unpacked when the push arrived.
		assertTrue(page.isFile());
		tap(4);
		// The tap opens the unpacked page as a file URI.
		assertEquals(Uri.fromFile(page), shadowOf(mApp).getNextStartedActivity().getData());
	}

	@Test
	public void aRichPushWhosePageIsMissingAndAQuietAppPushForAnAppNotInstalledShowNothingAndDownloadNothing() throws Exception {
		// The rich zip named here does not exist, so no page can be unpacked.
		push("e", message(3, 5, "Gone", new JSONObject().put("rich", "http://push.launcher-service.example/rich/gone.zip"), 1));
		JSONObject quiet = new JSONObject().put("package", NOTES).put("downloadType", 1).put("downloadParam1", NOTES_APK);
		Bundle data = new Bundle();
		data.putString("message", message(2, 6, "Quiet", quiet, 1).toString());
		CustomJPushService.actionPushService(mApp, "e", data);
		// Only the one queued start is taken and run, so anything it starts stays queued for the
		// check below.
		BackgroundTestSupport.run(CustomJPushService.class, shadowOf(mApp).getNextStartedService());
		// Neither push showed a notification.
		assertEquals(0, shadowOf(mNotificationManager).size());
		// No download service was started for the app that is not installed.
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void folderPushAddsTheAppToItsFolder() throws Exception {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		FolderInfo games = new FolderInfo();
		games.itemType = 2;
		games.title = "Games";
		// extendId 20990 is the folder id the push below names.
		games.extendId = 20990;
		launcher.getWorkspace().createFolder(games, false);

		JSONObject app = new JSONObject().put("apptype", 1).put("packname", NOTES).put("title", "Quick Notes")
				.put("url", NOTES_APK).put("folderid", 20990).put("extendid", 7);
		push("p", new JSONObject().put("action", "folder").put("data", app.toString()));
		// The app was added to the folder found by that id.
		assertEquals(1, games.contents.size());
		NetApp added = (NetApp) games.contents.get(0);
		assertEquals(NOTES, added.packName);
		assertEquals(2, added.from);
		// The package is now known to the launcher model.
		assertTrue(LauncherModel.isExisted(mApp, NOTES));

		// a folder that is not there: nothing is added
		app.put("packname", "com.example.other").put("title", "Other").put("folderid", 31000);
		push("p", new JSONObject().put("action", "folder").put("data", app.toString()));
		assertEquals(1, games.contents.size());
		// No folder is created for the unknown id.
		assertNull(LauncherModel.getFolderByExtendId(mApp, 31000));
	}
}
