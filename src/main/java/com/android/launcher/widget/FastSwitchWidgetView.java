/*
 * Shows a launcher row of quick toggles for Wi‑Fi, mobile data, screen brightness, ringer mode,
 * flashlight and a "more" popup. Each toggle is a clickable LinearLayout, and the Launcher handles
 * long presses on all of them. Construction inflates the layout and paints each icon from the
 * current system state and from the "SP" preferences. Attaching to a window registers broadcast
 * receivers and content observers that repaint icons when the system changes, and detaching
 * unregisters them. Clicks change settings through Util or PopFastSwitchViewUtil, while the
 * flashlight state lives in the "FLASHLIGHT_TAG" preference and is mirrored to the popup and the
 * launcher menu view.
 */
package com.android.launcher.widget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.launcher.Launcher;
import com.android.launcher.LauncherMenuView;
import com.android.launcher.util.PopFastSwitchViewUtil;
import com.android.launcher.util.Util;
import com.android.launcher.view.CustomAlertDialogBuilder;
import com.obvivio.launcher.R;

public class FastSwitchWidgetView extends LinearLayout implements View.OnClickListener {
    private final static String TAG = "FastSwitchWidgetView";
    private Launcher mLauncher;
    private LinearLayout llWifi, llData, llLight, llBells, llFlashlight, llMore;
    private BellBroadcastReceiver mBellBroadcastReceiver;
    private ImageButton imgWifi, imgData, imgLight, imgBells, imgFlashlight, imgMore;
    /**
     * Ringer icon flag: 1 means the bell-on icon is shown and 2 means the off icon. It stays -1
     * until initBell sees a known state. Because it is static, every instance of this view shares
     * it.
     */
    private static int flag_bell_state = -1;
    private PopFastSwitchViewUtil popuputil;
	private WifiReceiver mWifiReceiver;
	private SharedPreferences mSharedPreferences = null;
	private  SharedPreferences.Editor editor = null;
	/**
	 * Time of the last "open permission" toast, so that toast appears at most once per 3000 ms
	 * when the camera cannot be obtained.
	 */
	private long touchTime;
	/**
	 * Time of the last flashlight tap that was acted on, used by the 2000 ms debounce in onClick.
	 */
	private long touchlightTime;
	private Camera.Parameters parameters;
	private String flashMode;

    public FastSwitchWidgetView(Context context) {
        super(context);
        // The context must be a Launcher, or this cast throws ClassCastException. The Launcher is
        // later used as the long-click listener, as the activity starter and as the menu-view
        // source.
        mLauncher = (Launcher) context;
        mContext = context;
        init(context);
    }

