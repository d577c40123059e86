/*
 * Builds and shows a full-screen quick-settings popup over the launcher, with tiles for Wi-Fi,
 * mobile data, brightness, ringer, flashlight, Bluetooth, airplane mode, GPS, settings and lock. A
 * shared instance comes from getInstant, which keeps the launcher and model in static fields.
 * showPopMore inflates the layout, draws each current state into the tiles, registers content
 * observers and broadcast receivers, and shows the window; onDismiss unregisters them again. Taps
 * go through onClick to Util helpers; the Wi-Fi, data, ringer and Bluetooth icons are redrawn
 * later by the observers and receivers when the system reports the change. showPopMore must run
 * first, since it sets mContext, sp, editor and the view fields that the other methods use.
 */
package com.android.launcher.util;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher.BitmapUtil;
import com.android.launcher.Launcher;
import com.android.launcher.LauncherMenuView;
import com.android.launcher.LauncherModel;
import com.android.launcher.view.CustomAlertDialogBuilder;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements Runnable only with an empty run(), so posting this object as a Runnable does nothing;
 * all tile behaviour goes through onClick.
 */
public class PopFastSwitchViewUtil implements View.OnClickListener, Runnable {
	/**
	 * Each tile has an ImageButton showing the state, a LinearLayout row that receives clicks, and
	 * a TextView label tinted white when on and grey 0xFF9A9B9C when off; all are looked up in
	 * showPopMore.
	 */
	private ImageButton wedgit_wifi;
	private LinearLayout ll_wifi;
	private ImageButton wedgit_mobile_data;
	private LinearLayout ll_mobile_data;
	private ImageButton wedgit_flashlight;
	private LinearLayout ll_flashlight;
	private ImageButton wedgit_light;
	private LinearLayout ll_light;
	private ImageButton wedgit_bluetooth;
	private LinearLayout ll_bluetooth;
	private ImageButton wedgit_airplane;
	private LinearLayout ll_airplane;
	private ImageButton wedgit_setting;
	private LinearLayout ll_setting;
	private ImageButton wedgit_lock;
	private LinearLayout ll_lock;
	private ImageButton wedgit_bells;
	private LinearLayout ll_bell;
	private ImageButton wedgit_gps;
	private LinearLayout ll_gps;
	
	private TextView tv_wifi;
	private TextView tv_bell;
	private TextView tv_light;
	private TextView tv_flashlight;
	private TextView tv_gps;
	private TextView tv_data;
	private TextView tv_airplane;
	private TextView tv_setting;
	private TextView tv_bluetooth;
	private TextView tv_lock;
	
	
	/**
	 * Static, so one instance and its popup are shared by every caller of getInstant.
	 */
	private static PopFastSwitchViewUtil	popupUtil;
	/**
	 * Views registered through setFastView; setLightBackground walks this list and removes null
	 * entries only.
	 */
	private static List<View> listView = new ArrayList<View>();
	/**
	 * Overwritten on each getInstant call, so it always holds the most recent Launcher passed in.
	 */
	private static Launcher   mLauncher;
	private static PopupWindow pw_parent;
	/**
	 * Static so the camera opened for the torch stays held between taps; it is released only when
	 * the torch is switched off.
	 */
	private static Camera camera;
	private Camera.Parameters parameters;
	private View parent_lay;
	private Context mContext;
	private static LauncherModel model;
	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null; 
	private LocationManager mLocationManager;
	/**
	 * Time of the last permission toast; further toasts within 3000 ms of it are suppressed.
	 */
	private long touchTime;
	/**
	 * Time of the last accepted flashlight tap; taps within 2000 ms of it only show a toast.
	 */
	private long touchlightTime;
	private WifiReceiver mWifiReceiver;
	private BroadcastReceiver mReceiver;
	private MyMobileDataObserver mObserver;
	/**
	 * Registered with the Bluetooth adapter action in registAllBroadcast, so connection changes
	 * also trigger a re-read of the adapter state.
	 */
	private static final String BLUETOOTH_ACTION="android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";
	private static final String BLUETOOTH_STATE_CHANGED="android.bluetooth.adapter.action.STATE_CHANGED";
	protected static final int TAG_BELL = 4;
	protected static final int TAG_MUSIC = 5;
	protected static final int TAG_CLOCK = 6;	
	
