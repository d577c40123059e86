/*
 * Robolectric tests that send the launcher messages for an installed app. They check the counts on
 * the app's icon and its folder, the popup list behind the icon's message sign, and what a tap on
 * a listed message starts. Each test begins in a fresh launcher process with the apps installed
 * and a local server running, which tearDown stops. Messages arrive either as a broadcast that
 * goes through the receiver and its service, or straight in the message table.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.db.DbContent;
import com.android.launcher.receiver.CommonReceiver;
import com.android.launcher.service.CustomJCommonService;
import com.obvivio.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import stubs.LocalServer;

/** Messages sent to the launcher show as counts on an app's icon and its folder, and open from the badge. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private static final String CALCULATOR = "com.android.calculator2";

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

	private static View findItem(Launcher launcher, String title) {
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			// Matches on the title of the ItemInfo tag; views with other tags are skipped, and the
			// first match wins.
			if (v.getTag() instanceof ItemInfo && title.equals(String.valueOf(((ItemInfo) v.getTag()).title))) {
				return v;
			}
		}
		return null;
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, so the field must be declared
		// there and not in a superclass.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A tap on the icon's message sign, and the list of messages it shows. */
	private ListView showMessages(BubbleTextView icon) throws Exception {
		((View) field(icon, "ivSignMessage")).performClick();
		// The list is read from the latest popup window, so the tap must have opened one.
		return (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.push_list);
	}

	/** Another app tells the launcher of a message (type 0: none given); the service it starts runs. */
	private void sendMessage(int type, String pkg, String title, String message) {
		Intent intent = new Intent(CommonReceiver.ACTION_SHOW_MESSAGE);
		// Type 0 leaves the extra out entirely, for the untyped case.
		if (type > 0) {
			intent.putExtra("type", type);
		}
		intent.putExtra("package", pkg);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		mApp.sendBroadcast(intent);
		// The broadcast is delivered on the main looper, which must idle before the receiver has
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		// The returned list must be exactly showMessage, so any other service request along the
		// way fails the send.
		assertEquals(Arrays.asList("showMessage"), BackgroundTestSupport.runStartedServices(CustomJCommonService.class));
	}

	@Test
	public void messageCountShowsOnTheIconAndItsFolderAndTheBadgeListsAndOpensIt() throws Exception {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		BackgroundTestSupport.startedServices();
		sendMessage(1, CALCULATOR, "Result saved", "12 x 7 = 84");

		// One stored message for the app.
		assertEquals(1, DbContent.MessageInfo.getMessageList(mApp, CALCULATOR).size());
		FolderIcon folder = (FolderIcon) findItem(launcher, launcher.getString(R.string.folder_system));
		TextView folderBadge = (TextView) folder.findViewById(R.id.tip);
		assertEquals(View.VISIBLE, folderBadge.getVisibility());
		// The folder that holds the app shows the count as well, without being opened.
		assertEquals("1", folderBadge.getText().toString());

		// in the open folder the app's icon shows the count; a tap on its message sign lists the message
		folder.performClick();
		CellLayout content = (CellLayout) launcher.getOpenFolder().findViewById(R.id.folder_content);
		// The app is read from the folder grid by cell rather than by child index; it sits in the
		// first cell.
		BubbleTextView calculator = (BubbleTextView) content.getChildAt(0, 0);
		assertEquals(CALCULATOR, ((ShortcutInfo) calculator.getTag()).packName);
		assertEquals("1", ((TextView) field(calculator, "mBadgeTextView")).getText().toString());
		ListView list = showMessages(calculator);
		assertTrue(shadowOf(mApp).getLatestPopupWindow().isShowing());
		assertEquals(1, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("Result saved", ((TextView) item.findViewById(R.id.push_title)).getText().toString());
		assertEquals("12 x 7 = 84", ((TextView) item.findViewById(R.id.push_content)).getText().toString());

		// a tap on the message opens the app from its start, and the counts go
		item.performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(new ComponentName(CALCULATOR, "com.android.calculator2.Calculator"), started.getComponent());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// After the tap the icon drops its badge and sign views, which leaves those fields null.
		assertNull(field(calculator, "mBadgeTextView"));
		assertNull(field(calculator, "ivSignMessage"));
		assertEquals(View.GONE, folderBadge.getVisibility());
		// The stored message is removed later rather than during the tap, hence the polling wait.
		LauncherTestSupport.waitFor(() -> DbContent.MessageInfo.getMessageList(mApp, CALCULATOR).isEmpty());
	}

	@Test
	public void aMessageThatCarriesAnIntentStartsOnlyTheComponentThatTakesIt() throws Exception {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		BackgroundTestSupport.startedServices();
		// With activity checking on, Robolectric only starts intents that resolve to a known
		// activity, so the service intent cannot count as an activity start.
		shadowOf(mApp).checkActivities(true);
		Intent activity = new Intent(Intent.ACTION_MAIN).setComponent(
				new ComponentName(CALCULATOR, "com.android.calculator2.Calculator"));
		Intent service = new Intent("com.android.calculator2.SAVE_RESULT");
		// The messages go straight into the table with their intents as URIs, without any
		// broadcast.
		DbContent.MessageInfo.addMessage(CALCULATOR, "Result saved", "12 x 7 = 84", activity.toUri(0));
		DbContent.MessageInfo.addMessage(CALCULATOR, "History", "3 results", service.toUri(0));
		launcher.getWorkspace().updateIconMark(CALCULATOR, 3, true);
		// Idles the main looper so work queued by the update runs before the folder opens.
		shadowOf(Looper.getMainLooper()).idle();
		FolderIcon folder = (FolderIcon) findItem(launcher, launcher.getString(R.string.folder_system));
		folder.performClick();
		BubbleTextView calculator = (BubbleTextView) ((CellLayout) launcher.getOpenFolder()
				.findViewById(R.id.folder_content)).getChildAt(0, 0);
		ListView list = showMessages(calculator);
		assertEquals(2, list.getAdapter().getCount());

		// the app's activity starts, and the same intent goes to no service
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(activity.getComponent(), shadowOf(launcher).getNextStartedActivity().getComponent());
		// The first message must have started no service.
		assertNull(shadowOf(mApp).getNextStartedService());
		// an intent no activity takes goes to the app's service
		list = showMessages(calculator);
		list.getAdapter().getView(0, null, list).performClick();
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(service.getAction(), started.getAction());
		// The service intent is limited to the app's own package.
		assertEquals(CALCULATOR, started.getPackage());
	}

	@Test
	public void aDotMessageMarksTheIconWithoutStoringAndAnUntypedOneDoesNothing() throws Exception {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		BackgroundTestSupport.startedServices();
		BubbleTextView camera = (BubbleTextView) findItem(launcher, "Camera");
		View newSign = camera.findViewById(R.id.iv_sign_new_app);

		// Without a type nothing happens, and the new-app sign stays hidden.
		sendMessage(0, "com.android.camera", "Ignored", "no type");
		assertEquals(View.GONE, newSign.getVisibility());

		sendMessage(2, "com.android.camera", "", "");
		assertEquals(View.VISIBLE, newSign.getVisibility());
		// Type 2 only shows the sign: the count stays 0 and nothing is stored.
		assertEquals(0, ((ShortcutInfo) camera.getTag()).messageCount);
		assertTrue(DbContent.MessageInfo.getMessageList(mApp, "com.android.camera").isEmpty());
	}
}
