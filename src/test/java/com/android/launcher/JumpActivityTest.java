/*
 * Builds JumpActivity from intents carrying a "type" and an optional "url" extra. The tests check
 * each type's effect, mostly on the Launcher started in setUp, and that the activity finishes. A
 * LocalServer runs during each test and is stopped in tearDown, which also releases the camera the
 * torch cases may have opened.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.android.launcher.bean.FolderInfo;
import com.android.launcher.util.PopFastSwitchViewUtil;
import com.obvivio.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.LocalServer;

/** The shortcut trampoline JumpActivity does the action its "type" names, then goes. */
@RunWith(RobolectricTestRunner.class)
public class JumpActivityTest {
	private LocalServer mServer;
	private Launcher mLauncher;

	@Before
	public void setUp() throws Exception {
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
		mServer = LocalServer.start();
		mLauncher = LauncherTestSupport.startLauncher().get();
	}

	@After
	public void tearDown() {
		// Releases the camera that the torch types may have opened before the server is stopped.
		PopFastSwitchViewUtil.releaseCamera();
		mServer.stop();
	}

	/** A shortcut's intent starts JumpActivity with its type (and url). */
	private JumpActivity jump(int type, String url) {
		Intent intent = new Intent(mLauncher, JumpActivity.class).putExtra("type", type).putExtra("url", url);
		// setup() takes the activity through create, start and resume. The looper is then idled so
		// that work JumpActivity posted has run before the caller asserts.
		JumpActivity jump = Robolectric.buildActivity(JumpActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return jump;
	}

	@Test
	public void eachTypeDoesItsActionAndAnUnknownOneJustGoes() {
		// Type 1 starts an app-store intent, recognised by its market category.
		JumpActivity jump = jump(1, null);
		assertTrue(shadowOf(jump).getNextStartedActivity().hasCategory(Intent.CATEGORY_APP_MARKET));
		assertTrue(jump.isFinishing());

		jump = jump(2, "http://www.example.com/");
		Intent page = shadowOf(jump).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("http://www.example.com/"), page.getData());
		assertTrue(jump.isFinishing());

		// Type 3 finishes at once and leaves the Launcher's SearchView visible in the drag layer.
		assertTrue(jump(3, null).isFinishing());
		assertEquals(View.VISIBLE, searchViewVisibility());

		// the torch goes on
		shadowOf(mLauncher.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// With a flash declared, type 4 turns the torch on, recorded as FLASHLIGHT_TAG, and
		// finishes.
		assertTrue(jump(4, null).isFinishing());
		assertTrue(mLauncher.getSharedPreferences("SP", Context.MODE_PRIVATE).getBoolean("FLASHLIGHT_TAG", false));

		// auto-classify once confirmed: the apps on the pages go into folders, the system ones into the
		// System folder already there
		jump = jump(5, null);
		// Type 5 does not finish until its dialog is confirmed through button1.
		assertFalse(jump.isFinishing());
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.button1).performClick();
		assertTrue(jump.isFinishing());
		List<FolderInfo> folders = new ArrayList<FolderInfo>();
		for (View v : LauncherTestSupport.itemViews(mLauncher)) {
			if (v.getTag() instanceof FolderInfo) {
				folders.add((FolderInfo) v.getTag());
			}
		}
		// After classifying, there are exactly two folders. The first in page order is the
		// existing System folder, now holding more than three items.
		assertEquals(2, folders.size());
		assertEquals(mLauncher.getString(R.string.folder_system), folders.get(0).title);
		assertTrue(folders.get(0).contents.size() > 3);

		// Type 6 shows the Launcher's thumbnail view.
		assertTrue(jump(6, null).isFinishing());
		assertEquals(View.VISIBLE, mLauncher.findViewById(R.id.launcher_thumb).getVisibility());

		// the app wall's stand-in: the app store
		assertTrue(jump(7, null).isFinishing());
		assertTrue(shadowOf(mLauncher).getNextStartedActivity().hasCategory(Intent.CATEGORY_APP_MARKET));

		// Type 9 has no action, so the activity only finishes and starts nothing.
		jump = jump(9, null);
		assertTrue(jump.isFinishing());
		assertEquals(null, shadowOf(jump).getNextStartedActivity());
	}

	@Test
	public void anEmptyUrlGoesAndATorchlessPhoneSaysSo() {
		// An empty url is not opened; the activity only finishes.
		assertTrue(jump(2, "").isFinishing());
		// Without a flash, type 4 shows a prompt instead of lighting the torch. The activity
		// finishes only when the prompt's button is clicked.
		JumpActivity jump = jump(4, null);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertFalse(mLauncher.getSharedPreferences("SP", Context.MODE_PRIVATE).getBoolean("FLASHLIGHT_TAG", false));
		prompt.findViewById(R.id.button1).performClick();
		assertTrue(jump.isFinishing());
	}

	/**
	 * Returns GONE when the drag layer has no SearchView child, so a missing view and a hidden one
	 * look the same to the caller.
	 */
	private int searchViewVisibility() {
		for (int i = 0; i < mLauncher.getDragLayer().getChildCount(); i++) {
			if (mLauncher.getDragLayer().getChildAt(i) instanceof SearchView) {
				return mLauncher.getDragLayer().getChildAt(i).getVisibility();
			}
		}
		return View.GONE;
	}
}