	/**
	 * Ringer mode that the next bell tap starts from; -1 until initBell reads the real mode.
	 */
	public static int flag_bell_state = -1;
	public static final int MAX_BRIGHTNESS = 255;

	
	/**
	 * Private so instances come only from getInstant.
	 */
	private PopFastSwitchViewUtil()
	{
	}
	
	/**
	 * Appends without any checks, so duplicates are kept and null entries stay until the next
	 * setLightBackground call.
	 */
	public static void setFastView(View view)
	{
		listView.add(view);
	}
	
	/**
	 * The context must be a Launcher, or the cast throws ClassCastException; the static launcher
	 * and model are refreshed even when the instance already exists.
	 */
	public static PopFastSwitchViewUtil getInstant(Context ctx)
	{
		mLauncher=(Launcher)ctx;  
		model = mLauncher.getModel();
		if(popupUtil==null)
		{
			popupUtil=new PopFastSwitchViewUtil();
		}
		return popupUtil;
	}
	
	@Override
	public void run() {
	}
	
	public boolean isMoreBtnShown() {
		return pw_parent != null && pw_parent.isShowing();
	}

	@Override
	public void onClick(View v) {
		// dismiss() only returns true when the popup is absent or hidden, so a visible popup stays
		// open here; only the airplane, GPS and settings tiles close it, through dms().
		if (pw_parent != null && !pw_parent.isShowing() || pw_parent == null) {
			dismiss();
		}
	    switch (v.getId()) {
        case R.id.ll_wifi:
            changeWifiStatus();
            break;
        case R.id.ll_mobile_data:
            changeMobileDataStatus();
        	break;
        case R.id.ll_light:
            changeLightStatus();
            break;
        case R.id.ll_bell:

            changeBellStaus();

            break;

        case R.id.ll_flashlight:
        	// Devices without a camera flash get an information dialog instead of a toggle.
        	if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				dialog();
			} else {
				long currentTime = System.currentTimeMillis();
				// Example: last accepted tap at 8500 ms, a new tap at 10000 ms gives 1500 < 2000,
				// so only the toast shows and touchlightTime stays 8500; a tap at 10600 ms gives
				// 2100 and toggles.
				if (currentTime - touchlightTime >= 2000) {
					changeFlashLight();
					touchlightTime = currentTime;
				} else {
					Toast.makeText(mContext, R.string.lockView_flashlight,
							Toast.LENGTH_SHORT).show();
				}
			}
            break;
        case R.id.ll_bluetooth:
            // Only starts the change; the icon is redrawn when AirBellBroadcastReceiver gets the
            // adapter state broadcast.
            if(Util.isBluetoothEnable(mContext)){
            	Util.closeBluetoothEnable(mContext);
            }else{
            	Util.setBlueToothEnabled(mContext);
        }
            break;
        case R.id.ll_airplane:
            // Airplane mode and GPS are not switched here; the system settings screen opens and
            // dms() closes the popup at once, without the 50 ms delay of dismiss().
            Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            mContext.startActivity(intent);
            dms();
            break;
        case R.id.ll_gps:
            Intent gps=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mContext.startActivity(gps);
            dms();
            break;
            
        case R.id.ll_setting:
            Util.startSettings(mContext);
            dms();
            break;
			
        case  R.id.ll_lock:
        	Toast.makeText(mContext, "还没实现", Toast.LENGTH_SHORT).show();
        	break;
        default:
            break;
        }
	    
	}
	
    /**
     * Shows a one-button dialog whose OK only closes it.
     */
    protected void dialog() {
        Dialog builder = new CustomAlertDialogBuilder(mContext).setTitle(R.string.dialog_title)
                .setMessage(R.string.flashlight_dialog_message).setIcon(R.drawable.ic_dialog_prompt)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        }).create();
        builder.show();
    }
    
	/**
	 * Opens or reuses the static camera, flips the saved FLASHLIGHT_TAG, updates this tile,
	 * applies the flash mode, then pushes the new state to the registered views and the launcher
	 * menu.
	 */
	private void changeFlashLight() {
		String flashMode = null;    
		// If Camera.open throws, camera stays null and the method returns after a throttled toast;
		// if open succeeds but startPreview throws, camera is already set, so the catch falls
		// through and the toggle goes on with that camera.
		try{
			camera = getCamera();
		}catch(Exception e){
			e.printStackTrace();
			if(camera == null){
				long currentTime = System.currentTimeMillis();
				 if (currentTime - touchTime >= 3000) 
				 {				
					 Toast.makeText(mContext, "请开启权限", Integer.MIN_VALUE).show();
					 touchTime = currentTime;
				 }				
				 return;
			}
			}
		// The torch state comes from the preferences, not the camera, so it survives the popup
		// being closed and reopened.
		if (!sp.getBoolean("FLASHLIGHT_TAG", false)) {
				flashMode = Camera.Parameters.FLASH_MODE_TORCH;
				editor.putBoolean("FLASHLIGHT_TAG", true);
				wedgit_flashlight.setImageResource(R.drawable.popwindow_more_flashlight_on);
				tv_flashlight.setTextColor(Color.WHITE);
				
		}else {
				 wedgit_flashlight.setImageResource(R.drawable.popwindow_more_flashlight_off);
				 tv_flashlight.setTextColor(0xFF9A9B9C);
	            flashMode = Camera.Parameters.FLASH_MODE_OFF;
	            editor.putBoolean("FLASHLIGHT_TAG", false);
		}
		editor.commit();
		parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
    	// The camera is released only when the torch was just turned off; while the torch is on it
    	// stays held, because releasing it ends the torch.
    	if (!sp.getBoolean("FLASHLIGHT_TAG", false)) {
					releaseCamera();
        }
    	// Reads the committed flag back so the other registered views and the menu view match this
    	// tile.
    	setLightBackground(sp.getBoolean("FLASHLIGHT_TAG", false));
    	changeMenuViewFlashLightState();
   }

	/**
	 * Sets the image drawable of the brightness button; the observers and initLight set its
	 * background instead.
	 */
	public void changeLightStatus() {
		wedgit_light.setImageResource(setLight());
		
	}

	// Cycles dim -> middle -> full -> auto (only with a light sensor) -> dim
	private int setLight() {
		int lightState = Util.getScreenBrightness(mContext);
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor ligthSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);

        int drawId;

        switch (lightState){
        case 0: {
            drawId = R.drawable.popwindow_more_light_middle;
            Util.setLightState(mContext,1);
            break;
        }
        case 1:{
            drawId = R.drawable.popwindow_more_light_full;
            Util.setLightState(mContext,2);
            break;
        }
        case 2:{
            if(ligthSensor == null){
                drawId = R.drawable.popwindow_more_light_dark;
                Util.setLightState(mContext,0);
            } else{
                drawId = R.drawable.popwindow_more_light_auto;
                Util.setLightState(mContext, 3);
            }
            break;
        }
        case 3:{
            drawId = R.drawable.popwindow_more_light_dark;
            Util.setLightState(mContext,0);
            break;
        }
        default:{
            // Any state outside 0..3 from Util.getScreenBrightness throws here, so that helper
            // must only return these four states.
            throw new IllegalStateException("CurrentLightState error,HanderViewAdapter");
        }
        }

        return drawId;
	}

	/**
	 * Any value other than 3 from Util.getWifiState requests Wi-Fi on, and 3 requests off;
	 * WifiReceiver redraws the icon once the state changes.
	 */
	private void changeWifiStatus() {
		boolean shouldOpen = Util.getWifiState(mContext) != 3;
		Util.setWifiOpenState(mContext,shouldOpen);	 
	}
	
	//切换wifi按钮上的图标
	private void changeWifiStatusBackground()
	{
		// Called from WifiReceiver on each Wi-Fi or connectivity broadcast, whatever the intent
		// holds.
		boolean wifiState=Util.isWifiEnabled(mContext);
		wedgit_wifi.setImageResource(wifiState?R.drawable.popwindow_more_wifi_on:R.drawable.popwindow_more_wifi_off);
		tv_wifi.setTextColor(wifiState?Color.WHITE:0xFF9A9B9C);
	}
	
	
	/**
	 * Registered in showPopMore on SCREEN_BRIGHTNESS and redraws the brightness tile from the
	 * current 0..3 state.
	 */
	private ContentObserver mBrightnessModeObserver = new ContentObserver(new Handler())
    {
        @Override
        public void onChange(boolean selfChange) {

            changeLightStatusPic();
          
        }
    };
    
    /**
     * Registered on SCREEN_BRIGHTNESS_MODE; it sets the auto background only when auto brightness
     * is on, leaves the background unchanged otherwise, and always tints the label white.
     */
    ContentObserver mBrightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
           boolean b =  Util.isAutoBrightness(mContext.getContentResolver());
           if(b){
        	   wedgit_light.setBackgroundResource(R.drawable.popwindow_more_light_auto);
           }
           tv_light.setTextColor(Color.WHITE);
        }
    };
	
	/**
	 * The null checks let it run safely when a brightness change arrives before showPopMore has
	 * set the context and views; state values outside 0..3 change nothing.
	 */
	private void changeLightStatusPic() {
		if(mContext != null)
		{
		int lightState = Util.getScreenBrightness(mContext);
		if(wedgit_light!=null)
        switch (lightState){
            case 0: {
            	wedgit_light.setBackgroundResource(R.drawable.popwindow_more_light_dark);
                tv_light.setTextColor(0xFF9A9B9C);
                break;
            }
            case 1:{
            	wedgit_light.setBackgroundResource(R.drawable.popwindow_more_light_middle);
                tv_light.setTextColor(Color.WHITE);
                break;
            }
            case 2:{
            	wedgit_light.setBackgroundResource(R.drawable.popwindow_more_light_full);
                tv_light.setTextColor(Color.WHITE);
                break;
            }
            case 3:{
            	wedgit_light.setBackgroundResource(R.drawable.popwindow_more_light_auto);
                tv_light.setTextColor(Color.WHITE);
                break;
            }
            default:{
                break;
            }
        }
		}
    }
	
	/**
	 * Only writes the new setting; MyMobileDataObserver redraws the tile when the mobile_data
	 * setting changes.
	 */
	private void changeMobileDataStatus() {
		boolean dataStatus = Util.getMobileDataStatus(mContext);
		if (dataStatus) {
			Util.setMobileDataStatus(mContext, false);			
		}else {
			Util.setMobileDataStatus(mContext, true);	
		}
		
	}
    
    /**
     * Reads the state through the static launcher, so it needs getInstant to have run.
     */
    private void changeMobileDataStatusPic(){
        if(wedgit_mobile_data!=null){
            if(Util.getMobileDataStatus(mLauncher)){
            	wedgit_mobile_data.setBackgroundResource(R.drawable.popwindow_more_data_on);
                tv_data.setTextColor(Color.WHITE);
            }else{
              wedgit_mobile_data.setBackgroundResource(R.drawable.popwindow_more_data_off);
                tv_data.setTextColor(0xFF9A9B9C);
            }
        }
    }
    /**
     * Vibrate goes to normal, and normal or silent go to vibrate; any other value leaves the flag
     * unchanged before it is passed to Util.setBellState. The icon follows through the ringer
     * broadcast, which calls initBell.
     */
    private void changeBellStaus() {
    	if(wedgit_bells!=null){
            if (flag_bell_state == AudioManager.RINGER_MODE_VIBRATE) {             	
              flag_bell_state = AudioManager.RINGER_MODE_NORMAL;
            } else if ((flag_bell_state == AudioManager.RINGER_MODE_NORMAL)
                          || (flag_bell_state == AudioManager.RINGER_MODE_SILENT)){
              flag_bell_state = AudioManager.RINGER_MODE_VIBRATE;
            }
            Util.setBellState(mLauncher,flag_bell_state);
    	}
	}
    
    /**
     *  更新所有已登记快捷开关视图上的手电筒图标，并移除空的条目
     *
     */
    public static void setLightBackground(boolean isOn)
    {
        // An explicit iterator is used so it.remove() can drop null entries during the walk
        // without a ConcurrentModificationException.
        Iterator<View> it=listView.iterator();
        while(it.hasNext())
        {
            View view=it.next();
            if(view!=null)
            {
                // Each registered view must contain a wedgit_flashlight child, or the next call
                // fails on a null button.
                ImageButton img_flashlight = (ImageButton)view
                                                          .findViewById(R.id.wedgit_flashlight);
                if(isOn)
                    img_flashlight.setBackgroundResource(R.drawable.flashlight_on);
                else
                    img_flashlight.setBackgroundResource(R.drawable.flashlight_off);
            }
            else
            {
                it.remove();
            }
        }

    }
    
    /**
     * mContext must be a Launcher; the menu view is refreshed only if the launcher currently has
     * one.
     */
    private void changeMenuViewFlashLightState(){
        LauncherMenuView sLauncherMenuView = ((Launcher)mContext).getLauncherMenuView();
        if(sLauncherMenuView != null){
            sLauncherMenuView.refreshFlashLightState();
        }
        return ;
    }

		/**
		 * Does nothing while the popup is already showing, so observers and receivers are never
		 * registered twice.
		 */
		public void showPopMore(View parent,Context context) {
		if (pw_parent == null || !pw_parent.isShowing()) {
			mLocationManager = (LocationManager) (context).getSystemService(Context.LOCATION_SERVICE);
			// mGpsMonitor reads mLocationManager, which is assigned on the line above before
			// registration.
			context.getContentResolver().registerContentObserver(
					Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
					false, mGpsMonitor);			
		// initDataState and changeFlashLight read the flashlight flag through sp and editor, so
		// these must be set before either runs.
		sp = context.getSharedPreferences("SP" , Context.MODE_PRIVATE);  // 缓存SP文件
	    editor = sp.edit();
	    
		DisplayMetrics dm = new DisplayMetrics();  
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		//亮度监听
		context.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, mBrightnessModeObserver);
		//亮度调节模式
		context.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true, mBrightnessObserver);
		
		// Must be assigned before registAllBroadcast and observedMobileData, which register
		// through mContext.
		mContext = context;
		registAllBroadcast();
		observedMobileData();
		// Inflated with the launcher rather than the given context.
		parent_lay = LayoutInflater.from(mLauncher).inflate(
				R.layout.fastswitch_more, null);
		wedgit_wifi = (ImageButton) parent_lay.findViewById(R.id.wedgit_wifi);
		wedgit_mobile_data = (ImageButton) parent_lay.findViewById(R.id.wedgit_mobile_data);
		wedgit_light = (ImageButton) parent_lay.findViewById(R.id.wedgit_light);
		wedgit_bells = (ImageButton) parent_lay.findViewById(R.id.wedgit_bells);
		wedgit_flashlight = (ImageButton) parent_lay.findViewById(R.id.wedgit_flashlight);
		wedgit_bluetooth = (ImageButton) parent_lay.findViewById(R.id.wedgit_bluetooth);
		wedgit_airplane = (ImageButton) parent_lay.findViewById(R.id.wedgit_airplane);
		wedgit_setting = (ImageButton) parent_lay.findViewById(R.id.wedgit_setting);
		wedgit_gps = (ImageButton) parent_lay.findViewById(R.id.wedgit_gps);
		wedgit_lock = (ImageButton) parent_lay.findViewById(R.id.wedgit_lock);
		
		ll_wifi = (LinearLayout) parent_lay.findViewById(R.id.ll_wifi);
		ll_mobile_data = (LinearLayout) parent_lay.findViewById(R.id.ll_mobile_data);
		ll_light = (LinearLayout) parent_lay.findViewById(R.id.ll_light);
		ll_bell = (LinearLayout) parent_lay.findViewById(R.id.ll_bell);
		ll_flashlight = (LinearLayout) parent_lay.findViewById(R.id.ll_flashlight);
		ll_bluetooth = (LinearLayout) parent_lay.findViewById(R.id.ll_bluetooth);
		ll_airplane = (LinearLayout) parent_lay.findViewById(R.id.ll_airplane);
		ll_setting = (LinearLayout) parent_lay.findViewById(R.id.ll_setting);
		ll_gps = (LinearLayout) parent_lay.findViewById(R.id.ll_gps);
		ll_lock = (LinearLayout) parent_lay.findViewById(R.id.ll_lock);
		
		tv_wifi = (TextView) parent_lay.findViewById(R.id.tv_wifi);
		tv_data = (TextView) parent_lay.findViewById(R.id.tv_data);
		tv_light = (TextView) parent_lay.findViewById(R.id.tv_light);
		tv_bell = (TextView) parent_lay.findViewById(R.id.tv_bell);
		tv_flashlight = (TextView) parent_lay.findViewById(R.id.tv_flashlight);
		tv_bluetooth = (TextView) parent_lay.findViewById(R.id.tv_bluetooth);
		tv_airplane = (TextView) parent_lay.findViewById(R.id.tv_airplane);
		tv_setting = (TextView) parent_lay.findViewById(R.id.tv_setting);
		tv_gps = (TextView) parent_lay.findViewById(R.id.tv_gps);
		tv_lock = (TextView) parent_lay.findViewById(R.id.tv_lock);

		// Runs after every view lookup and after sp is set, because it writes to the tiles and
		// reads the flashlight flag.
		initDataState(context);
		ll_wifi.setOnClickListener(this);
		ll_mobile_data.setOnClickListener(this);
		ll_light.setOnClickListener(this);
		ll_bell.setOnClickListener(this);
		ll_flashlight.setOnClickListener(this);
		ll_bluetooth.setOnClickListener(this);
		ll_airplane.setOnClickListener(this);
		ll_setting.setOnClickListener(this);
		ll_gps.setOnClickListener(this);
		ll_lock.setOnClickListener(this);
		
		pw_parent = new PopupWindow(parent_lay, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// A fully transparent background, so the blurred image posted below is what shows behind
		// the tiles.
		ColorDrawable dw = new ColorDrawable(0);
		pw_parent.setBackgroundDrawable(dw);
		// Every way of closing the popup, dms() or the delayed runnable in dismiss(), ends here
		// and unregisters all observers and receivers.
		pw_parent.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				unregisterAll();
			}
		});
		
		// Clickable tile rows take their own touches, so this listener on the root sees only
		// touches outside them and closes the popup; returning false leaves the event unconsumed.
		parent_lay.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				dismiss();
				
				return false;
			}
		});
		
		pw_parent.setAnimationStyle(R.style.popwin_animation_style);

		// A 260 ms fade from fully transparent and a scale from 98% about the centre, played
		// together with the window animation style.
		AnimationSet animationSet = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.98f, 1.0f, 0.98f, 1.0f,
		        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		alphaAnimation.setDuration(260);
		scaleAnimation.setDuration(260);

		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnimation);
		parent_lay.startAnimation(animationSet);

		pw_parent.update();
		pw_parent.showAtLocation(parent, Gravity.CENTER, 0, 0);
		
		// Posted to the launcher handler so the blur is computed and set after showAtLocation has
		// returned.
		mLauncher.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				
				View containerView=parent_lay.findViewById(R.id.layout_fastswitch_more);
				Bitmap background = BitmapUtil.getBluredBackgroundImage(mLauncher);
				containerView.setBackgroundDrawable(new BitmapDrawable(background));
                
            }
		});
	}
}

	 
	/**
	 * 取消弹出的PopupWindow
	 */
	public boolean dismiss() {
		
		// Clears the blurred background at once, then closes the window 50 ms later; returns false
		// when a close was scheduled and true when nothing was showing.
		if(pw_parent != null && pw_parent.isShowing()){
			View containView = parent_lay.findViewById(R.id.layout_fastswitch_more);
			containView.setBackgroundDrawable(new ColorDrawable(0));
			mLauncher.getHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Checked again because dms() or another dismiss() may already have closed the
					// popup during the 50 ms.
					if(pw_parent != null && pw_parent.isShowing()){
			            pw_parent.dismiss();
			            pw_parent = null;
					}
			        
			    }
			},50);
		}else{
			return true;
		}
		
		return false;
	}
	
	/**
	 * The three fixed observers are always unregistered; the others are nulled after
	 * unregistering, so a second call skips them.
	 */
	private void unregisterAll() {
		mContext.getContentResolver().unregisterContentObserver(mGpsMonitor);
		mContext.getContentResolver().unregisterContentObserver(mBrightnessModeObserver);
		mContext.getContentResolver().unregisterContentObserver(mBrightnessObserver);
		if (mObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
		if (mWifiReceiver != null) {
			mContext.unregisterReceiver(mWifiReceiver);
			mWifiReceiver = null;
		}
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * Closes the popup immediately, with the same return values as dismiss().
	 */
	private boolean dms(){
		if(pw_parent != null && pw_parent.isShowing()){
			if(pw_parent != null && pw_parent.isShowing()){
				pw_parent.dismiss();
				pw_parent = null;
			}
		}else{
			return true;
		}
		return false;
	}

    /**
     * The parameter shadows the mContext field; each tile is drawn from the current system state,
     * and the flashlight tile from the saved flag.
     */
    private void initDataState(Context mContext){
        changeMobileDataStatusPic();
        initBell(mContext);
        // 改变Wifi
        
        wedgit_wifi.setImageResource(Util.isWifiEnabled(mLauncher)?R.drawable.popwindow_more_wifi_on:R.drawable.popwindow_more_wifi_off);
        tv_wifi.setTextColor(Util.isWifiEnabled(mLauncher)?Color.WHITE:0xFF9A9B9C);
        
        // 改变亮度
		wedgit_light.setBackgroundResource(initLight(mContext));
        // 改变手电
        wedgit_flashlight.setImageResource(sp.getBoolean("FLASHLIGHT_TAG", false)?R.drawable.popwindow_more_flashlight_on:R.drawable.popwindow_more_flashlight_off);
        tv_flashlight.setTextColor(sp.getBoolean("FLASHLIGHT_TAG", false)?Color.WHITE:0xFF9A9B9C);
        //飞行模式
        wedgit_airplane.setImageResource(Util.getAirplaneMode(mContext)?R.drawable.popwindow_more_airplane_on:R.drawable.popwindow_more_airplane_off);
        tv_airplane.setTextColor(Util.getAirplaneMode(mContext)?Color.WHITE:0xFF9A9B9C);
        //蓝牙
        wedgit_bluetooth.setImageResource(Util.isBluetoothEnable(mContext)?R.drawable.popwindow_more_bluetooth_on:R.drawable.popwindow_more_bluetooth_off);
        tv_bluetooth.setTextColor(Util.isBluetoothEnable(mContext)?Color.WHITE:0xFF9A9B9C);
        //GPS
        wedgit_gps.setImageResource(Util.getGpsStatus(mContext)?R.drawable.popwindow_more_gps_on:R.drawable.popwindow_more_gps_off);
        tv_gps.setTextColor(Util.getGpsStatus(mContext)?Color.WHITE:0xFF9A9B9C);
    }
    
    /**
     * Silent is drawn like normal and stored as normal, so the next bell tap from silent goes to
     * vibrate; any other mode changes neither the icon nor the flag.
     */
    private void initBell(Context ctx){
        int bell = Util.getBellState(ctx);

        if (bell == AudioManager.RINGER_MODE_VIBRATE) {
        	wedgit_bells.setImageResource(R.drawable.popwindow_more_bell_shake_on);
            tv_bell.setTextColor(Color.WHITE);
            flag_bell_state = AudioManager.RINGER_MODE_VIBRATE;
        } else if (bell == AudioManager.RINGER_MODE_NORMAL
                || bell == AudioManager.RINGER_MODE_SILENT) {
        	wedgit_bells.setImageResource(R.drawable.popwindow_more_bell_shake);
            tv_bell.setTextColor(0xFF9A9B9C);
            flag_bell_state = AudioManager.RINGER_MODE_NORMAL;
        }
    }
    /**
     * Unknown states fall back to the middle icon; only state 0 tints the label grey, and other
     * states keep the label colour from the layout.
     */
    private int initLight(Context ctx){
    	int lightState = Util.getScreenBrightness(ctx);
        int lightResId = R.drawable.popwindow_more_light_middle;
        switch (lightState){
            case 0: {
                lightResId = R.drawable.popwindow_more_light_dark;
                tv_light.setTextColor(0xFF9A9B9C);
                break;
            }
            case 1:{
                lightResId = R.drawable.popwindow_more_light_middle;
                break;
            }
            case 2:{
                lightResId = R.drawable.popwindow_more_light_full;
                break;
            }
            case 3:{
                lightResId = R.drawable.popwindow_more_light_auto;
                break;
            }
            default:{
                break;
            }
        }
        return lightResId;
    }

    /**
     * Reads the adapter state when a broadcast arrives instead of using the intent extras.
     */
    private int getBluetoothStatus(){
        int blueState = BluetoothAdapter.getDefaultAdapter().getState();
        return blueState;
    }
    

    
    /**
     * Opens the camera and starts preview only on the first call; later calls return the same
     * shared camera until releaseCamera clears it.
     */
    public static Camera getCamera(){
    	if(camera == null){
    		camera = Camera.open();
            camera.startPreview();
    	}
    	return camera;
    }
        
    public static void releaseCamera(){
    	if(camera != null){
    		camera.release();
    		camera = null;
    	}
    }
    
    /**
     * Watches the secure mobile_data setting, without descendant URIs; unregisterAll removes it.
     */
    private void observedMobileData() {
		mObserver = new MyMobileDataObserver(mContext, new Handler());  
		mContext.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("mobile_data"), false, mObserver); 
	} 

	/**  
     * 注册所有的广播  
     */    
	private void registAllBroadcast() {
		// Wi-Fi and connectivity changes go to one receiver; airplane, ringer and Bluetooth
		// changes go to a second receiver, and both run with the highest filter priority.
		IntentFilter filter = new IntentFilter();
		filter.setPriority(Integer.MAX_VALUE);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mWifiReceiver = new WifiReceiver();
		mContext.registerReceiver(mWifiReceiver, filter); // 注册wifi广播

		mReceiver = new AirBellBroadcastReceiver();
		IntentFilter intentFilterAll = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intentFilterAll.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		intentFilterAll.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilterAll.addAction(BLUETOOTH_ACTION);
		mContext.registerReceiver(mReceiver, intentFilterAll);
	}

    private class WifiReceiver extends BroadcastReceiver{
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		changeWifiStatusBackground(); 
    	}    	
    }
    
    /**
     * The checks are separate ifs, not an else chain, and each action is matched against its own
     * group.
     */
    private class AirBellBroadcastReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)){
                initBell(context);
			}
			if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				wedgit_airplane.setImageResource(Util.getAirplaneMode(context)?R.drawable.popwindow_more_airplane_on:R.drawable.popwindow_more_airplane_off);	
		        tv_airplane.setTextColor(Util.getAirplaneMode(context)?Color.WHITE:0xFF9A9B9C);
			}
			
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    || BLUETOOTH_ACTION.equals(action)) {
                int bluetoothStatus = getBluetoothStatus();
                // Only the final on and off states redraw the tile; turning-on, turning-off and
                // other states are ignored until a later broadcast.
                switch (bluetoothStatus) {
                    case BluetoothAdapter.STATE_ON:

                    	wedgit_bluetooth.setImageResource(Util.isBluetoothEnable(context)?R.drawable.popwindow_more_bluetooth_on:R.drawable.popwindow_more_bluetooth_off);	
                        tv_bluetooth.setTextColor(Color.WHITE);
                        break;

                    case BluetoothAdapter.STATE_OFF:
                    	wedgit_bluetooth.setImageResource(Util.isBluetoothEnable(context)?R.drawable.popwindow_more_bluetooth_on:R.drawable.popwindow_more_bluetooth_off);	
                        tv_bluetooth.setTextColor(0xFF9A9B9C);
                        break;
                    default:
                        break;
                }
                
            }
		}
    	
    }
	/**
	 * Keeps the given context, but the redraw reads through the static launcher.
	 */
	class MyMobileDataObserver extends ContentObserver {   
		  
		Context context;   
		   
		public MyMobileDataObserver(Context context,Handler handler) {   
		 
		  super(handler);   
		 
		  this.context=context;   
		 
		}   
		 
		@Override  
		 
		public void onChange(boolean selfChange) {   
		 
		  super.onChange(selfChange);   
		  changeMobileDataStatusPic();
		}   
	}
	
	/**
	 * Registered in showPopMore and checks only the GPS provider, while initDataState uses
	 * Util.getGpsStatus for the first drawing.
	 */
	private final ContentObserver mGpsMonitor = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			boolean enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			wedgit_gps.setImageResource(enabled ? R.drawable.popwindow_more_gps_on
					: R.drawable.popwindow_more_gps_off);
			tv_gps.setTextColor(enabled ? 0xFFFFFFFF : 0xFF9A9B9C);
		}
	};	
}
