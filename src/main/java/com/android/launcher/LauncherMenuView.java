/*
 * Builds the launcher's bottom quick-settings menu: toggles for Wi-Fi, Bluetooth, mobile data,
 * ringer and flashlight, brightness and ringer-volume seek bars, and entries for edit mode,
 * wallpaper, search and settings. The integer resource menu_type picks between the grid container
 * and a list layout (value 3), and initStyle and getMainView must agree on that choice.
 * initDataState paints every toggle from current system state at construction and on theme
 * updates. Content observers and broadcast receivers registered in onAttachedToWindow keep the
 * icons and seek bars in sync, and onDetachedFromWindow releases them. Seek bar moves reach Util
 * through two Handlers, and every close goes through hide, which calls Launcher.dismissMenu.
 */
package com.android.launcher;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher.db.PackageDbUtil;
import com.android.launcher.log.Log;
import com.android.launcher.util.PopFastSwitchViewUtil;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.Util;
import com.android.launcher.view.CustomAlertDialogBuilder;
import com.obvivio.launcher.R;

/**
 * Suppresses warnings for the deprecated calls used below: the old Camera API,
 * setBackgroundDrawable, Resources.getDrawable and removeGlobalOnLayoutListener.
 */
@SuppressWarnings("deprecation")
public class LauncherMenuView extends FrameLayout implements View.OnClickListener {
	
	private static final String TAG = "LauncherMenuView";
	
	/**
	 * Upper bound of the brightness seek bar. On release the progress is divided by 255f before it
	 * is saved, so 128 is stored as about 0.502 and 255 as 1.0.
	 */
	public static final int MAX_BRIGHTNESS = 255;
	
	/**
	 * Values of Message.what understood by soundHandler. TAG_BELL carries its volume in arg1,
	 * TAG_MUSIC in arg2, and TAG_CLOCK carries an Integer in obj.
	 */
	protected static final int TAG_BELL = 4;
	protected static final int TAG_MUSIC = 5;
	protected static final int TAG_CLOCK = 6;
	/**
	 * Static, so every instance shares it. It stays -1 until initBell reads a state of 0, 1 or 2.
	 * changeBellStaus moves 1 to 2 and moves 0 or 2 to 1, then passes whatever value remains to
	 * Util.setBellState.
	 */
	public static int bellState = -1;
	/**
	 * Private preferences file "SP". The key FLASHLIGHT_TAG records whether the torch was last
	 * switched on. All writes go through the single editor and are committed.
	 */
	private SharedPreferences sp = null;
	private Editor editor = null;
	private boolean onGoing = false;
	private String flashMode;
	/**
	 * Camera state used by changeFlashLight. The camera comes from PopFastSwitchViewUtil, and
	 * onClick checks it for null to decide whether to show the "too fast" toast.
	 */
	private Parameters parameters;
	private Camera camera;
	/**
	 * Static and overwritten by each constructor, so the most recently built instance decides
	 * which Launcher every instance uses. The constructor's cast requires the context to be a
	 * Launcher.
	 */
	private static Launcher mLauncher;
	
	private TextView menuWifi, menuBluetooth, menuMobileData, menuBells, menuFlashlight, menuLauncherSetting, menuSystemSetting, menuEdit,
			menuTheme;
	private LinearLayout bg_layout_menu_alpha;
	private ImageView menuLightIcon;
	private SeekBar seekbarLight, seekbarBell;
	private LinearLayout menuLightBarBg;
	private TextView listMenuWallpaper, listMenuSearch, listMenuSystemSet, listMenuLauncherSet;
	private RelativeLayout listMenuView;
	private SlidingDrawer sd;
	
	/**
	 * Throttle timestamps in milliseconds. touchTime limits the permission toast to once per 3000
	 * ms, and touchlightTime limits flashlight toggles to once per 2000 ms. Both start at 0, so
	 * the first tap always passes.
	 */
	long touchTime;
	long touchlightTime;
	
