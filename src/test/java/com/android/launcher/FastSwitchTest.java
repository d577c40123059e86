/*
 * Robolectric tests that drive the quick-switch widget on the home screen. Each test starts the
 * Launcher, finds the widget among the workspace item views, clicks its rows, and checks two
 * things: the system setting that changed, and the drawable the widget now shows. The "more" popup
 * is reached through openMore, which returns the newest popup window. setUp resets the static
 * singletons and reinstalls the fake apps, so no test sees the previous test's Application or its
 * state.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.launcher.util.Const;
import com.android.launcher.util.Util;
import com.android.launcher.widget.FastSwitchWidgetView;
import com.obvivio.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The quick switches widget (1004) and its "more" popup. */
@RunWith(RobolectricTestRunner.class)
public class FastSwitchTest {

	@Before
	public void setUp() {
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
	}

	/**
	 * Scans every page's item views in page order and returns the first FastSwitchWidgetView. It
	 * throws AssertionError instead of returning null, so a layout without the widget fails here
	 * with a clear message.
	 */
	static FastSwitchWidgetView fastSwitch(Launcher launcher) {
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			if (v instanceof FastSwitchWidgetView) {
				return (FastSwitchWidgetView) v;
			}
		}
		throw new AssertionError("no fast switch widget");
	}

	/**
	 * Answers which resource the view's background was inflated from, using the drawable's
	 * Robolectric shadow, so an icon state can be compared by resource id.
	 */
	private static int background(View root, int id) {
		return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static PopupWindow openMore(FastSwitchWidgetView widget) {
		widget.findViewById(R.id.ll_wedgit_more).performClick();
		// The click may post its work to the main looper. Without idling, the popup could still be
		// unshown when the latest popup window is read and isShowing is asserted.
		ShadowLooper.idleMainLooper();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	@Test
	public void widgetTogglesChangeTheirSettingsAndMoreOpensThePopup() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		FastSwitchWidgetView widget = fastSwitch(launcher);
		Context app = launcher.getApplicationContext();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is forced off first so the widget's click has a known direction: off to on.
		wifi.setWifiEnabled(false);

		widget.findViewById(R.id.ll_wedgit_wifi).performClick();
		assertTrue(wifi.isWifiEnabled());
		// The icon is checked only after this broadcast and an idle loop, so the test depends on
		// the widget refreshing its icon from the state-change broadcast rather than from the
		// click.
		launcher.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.handler_fixed_wifi_disable_pre, background(widget, R.id.wedgit_wifi));

		// brightness steps dark -> middle
		Util.setLightState(app, Const.LightState_Dark);
		// With the level set to dark beforehand, one click moves it to middle; the second test
		// walks the rest of the cycle.
		widget.findViewById(R.id.ll_wedgit_light).performClick();
		assertEquals(Const.LightState_Middle, Util.getScreenBrightness(app));
		assertEquals(R.drawable.handler_fixed_light_m, background(widget, R.id.wedgit_light));

		// From the ringer mode the shadow starts in, one click leads to vibrate, with the
		// shaking-bell icon.
		widget.findViewById(R.id.ll_wedgit_bells).performClick();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(R.drawable.bell_shake, background(widget, R.id.wedgit_bells));

		// The flash feature is declared before the torch click. Without it the widget shows a
		// dialog instead, as the third test checks.
		shadowOf(launcher.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		widget.findViewById(R.id.ll_wedgit_flashlight).performClick();
		assertEquals(R.drawable.flashlight_on, background(widget, R.id.wedgit_flashlight));

		// The widget's mobile-data row only opens the data roaming settings screen. The popup's
		// row at the end of this test is the one that toggles data.
		widget.findViewById(R.id.ll_wedgit_mobile_data).performClick();
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());

		// the popup adds Bluetooth and the screens
		View more = openMore(widget).getContentView();
		// Clicking the popup's Bluetooth row enables the default adapter. The icon is then read
		// after a state broadcast, as with Wi-Fi above.
		more.findViewById(R.id.ll_bluetooth).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		launcher.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.popwindow_more_bluetooth_on,
				shadowOf(((ImageView) more.findViewById(R.id.wedgit_bluetooth)).getDrawable()).getCreatedFromResId());
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The data state is read before the click, so the assertion holds whichever state the
		// telephony shadow starts in.
		boolean data = phone.isDataEnabled();
		more.findViewById(R.id.ll_mobile_data).performClick();
		assertEquals(!data, phone.isDataEnabled());
		// Wi-Fi was turned on by the widget earlier, so the popup's Wi-Fi row turns it off again.
		more.findViewById(R.id.ll_wifi).performClick();
		assertFalse(wifi.isWifiEnabled());
		more.findViewById(R.id.ll_airplane).performClick();
		assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
		// The popup is opened again before the GPS and settings rows. The final assertion shows
		// that a click on the settings row dismisses it.
		openMore(widget).getContentView().findViewById(R.id.ll_gps).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
		PopupWindow popup = openMore(widget);
		popup.getContentView().findViewById(R.id.ll_setting).performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
		assertFalse(popup.isShowing());
	}

	@Test
	public void brightnessStepsDarkMiddleFullAndAutoOnlyWithALightSensor() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		FastSwitchWidgetView widget = fastSwitch(launcher);
		Context app = launcher.getApplicationContext();
		View light = widget.findViewById(R.id.ll_wedgit_light);
		// There is no light sensor yet, so the cycle is middle, bright, dark, with auto skipped,
		// and dark shows the plain light icon.
		Util.setLightState(app, Const.LightState_Middle);
		light.performClick();
		assertEquals(Const.LightState_Bright, Util.getScreenBrightness(app));
		light.performClick();
		assertEquals(Const.LightState_Dark, Util.getScreenBrightness(app));
		assertEquals(R.drawable.handler_fixed_light, background(widget, R.id.wedgit_light));

		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Once a light sensor exists, a click from bright enables automatic brightness instead of
		// wrapping to dark, and the next click leaves auto for dark.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		Util.setLightState(app, Const.LightState_Bright);
		light.performClick();
		assertTrue(Util.isAutoBrightness(app.getContentResolver()));
		assertEquals(R.drawable.handler_fixed_light_auto, background(widget, R.id.wedgit_light));
		light.performClick();
		assertEquals(Const.LightState_Dark, Util.getScreenBrightness(app));
	}

	@Test
	public void torchWithoutAFlashExplainsAndATapWithinTwoSecondsIsRefused() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		View torch = fastSwitch(launcher).findViewById(R.id.ll_wedgit_flashlight);
		// With no flash feature declared, the click shows an explanatory dialog, and
		// FLASHLIGHT_TAG in the "SP" preferences stays false.
		torch.performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(launcher.getSharedPreferences("SP", Context.MODE_PRIVATE).getBoolean("FLASHLIGHT_TAG", false));

		shadowOf(launcher.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// The first of two immediate clicks turns the torch on and sets FLASHLIGHT_TAG. The second
		// comes within the two-second window, so it is refused with the lock-view toast.
		torch.performClick();
		torch.performClick();
		assertEquals(launcher.getString(R.string.lockView_flashlight), ShadowToast.getTextOfLatestToast());
		assertTrue(launcher.getSharedPreferences("SP", Context.MODE_PRIVATE).getBoolean("FLASHLIGHT_TAG", false));
	}
}