    public FastSwitchWidgetView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mLauncher = (Launcher) context;
        mContext = context;
        init(context);
    }


    public static FastSwitchWidgetView getInstant(Context context) {
        return null;
    }

    private void init(Context context) {
        // The layout is inflated without a parent and then added below with match-parent width and
        // wrap-content height.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.widget_fast_switch, null);
        setGravity(Gravity.CENTER);

        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// initData and changeFlashLightStatus both read the "SP" file. The editor is kept so
		// flashlight toggles can write to it.
		mSharedPreferences = context.getSharedPreferences("SP", context.MODE_PRIVATE);
		editor = mSharedPreferences.edit();

        // The inflated root is handed to the popup helper before its instance is fetched further
        // down.
        PopFastSwitchViewUtil.setFastView(root);

        imgWifi = (ImageButton) root.findViewById(R.id.wedgit_wifi);
        imgData = (ImageButton) root.findViewById(R.id.wedgit_mobile_data);
        imgLight = (ImageButton) root.findViewById(R.id.wedgit_light);
        imgBells = (ImageButton) root.findViewById(R.id.wedgit_bells);
        imgFlashlight = (ImageButton) root.findViewById(R.id.wedgit_flashlight);
        imgMore = (ImageButton) root.findViewById(R.id.wedgit_more);

        imgMore.setBackgroundResource(R.drawable.more_psd);

        imgFlashlight.setBackgroundResource(R.drawable.flashlight_off);

        llWifi = (LinearLayout) root.findViewById(R.id.ll_wedgit_wifi);
        llData = (LinearLayout) root.findViewById(R.id.ll_wedgit_mobile_data);
        llLight = (LinearLayout) root.findViewById(R.id.ll_wedgit_light);
        llBells = (LinearLayout) root.findViewById(R.id.ll_wedgit_bells);
        llFlashlight = (LinearLayout) root.findViewById(R.id.ll_wedgit_flashlight);
        llMore = (LinearLayout) root.findViewById(R.id.ll_wedgit_more);

        llWifi.setOnClickListener(this);
        llData.setOnClickListener(this);
        llLight.setOnClickListener(this);
        llBells.setOnClickListener(this);
        llFlashlight.setOnClickListener(this);
        llMore.setOnClickListener(this);

        // Long presses on every cell go to the Launcher, not to this view.
        llWifi.setOnLongClickListener(mLauncher);
        llData.setOnLongClickListener(mLauncher);
        llLight.setOnLongClickListener(mLauncher);
        llBells.setOnLongClickListener(mLauncher);
        llFlashlight.setOnLongClickListener(mLauncher);
        llMore.setOnLongClickListener(mLauncher);
        popuputil = PopFastSwitchViewUtil.getInstant(getContext());

        // initData must run last, because it needs the preferences and every image button assigned
        // above.
        initData();
    }

    private void initData() {
        // The flashlight icon comes from the stored preference, not from querying the camera.
        boolean flashLightState = mSharedPreferences.getBoolean("FLASHLIGHT_TAG",false);
        imgFlashlight.setBackgroundResource(flashLightState ? R.drawable.flashlight_on
                : R.drawable.flashlight_off);
        // Only WIFI_STATE_ENABLED shows the "pre" icon; enabling, disabling and unknown states all
        // show the plain icon.
        boolean wifistate = Util.getWifiState(getContext()) == WifiManager.WIFI_STATE_ENABLED? true
                : false;
        imgWifi.setBackgroundResource(wifistate ? R.drawable.handler_fixed_wifi_disable_pre
                : R.drawable.handler_fixed_wifi_disable);
        if (Util.getMobileDataStatus(mLauncher)) {
            imgData.setBackgroundResource(R.drawable.mobile_data_on);
        } else {
            imgData.setBackgroundResource(R.drawable.mobile_data);
        }
        imgLight.setBackgroundResource(initLight());

        initBell(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // These registrations pair with the unregistrations in onDetachedFromWindow, so the
        // receivers and observers exist only while the view is attached.
        registerAllBroadcast();
        // The observer that redraws from the brightness level watches SCREEN_BRIGHTNESS, and the
        // one that reacts only to auto mode watches SCREEN_BRIGHTNESS_MODE. Both also match
        // descendant URIs.
        getContext().getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, mBrightnessModeObserver);
        getContext().getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true, mBrightnessObserver);

        observedMobileData();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().getContentResolver().unregisterContentObserver(mBrightnessModeObserver);
        getContext().getContentResolver().unregisterContentObserver(mBrightnessObserver);
        // The mobile data observer is null-checked and then cleared, so a second detach skips it
        // and the next attach builds a fresh one in observedMobileData.
        if (null != mMobileDataObserver) {
            getContext().getContentResolver().unregisterContentObserver(mMobileDataObserver);
            mMobileDataObserver = null;
        }
        // unregisterReceiver throws when a receiver is not registered. Any exception here is only
        // logged, so detaching still finishes.
        try {
			if(null != mWifiReceiver) getContext().unregisterReceiver(mWifiReceiver);
            if (null != mBellBroadcastReceiver) getContext().unregisterReceiver(mBellBroadcastReceiver);
        } catch(Exception e) {
            Log.w(TAG, "onDetachedFromWindow", e);
        }
    }

    private void initBell(Context context) {
        // A state of 1 shows the bell-on icon, and 0 or 2 show the off icon. Any other value
        // leaves both the icon and flag_bell_state unchanged.
        int state = Util.getBellState(getContext());
        if (state == 1) {
            imgBells.setBackgroundResource(R.drawable.bell_shake);
            flag_bell_state = 1;
        } else if (state == 2 || state == 0) {
            imgBells.setBackgroundResource(R.drawable.bell_shake_off);
            flag_bell_state = 2;
        }
    }
    private Context mContext;
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_wedgit_wifi:
                // A click only asks for the opposite Wi‑Fi state; WifiReceiver repaints the icon
                // when the state broadcast arrives.
                boolean enableWifi = !Util.isWifiEnabled(mContext);
                Util.setWifiOpenState(getContext(), enableWifi);
                break;
            case R.id.ll_wedgit_mobile_data:
                changeMobileDataStatus();
                break;
            case R.id.ll_wedgit_light:
                changeLightStatus();
                break;
            case R.id.ll_wedgit_bells:
                changeBellStatus();
                break;
            case R.id.ll_wedgit_flashlight:

				// On devices without a camera flash feature, the click opens an info dialog and
				// never touches the camera.
				if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
					dialog();
					return;
				}
				// The tap is debounced. For example, a tap at 0 ms toggles the light, a tap at
				// 1500 ms only shows a toast, and a tap at 2100 ms toggles again and resets the
				// timer.
				long currentTime = System.currentTimeMillis();
					if (currentTime - touchlightTime >= 2000) {
						changeFlashLightStatus();
						touchlightTime = currentTime;
			     	}else {
				    	Toast.makeText(mLauncher,R.string.lockView_flashlight, Toast.LENGTH_SHORT).show();
			    	}

                break;
            case R.id.ll_wedgit_more:
                popuputil.showPopMore(this, getContext());
                break;

        }
    }

    public void changeWifiStatus() {
        boolean wifistate = Util.getWifiState(getContext()) == WifiManager.WIFI_STATE_ENABLED? true
                : false;
        imgWifi.setBackgroundResource(wifistate ? R.drawable.handler_fixed_wifi_disable_pre
                : R.drawable.handler_fixed_wifi_disable);
    }

    /**
     * 初始化亮度
     */
    private int initLight() {
        int lightState = Util.getCurrentWindowLightState(getContext());
        int drawId = R.drawable.handler_fixed_light_auto;
        switch (lightState) {
            case 0:
                drawId = R.drawable.handler_fixed_light;
                break;
            case 1:
                drawId = R.drawable.handler_fixed_light_m;
                break;
            case 2:
                drawId = R.drawable.handler_fixed_light_full;
                break;
            case 3:
                drawId = R.drawable.handler_fixed_light_auto;
                break;
        }
        return drawId;
    }

    /**
     * Advances brightness one step and returns the icon for the new step. The cycle is 0 to 1, 1
     * to 2, 2 to 3 when a light sensor exists (else back to 0), and 3 to 0. For example, reading 2
     * on a device with no light sensor writes 0 and returns the low icon. Any code outside 0 to 3
     * throws IllegalStateException.
     */
    private int setLight() {
        int lightState = Util.getScreenBrightness(getContext());
        SensorManager sm = (SensorManager) mContext.getSystemService(mContext.SENSOR_SERVICE);
        Sensor ligthSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
        int drawId = 0;
        switch (lightState) {
            case 0:
                drawId = R.drawable.handler_fixed_light_m;
                Util.setLightState(getContext(), 1);
                break;
            case 1:
                drawId = R.drawable.handler_fixed_light_full;
                Util.setLightState(getContext(), 2);
                break;
            case 2:
                if (ligthSensor == null) {
                    drawId = R.drawable.handler_fixed_light;
                    Util.setLightState(getContext(), 0);
                } else {
                    drawId = R.drawable.handler_fixed_light_auto;
                    Util.setLightState(getContext(), 3);
                }
                break;
            case 3:
                drawId = R.drawable.handler_fixed_light;
                Util.setLightState(getContext(), 0);
                break;
            default:
                throw new IllegalStateException("CurrentLightState error,HanderViewAdapter");
        }
        return drawId;
    }

    private void changeMobileDataStatus() {
        // On API 20 (KITKAT_WATCH) and later, the click opens the data roaming settings screen
        // instead of toggling; below that, it flips the state through Util. In both cases
        // MyMobileDataObserver repaints the icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            mLauncher.startActivitySafely(intent);
        } else {
            if (Util.getMobileDataStatus(mLauncher)) {
                Util.setMobileDataStatus(getContext(), false);
            } else {
                Util.setMobileDataStatus(getContext(), true);
            }
        }
    }

    private void changeLightStatus() {
        imgLight.setBackgroundResource(setLight());
    }

    private void changeBellStatus() {
        // State 1 switches to 2, and 2 or 0 switch to 1. The result is then written through
        // Util.setBellState, and the ringer broadcast that follows repaints the icon through
        // initBell.
        if (flag_bell_state == 1) {
            imgBells.setBackgroundResource(R.drawable.bell_shake_off);
            flag_bell_state = 2;
        } else if (flag_bell_state == 2 || flag_bell_state == 0) {
            imgBells.setBackgroundResource(R.drawable.bell_shake);
            flag_bell_state = 1;
        }
        Util.setBellState(getContext(), flag_bell_state);
    }
