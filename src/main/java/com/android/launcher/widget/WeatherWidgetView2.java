/*
 * Shows the current date, time, district and today's weather inside the launcher, and opens the
 * clock, weather details or a refresh on tap. Construction builds the view from cached SPUtil
 * values, then either starts the location client (no stored district) or loads weather at once.
 * Location outcomes reach MyHandler, which calls getWeatherInfo; LoadWeatherTask then fetches
 * weather JSON, turns numeric codes into names through weatherIndex, and turns names into icons
 * through mWeatherIcon. While attached, a broadcast receiver, a three-hour Timer and the network
 * listener trigger refreshes, and detaching stops them.
 */
package com.android.launcher.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WeatherWidgetView2 extends LinearLayout implements
		View.OnClickListener, ConnectChangeListener.ConnectChangeListenerInterface {
	private static final String TAG = "WeatherWidgetView2";

	// 天气图标Map
	private Map<String, Integer> mWeatherIcon;

	/**
	 * Weather codes in the order of R.array.weather_name: getWeather relies on the i-th code here
	 * pairing with the i-th name in that array, so both must change together.
	 */
	private final ArrayList<String> weatherIndex = new ArrayList<String>();

	// 天气内容
	private TextView city_txt;
	private TextView date_txt;
	private TextView time_txt;
	private TextView temperature_txt;
	private TextView temperature_content_txt;
	// 天气状态图标
	private ImageView temperature_view;
	// 位置图标
	private ImageView location_view;
	private ImageView refresh_weather;
	// 全部应用列表
	private List<AppInfo> packs;

	// 刷新天气
	private Animation refreshWeatherAnim;

	private PowerManager pm;

	// 闹钟应用包名集合
	private ArrayList<String> pagList;

	// 广播接收器
	private TimeChangeReceiver mTimeChangeReceiver;

	private MyHandler mHandler;

	// 定位
	private LocationClient mLocationClient;

	// 更新天气的定时器
	private TimerTask mRefreshWeatherTimerTask;
	private Timer mRefreshWeatherTimer;

	/**
	 * Set on attach and cleared on detach; refreshTimeAndDate's posted runnable checks it, so time
	 * and date stop updating while the view is detached.
	 */
	private boolean resume = true;

	/**
	 * Only a scratch value for the city label, written by the receiver and by MyHandler; the
	 * weather lookup reads SPUtil directly rather than this field.
	 */
	private String city = "";

	/**
	 * Language-specific fallback name, used wherever the stored district or city is empty.
	 */
	private String default_city;

	// 更新天气的线程
	private LoadWeatherTask mLoadWeatherTask;

	private Launcher mLauncher;

	private ThemeUtil themeUtil;

	private LauncherApplication app;

	private SettingInfo settingInfo;

	/**
	 * Order matters: createWeatherView must assign the text views before locationCity, because
	 * locationCity posts a time refresh and may start a load that writes into them.
	 */
	public WeatherWidgetView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.app = (LauncherApplication) context.getApplicationContext();
		this.mLauncher = LauncherAppState.getInstance().getLaunche();
		this.themeUtil = ThemeUtil.getInstant(getContext());

		this.default_city = getResources().getString(
				R.string.preference_location_city);
		this.settingInfo = SettingInfo.getInstance(mLauncher);

		this.pm = (PowerManager) mLauncher
				.getSystemService(Context.POWER_SERVICE);

		createWeatherView();

		locationCity();

	}

	public WeatherWidgetView2(Context context) {
		this(context, null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Re-enables the time and date updates that onDetachedFromWindow turned off.
		resume = true;

		// The null check keeps a second attach from registering a second receiver;
		// onDetachedFromWindow unregisters it and resets it to null.
		if (null == mTimeChangeReceiver) {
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

		mRefreshWeatherTimerTask = new TimerTask() {
			@Override
			public void run() {
				getWeatherInfo();
			}
		};
		// A new Timer is made on every attach, and detaching cancels it. With a delay of 0, every
		// attach loads weather at once, then again every 10800000 ms, which is 3 h.
		mRefreshWeatherTimer = new Timer();
		// 立即刷新一次，之后每3小时刷新
		mRefreshWeatherTimer.schedule(mRefreshWeatherTimerTask,
				0L,
				10800000L);

		// Drops any earlier registration of this view before adding it again. The exception from
		// remove is ignored because there may be nothing to remove.
		try {
			ConnectChangeListener.getInstance().remove(this);
		} catch (Exception e) {
		}

		ConnectChangeListener.getInstance().setListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Any time-refresh runnable still queued on mHandler now does nothing.
		resume = false;

		try {
			if (mTimeChangeReceiver != null) {
				getContext().unregisterReceiver(mTimeChangeReceiver);
				mTimeChangeReceiver = null;
			}

			if (mRefreshWeatherTimer != null) {
				mRefreshWeatherTimer.cancel();
			}
			if (mRefreshWeatherTimerTask != null) {
				mRefreshWeatherTimerTask.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			ConnectChangeListener.getInstance().remove(this);
		} catch (Exception e) {
		}

	}

	// 亮屏时若距上次刷新已超过3小时则重新定位刷新天气
	private void refreshWeather() {
		if (pm == null) {
			pm = (PowerManager) mLauncher
					.getSystemService(Context.POWER_SERVICE);
		}
		boolean isScreenOn = pm.isScreenOn();
		long time = settingInfo.getLastRefreshWeather();

		if (isScreenOn) {
			long time2 = System.currentTimeMillis() - time;
			if (time2 >= 10800000L) {
				// Stopping first makes start() begin a fresh request even when the client is
				// already running.
				if (mLocationClient.isStarted()) {
					mLocationClient.stop();
				}
				mLocationClient.start();
				settingInfo
						.setLastRefreshWeather(System.currentTimeMillis());
			}
		}
	}

	// 初始化天气组件部分
	private View createWeatherView() {
		initWeatherIconMap();
		initWeatherTag();
		// 加载布局
		View weatherView = LayoutInflater.from(getContext()).inflate(
				R.layout.widget_weather_view2, null);

		View time_layout = weatherView.findViewById(R.id.time_layout);
		View weather_layout = weatherView.findViewById(R.id.weather_layout);

		// 日期、时间
		date_txt = (TextView) weatherView.findViewById(R.id.date_txt);
		time_txt = (TextView) weatherView.findViewById(R.id.time_txt);
		city_txt = (TextView) weatherView.findViewById(R.id.city_txt);
		// 计时、天气布局
		time_layout.setOnClickListener(this);
		weather_layout.setOnClickListener(this);
		time_layout.setOnLongClickListener(LauncherAppState.getInstance()
				.getLaunche());
		weather_layout.setOnLongClickListener(LauncherAppState.getInstance()
				.getLaunche());

		temperature_txt = (TextView) weatherView
				.findViewById(R.id.temperature_txt);
		temperature_content_txt = (TextView) weatherView
				.findViewById(R.id.temperature_content_txt);
		temperature_view = (ImageView) weatherView
				.findViewById(R.id.temperature_view);
		refresh_weather = (ImageView) weatherView
				.findViewById(R.id.refresh_weather);
		location_view = (ImageView) weatherView.findViewById(R.id.location_view);

		// 刷新动画
		refreshWeatherAnim = AnimationUtils.loadAnimation(mLauncher,
				R.anim.refresh_anim);
		LinearInterpolator lin = new LinearInterpolator();
		refreshWeatherAnim.setInterpolator(lin);

		date_txt.setText(new StringBuilder(String.valueOf(Util.getCurrentDate(mLauncher)))
				.append("    ").append(Util.getCurrentWeek()).toString());
		time_txt.setText(Util.getCurrentTime());

		// 如果定位城市名为空则使用语言包中的默认城市名
		String cityValue = SPUtil.getInstant(mLauncher).getString(
				"location_district", "");
		if (TextUtils.isEmpty(cityValue)) {
			cityValue = default_city;
		}
		city_txt.setText(cityValue);

		String temperatureValue = SPUtil.getInstant(mLauncher)
				.get("now_tem", "").toString();
		// With nothing cached, a placeholder range plus the unit string is shown until the first
		// load succeeds.
		if (temperatureValue.equals("")) {
			temperatureValue = "20~8"
					+ getResources().getString(R.string.temperature);
		}
		temperature_txt.setText(temperatureValue);

		// A missing key gives "阴", while a stored empty string becomes "晴", so the two cases show
		// different placeholders.
		String temperatureContentVaule = SPUtil.getInstant(mLauncher)
				.get("tem_desc", "阴").toString();

		if (temperatureContentVaule.equals("")) {
			temperatureContentVaule = "晴";
		}

		temperature_content_txt.setText(temperatureContentVaule);

		temperature_view.setImageDrawable(themeUtil
				.getDrawable(getWeatherIcon(temperature_content_txt.getText()
						.toString())));
		refresh_weather.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (refreshWeatherAnim != null) {
					v.startAnimation(refreshWeatherAnim);
				}
				getWeatherInfo();
			}
		});

		// Taps on the refresh icon are handled by the R.id.refresh_weather case in onClick.
		refresh_weather.setOnClickListener(this);
		CellLayout.LayoutParams lp = new CellLayout.LayoutParams(0, 0, 4, 2);

		addView(weatherView, lp);

		updateTheme();
		return weatherView;
	}

	/**
	 * Keys are the weather names from R.array.weather_name as shown in the widget. Range forms
	 * such as "小到中雨" reuse the icon of their lower bound, and "无" reuses the fog icon.
	 */
	private void initWeatherIconMap() {
		mWeatherIcon = new HashMap<String, Integer>();
		mWeatherIcon.put("晴",
				R.drawable.weather_qing);
		mWeatherIcon.put("多云",
				R.drawable.weather_duoyun);
		mWeatherIcon.put("阴",
				R.drawable.weather_yin);
		mWeatherIcon.put("阵雨",
				R.drawable.weather_zhenyu);
		mWeatherIcon.put("雷阵雨",
				R.drawable.weather_leizhenyu);
		mWeatherIcon.put(
				"雷阵雨伴有冰雹",
				R.drawable.weather_leizhenyubingbao);
		mWeatherIcon.put("雨夹雪",
				R.drawable.weather_yujiaxue);
		mWeatherIcon.put("小雨",
				R.drawable.weather_xiaoyu);
		mWeatherIcon.put("中雨",
				R.drawable.weather_zhongyu);
		mWeatherIcon.put("大雨",
				R.drawable.weather_dayu);
		mWeatherIcon.put("暴雨",
				R.drawable.weather_baoyu);
		mWeatherIcon.put("大暴雨",
				R.drawable.weather_dabaoyu);
		mWeatherIcon.put("特大暴雨",
				R.drawable.weather_tedabaoyu);
		mWeatherIcon.put("阵雪",
				R.drawable.weather_zhenxue);
		mWeatherIcon.put("小雪",
				R.drawable.weather_xiaoxue);
		mWeatherIcon.put("中雪",
				R.drawable.weather_zhongxue);
		mWeatherIcon.put("大雪",
				R.drawable.weather_daxue);
		mWeatherIcon.put("暴雪",
				R.drawable.weather_baoxue);
		mWeatherIcon.put("雾",
				R.drawable.weather_wu);
		mWeatherIcon.put("冻雨",
				R.drawable.weather_dongyu);
		mWeatherIcon.put("沙尘暴",
				R.drawable.weather_shachenbao);
		mWeatherIcon.put(
				"小到中雨",
				R.drawable.weather_xiaoyu);
		mWeatherIcon.put(
				"中到大雨",
				R.drawable.weather_zhongyu);
		mWeatherIcon
				.put("大到暴雨",
						R.drawable.weather_dayu);
		mWeatherIcon.put(
				"暴雨到大暴雨",
				R.drawable.weather_baoyu);
		mWeatherIcon.put(
				"大暴雨到特大暴雨",
				R.drawable.weather_dabaoyu);
		mWeatherIcon.put(
				"小到中雪",
				R.drawable.weather_xiaoxue);
		mWeatherIcon.put(
				"中到大雪",
				R.drawable.weather_zhongxue);
		mWeatherIcon.put("大到暴雪",
				R.drawable.weather_daxue);
		mWeatherIcon.put("浮尘",
				R.drawable.weather_fuchen);
		mWeatherIcon.put("扬沙",
				R.drawable.weather_yangsha);
		mWeatherIcon.put("强沙尘暴",
				R.drawable.weather_shachenbao);
		mWeatherIcon.put("霾",
				R.drawable.weather_mai);
		mWeatherIcon
				.put("无", R.drawable.weather_wu);
	}

	/**
	 * Falls back to the sunny icon for empty or unknown text. Example: "小雨转中雨" splits at "转",
	 * keeps "小雨" and returns weather_xiaoyu, so a day-to-night change always shows the daytime
	 * icon.
	 */
	public int getWeatherIcon(String climate) {
		int weatherRes = R.drawable.weather_qing;
		if (!TextUtils.isEmpty(climate)) {
			String[] ss = new String[] { "晴", "晴" };
			// "A转B"形式只取前半部分
			if (climate.contains("转")) {
				ss = climate.split("转");
				climate = ss[0];
			}
			if (mWeatherIcon.containsKey(climate)) {
				weatherRes = mWeatherIcon.get(climate);
			}
		}
		return weatherRes;
	}

	// 定位
	private void locationCity() {
		// mHandler must exist before refreshTimeAndDate, which posts through it. Giving the
		// handler to the application object lets code outside this view send it MSG_CITY and
		// MSG_ERROR.
		this.mLocationClient = app.mLocationClient;
		this.mHandler = new MyHandler();
		app.mLocHandler = mHandler;
		refreshTimeAndDate();
		LocationClientOption option = new LocationClientOption();

		// Asks for address data in the bd09ll coordinate type. The stored district, city and
		// province read by LoadWeatherTask come from such results.
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);

		String cityValue = SPUtil.getInstant(mLauncher)
				.get("location_district", "").toString();
		// With no stored district, weather waits for a location outcome. Otherwise cached location
		// data is enough to load weather right away.
		if (TextUtils.isEmpty(cityValue)) {
			mLocationClient.start();
		} else {
			getWeatherInfo();
		}
	}

	/**
	 * 获取天气预报信息，并更新界面
	 */
	private void getWeatherInfo() {

		// Hands the earlier task, if any, to Util.cancelTask before replacing it, so the field
		// always refers to the newest load.
		Util.cancelTask(mLoadWeatherTask, true);
		mLoadWeatherTask = new LoadWeatherTask();
		mLoadWeatherTask.execute();
	}

	// 刷新日期、时间
	private void refreshTimeAndDate() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (resume) {
					// Each text is set only when it differs, so the per-minute ACTION_TIME_TICK
					// usually changes just the time.
					if (!time_txt.getText().toString()
							.equals(Util.getCurrentTime())) {
						time_txt.setText(Util.getCurrentTime());
					}

					String strDate = new StringBuilder(String.valueOf(Util
							.getCurrentDate(mLauncher))).append("    ").append(
							Util.getCurrentWeek()).toString();
					if (!date_txt.getText().toString().equals(strDate)) {
						date_txt.setText(strDate);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time_layout:
			intoPerSonalClock();
			break;
		case R.id.weather_layout:
			Intent weatherDetailIntent = new Intent(mLauncher,
					WeatherDetailActivity.class);
			mLauncher.startActivity(weatherDetailIntent);
			break;
		// The spin started here stops in onPostExecute or on MSG_ERROR. With no stored district,
		// the location client is restarted and weather loads once MyHandler gets the outcome.
		case R.id.refresh_weather:
			if (refreshWeatherAnim != null) {
				refresh_weather.startAnimation(refreshWeatherAnim);
			}
			String cityValue = SPUtil.getInstant(mLauncher)
					.get("location_district", "").toString();
			if (TextUtils.isEmpty(cityValue)) {
				if (mLocationClient.isStarted()) {
					mLocationClient.stop();
				}
				mLocationClient.start();
			} else {
				getWeatherInfo();
			}
			break;
		}

	}

	// 个人闹钟
	private void intoPerSonalClock() {
		try {
			Intent sIntent = PackageDbUtil.getInstance(mLauncher)
					.getIntentWithPkg("com.android.deskclock", null);
			// When the database has no intent for the stock clock package, the first system clock
			// app found by listPackages is launched instead. Date settings open if that app has no
			// launch intent.
			if (sIntent == null) {
				// The candidate list is built only once. If it ends up empty, pagList.get(0)
				// throws and the catch below opens date settings.
				if (pagList == null) {
					pagList = new ArrayList<String>();
					listPackages();
				}

				PackageManager pm = getContext().getPackageManager();

				Intent i = pm.getLaunchIntentForPackage(pagList.get(0));
				if (i != null) {
					Log.d("type", i.getType() + "");
					getContext().startActivity(i);
				} else {
					Intent settingsIntent = new Intent(
							Settings.ACTION_DATE_SETTINGS);
					getContext().startActivity(settingsIntent);
				}
			} else {
				mLauncher.startActivitySafely(sIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent settingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
			getContext().startActivity(settingsIntent);
		}
	}

	/**
	 * A candidate is any app in the model's list whose package name is longer than 11 characters,
	 * contains "clock", does not contain "widget", and counts as a system app for PackageUtil.
	 * Lookup failures skip that package.
	 */
	private void listPackages() {
		if (packs == null) {
			packs = LauncherAppState.getInstance().getModel().getAllAppList().data;
		}
		int max = packs.size();

		for (int i = 0; i < max; i++) {
			String componentName = packs.get(i).componentName.getPackageName();

			if (componentName.length() > 11
					&& (componentName.indexOf("clock") != -1 && componentName
							.indexOf("widget") == -1)) {

				try {

					// Get packageinfo for target application
					PackageInfo pInfo = app.getPackageManager()
							.getPackageInfo(componentName, 0);

					if (PackageUtil.isSystemApp(mLauncher, pInfo.packageName)) {
						pagList.add(componentName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	private class LoadWeatherTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Missing keys fall back to fixed names, but stored empty strings fall back to
			// default_city. The province gets no empty-string fallback.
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
			String areaid = WeatherUtil.getWeatherAreaId(mLauncher, strDistrict,
					strCity, strProvince);
			String weather = WeatherUtil.getWeater(areaid);

			return weather;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result skips parsing, yet the refresh animation is still cleared below.
			if (result != null) {
				try {
					// Reads today's entry as f.f1[0]: "fc" and "fd" hold the day and night
					// temperatures, and "fa" and "fb" hold the day and night weather codes.
					JSONObject dayWeather = new JSONObject(result).getJSONObject(
							"f").getJSONArray("f1").getJSONObject(0);

					String temperatureDay = dayWeather.getString("fc");
					String temperatureNight = dayWeather.getString("fd");

					String tempuate = null;
					// Example: fc "25" and fd "18" give "25~18" plus the unit string; an empty fc
					// gives "18" alone.
					if (TextUtils.isEmpty(temperatureDay)) {
						tempuate = temperatureNight;
					} else {
						tempuate = new StringBuilder(temperatureDay)
								.append("~").append(temperatureNight).toString();
					}
					temperature_txt.setText(new StringBuilder(tempuate).append(
							getResources().getString(R.string.temperature))
							.toString());

					String weatherDay = getWeather(dayWeather.getString("fa"));
					String weatherNight = getWeather(dayWeather.getString("fb"));

					String s = null;
					if (TextUtils.isEmpty(weatherDay)) {
						s = weatherNight;
					} else {
						s = new StringBuilder(weatherDay).append("转").append(
								weatherNight).toString();
					}

					// Equal day and night names collapse to one. Example: "01" and "01" give "多云",
					// while "00" and "01" give "晴转多云".
					if (weatherNight.equals(weatherDay)) {
						s = weatherNight;
					}
					temperature_content_txt.setText(s);

					temperature_view.setImageDrawable(themeUtil
							.getDrawable(getWeatherIcon(s)));
					// The cached values are what createWeatherView shows on the next construction
					// and what onConnectChange checks.
					SPUtil.getInstant(mLauncher).save(
							"now_tem",
							new StringBuilder(tempuate).append(
									getResources().getString(
											R.string.temperature)).toString());
					SPUtil.getInstant(mLauncher).save(
							"tem_desc", s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			refresh_weather.clearAnimation();
		}
	}

	/**
	 * Empty codes give an empty name. A code missing from weatherIndex gives index -1, which
	 * throws, and the catch in onPostExecute handles it.
	 */
	private String getWeather(String index) {
		String s = "";
		if (TextUtils.isEmpty(index)) {
			s = "";
		} else {
			String[] strWeathers = getResources().getStringArray(
					R.array.weather_name);
			s = strWeathers[weatherIndex.indexOf(index)];
		}
		return s;
	}

	/**
	 * Positions 0 to 31 hold codes "00" to "31" in sequence; the last two positions hold "53" and
	 * "99".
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

	class TimeChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (Intent.ACTION_DATE_CHANGED.equals(action)
					|| Intent.ACTION_TIME_CHANGED.equals(action)
					|| Intent.ACTION_TIME_TICK.equals(action)
					|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
				// ACTION_TIME_TICK arrives every minute, which keeps the clock text current while
				// attached.
				refreshTimeAndDate();
			} else if (ThemeUtil.ACTION_UPDATE_THEME.equals(action)) {
				// Posted to mHandler so the views are restyled on the handler's thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateTheme();
					}
				});
			} else if ("change_current_city".equals(action)) {
				// Uses the stored city rather than the district, with a fixed fallback name, and
				// then reloads weather.
				city = SPUtil.getInstant(mLauncher)
						.get("location_city", "").toString();
				if (TextUtils.isEmpty(city)) {
					city = "北京";
				}
				city_txt.setText(city);
				getWeatherInfo();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				refreshWeather();
			}
		}
	}

	@Override
	public void onConnectChange() {
		if (NetworkStatus.getInstance().isConnected()) {
			Log.i(TAG, "网络状态更改......................");
			String temperatureValue = SPUtil.getInstant(mLauncher)
					.get("now_tem", "").toString();

			String weatherVaule = SPUtil.getInstant(mLauncher)
					.get("tem_desc", "阴").toString();

			if (!(TextUtils.isEmpty(temperatureValue) || TextUtils
					.isEmpty(weatherVaule))) {
			} else {
				getWeatherInfo();
			}

		}
	}

	/**
	 * The weather icon is chosen again from the displayed description, so a theme change keeps the
	 * same weather but uses the theme's drawable.
	 */
	private void updateTheme() {
		date_txt.setTextColor(themeUtil.getColor(R.color.widget_weather_txt));
		time_txt.setTextColor(themeUtil.getColor(R.color.widget_weather_txt));
		city_txt.setTextColor(themeUtil.getColor(R.color.widget_weather_txt));
		temperature_txt.setTextColor(themeUtil
				.getColor(R.color.widget_weather_txt));
		temperature_content_txt.setTextColor(themeUtil
				.getColor(R.color.widget_weather_txt));
		refresh_weather.setImageDrawable(themeUtil
				.getDrawable(R.drawable.icon_weather_refresh));
		location_view.setImageDrawable(themeUtil
				.getDrawable(R.drawable.icon_location_sign));
		temperature_view.setImageDrawable(themeUtil
				.getDrawable(getWeatherIcon(temperature_content_txt.getText()
						.toString())));
	}

	class MyHandler extends Handler {
		public static final int MSG_CITY = 1;
		public static final int MSG_ERROR = 2;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both outcomes show the stored district, or default_city when it is empty, and load
			// weather. A failed fix therefore still refreshes weather for the last known place and
			// also stops the refresh animation.
			case MSG_CITY:// 定位到省份、地级市
				city = SPUtil.getInstant(mLauncher).getString("location_district", "");
				if (TextUtils.isEmpty(city)) {
					city = default_city;
				}
				city_txt.setText(city);
				getWeatherInfo();
				break;
			case MSG_ERROR:
				refresh_weather.clearAnimation();

				Log.i(TAG, "定位失败");
				city = SPUtil.getInstant(mLauncher).getString("location_district", "");
				if (TextUtils.isEmpty(city)) {
					city = default_city;
				}
				city_txt.setText(city);
				getWeatherInfo();
				break;
			}
		}
	}

}
