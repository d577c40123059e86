/*
 * Drives the Launcher's quick menu under Robolectric. Each test starts a launcher and opens the
 * menu with a menu key press and release, then clicks items, moves sliders or sends touches and
 * broadcasts. It then checks the system service, the started activity or the menu's visibility.
 * Toggle items are checked twice: on the service state right after the click, and on the icon and
 * text colour once a matching system broadcast has been delivered by idling the main looper.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvivio.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSeekBar;

import java.util.concurrent.TimeUnit;

/** The quick menu the Launcher opens on the menu key. */
@RunWith(RobolectricTestRunner.class)
public class QuickMenuTest {

	@Before
	public void setUp() {
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
	}

	private static LauncherMenuView openMenu(Launcher launcher) {
		// Both the down and the up are sent, and the main looper is then idled for up to one
		// second of fake time, so work the key handling posts runs before visibility is read.
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		LauncherMenuView menu = launcher.getLauncherMenuView();
		// Fails here if the key did not open the menu, so every caller can rely on getting a
		// visible menu.
		assertEquals(View.VISIBLE, menu.getVisibility());
		return menu;
	}

	private static int icon(TextView item) {
		// Index 1 of getCompoundDrawables is the top drawable (the order is left, top, right,
		// bottom), and the shadow reports the resource it was created from, so icon state is
		// compared by resource id.
		return shadowOf(item.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	private static int pressed(Context context) {
		return context.getResources().getColor(R.color.text_menu_pressed);
	}

	@Test
	public void menuKeyOpensTheMenuWhoseTogglesChangeTheSystem() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		// Before the key press the menu view already exists and is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, launcher.getLauncherMenuView().getVisibility());
		LauncherMenuView menu = openMenu(launcher);
		// A translationY of 0 checks that the panel is at rest in its open position after the
		// idle.
		assertEquals(0f, menu.getMainView().getTranslationY(), 0f);

		// Wi-Fi: the switch goes on, and its icon follows the system's broadcast
		WifiManager wifi = (WifiManager) launcher.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Starting from off makes the click's effect observable as a change from off to on.
		wifi.setWifiEnabled(false);
		TextView wifiItem = menu.findViewById(R.id.menu_wifi);
		wifiItem.performClick();
		assertTrue(wifi.isWifiEnabled());
		// The test sends the state-changed broadcast itself and idles the looper to deliver it,
		// and only then checks the icon and the pressed text colour.
		launcher.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.ic_menu_wifi_on, icon(wifiItem));
		assertEquals(pressed(launcher), wifiItem.getCurrentTextColor());

		// Bluetooth
		TextView bluetoothItem = menu.findViewById(R.id.menu_bluetooth);
		bluetoothItem.performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		launcher.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.ic_menu_bluetooth_on, icon(bluetoothItem));

		// ringer: normal becomes vibrate
		AudioManager audio = (AudioManager) launcher.getSystemService(Context.AUDIO_SERVICE);
		TextView bellItem = menu.findViewById(R.id.menu_bells);
		bellItem.performClick();
		// One click moves the ringer to vibrate, and the icon is checked with no broadcast sent
		// first.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(R.drawable.ic_menu_bell_on, icon(bellItem));

		// mobile data opens its settings on this Android version
		menu.findViewById(R.id.menu_mobile_data).performClick();
		// This item starts an activity instead of toggling, and its action is compared as a
		// literal string.
		assertEquals("android.settings.DATA_ROAMING_SETTINGS", shadowOf(launcher).getNextStartedActivity().getAction());

		// torch
		shadowOf(launcher.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FLASH, true);
		TextView torchItem = menu.findViewById(R.id.menu_flashlight);
		torchItem.performClick();
		// The click's result is read back from the "SP" preferences, where "FLASHLIGHT_TAG" is
		// expected to be true.
		assertTrue(launcher.getSharedPreferences("SP", Context.MODE_PRIVATE).getBoolean("FLASHLIGHT_TAG", false));
		assertEquals(R.drawable.ic_menu_flashlight_on, icon(torchItem));
	}

	@Test
	public void slidersSetBrightnessAndRingVolume() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		LauncherMenuView menu = openMenu(launcher);

		SeekBar light = menu.findViewById(R.id.menu_seekbar_light);
		ShadowSeekBar lightShadow = shadowOf(light);
		light.setProgress(51);
		// The listener is called directly with fromUser true, as a drag would call it, and then
		// onStopTrackingTouch ends the gesture.
		lightShadow.getOnSeekBarChangeListener().onProgressChanged(light, 51, true);
		lightShadow.getOnSeekBarChangeListener().onStopTrackingTouch(light);
		ShadowLooper.idleMainLooper();
		// Worked number: progress 51 gives a window brightness of 51 / 255 = 0.2, and the raw 51
		// is written to the system SCREEN_BRIGHTNESS setting.
		assertEquals(0.2f, launcher.getWindow().getAttributes().screenBrightness, 0.01f);
		assertEquals(51, Settings.System.getInt(launcher.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

		SeekBar volume = menu.findViewById(R.id.menu_seekbar_colume);
		volume.setProgress(3);
		// For volume only onProgressChanged is called, and the ring stream's volume is expected to
		// equal the progress, 3.
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
		ShadowLooper.idleMainLooper();
		AudioManager audio = (AudioManager) launcher.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void buttonsStartTheirScreensAndATapOutsideCloses() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		LauncherMenuView menu = openMenu(launcher);
		menu.findViewById(R.id.menu_theme).performClick();
		// The theme button hides the menu as well as starting the wallpaper screen.
		assertEquals(View.INVISIBLE, menu.getVisibility());
		assertEquals(WallpaperActivity.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		// The menu is reopened before each button, so every click starts from a visible menu.
		openMenu(launcher).findViewById(R.id.menu_launcher_setting).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		openMenu(launcher).findViewById(R.id.menu_system_setting).performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());

		openMenu(launcher).findViewById(R.id.menu_edit).performClick();
		// Edit starts no activity that is checked here; it is expected to hide the menu.
		assertEquals(View.INVISIBLE, menu.getVisibility());

		// a tap above the panel closes the menu
		openMenu(launcher);
		long now = SystemClock.uptimeMillis();
		// y = 20 lies above the panel, and a down followed by an up there, 50 ms apart, forms the
		// outside tap.
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 20, 0));
		assertEquals(View.INVISIBLE, menu.getVisibility());

		// so do a long drag, back, and the system closing its dialogs
		openMenu(launcher);
		// The drag covers a tenth of the screen height: it starts at y 700, and a single move
		// upward by that distance is expected to close the menu.
		int far = launcher.getResources().getDisplayMetrics().heightPixels / 10;
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 700, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 700 - far, 0));
		assertEquals(View.INVISIBLE, menu.getVisibility());
		openMenu(launcher);
		launcher.onBackPressed();
		assertEquals(View.INVISIBLE, menu.getVisibility());
		openMenu(launcher);
		// The broadcast is delivered only when the looper idles, so visibility is read after that.
		launcher.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, menu.getVisibility());
	}
}