/**
 * Shows a one-button alert explaining that the flashlight is unavailable; the button only
 * dismisses it.
 */
protected void dialog(){
	
		Dialog builder = new CustomAlertDialogBuilder(mContext)
			.setTitle(R.string.dialog_title)
			.setMessage(R.string.flashlight_dialog_message)
	.setIcon(R.drawable.ic_dialog_prompt).setPositiveButton(
            	R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
								dialog.dismiss();
							}
					}).create();
	    builder.show();
	}

    private void changeFlashLightStatus(){
        Camera camera = null;
        try{
			// If PopFastSwitchViewUtil.getCamera throws, camera stays null. The method then
			// returns after showing at most one permission toast per 3000 ms.
			camera = PopFastSwitchViewUtil.getCamera();
		}catch(Exception e){
			try{
				e.printStackTrace();
				if (camera == null) {
					long currentTime = System.currentTimeMillis();
					if (currentTime - touchTime >= 3000) {
						Toast.makeText(mLauncher, R.string.open_permission,
								Toast.LENGTH_SHORT).show();
						touchTime = currentTime;
					}
					return;	
				}
			}catch(Exception e1){
				e1.printStackTrace();
				return;
			}	
		}
		try{	
			parameters = camera.getParameters();
			// The preference is flipped and committed before the flash mode is applied, so later
			// reads in this method see the new state.
			if (!mSharedPreferences.getBoolean("FLASHLIGHT_TAG", false)) {
				flashMode = Camera.Parameters.FLASH_MODE_TORCH;
				editor.putBoolean("FLASHLIGHT_TAG", true);
			} else {
				flashMode = Camera.Parameters.FLASH_MODE_OFF;
				editor.putBoolean("FLASHLIGHT_TAG", false);
			}
			editor.commit();
			parameters.setFlashMode(flashMode);
			camera.setParameters(parameters);
			// The camera is released only when the torch was turned off; while the torch is on,
			// PopFastSwitchViewUtil keeps holding it.
			if (!mSharedPreferences.getBoolean("FLASHLIGHT_TAG", false)) {
				PopFastSwitchViewUtil.releaseCamera();
			}
			// After a successful change, the popup icon and the launcher menu view are both synced
			// to the stored state.
			PopFastSwitchViewUtil.setLightBackground(mSharedPreferences.getBoolean("FLASHLIGHT_TAG", false));
			changeMenuViewFlashLightState();	
		}catch(Exception e2){
			e2.printStackTrace();
		}

    }

    /**
     * Repaints the popup flashlight icon from the stored preference without touching the camera.
     */
    public void changeFlashLihtDrawableState(){
	PopFastSwitchViewUtil.setLightBackground(mSharedPreferences.getBoolean("FLASHLIGHT_TAG", false));	
    }	

   private void changeMenuViewFlashLightState() {
        LauncherMenuView sLauncherMenuView=mLauncher.getLauncherMenuView();
        if (sLauncherMenuView != null) {
            sLauncherMenuView.refreshFlashLightState();
        }
    }

    /**
     * 改变图标的状态
     */
    private void changeLightStatusPic() {
        int lightState = Util.getScreenBrightness(getContext());
        switch (lightState) {
            case 0:
                imgLight.setBackgroundResource(R.drawable.handler_fixed_light);
                break;
            case 1:
                imgLight.setBackgroundResource(R.drawable.handler_fixed_light_m);
                break;
            case 2:
                imgLight.setBackgroundResource(R.drawable.handler_fixed_light_full);
                break;
            case 3:
                imgLight.setBackgroundResource(R.drawable.handler_fixed_light_auto);
                break;
        }
    }

    /**
     * 注册所有广播
     */
    private void registerAllBroadcast() {
        // Both connectivity and Wi‑Fi state broadcasts are received, and each one simply re-reads
        // the Wi‑Fi state.
        IntentFilter intentFilterWifi = new IntentFilter();
        intentFilterWifi.setPriority(2147483647);
        intentFilterWifi.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilterWifi.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiReceiver = new WifiReceiver();
        getContext().registerReceiver(mWifiReceiver, intentFilterWifi);

        IntentFilter intentFilterBell = new IntentFilter();
        intentFilterBell.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        mBellBroadcastReceiver = new BellBroadcastReceiver();
        getContext().registerReceiver(mBellBroadcastReceiver, intentFilterBell);
    }


    /**
     * Repaints the bell icon and resyncs flag_bell_state whenever the system ringer mode changes,
     * including changes made from this widget.
     */
    private class BellBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
                initBell(context);
            }
        }
    }

	/**
	 * Ignores the intent's contents and re-reads the Wi‑Fi state each time.
	 */
	private class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			changeWifiStatus();
		}
	}

    /**
     * Registered for SCREEN_BRIGHTNESS_MODE. It sets the auto icon only when auto brightness is
     * on; turning auto off leaves the icon to the level observer.
     */
    ContentObserver mBrightnessObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            boolean autoBrightness = Util.isAutoBrightness(mContext.getContentResolver());
            if (autoBrightness) {
                imgLight.setBackgroundResource(R.drawable.handler_fixed_light_auto);
            }
        }
    };
 
    /**
     * Registered for SCREEN_BRIGHTNESS. It redraws the icon from the current level, then applies
     * the system brightness to the Launcher through Util.setLight.
     */
    private ContentObserver mBrightnessModeObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            changeLightStatusPic();
            int value = (int) Util.getSysScreenBrightness(mLauncher.getContentResolver());
            Util.setLight(mLauncher, value);
        }
    };

    private MyMobileDataObserver mMobileDataObserver;

    /**
     * Watches the Settings.Secure "mobile_data" URI without descendants. A new observer is created
     * on each attach and released on detach.
     */
    private void observedMobileData() {
        mMobileDataObserver = new MyMobileDataObserver(mContext, new Handler());
        mContext.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("mobile_data"), false,
                mMobileDataObserver);
    }

    /**
     * An inner class, so it reads mLauncher and imgData from the enclosing view to repaint the
     * data icon on each change.
     */
    class MyMobileDataObserver extends ContentObserver {
        Context context;

        public MyMobileDataObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (Util.getMobileDataStatus(mLauncher)) {
                imgData.setBackgroundResource(R.drawable.mobile_data_on);
            } else {
                imgData.setBackgroundResource(R.drawable.mobile_data);
            }
        }
    }

}