	/**
	 * The other two constructors chain here, so init always runs once, before the view is attached
	 * to a window.
	 */
	public LauncherMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLauncher = (Launcher) context;
		init();
	}
	
	public LauncherMenuView(Context context) {
		this(context, null);
	}
	
	public LauncherMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private View menuContainer;
	/**
	 * Y of the ACTION_DOWN that started a drag. A value of 0 means no start point has been
	 * recorded.
	 */
	private float mTouchStartY;
	private int screenHeight;
	/**
	 * The order matters: themeUtil and every view reference must be set before initStyle and
	 * initDataState, because both dereference them. The blurred background can only be built after
	 * the first layout, when the menu has real dimensions.
	 */
	private void init() {
		themeUtil = ThemeUtil.getInstant(getContext());
		sp = mLauncher.getSharedPreferences("SP", Context.MODE_PRIVATE);
		editor = sp.edit();
		screenHeight = mLauncher.getResources().getDisplayMetrics().heightPixels;
		// Inflated with a null parent, so the root's XML layout params are dropped. Explicit
		// bottom-anchored MATCH_PARENT/WRAP_CONTENT params are supplied when the view is added
		// below.
		parentLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_launcher_menu, null);
		bg_layout_menu_alpha = (LinearLayout) parentLayout.findViewById(R.id.bg_layout_menu_alpha);
		menuContainer = parentLayout.findViewById(R.id.layout_menu_container);
		menuLightBarBg = (LinearLayout) parentLayout.findViewById(R.id.menu_light_bar_bg);
		menuWifi = (TextView) parentLayout.findViewById(R.id.menu_wifi);
		menuBluetooth = (TextView) parentLayout.findViewById(R.id.menu_bluetooth);
		menuMobileData = (TextView) parentLayout.findViewById(R.id.menu_mobile_data);
		menuBells = (TextView) parentLayout.findViewById(R.id.menu_bells);
		menuFlashlight = (TextView) parentLayout.findViewById(R.id.menu_flashlight);
		seekbarLight = (SeekBar) parentLayout.findViewById(R.id.menu_seekbar_light);
		seekbarBell = (SeekBar) parentLayout.findViewById(R.id.menu_seekbar_colume);
		menuLauncherSetting = (TextView) parentLayout.findViewById(R.id.menu_launcher_setting);
		menuSystemSetting = (TextView) parentLayout.findViewById(R.id.menu_system_setting);
		menuEdit = (TextView) parentLayout.findViewById(R.id.menu_edit);
		menuTheme = (TextView) parentLayout.findViewById(R.id.menu_theme);
		menuLightIcon = (ImageView) parentLayout.findViewById(R.id.menu_light_icon);
		listMenuView = (RelativeLayout) parentLayout.findViewById(R.id.list_menu_style);
		listMenuWallpaper = (TextView) parentLayout.findViewById(R.id.list_menu_wallpaper);
		listMenuSearch = (TextView) parentLayout.findViewById(R.id.list_menu_search);
		listMenuLauncherSet = (TextView) parentLayout.findViewById(R.id.list_menu_launcher_setting);
		listMenuSystemSet = (TextView) parentLayout.findViewById(R.id.list_menu_system_setting);
		
		initStyle();
		initDataState(mLauncher);
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		fl.gravity = Gravity.BOTTOM;
		addView(parentLayout, fl);
		menuWifi.setOnClickListener(this);
		menuMobileData.setOnClickListener(this);
		menuBells.setOnClickListener(this);
		menuFlashlight.setOnClickListener(this);
		menuBluetooth.setOnClickListener(this);
		
		listMenuView.setOnClickListener(this);
		listMenuWallpaper.setOnClickListener(this);
		listMenuSearch.setOnClickListener(this);
		listMenuLauncherSet.setOnClickListener(this);
		listMenuSystemSet.setOnClickListener(this);
		
		// setLandscapePro declares SettingNotFoundException. If it throws, changeBluetoothPic is
		// skipped for this init, although initDataState has already painted the Bluetooth icon.
		try {
			setLandscapePro();
			changeBluetoothPic();
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		// Brightness uses the 0..255 scale. The bell bar's max and start value come from Util for
		// stream index 1, the same index soundHandler writes to.
		seekbarLight.setMax(MAX_BRIGHTNESS);
		seekbarBell.setMax(Util.getMaxStreamVolume(mLauncher, 1));
		// set progress
		int sysScreenBrightness = (int) Util.getSysScreenBrightness(mLauncher.getContentResolver());
		if (sysScreenBrightness == 0) {// 如果亮度等于0，则显示为1
			seekbarLight.setProgress(1);
		} else {
			seekbarLight.setProgress(sysScreenBrightness);
		}
		seekbarBell.setProgress(Util.getCurrentStreamVolume(mLauncher, 1));
		
		// During a drag, each user move posts the raw progress to popMoreLightHandler, which
		// applies it at once. Only release saves the value, as a 0..1 fraction. Progress set by
		// the brightness observers has fromUser false, so it does not loop back into setLight.
		seekbarLight.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Util.saveBrightness(mLauncher, seekBar.getProgress()/255f);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// what carries the brightness value itself, 0..255, not a message code.
				Message msg = new Message();
				msg.what = progress;
				if (fromUser) {
					popMoreLightHandler.sendMessage(msg);
				}
			}
		});
		// Only user moves are forwarded, so setVolumeProgress calls made while syncing from volume
		// broadcasts do not write the volume back.
		seekbarBell.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					Message msg = new Message();
					msg.what = TAG_BELL;
					msg.arg1 = progress;
					soundHandler.sendMessage(msg);
				}
			}
		});
		
		// These are the same views as menuLauncherSetting, menuSystemSetting, menuEdit and
		// menuTheme, looked up again to attach the click listener.
		parentLayout.findViewById(R.id.menu_launcher_setting).setOnClickListener(this);
		parentLayout.findViewById(R.id.menu_system_setting).setOnClickListener(this);
		parentLayout.findViewById(R.id.menu_edit).setOnClickListener(this);
		parentLayout.findViewById(R.id.menu_theme).setOnClickListener(this);
		
		parentLayout.setFocusableInTouchMode(true);

		// Width and height are 0 before layout, so the blurred background is built on the first
		// global layout. The listener then removes itself, so the bitmap is built only once.
		// mBackground stays null until this runs.
		ViewTreeObserver vto = bg_layout_menu_alpha.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				viewHeight = bg_layout_menu_alpha.getHeight();
				addBluredBackgroundView();
				// The bitmap is sized to the measured width and height of the menu's background
				// layout.
				Bitmap bluredBitmap = BitmapUtil.getBluredBackgroundImage(mLauncher, bg_layout_menu_alpha.getWidth(), bg_layout_menu_alpha.getHeight());
				setBlurBackground(bluredBitmap);
				bg_layout_menu_alpha.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	private View parentLayout;
	private ThemeUtil themeUtil;
	private int viewHeight = 0;
	
	/**
	 * Creates mBackground and places it in layout_blured_background at the menu's current height.
	 * setBlurBackground and setOffsetPixels both dereference mBackground, so they must not be
	 * called before this has run.
	 */
	private void addBluredBackgroundView() {
		mBackground = new View(getContext());
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				bg_layout_menu_alpha.getHeight());
		LinearLayout bluredBgView = (LinearLayout)parentLayout.findViewById(R.id.layout_blured_background);
		bluredBgView.addView(mBackground, fl);
	}

	private View mBackground;

	/**
	 * Shifts the blurred layer up by the view's bottom plus the offset. For example, with a bottom
	 * of 1920 and an offset of -600, translationY is -1320.
	 */
	public void setOffsetPixels(int offsetPixels) {
		mBackground.setTranslationY(-(getBottom() + offsetPixels));
	}

	/**
	 * The bitmap is used only when the theme string menu_is_use_alpha_bg equals "true"; otherwise
	 * the layer is hidden. The params are swapped for LinearLayout params to match the
	 * LinearLayout parent found in addBluredBackgroundView.
	 */
	public void setBlurBackground(Bitmap blurBitmap) {
		if(getIsUseAlphaBg()){
			LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bg_layout_menu_alpha.getHeight());
			mBackground.setLayoutParams(fl);
			mBackground.setBackgroundDrawable(new BitmapDrawable(getResources(), blurBitmap));
			mBackground.setVisibility(View.VISIBLE);
		}else{
			mBackground.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Uses the same menu_type test as initStyle, so callers receive whichever layout is visible.
	 */
	public View getMainView(){
		return getResources().getInteger(R.integer.menu_type) == 3 ? listMenuView : bg_layout_menu_alpha;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mLauncher.getContentResolver().registerContentObserver(
        		Settings.System.getUriFor("accelerometer_rotation"), false, rotationObserver);
		
		// 两个监听亮度的observer
		mLauncher.getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, mBrightnessModeObserver);
		mLauncher.getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true, mBrightnessObserver);
		
		registAllBroadcast();
		mMobileDataObserver = new MyMobileDataObserver(mLauncher, new Handler());
		mLauncher.getContentResolver().registerContentObserver(
				Settings.Secure.getUriFor("mobile_data"), false, mMobileDataObserver);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mLauncher.getContentResolver().unregisterContentObserver(mBrightnessModeObserver);
		mLauncher.getContentResolver().unregisterContentObserver(mBrightnessObserver);
		try {
			if(rotationObserver != null){
				mLauncher.getContentResolver().unregisterContentObserver(rotationObserver);
			}
		} catch (Exception e) {}
		try {
			if(mMobileDataObserver != null){
				mLauncher.getContentResolver().unregisterContentObserver(mMobileDataObserver);
			}
		} catch (Exception e) {}
		try {
			if(mWifiReceiver != null){
				mLauncher.unregisterReceiver(mWifiReceiver);
			}
		} catch (Exception e) {}
		try {
			if(mBroadcastReceiver != null){
				mLauncher.unregisterReceiver(mBroadcastReceiver);
			}
		} catch (Exception e) {}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_wifi://点击wifi按钮
			changeWifiStatus();
			break;
		case R.id.menu_bluetooth://蓝牙
			if (Util.isBluetoothEnable(mLauncher)) {
				Util.closeBluetoothEnable(mLauncher);
			} else {
				Util.setBlueToothEnabled(mLauncher);// 打开蓝牙,需权限开启
			}
			break;
		case R.id.menu_mobile_data:
			changeMobileDataStatus();
			break;
		case R.id.menu_bells:
			changeBellStaus();
			break;
		case R.id.menu_flashlight:
			// On devices without a camera flash, an explanation dialog is shown and nothing is
			// toggled.
			if (!mLauncher.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				dialog(R.string.flashlight_dialog_message);
				break;
			}
			// Example: a toggle at t=10000 sets touchlightTime. A tap at 11500 is only 1500 ms
			// later and shows a toast if a camera is held. A tap at 12100 toggles again.
			long currentTime = System.currentTimeMillis();
			if (currentTime - touchlightTime >= 2000) {
				changeFlashLight();// 灯pic 开启关闭闪光灯
				touchlightTime = currentTime;
			} else {
				if (camera != null) {// camera有可能获取不到
					Toast.makeText(mLauncher, R.string.lockView_flashlight, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.menu_edit:
			hide();
			mLauncher.enterEditMode();
			break;
		case R.id.menu_theme:
			// For the theme entry, the wallpaper screen is started before the menu is dismissed;
			// the other entries dismiss first.
			openWallpaper();
			hide();
			break;
		case R.id.menu_launcher_setting:
			hide();
			SettingActivity.actionSetting(mLauncher);
			break;
		case R.id.menu_system_setting:
			hide();
			Util.startSettings(mLauncher);
			break;
		case R.id.list_menu_wallpaper:
			hide();
			WallpaperActivity.actionWallpaperActivity(mLauncher, true);
			break;
		case R.id.list_menu_search:
			hide();
			mLauncher.showSearchView();
			break;
		case R.id.list_menu_launcher_setting:
			hide();
			SettingActivity.actionSetting(mLauncher);
			break;
		case R.id.list_menu_system_setting:
			hide();
			Util.startSettings(mLauncher);
			break;
		default:
			break;
		}
	}
	
	public View getMenuAlphaBgView(){
		return bg_layout_menu_alpha;
	}
	
	public void initStyle(){
		if(getResources().getInteger(R.integer.menu_type) == 3){
			listMenuView.setVisibility(View.VISIBLE);
			menuContainer.setVisibility(View.GONE);
		}else{
			listMenuView.setVisibility(View.GONE);
			menuContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The single close path. Clicks, touches outside the menu and the close-system-dialogs
	 * broadcast all end here.
	 */
	public synchronized void hide() {
		mLauncher.dismissMenu();
	}

	private void openTheme() {
		Intent intent = new Intent(mLauncher, ThemeShopActivity.class);
		mLauncher.startActivity(intent);
	}
	
	private void openWallpaper() {
		WallpaperActivity.actionWallpaperActivity(mLauncher, true);
	}
	
	private void openCamera() {
		try {
			Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
			mLauncher.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			dialog(R.string.camera_dialog_message);
		}
	}

	/**
	 * On API 20 and above, the data-roaming settings screen is opened and nothing is toggled here.
	 * On older releases, turning data off repaints the icon at once; turning it on relies on
	 * MyMobileDataObserver to repaint.
	 */
	private void changeMobileDataStatus() {
		/**20 or > is mobile data start*/
		if(Build.VERSION.SDK_INT >= 20){
			Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
			mLauncher.startActivitySafely(intent);
		}
		else if (Util.getMobileDataStatus(mLauncher)) {
			Util.setMobileDataStatus(mLauncher, false);
			menuMobileData.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_mobiledata),
					null, null);
			menuMobileData.setTextColor(getMenuNormalTextColor());
		} else {
			Util.setMobileDataStatus(mLauncher, true);
		}
	}

	private void changeFlashLight() {
		// The preference is flipped and committed, and the icon refreshed, before the camera is
		// touched. If getCamera yields null, getParameters throws, and the catch shows the
		// permission toast at most once every 3000 ms.
		try {
			camera = PopFastSwitchViewUtil.getCamera();
			if (sp.getBoolean("FLASHLIGHT_TAG", false)) {
				flashMode = Parameters.FLASH_MODE_OFF;
				editor.putBoolean("FLASHLIGHT_TAG", false);
			} else {
				flashMode = Parameters.FLASH_MODE_TORCH;
				editor.putBoolean("FLASHLIGHT_TAG", true);
			}
			editor.commit();
			refreshFlashLightState();
			parameters = camera.getParameters();
			parameters.setFlashMode(flashMode);
			camera.setParameters(parameters);
			
			// Once the torch is off, the camera is released. While it is on, the camera stays open
			// so the torch stays lit.
			if (!sp.getBoolean("FLASHLIGHT_TAG", false)) {// 此时闪光灯是关闭的，所以关闭相机释放
				PopFastSwitchViewUtil.releaseCamera();
			}
            PopFastSwitchViewUtil.setLightBackground(sp.getBoolean("FLASHLIGHT_TAG", false));
			
		} catch (Exception e) {
			e.printStackTrace();
			if (camera == null) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - touchTime >= 3000) {
					Toast.makeText(mLauncher, R.string.open_permission, Integer.MIN_VALUE).show();
					touchTime = currentTime;
				}
			}
		}
	}

	/**
	 * Public so callers outside this view can resync the icon after changing FLASHLIGHT_TAG. The
	 * null guard covers calls before init has found the view.
	 */
	public void refreshFlashLightState() {
		if (menuFlashlight == null) {
			return;
		}
		boolean tag = sp.getBoolean("FLASHLIGHT_TAG", false);
		Drawable imgRes;
		if (tag) {
			imgRes = getDrawable(R.drawable.ic_menu_flashlight_on);
		} else {
			imgRes = getDrawable(R.drawable.ic_menu_flashlight_off);
		}
		menuFlashlight.setCompoundDrawables(null, imgRes, null, null);
		menuFlashlight.setTextColor(tag ? getMenuPressedTextColor() : getMenuNormalTextColor());
	}

	private MyBroadcastReceiver mBroadcastReceiver;
	
	/**
	 * Writes the inverse of the current auto-rotate setting: 1 becomes 0, and 0 or a missing value
	 * becomes 1.
	 */
	private void screenIsOpenRotate(Context context){
		int gravity = Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
		Settings.System.putInt(mLauncher.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, gravity == 1 ? 0 : 1);
	}
	
	private void openClock() {
		try {
			// Looks up a launch intent for the deskclock package through PackageDbUtil and starts
			// it only when one is found. Any failure is only logged.
			Intent sIntent = PackageDbUtil.getInstance(mLauncher).getIntentWithPkg("com.android.deskclock", null);
			if (sIntent != null) {
				mLauncher.startActivity(sIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private WifiReceiver mWifiReceiver;
    /**
     * Registered for SCREEN_BRIGHTNESS. It moves the seek bar to the system value and, when
     * brightness is not automatic, applies that value through Util.setLight.
     */
    private ContentObserver mBrightnessModeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            int sysBrightness = (int) Util.getSysScreenBrightness(mLauncher.getContentResolver());//获取系统的亮度
            boolean context = Util.isAutoBrightness(mLauncher.getContentResolver());
            seekbarLight.setProgress(sysBrightness);
            if (!context) Util.setLight(mLauncher, sysBrightness);
        };
    };

	/**
	 * Registered for SCREEN_BRIGHTNESS_MODE. It only moves the seek bar to the current system
	 * brightness.
	 */
	ContentObserver mBrightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            boolean context = Util.isAutoBrightness(mLauncher.getContentResolver());
            int sysBrightness = (int) Util.getSysScreenBrightness(mLauncher.getContentResolver());//获取系统的亮度
            seekbarLight.setProgress(sysBrightness);
        };
    };
    
	/**
	 * Re-runs setLandscapePro whenever the accelerometer_rotation setting changes.
	 */
	ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            try {
            	setLandscapePro();
            } catch (SettingNotFoundException e) {
            	e.printStackTrace();
            }
        };
    };
	
	private MyMobileDataObserver mMobileDataObserver;
	/**
	 * Bound to the looper of the thread that built the view. It receives the raw 0..255 brightness
	 * in what.
	 */
	private Handler popMoreLightHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Util.setLight(mLauncher, msg.what);
		}
	};

	/**
	 * Repaints the mobile-data icon whenever the secure "mobile_data" setting changes.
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
            changeMobileDataStatusPic();
        }
    }
	
    /**
     * Registered for connectivity and Wi-Fi state changes. Each change repaints the Wi-Fi icon
     * from the current state.
     */
    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	changeWifiStatusBackground();
        }
    }
	
	/**
	 * Modal message dialog with a single OK button that dismisses it.
	 */
	protected void dialog(int msg) {
		Dialog builder = new CustomAlertDialogBuilder(mLauncher).setTitle(R.string.dialog_title)
				.setMessage(msg).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		builder.show();
	}
	
	private void setLandscapePro() throws SettingNotFoundException{
	}
	
	/**
	 * Requests Wi-Fi on for any state other than WIFI_STATE_ENABLED, including enabling, disabling
	 * and unknown, and requests it off only when it is fully enabled.
	 */
	private void changeWifiStatus() {
		boolean z = Util.getWifiState(mLauncher) != WifiManager.WIFI_STATE_ENABLED;
		Util.setWifiOpenState(mLauncher, z);
	}

	private void changeWifiStatusBackground() {
		boolean wifiState = Util.isWifiEnabled(mLauncher);
		Drawable wifiIcon;
		if (wifiState) {
			wifiIcon = getDrawable(R.drawable.ic_menu_wifi_on);
		} else {
			wifiIcon = getDrawable(R.drawable.ic_menu_wifi);
		}
		
		menuWifi.setCompoundDrawables(null, wifiIcon, null, null);
		menuWifi.setTextColor(wifiState ? getMenuPressedTextColor() : getMenuNormalTextColor());
	}
	
	/** 改变移动网络状态图标的时候，先判断当前状态 */
	private void changeMobileDataStatusPic() {
		// The guard allows this to be called before init has found the view.
		if (menuMobileData != null) {
			if (Util.getMobileDataStatus(mLauncher)) {// 打开状态
				menuMobileData.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_mobiledata_on), null,
            					null);
				menuMobileData.setTextColor(getMenuPressedTextColor());
			} else {
				menuMobileData.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_mobiledata), null,
            					null);
				menuMobileData.setTextColor(getMenuNormalTextColor());
			}
		}
	}
	
	/**
	 * Repaints the bell and persists the new state. With bellState at -1 the icon is unchanged and
	 * -1 is passed to Util.setBellState.
	 */
	private void changeBellStaus() {
		if (menuBells != null) {
			if (bellState == 1) {
				menuBells.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_bell), null, null);
				menuBells.setTextColor(getMenuNormalTextColor());
				bellState = 2;
			} else if (bellState == 2 || bellState == 0) {
				menuBells.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_bell_on), null, null);
				menuBells.setTextColor(getMenuPressedTextColor());
				bellState = 1;
			}
			Util.setBellState(mLauncher, bellState);
		}
	}
	
	private void changeBluetoothPic(){
		if (menuBluetooth != null){
			setBluetoothBG(mLauncher);
		}
	}
	
	// a tap above the menu or a vertical drag of more than 1/20 of the screen closes the menu
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchStartY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			mTouchStartY = 0;
			// A release above the top edge of menuContainer counts as a tap outside the menu.
			if (event.getY() < menuContainer.getY()) {
				hide();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no recorded start, such as after a close or when down landed at y=0,
			// re-arms the start point instead of measuring.
			if (mTouchStartY == 0) {
				mTouchStartY = event.getY();
			} else if (Math.abs((event.getY() - mTouchStartY)) > getResources().getDisplayMetrics().heightPixels/ 20) {
				hide();
				mTouchStartY = 0;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Repaints every toggle and every theme-dependent drawable and colour. It is called from init
	 * and from updateTheme, so a theme change is applied by running it again.
	 */
	private void initDataState(Context context) {
		
		changeWifiStatusBackground();
		changeMobileDataStatusPic();
		initBell(context);
		refreshFlashLightState();
		setBluetoothBG(context);
		
		initSeekbarLight();
		initBottomMenuIcon();
		initBackground();
		
		invalidate();
	}
	
	/**
	 * Any value other than the exact string "true" counts as false.
	 */
	public boolean getIsUseAlphaBg(){
		return themeUtil.getString(R.string.menu_is_use_alpha_bg).equals("true");
	}
	
	private void initBackground(){
		
		menuLightIcon.setImageDrawable(getDrawable(R.drawable.ic_menu_light));
		menuLightBarBg.setBackgroundDrawable(getDrawable(R.drawable.bg_menu_light_bar));
		bg_layout_menu_alpha.setBackgroundColor(themeUtil.getColor(R.color.bg_launcher_menu)); 
		menuContainer.setBackgroundDrawable(getDrawable(R.drawable.bg_launcher_menu_main));
		
		menuEdit.setTextColor(themeUtil.getColor(R.color.text_menu_bottom));
		menuTheme.setTextColor(themeUtil.getColor(R.color.text_menu_bottom));
		menuLauncherSetting.setTextColor(themeUtil.getColor(R.color.text_menu_bottom));
		menuSystemSetting.setTextColor(themeUtil.getColor(R.color.text_menu_bottom));
		
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		fl.gravity = Gravity.BOTTOM;
		// Re-applies bottom gravity so the background layout stays anchored to the bottom after a
		// theme refresh.
		bg_layout_menu_alpha.setLayoutParams(fl);
	}
	
	/**
	 * The old progress drawable's bounds are copied onto the new one, because the getDrawable
	 * helper sizes drawables to their minimum size, not to the seek bar's track.
	 */
	private void initSeekbarLight(){
		seekbarLight.setThumb(getDrawable(R.drawable.seekbar_thumb_launchermenu));
		Drawable seekProgressDrawable = getDrawable(R.drawable.seekbar_progress_launchermenu);
		Rect bounds = seekbarLight.getProgressDrawable().getBounds();
		seekbarLight.setProgressDrawable(seekProgressDrawable);
		seekbarLight.getProgressDrawable().setBounds(bounds);
	}
	
	private void initBottomMenuIcon(){
		menuSystemSetting.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_system_settings), null, null);
		menuLauncherSetting.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_launcher_settings), null, null);
		menuEdit.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_edit), null, null);
		menuTheme.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_theme), null, null);
	}

	/**
	 * Reads the adapter state fresh on every call, so it is correct both at init and on
	 * ACTION_STATE_CHANGED.
	 */
	private void setBluetoothBG(Context context) {
		boolean isBlueEnalbe = Util.isBluetoothEnable(context);
		Drawable bluetoothIcon;
		if (isBlueEnalbe) {
			bluetoothIcon = getDrawable(R.drawable.ic_menu_bluetooth_on);
		} else {
			bluetoothIcon = getDrawable(R.drawable.ic_menu_bluetooth);
		}
		
		menuBluetooth.setCompoundDrawables(null, bluetoothIcon, null, null);
		menuBluetooth.setTextColor(isBlueEnalbe ? getMenuPressedTextColor() : getMenuNormalTextColor());
	}
	
	/**
	 * Syncs the volume bar first. A state of 0 or 2 shows the off icon and stores 2, and 1 shows
	 * the on icon. Any other state leaves the icon and bellState as they were.
	 */
	private void initBell(Context context) {
		setVolumeProgress();
		int state = Util.getBellState(context);
		if (state == 2 || state == 0) { // 先判断模式，再设置状态
			menuBells.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_bell_off), null, null);
			menuBells.setTextColor(getMenuNormalTextColor());
			bellState = 2;
		} else if (state == 1) {
			menuBells.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_bell_on), null, null);
			menuBells.setTextColor(getMenuPressedTextColor());
			bellState = 1;
		}
	}

	/**
	 * Volume changes arrive here as messages posted from the seek bar listener on this view's
	 * thread.
	 */
	private Handler soundHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TAG_BELL:
					// Sets stream 1 to the absolute progress. Progress 0 shows ic_menu_bell_on;
					// any other value shows ic_menu_bell_off.
					int progress = msg.arg1;
					int currentProgress = progress + Util.getCurrentStreamVolume(mLauncher, 1);
					Util.setStreamVolume(mLauncher, progress, 1);
					if (progress == 0) {
						menuBells.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_bell_on), null, null);
					} else {
						menuBells.setCompoundDrawables(null, getDrawable(R.drawable.ic_menu_bell_off), null, null);
					}
					break;
				case TAG_MUSIC:
					// Music and clock messages add their value to the current volume. For example,
					// a current volume of 5 plus arg2 of 2 sets the volume to 7. TAG_CLOCK unboxes
					// obj, so it needs a non-null Integer.
					int progress_music = msg.arg2;
					int currentProgress_music = progress_music + Util.getCurrentStreamVolume(mLauncher, 2);
					Util.setStreamVolume(mLauncher, currentProgress_music, 2);
					break;
				case TAG_CLOCK:
					int progress_clock = (Integer) msg.obj;
					int currentProgress_clock = progress_clock + Util.getCurrentStreamVolume(mLauncher, 3);
					Util.setStreamVolume(mLauncher, currentProgress_clock, 3);
					break;
				default:
					break;
			}
		}
	};

	private void setVolumeProgress() {
		// set volume state
		seekbarBell.setProgress(Util.getCurrentStreamVolume(mLauncher, 1));
	}
	
	/**
	 * Called on every attach; both receivers are replaced each time and unregistered on detach.
	 * Both filters are given the maximum priority.
	 */
	private void registAllBroadcast() {
        // 注册wifi状态的监听
        IntentFilter intentFilterWifi = new IntentFilter();
        intentFilterWifi.setPriority(Integer.MAX_VALUE);
        intentFilterWifi.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilterWifi.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiReceiver = new WifiReceiver();
		mLauncher.registerReceiver(mWifiReceiver, intentFilterWifi);
        mBroadcastReceiver = new MyBroadcastReceiver();
		
        IntentFilter intentFilterAll = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intentFilterAll.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        intentFilterAll.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilterAll.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilterAll.addAction("android.media.VOLUME_CHANGED_ACTION");
        intentFilterAll.setPriority(Integer.MAX_VALUE);
        intentFilterAll.addAction(ThemeUtil.ACTION_UPDATE_THEME);
        mLauncher.registerReceiver(mBroadcastReceiver, intentFilterAll);  
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringer-mode and volume changes both re-run initBell, which resyncs the volume bar
			// and the bell icon. Close-system-dialogs hides the menu.
			String action = intent.getAction();
			Log.d(TAG, "onReceive action="+action);
			if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
				initBell(context);
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				setBluetoothBG(mLauncher);
			} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				hide();
			} else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
				initBell(context);
			} else if (intent.getAction().equals(ThemeUtil.ACTION_UPDATE_THEME)) {
				updateTheme();
			}
		}
	}
	
	/**
	 * Any exception during the repaint is ignored, so the menu can be left partly repainted.
	 */
	private void updateTheme() {
		try {
			initDataState(mLauncher);
		} catch (Exception e) {}
	}
	
	/**
	 * Theme drawables take precedence over the app's own resources. Bounds must be set because
	 * setCompoundDrawables draws with the drawable's existing bounds; without them the icons would
	 * have no size.
	 */
	private Drawable getDrawable(int id){
		Drawable drawable = themeUtil.getDrawable(id);
		if(drawable == null){
			drawable = getResources().getDrawable(id);
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		return drawable;
	}
	
	/**
	 * Text colour for toggles that are off. getMenuPressedTextColor supplies the colour for
	 * toggles that are on.
	 */
	private int getMenuNormalTextColor(){
		int textColor = themeUtil.getColor(R.color.color_text_menu);
		return textColor;
	}
	
	private int getMenuPressedTextColor(){
		int textColor = themeUtil.getColor(R.color.text_menu_pressed);
		return textColor;
	}
}
