/*
 * Shows a single-row launcher widget with a digit-image clock, the date, the located district and
 * the current weather, all drawn from the active theme. updateTheme inflates the themed layout,
 * and createWeatherView binds it and fills it from values cached in SPUtil before any network
 * reply arrives. Weather requests come from locationCity, the handler, the timer, the receiver and
 * the connectivity callback, and all go through getWeatherInfo. Its LoadWeatherTask fetches a JSON
 * reply, updates the views and caches current_tem and tem_desc for the next build. Attaching
 * registers the broadcast receiver, a repeating timer and the connectivity listener, and detaching
 * undoes them, while the resume flag gates clock updates between the two.
 */
package com.android.launcher.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher.CellLayout;
import com.android.launcher.Launcher;
import com.android.launcher.LauncherAppState;
import com.android.launcher.LauncherApplication;
import com.android.launcher.WeatherDetailActivity;
import com.android.launcher.anim.AnimUtil;
import com.android.launcher.bean.AppInfo;
import com.android.launcher.db.PackageDbUtil;
import com.android.launcher.net.ConnectChangeListener;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.SPUtil;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.Util;
import com.android.launcher.util.WeatherUtil;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WeatherWidgetViewSingleLine extends LinearLayout implements
		View.OnClickListener, ConnectChangeListener.ConnectChangeListenerInterface {
	private static final String TAG = "WeatherWidgetViewSingleLine";
	/**
	 * Root of the themed layout. It is replaced whenever updateTheme succeeds, and every child
	 * lookup goes through it via getViewById.
	 */
	private View weatherSingleLineView;
	private TextView tvDate, tvDateWeek, tvTemperature, tvTemperatureContent,
			tvCity;
	/**
	 * Clock digit images. refreshTimeAndDate sets each one from getTimeImage and leaves ivHour1
	 * blank for single-digit hours.
	 */
	private ImageView ivHour1, ivHour2, ivMinutes1, ivMinutes2, ivDot,
			ivWeather;
	private ThemeUtil themeUtil;
	private Launcher mLauncher;
	private Animation refreshWeatherAnim;
	/**
	 * Created on the constructing thread. refreshTimeAndDate and the theme receiver post work
	 * through it, and locationCity hands it to the application as mLocHandler.
	 */
	private MyHandler mHandler;
    // 更新定时器
    private Timer mRefreshWeatherTimer;
    /**
     * Cancelled and recreated on every attach, since a cancelled Timer or an already scheduled
     * TimerTask cannot be scheduled again.
     */
    private TimerTask mRefreshWeatherTimerTask;
	private LocationClient mLocationClient;
	/**
	 * Maps weather descriptions to theme resource names. It is built in initWeatherIconMap and
	 * read by getWeatherIcon.
	 */
	private Map<String, String> mWeatherIcon;
	private LoadWeatherTask mLoadWeatherTask;
	/**
	 * Weather codes in the order of R.array.weather_name. A code's position here is its index into
	 * that array.
	 */
	private ArrayList<String> weatherIndex = new ArrayList<String>();
	private TimeChangeReceiver mTimeChangeReceiver;
	/**
	 * App list loaded once by listPackages and reused on later clicks.
	 */
	private List<AppInfo> packs;
	/**
	 * Clock app candidates. The list stays null until the first click that needs it, then is
	 * filled once.
	 */
	private ArrayList<String> pagList;
	private LauncherApplication app;
	/**
	 * True between attach, or a theme rebuild, and detach. The clock runnable returns early while
	 * it is false.
	 */
	private boolean resume = true;
	private SettingInfo settingInfo;

	private String city = "";

	private PowerManager pm;

    /**
     * Resource string shown and used for lookups when no district or city is saved.
     */
    private String default_city;

    public WeatherWidgetViewSingleLine(Context context) {
        this(context, null);
    }

	/**
	 * The order matters: updateTheme binds the views first, because locationCity calls
	 * refreshTimeAndDate, which touches tvDate and the digit views.
	 */
	public WeatherWidgetViewSingleLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		app = (LauncherApplication) context.getApplicationContext();
		mLauncher = LauncherAppState.getInstance().getLaunche();
		themeUtil = ThemeUtil.getInstant(getContext());
		mHandler = new MyHandler();
        default_city = getResources().getString(R.string.preference_location_city);
		settingInfo = SettingInfo.getInstance(mLauncher);
		pm = (PowerManager) mLauncher.getSystemService(Context.POWER_SERVICE);
		updateTheme();
		locationCity();
	}

	/**
	 * Binds the views of the freshly inflated themed layout, fills them from cached values, then
	 * adds the layout to this widget. It expects weatherSingleLineView to be set already by
	 * updateTheme.
	 */
	private View createWeatherView() {

		initWeatherIconMap();
		// initWeatherTag appends to weatherIndex on every rebuild. Lookups still work because
		// indexOf returns the first occurrence.
		initWeatherTag();
		tvDate = (TextView)getViewById(R.id.date_txt);
		tvDateWeek = (TextView) getViewById(R.id.date_week_txt);
		tvTemperature = (TextView) getViewById(R.id.temperature_txt);
		tvTemperatureContent = (TextView) getViewById(R.id.temperature_content_txt);
		ivWeather = (ImageView) getViewById(R.id.iv_weather);
		tvCity = (TextView) getViewById(R.id.tv_city);
		getViewById(R.id.weatherLayout).setOnClickListener(this);
		getViewById(R.id.weatherLayout).setOnLongClickListener(mLauncher);
		getViewById(R.id.weatherLayoutBg).setBackgroundDrawable(
				themeUtil.getDrawable(R.drawable.single_weather_bg));
		getViewById(R.id.weather_ll).setOnClickListener(this);
		getViewById(R.id.weather_ll).setOnLongClickListener(mLauncher);
		ImageView locationIv = (ImageView) getViewById(R.id.ic_single_weather_location);
		ivHour1 = (ImageView) getViewById(R.id.time_hour1);
		ivHour2 = (ImageView) getViewById(R.id.time_hour2);
		ivMinutes1 = (ImageView) getViewById(R.id.time_minute1);
		ivMinutes2 = (ImageView) getViewById(R.id.time_minute2);
		ivDot = (ImageView) getViewById(R.id.time_dot);
		ivDot.setImageDrawable(themeUtil
				.getDrawable(R.drawable.singleclock_time_dot));
		locationIv.setImageDrawable(themeUtil
				.getDrawable(R.drawable.single_weather_location_icon));
		refreshWeatherAnim = AnimationUtils.loadAnimation(mLauncher,
				R.anim.refresh_anim);
		LinearInterpolator lin = new LinearInterpolator();
		refreshWeatherAnim.setInterpolator(lin);
		
	    // With a visible week view, the date and the weekday go to two views. Otherwise both share
	    // tvDate, separated by four spaces.
	    if (tvDateWeek != null &&tvDateWeek.getVisibility() == View.VISIBLE) {
	    	tvDate.setText(Util.getCurrentDate(mLauncher));
	    	tvDateWeek.setText(Util.getCurrentWeek());
	    }else{
			tvDate.setText(Util.getCurrentDate(mLauncher) + "    "
					+Util.getCurrentWeek());
	    }
	    
	    // These are cached values from the last successful fetch, so the widget shows something
	    // before the network answers.
	    String cityValue = SPUtil.getInstant(mLauncher)
				.get("location_district", "")
				.toString();
	    if (TextUtils.isEmpty(cityValue)) {
			cityValue = default_city;
		}
		tvCity.setText(cityValue);
		String temperatureValue =SPUtil.getInstant(mLauncher)
				.get("current_tem", "")
				.toString();
		// An empty cache shows 20 with the unit string as a placeholder.
		if (temperatureValue.equals("")) {
			temperatureValue = "20"+getResources().getString(R.string.single_temperature);
		}
		tvTemperature.setText(temperatureValue);
		// The default 阴 covers a missing key, and 晴 covers a key saved as an empty string.
		String temperatureContentVaule = SPUtil.getInstant(mLauncher)
				.get("tem_desc", "阴")
				.toString();
		if (temperatureContentVaule.equals("")) {
			temperatureContentVaule = "晴";
		}
		tvTemperatureContent.setText(temperatureContentVaule);
		// The icon is derived from the shown description text, so it matches tvTemperatureContent.
		ivWeather.setImageDrawable(themeUtil.getDrawableByName(getWeatherIcon(tvTemperatureContent.getText()
				.toString())));
		CellLayout.LayoutParams lp = new CellLayout.LayoutParams(0, 0, 4, 1);

		// The layout becomes a child of this LinearLayout, which is the parent that updateTheme
		// later clears through getParent.
		addView(weatherSingleLineView, lp);
		refreshTimeAndDate();
		return weatherSingleLineView;
	}

	/**
	 * Looks the view up by the id the theme assigns to the same resource name, and falls back to
	 * the app's own id when the themed layout has no such view. It returns null when neither
	 * matches, which the tvDateWeek checks allow for.
	 */
	private View getViewById(int id){
		View v = weatherSingleLineView.findViewById(
				themeUtil.getIdFromLayout(themeUtil.getResNameById(id)));
		
		if(v == null){
			v = weatherSingleLineView.findViewById(id);
		}
		
		return v;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		resume = true;
		try {
			// The null check keeps repeated attaches from registering a second receiver, and
			// detach clears the field again.
			if (mTimeChangeReceiver == null) {
				mTimeChangeReceiver = new TimeChangeReceiver();
				IntentFilter sIntentFilter = new IntentFilter();
				sIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
				sIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
				sIntentFilter.addAction(Intent.ACTION_TIME_TICK);
				sIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				sIntentFilter.addAction(ThemeUtil.ACTION_UPDATE_THEME);
				sIntentFilter.addAction("change_current_city");
				sIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
				sIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
				getContext().registerReceiver(mTimeChangeReceiver, sIntentFilter);
			}
		} catch (Exception e) {
			Log.w(TAG, "onAttachedToWindow", e);
		}
		if ( mRefreshWeatherTimer != null ) {
			mRefreshWeatherTimer.cancel();
			mRefreshWeatherTimer = null;
		}
		if ( mRefreshWeatherTimerTask != null ) {
			mRefreshWeatherTimerTask.cancel();
			mRefreshWeatherTimerTask = null;
		}
		// The task runs on the Timer's own thread. Each run starts a new fetch through
		// getWeatherInfo.
		mRefreshWeatherTimerTask = new TimerTask() {
			@Override
			public void run() {
				getWeatherInfo();
			}
		};
		mRefreshWeatherTimer = new Timer();
		// 立即更新一次，之后每3小时更新
		mRefreshWeatherTimer.schedule(mRefreshWeatherTimerTask, 0, 10800000L);
		// Removal is tried first with any exception swallowed, then the view registers itself,
		// whatever state the listener was in.
		try {
			ConnectChangeListener.getInstance().remove(this);
		} catch (Exception e) {}
		ConnectChangeListener.getInstance().setListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops posted clock updates from touching views after detach. The timer is cancelled but
		// not nulled here; the next attach nulls and replaces both.
		resume = false;
		try {
			if (mTimeChangeReceiver != null) {
				getContext().unregisterReceiver(mTimeChangeReceiver);
				mTimeChangeReceiver = null;
			}
			if ( mRefreshWeatherTimer != null ) {
				mRefreshWeatherTimer.cancel();
			}
			if ( mRefreshWeatherTimerTask != null ) {
				mRefreshWeatherTimerTask.cancel();
			}
		} catch (Exception e) {
			Log.w(TAG, "onDetachedFromWindow", e);
		}
		try {
			ConnectChangeListener.getInstance().remove(this);
		} catch (Exception e) {}
		
	}

	/**
	 * With immediately set, only the visibility changes. Otherwise the change is paired with the
	 * AnimUtil animation built from 0f, 1f and 200.
	 */
	public void show(boolean immediately) {
		setVisibility(View.VISIBLE);
		if (!immediately) {
			startAnimation(AnimUtil.getInstant(getContext()).getApaleAnim(0f,
					1f, 200));
		}
	}

	/**
	 * Mirror of show: it sets INVISIBLE and, unless immediately is set, starts the AnimUtil
	 * animation from 1f to 0f.
	 */
	public void hidden(boolean immediately) {
		setVisibility(View.INVISIBLE);
		if (!immediately) {
			startAnimation(AnimUtil.getInstant(getContext()).getApaleAnim(1f,
					0f, 200));
		}
	}

	/**
	 * Throttled re-location that runs only with the screen on and at least 10800000 ms (three
	 * hours) after the time stored in settingInfo. For example, a last refresh two hours ago does
	 * nothing. The new location reaches the widget only through the application's handler, not
	 * through a return value.
	 */
	private void refreshWeather() {
		if (pm == null) pm = (PowerManager) mLauncher.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();
		long lastRefreshTime = settingInfo.getLastRefreshWeather();
		if (isScreenOn && System.currentTimeMillis()-lastRefreshTime >= 10800000L) {
			if (mLocationClient.isStarted()) {
				mLocationClient.stop();
			}
			mLocationClient.start();
			// The timestamp is saved when the request starts, not when it succeeds, so a failed
			// location still waits another three hours.
			settingInfo.setLastRefreshWeather(System.currentTimeMillis());
		}
	}

	/**
	 * Values are theme resource names, not ids, because getDrawableByName resolves by name. Ranged
	 * descriptions such as 小到中雨 reuse the icon of their lower bound, and 无 shares the icon of 雾.
	 */
	private void initWeatherIconMap() {
		mWeatherIcon = new HashMap<String, String>();
		mWeatherIcon.put("晴", themeUtil.getResNameById(R.drawable.weather_qing));
		mWeatherIcon.put("多云",
				themeUtil.getResNameById(R.drawable.weather_duoyun));
		mWeatherIcon.put("阴", themeUtil.getResNameById(R.drawable.weather_yin));
		mWeatherIcon.put("阵雨",
				themeUtil.getResNameById(R.drawable.weather_zhenyu));
		mWeatherIcon.put("雷阵雨",
				themeUtil.getResNameById(R.drawable.weather_leizhenyu));
		mWeatherIcon
				.put("雷阵雨伴有冰雹",
						themeUtil.getResNameById(R.drawable.weather_leizhenyubingbao));
		mWeatherIcon.put("雨夹雪",
				themeUtil.getResNameById(R.drawable.weather_yujiaxue));
		mWeatherIcon
				.put("小雨", themeUtil.getResNameById(R.drawable.weather_xiaoyu));
		mWeatherIcon
				.put("中雨", themeUtil.getResNameById(R.drawable.weather_zhongyu));
		mWeatherIcon
				.put("大雨", themeUtil.getResNameById(R.drawable.weather_dayu));
		mWeatherIcon
				.put("暴雨", themeUtil.getResNameById(R.drawable.weather_baoyu));
		mWeatherIcon.put("大暴雨",
				themeUtil.getResNameById(R.drawable.weather_dabaoyu));
		mWeatherIcon.put("特大暴雨",
				themeUtil.getResNameById(R.drawable.weather_tedabaoyu));
		mWeatherIcon
				.put("阵雪", themeUtil.getResNameById(R.drawable.weather_zhenxue));
		mWeatherIcon
				.put("小雪", themeUtil.getResNameById(R.drawable.weather_xiaoxue));
		mWeatherIcon
				.put("中雪", themeUtil.getResNameById(R.drawable.weather_zhongxue));
		mWeatherIcon
				.put("大雪", themeUtil.getResNameById(R.drawable.weather_daxue));
		mWeatherIcon
				.put("暴雪", themeUtil.getResNameById(R.drawable.weather_baoxue));
		mWeatherIcon.put("雾", themeUtil.getResNameById(R.drawable.weather_wu));
		mWeatherIcon
				.put("冻雨", themeUtil.getResNameById(R.drawable.weather_dongyu));
		mWeatherIcon.put("沙尘暴",
				themeUtil.getResNameById(R.drawable.weather_shachenbao));
		mWeatherIcon.put("小到中雨",
				themeUtil.getResNameById(R.drawable.weather_xiaoyu));
		mWeatherIcon.put("中到大雨",
				themeUtil.getResNameById(R.drawable.weather_zhongyu));
		mWeatherIcon.put("大到暴雨",
				themeUtil.getResNameById(R.drawable.weather_dayu));
		mWeatherIcon.put("暴雨到大暴雨",
				themeUtil.getResNameById(R.drawable.weather_baoyu));
		mWeatherIcon.put("大暴雨到特大暴雨",
				themeUtil.getResNameById(R.drawable.weather_dabaoyu));
		mWeatherIcon.put("小到中雪",
				themeUtil.getResNameById(R.drawable.weather_xiaoxue));
		mWeatherIcon.put("中到大雪",
				themeUtil.getResNameById(R.drawable.weather_zhongxue));
		mWeatherIcon.put("大到暴雪",
				themeUtil.getResNameById(R.drawable.weather_daxue));

		mWeatherIcon.put("浮尘",
				themeUtil.getResNameById(R.drawable.weather_fuchen));
		mWeatherIcon.put("扬沙",
				themeUtil.getResNameById(R.drawable.weather_yangsha));
		mWeatherIcon.put("强沙尘暴",
				themeUtil.getResNameById(R.drawable.weather_shachenbao));
		mWeatherIcon.put("霾", themeUtil.getResNameById(R.drawable.weather_mai));
		mWeatherIcon.put("无", themeUtil.getResNameById(R.drawable.weather_wu));
	}

	/**
	 * Only the part before 转 picks the icon: 多云转小雨 becomes 多云 and gives the weather_duoyun name.
	 * Empty or unmapped text falls back to the weather_qing name.
	 */
	public String getWeatherIcon(String climate) {
		String weatherRes = themeUtil.getResNameById(R.drawable.weather_qing);
		if (!TextUtils.isEmpty(climate)) {
			String[] ss = new String[] { "晴", "晴" };
			if (climate.contains("转")) {
				climate = climate.split("转")[0];
			}
			if (mWeatherIcon.containsKey(climate)) {
				weatherRes = mWeatherIcon
						.get(climate);
			}
		}
		return weatherRes;
	}

	/**
	 * Hands mHandler to the application as mLocHandler. MyHandler answers MSG_CITY and MSG_ERROR
	 * by reloading the city and the weather.
	 */
	private void locationCity() {
		mLocationClient = app.mLocationClient;
		app.mLocHandler = mHandler;
		refreshTimeAndDate();

		// 配置地址获取
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		String cityValue = SPUtil.getInstant(mLauncher)
				.get("location_district", "")
				.toString();
		// With no saved district, the location client is started and the fetch waits for a handler
		// message. Otherwise the saved location is used right away.
		if (TextUtils.isEmpty(cityValue)) {
			mLocationClient.start();
		} else {
			getWeatherInfo();
		}
	}

	/**
	 * Util.cancelTask is applied to the previous task before a new one is built. A new instance is
	 * needed because an AsyncTask object can be executed only once.
	 */
	private void getWeatherInfo() {
		Util.cancelTask(mLoadWeatherTask, true);
		mLoadWeatherTask = new LoadWeatherTask();
		mLoadWeatherTask.execute();
	}

	/**
	 * Posted to the handler so the work runs on the handler's thread even when the receiver or the
	 * constructor calls it. Every exception, such as one from views a theme lacks, is caught and
	 * printed.
	 */
	private void refreshTimeAndDate() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
				if ( !resume ) return;
				String strDate = Util.getCurrentDate(mLauncher) + "    "
						+ Util.getCurrentWeek();
				// When the week view is visible, tvDate holds only the date, so this comparison
				// never matches and both views are rewritten on each call.
				if (!tvDate.getText().toString()
						.equals(strDate)) {
					if (tvDateWeek != null &&
							tvDateWeek.getVisibility() == View.VISIBLE) {
						tvDate.setText(Util.getCurrentDate(mLauncher));
						tvDateWeek.setText(Util.getCurrentWeek());
					} else {
						tvDate.setText(strDate);
					}
				}
				Calendar sCalendar = Calendar.getInstance();
				int hour = sCalendar.get(Calendar.HOUR_OF_DAY);
				int minutes = sCalendar.get(Calendar.MINUTE);

				// 12-hour conversion: 12 stays 12, 13 becomes 1, and 0 becomes 12.
				if (!DateFormat.is24HourFormat(getContext())) {
					if (hour != 12)
						hour %= 12;
					if (hour == 0)
						hour = 12;
				}
				// A zero tens digit of the hour is drawn as an empty drawable, so 9:05 shows
				// blank, 9, 0, 5. Minutes keep their zero, so 10:07 shows 1, 0, 0, 7.
				if (hour / 10 > 0) {
					ivHour1.setImageDrawable(themeUtil
							.getDrawableByName(getTimeImage(hour / 10)));
				} else {
					ivHour1.setImageDrawable(new BitmapDrawable());
				}
				ivHour2.setImageDrawable(themeUtil
						.getDrawableByName(getTimeImage(hour % 10)));
				ivMinutes1.setImageDrawable(themeUtil
						.getDrawableByName(getTimeImage(minutes / 10)));
				ivMinutes2.setImageDrawable(themeUtil
						.getDrawableByName(getTimeImage(minutes % 10)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Maps one decimal digit to its themed image name. The default branch serves 9, and any value
	 * outside 0..8 also gets the 9 image.
	 */
	private String getTimeImage(int digit) {
		String resNameById;
		switch (Integer.valueOf(digit)) {
		case 0:
			resNameById =themeUtil.getResNameById(R.drawable.singleclock_time_0);
			break;
		case 1:
			resNameById =themeUtil.getResNameById(R.drawable.singleclock_time_1);
			break;
		case 2:
			resNameById =themeUtil.getResNameById(R.drawable.singleclock_time_2);
			break;
		case 3:
			resNameById =themeUtil.getResNameById(R.drawable.singleclock_time_3);
			break;
		case 4:
			resNameById =themeUtil.getResNameById(R.drawable.singleclock_time_4);
			break;
		case 5:
			resNameById =themeUtil.getResNameById(R.drawable.singleclock_time_5);
			break;
		case 6:
			resNameById =themeUtil.getResNameById(R.drawable.singleclock_time_6);
			break;
		case 7:
			resNameById =themeUtil.getResNameById(R.drawable.singleclock_time_7);
			break;
		case 8:
			resNameById =themeUtil.getResNameById(R.drawable.singleclock_time_8);
			break;
		default:
			resNameById =themeUtil.getResNameById(R.drawable.singleclock_time_9);
			break;
		}
		return resNameById;
	}

	@Override
	public void onClick(View v) {
		// The ids are compared through the theme's id lookup, as getViewById found these views.
		if (v.getId() == themeUtil.getIdFromLayout(themeUtil.getResNameById(R.id.weatherLayout))) {
			intoPerSonalClock();
		} else if (v.getId() == themeUtil.getIdFromLayout(themeUtil.getResNameById(R.id.weather_ll))) {
			Intent weatherDetailIntent = new Intent(mLauncher,
					WeatherDetailActivity.class);
			mLauncher.startActivity(weatherDetailIntent);
		}
	}

	/**
	 * Opens a clock through a chain of fallbacks. It tries an intent stored for
	 * com.android.deskclock in PackageDbUtil, then the first system clock app found by
	 * listPackages, then the system date settings. Any exception also ends in date settings,
	 * including an empty candidate list that makes get(0) throw.
	 */
	private void intoPerSonalClock() {
		try {
	      Intent sIntent = PackageDbUtil.getInstance(mLauncher).getIntentWithPkg("com.android.deskclock",null);
		    
			if (sIntent == null) {
				if (pagList == null) {
					pagList = new ArrayList<>();
					listPackages();
				}
				// This local pm shadows the PowerManager field of the same name.
				PackageManager pm = getContext().getPackageManager();
				Intent launchIntent = pm.getLaunchIntentForPackage(pagList.get(0));
				if (launchIntent != null) {
					Log.d("type", launchIntent.getType()+"");
					getContext().startActivity(launchIntent);
				} else {
					Intent settingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
					getContext().startActivity(settingsIntent);
				}
			} else mLauncher.startActivitySafely(sIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent settingsIntent = new Intent(
					Settings.ACTION_DATE_SETTINGS);
			getContext().startActivity(settingsIntent);
		}
	}

	/**
	 * Keeps packages whose name is longer than 11 characters, contains clock, lacks widget and
	 * belongs to a system app. com.android.deskclock passes if it is a system app, while an
	 * 11-character name such as com.x.clock is rejected.
	 */
	private void listPackages() {
		if (packs == null) {
			packs = LauncherAppState.getInstance().getModel().getAllAppList().data;
		}
		int max = packs.size();
		for (int i = 0; i < max; i++) {
			String pname = packs.get(i).componentName.getPackageName();
			if (pname.length() > 11 && pname.indexOf("clock") != -1
					&& pname.indexOf("widget") == -1) {
				// A package whose lookup fails is skipped after its stack trace is printed.
				try {
					PackageInfo pInfo = app.getPackageManager().getPackageInfo(pname, 0);
					if (PackageUtil.isSystemApp(mLauncher,pInfo.packageName)) {
						pagList.add(pname);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Turns a weather code into a name by its position in weatherIndex: 00 gives entry 0 of
	 * R.array.weather_name, and 53 gives entry 32. An empty code gives an empty string. An unknown
	 * code makes indexOf return -1 and the array access throw, which onPostExecute catches.
	 */
	private String getWeather(String index) {
		if (TextUtils.isEmpty(index))
			return "";
		String[] strWeathers = getResources()
				.getStringArray(R.array.weather_name);
		return strWeathers[weatherIndex.indexOf(index)];
	}

	/**
	 * Positions must line up with R.array.weather_name. The codes jump from 31 to 53 and 99, so
	 * after 31 a position no longer equals its numeric code.
	 */
	private void initWeatherTag() {
		weatherIndex.add("00");// 晴
		weatherIndex.add("01");// 多云
		weatherIndex.add("02");// 阴
		weatherIndex.add("03");// 阵雨
		weatherIndex.add("04");// 雷阵雨
		weatherIndex.add("05");// 雷阵雨伴有冰雹
		weatherIndex.add("06");// 雨夹雪
		weatherIndex.add("07");// 小雨
		weatherIndex.add("08");// 中雨
		weatherIndex.add("09");// 大雨
		weatherIndex.add("10");// 暴雨
		weatherIndex.add("11");// 大暴雨
		weatherIndex.add("12");// 特大暴雨
		weatherIndex.add("13");// 阵雪
		weatherIndex.add("14");// 小雪
		weatherIndex.add("15");// 中雪
		weatherIndex.add("16");// 大雪
		weatherIndex.add("17");// 暴雪
		weatherIndex.add("18");// 雾
		weatherIndex.add("19");// 冻雨
		weatherIndex.add("20");// 沙尘暴
		weatherIndex.add("21");// 小到中雨
		weatherIndex.add("22");// 中到大雨
		weatherIndex.add("23");// 大到暴雨
		weatherIndex.add("24");// 暴雨到大暴雨
		weatherIndex.add("25");// 大暴雨到特大暴雨
		weatherIndex.add("26");// 小到中雪
		weatherIndex.add("27");// 中到大雪
		weatherIndex.add("28");// 大到暴雪
		weatherIndex.add("29");// 浮尘
		weatherIndex.add("30");// 扬沙
		weatherIndex.add("31");// 强沙尘暴
		weatherIndex.add("53");// 霾
		weatherIndex.add("99");// 无
	}

	/**
	 * Runs on the thread that built the view. Both messages do the same work, because a failed
	 * location still leaves any earlier saved district, or else default_city.
	 */
	class MyHandler extends Handler {
		public static final int MSG_CITY = 1;
		public static final int MSG_ERROR = 2;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CITY:
				city = SPUtil.getInstant(mLauncher)
						.get("location_district", "")
						.toString();
				if (TextUtils.isEmpty(city)) {
					city = default_city;
				}
				tvCity.setText(city);
				getWeatherInfo();
				break;

			case MSG_ERROR:
				Log.i(TAG, "定位失败");
				city = SPUtil.getInstant(mLauncher)
						.get("location_district", "")
						.toString();
				if (TextUtils.isEmpty(city)) {
					city = default_city;
				}
				tvCity.setText(city);
				getWeatherInfo();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Fetches off the main thread, then displays the result on it. The result is the raw JSON
	 * string or null.
	 */
	class LoadWeatherTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// The defaults apply only when a key is missing. A district or city saved as empty is
			// replaced by default_city, while an empty province is passed on as it is.
			String strDistrict = SPUtil.getInstant(mLauncher).getString(
					"location_district", "海淀区");
			String strProvince = SPUtil.getInstant(mLauncher).getString(
					"location_province", "北京市");
			String strCity = SPUtil.getInstant(mLauncher).getString(
					"location_city", "北京市");
			if (strDistrict.equals("")) {
				strDistrict = default_city;
			}

			if (strCity.equals("")) {
				strCity = default_city;
			}

			// The district, city and province are resolved to an area id, and the reply for that
			// id is returned unparsed.
			String areaid = WeatherUtil.getWeatherAreaId(mLauncher, strDistrict,
					strCity, strProvince);
			return WeatherUtil.getWeater(areaid);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A null result leaves the views and the cache untouched. Otherwise it reads the
				// first entry of f.f1, where fc serves as the temperature and fd is used only when
				// fc is empty.
				if (result != null) {
					JSONObject dayObject = new JSONObject(result)
							.getJSONObject("f").getJSONArray("f1")
							.getJSONObject(0);
					String temperatureDay = dayObject.getString("fc");
					String temperatureNight = dayObject.getString("fd");
					String tempuate;
					if (TextUtils.isEmpty(temperatureDay)) {
						tempuate = temperatureNight;
					} else {
						tempuate = temperatureDay;
					}
					tvTemperature.setText(tempuate
							+ getResources().getString(
									R.string.single_temperature));
					// fa and fb are codes turned into names. For example, 01 and 07 give 多云转小雨,
					// equal codes give one name, and an empty day code gives the night name alone.
					String weatherDay = getWeather(dayObject.getString("fa"));
					String weatherNight = getWeather(dayObject.getString("fb"));
					String s;
					if (TextUtils.isEmpty(weatherDay)) {
						s = weatherNight;
					} else {
						s = weatherDay + "转" + weatherNight;
					}

					if (weatherNight.equals(weatherDay)) {
						s = weatherNight;
					}

					tvTemperatureContent.setText(s);
					ivWeather.setImageDrawable(themeUtil.getDrawableByName(getWeatherIcon(s)));
					// Cached after display so createWeatherView and onConnectChange can use the
					// values. An exception before this point, such as one from an unknown code,
					// leaves the new temperature shown but nothing saved.
					SPUtil.getInstant(mLauncher).save(
							"current_tem",
							tempuate
									+ getResources().getString(
											R.string.single_temperature));
					SPUtil.getInstant(mLauncher).save(
							"tem_desc", s);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registered in onAttachedToWindow and unregistered on detach. It dispatches clock ticks,
	 * theme changes, city changes and screen-on events.
	 */
	class TimeChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_DATE_CHANGED.equals(action)
					|| Intent.ACTION_TIME_CHANGED.equals(action)
					|| Intent.ACTION_TIME_TICK.equals(action)
					|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
				refreshTimeAndDate();
			} else if (ThemeUtil.ACTION_UPDATE_THEME.equals(action)) {
				// The rebuild is posted, so it runs after onReceive returns, on mHandler's thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateTheme();
					}
				});
			} else if ("change_current_city".equals(action)) {
				// Unlike the other paths, this one reads location_city rather than
				// location_district, and falls back to 北京 rather than default_city.
				String city = SPUtil.getInstant(mLauncher)
						.get("location_city", "").toString();
				if (TextUtils.isEmpty(city)) {
					city = "北京";
				}
				tvCity.setText(city);
				getWeatherInfo();

			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// Screen-on re-locates only when the three-hour throttle in refreshWeather allows
				// it; screen-off does nothing.
				refreshWeather();
			}
		}
	}

	/**
	 * On reconnection, the weather is fetched again only if the cache looks empty. Because
	 * tem_desc defaults to 阴, a missing description never counts. Only a missing or empty
	 * current_tem, or a description saved as empty, triggers a fetch.
	 */
	@Override
	public void onConnectChange() {
		if (NetworkStatus.getInstance().isConnected()) {
			Log.i(TAG, "网络状态更改......................");
			String temperatureValue =SPUtil.getInstant(mLauncher)
					.get("current_tem", "")
					.toString();
			String weatherVaule = SPUtil.getInstant(mLauncher)
					.get("tem_desc", "阴")
					.toString();
			if (TextUtils.isEmpty(temperatureValue)
					|| TextUtils.isEmpty(weatherVaule)) {
				getWeatherInfo();
			}
		}
	}
	
	/**
	 * Sets resume so clock updates continue after the rebuild. If the theme supplies the layout,
	 * the old layout's parent is cleared, which removes every child of this widget, and
	 * createWeatherView binds the new one. A null layout keeps the current views.
	 */
	private void updateTheme() {
		resume = true;
		try {
			View weatherViewTheme = themeUtil.getLayout(R.layout.widget_weather_single_line);
			if (weatherViewTheme != null) {
				if (weatherSingleLineView != null && weatherSingleLineView.getParent() != null) {
					((ViewGroup)weatherSingleLineView.getParent()).removeAllViews();
				}
				weatherSingleLineView = weatherViewTheme;
				createWeatherView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
