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

/**
 * Implements click handling for its two tappable areas and the connectivity callback, so
 * onConnectChange is called once the view is registered with ConnectChangeListener in
 * onAttachedToWindow.
 */
public class WeatherWidgetView extends LinearLayout implements
		View.OnClickListener,ConnectChangeListener.ConnectChangeListenerInterface {

    private static final String TAG = "WeatherWidgetView";
    
    /**
     * Taken from the application object in locationCity rather than created here, so the stop and
     * start calls in refreshWeather act on the client held by LauncherApplication.
     */
    private LocationClient mLocationClient;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds the view; refreshTimeAndDate and the theme broadcast post their work through it,
     * so view changes run on that thread.
     */
    private MyHandler mHandler;

    /** 对应的网络返回的天气号和字段  值对应*/
    private ArrayList<String> weatherIndex = new ArrayList<String>();
    /**
     * Only the latest task is kept; getWeatherInfo replaces it with a fresh instance each time.
     */
    private LoadWeatherTask mLoadWeatherTask;  
    /** 天气和对应的图标 */
    private Map<String, String> mWeatherIcon; 

    /**
     * The timer and its task are rebuilt on every attach and cancelled on detach; the task body
     * calls getWeatherInfo on the timer's own thread.
     */
    private Timer mRefreshWeatherTimer;
    private TimerTask mRefreshWeatherTimerTask;

	/**
	 * The clock is drawn as images: ivHour1 and ivHour2 hold the tens and units of the hour,
	 * ivMinutes1 and ivMinutes2 those of the minutes; the dot and the three bottom images are only
	 * given themed drawables in createWeatherView.
	 */
	private ImageView ivHour1,ivHour2,ivMinutes1,ivMinutes2,ivDot,ivBottom,ivLine,ivYing;

	/** 当前日期 */
	private TextView tvDate;
    /** 当前星期几 */
    private TextView tvDateWeek;
	/** 天气温度 0度~0度 */
	private TextView tvTemperature;
    /**
     * Weather description text; its content is also the key used to pick the icon shown in
     * ivWeather.
     */
    private TextView tvTemperatureContent;
    /** 当前实时温度 */
    private TextView tvCurrentTemperature;
	/** 当前城市 */
	private TextView tvCity;
    private ImageView ivWeather;

	private Animation refreshWeatherAnim;
	
	/**
	 * Last city shown by MyHandler, taken from the saved district or default_city.
	 */
	private String city = "";
	private PowerManager pm;
    private LauncherApplication app;
    private Launcher mLauncher;
	private View weatherView;
	private ThemeUtil themeUtil;
    private SettingInfo settingInfo;
    /**
     * Resource fallback for the city when no district is saved; LoadWeatherTask also passes it as
     * district and city to the area-id lookup in that case.
     */
    private String default_city;

    /**
     * Set before registering and cleared after unregistering, which lets onAttachedToWindow skip a
     * second registration and onDetachedFromWindow unregister only once.
     */
    private TimeChangeReceiver mTimeChangeReceiver;
    /**
     * Guards the posted clock redraw: false after detaching, set back to true on attach and on
     * each theme rebuild.
     */
    private boolean resume = true;
    /**应用列表*/
    private List<AppInfo> packs;
    /**
     * Clock packages found by listPackages; built on the first tap that finds no desk-clock intent
     * and reused afterwards, even when it came out empty.
     */
    private ArrayList<String> pagList;

	public WeatherWidgetView(Context context) {
		this(context, null);
	}

    /**
     * Order matters: themeUtil, settingInfo and mHandler must exist before updateTheme builds the
     * view, and the view must exist before locationCity calls refreshTimeAndDate, whose posted
     * runnable writes into tvDate and the digit images.
     */
    public WeatherWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        app = ((LauncherApplication)context.getApplicationContext());
        mLauncher = LauncherAppState.getInstance().getLaunche();
        themeUtil = ThemeUtil.getInstant(getContext());
        settingInfo = SettingInfo.getInstance(mLauncher);
        mHandler = new MyHandler();
        default_city = getResources().getString(R.string.preference_location_city);

        pm = (PowerManager) mLauncher.getSystemService(Context.POWER_SERVICE);
        updateTheme();
        locationCity();

    }

    /**
     * Binds every child through getViewById, fills the text from the SPUtil cache with fixed
     * fallbacks so the widget shows values before the first fetch, then adds the inflated layout
     * to this view and starts a clock redraw.
     */
    private View createWeatherView() {
		initWeatherIconMap();
        // Runs on every view rebuild, so the codes are appended again; lookups are unaffected
        // because indexOf returns the first match.
        initWeatherTag();

        tvDate = (TextView) getViewById(R.id.date_txt);
        tvDateWeek = (TextView) getViewById(R.id.date_week_txt);
        tvTemperature = (TextView) getViewById(R.id.temperature_txt);
        tvTemperatureContent = (TextView) getViewById(R.id.temperature_content_txt);
        tvCurrentTemperature = (TextView) getViewById(R.id.temperature_current_txt);
        ivWeather = (ImageView) getViewById(R.id.iv_weather);
		tvCity = (TextView) getViewById(R.id.tv_city);
        // Both the layout root and the weather block get this view as click listener, while long
        // presses go to the launcher's own listener.
        getViewById(R.id.weatherLayout).setBackgroundDrawable(themeUtil.getDrawable(R.drawable.widget_weather_bg));
        getViewById(R.id.weatherLayout).setOnClickListener(this);
        getViewById(R.id.weatherLayout).setOnLongClickListener(mLauncher);

        getViewById(R.id.weather_ll).setOnClickListener(this);
        getViewById(R.id.weather_ll).setOnLongClickListener(mLauncher);

        ivHour1 = (ImageView) getViewById(R.id.time_hour1);
        ivHour2 = (ImageView) getViewById(R.id.time_hour2);
        ivMinutes1 = (ImageView) getViewById(R.id.time_minute1);
        ivMinutes2 = (ImageView) getViewById(R.id.time_minute2);
        ivDot = (ImageView) getViewById(R.id.time_dot);
        ivBottom = (ImageView) getViewById(R.id.bottom_icon);
        ivLine = (ImageView) getViewById(R.id.bottom_line);
        ivYing = (ImageView) getViewById(R.id.bottom_ying);

        ivDot.setImageDrawable(themeUtil.getDrawable(R.drawable.singleclock_time_dot));
        ivBottom.setImageDrawable(themeUtil.getDrawableByName(ThemeUtil.widget_weather_bottom_icon));
        ivLine.setImageDrawable(themeUtil.getDrawableByName(ThemeUtil.widget_weather_bottom_line));
        ivYing.setImageDrawable(themeUtil.getDrawableByName(ThemeUtil.widget_weather_bottom_ying));
		refreshWeatherAnim = AnimationUtils.loadAnimation(mLauncher,
				R.anim.refresh_anim);
		LinearInterpolator lin = new LinearInterpolator();
		refreshWeatherAnim.setInterpolator(lin);

        // Layouts that show a separate weekday field get date and weekday apart; otherwise both go
        // on one line separated by four spaces. refreshTimeAndDate applies the same rule.
        if(tvDateWeek != null && tvDateWeek.getVisibility()==View.VISIBLE){
            tvDate.setText(Util.getCurrentDate(mLauncher));
            tvDateWeek.setText(Util.getCurrentWeek());
        }else {
            tvDate.setText(Util.getCurrentDate(mLauncher)+"    "+Util.getCurrentWeek());
        }
		String cityValue = SPUtil.getInstant(mLauncher).get("location_district", "").toString();
        // With no saved district the resource default city is shown.
        if(TextUtils.isEmpty(cityValue)) cityValue = default_city;
		tvCity.setText(cityValue);

		String temperatureValue = SPUtil.getInstant(mLauncher).get("now_tem", "").toString();
		// When nothing is cached the range falls back to 20~8 and the current value to 20, each
		// followed by the temperature unit string.
		if(temperatureValue.equals(""))
			temperatureValue="20~8"+getResources().getString(R.string.temperature);
        tvTemperature.setText(temperatureValue);

        String temperatureCurrentValue = SPUtil.getInstant(mLauncher).get("current_tem", "").toString();
        if(temperatureCurrentValue.equals(""))
            temperatureCurrentValue="20"+getResources().getString(R.string.temperature);
        if(tvCurrentTemperature!=null)tvCurrentTemperature.setText(temperatureCurrentValue);

        // A missing tem_desc key yields 阴 and a saved empty value is replaced by 晴, so
        // getWeatherIcon always receives a non-empty key here.
        String temperatureContentVaule = SPUtil.getInstant(mLauncher).get("tem_desc", "阴").toString();
        if(temperatureContentVaule.equals("")) temperatureContentVaule = "晴";
        tvTemperatureContent.setText(temperatureContentVaule);
        ivWeather.setImageDrawable(themeUtil.getDrawableByName(getWeatherIcon(tvTemperatureContent.getText().toString())));

        CellLayout.LayoutParams lp = new CellLayout.LayoutParams(0,0 , 4, 2);
        addView(weatherView,lp);
        refreshTimeAndDate();
		return weatherView;
	}

    /** 优先从主题布局中查找控件，找不到时使用默认id */
    private View getViewById(int id) {
        // The default id is turned into its resource name and then into the id that name has in
        // the theme's layout; when the theme layout lacks that view, findViewById returns null and
        // the plain id is tried.
        View v = weatherView.findViewById(themeUtil.getIdFromLayout(themeUtil.getResNameById(id)));
        if(v == null){
            v = weatherView.findViewById(id);
        }
        return v;
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        resume = true;
        try {
            // Registration happens once per attach cycle; onDetachedFromWindow clears the field,
            // so the next attach registers again.
            if (mTimeChangeReceiver == null) {
                mTimeChangeReceiver = new TimeChangeReceiver();
                IntentFilter sIntentFilter = new IntentFilter();
                sIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
                sIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
                sIntentFilter.addAction(Intent.ACTION_TIME_TICK);
                sIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                sIntentFilter.addAction(ThemeUtil.ACTION_UPDATE_THEME);
                // change_current_city is an app-defined action; the receiver reloads weather for
                // the saved district when it arrives.
                sIntentFilter.addAction("change_current_city");
                sIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
                sIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                getContext().registerReceiver(mTimeChangeReceiver, sIntentFilter);
            }
        } catch (Exception e) {Log.w(TAG,"onAttachedToWindow",e);}

        // Any timer left from an earlier attach is cancelled before a new one is made, so each
        // view runs at most one periodic reload.
        if(mRefreshWeatherTimer!=null){
            mRefreshWeatherTimer.cancel();
            mRefreshWeatherTimer = null;
        }
        if(mRefreshWeatherTimerTask!=null){
            mRefreshWeatherTimerTask.cancel();
            mRefreshWeatherTimerTask = null;
        }
        mRefreshWeatherTimerTask = new TimerTask() {
            @Override
            public void run() {
                getWeatherInfo();
            }
        };
        mRefreshWeatherTimer = new Timer();
        // Delay 0 makes the first reload fire right after attach, in addition to any load started
        // by locationCity; the period works out to 10,800,000 ms.
        mRefreshWeatherTimer.schedule(mRefreshWeatherTimerTask, 0, 3 * 60 * 60 * 1000); //3小时更新一次天气

        try{
            // Removing before adding keeps the view from being registered twice when it is
            // attached again; a failing remove is ignored.
            ConnectChangeListener.getInstance().remove(this);
        }catch (Exception e){}
        ConnectChangeListener.getInstance().setListener(this);
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        resume = false;
        try {
            if (mTimeChangeReceiver != null) {
                getContext().unregisterReceiver(mTimeChangeReceiver);
                mTimeChangeReceiver = null;
            }
            // A cancelled Timer cannot schedule again, which is why onAttachedToWindow always
            // builds a new one.
            if(mRefreshWeatherTimer!=null)mRefreshWeatherTimer.cancel();
            if(mRefreshWeatherTimerTask!=null)mRefreshWeatherTimerTask.cancel();
        } catch (Exception e) {Log.w(TAG,"onDetachedFromWindow",e);}
        try{
            ConnectChangeListener.getInstance().remove(this);
        }catch (Exception e){}
    }

	/**
	 * Visibility switches first; when not immediate, the animation AnimUtil builds for 0.0 to 1.0
	 * over 200 plays on top.
	 */
	public void show(boolean immediately) {
		setVisibility(View.VISIBLE);
		if(!immediately){
			startAnimation(AnimUtil.getInstant(getContext()).getApaleAnim(0.0f, 1.0f, 200 ));
		}
	}

	/**
	 * Mirror of show: the view becomes invisible and, when not immediate, plays the 1.0 to 0.0
	 * animation over 200.
	 */
	public void hidden(boolean immediately) {
		setVisibility(View.INVISIBLE);
		if(!immediately){
			startAnimation(AnimUtil.getInstant(getContext()).getApaleAnim(1.0f, 0.0f, 200 ));
		}
	}

	/**
	 * Called when the screen turns on. It restarts the location client only if the screen is on
	 * and at least 10,800,000 ms have passed since the time stored in SettingInfo: with a last
	 * refresh at 08:00, screen-on at 10:30 does nothing and at 11:05 restarts. The new time is
	 * saved right away, before any location result.
	 */
	private void refreshWeather() {
        if(pm == null) {
            pm = (PowerManager) mLauncher.getSystemService(Context.POWER_SERVICE);
        }
        boolean isScreenOn = pm.isScreenOn();
		long lastRefreshTime = settingInfo.getLastRefreshWeather();
		if (isScreenOn
				&& (System.currentTimeMillis() - lastRefreshTime) >= 3 * 60 * 60 * 1000) {
			// A running client is stopped first, so start() is always issued on a stopped client.
			if (mLocationClient.isStarted())
				mLocationClient.stop(); 
			mLocationClient.start();
			settingInfo.setLastRefreshWeather(System.currentTimeMillis());
		}
	}

	/**
	 * Maps each description to a themed icon resource name; ranges reuse the icon of their first
	 * term, e.g. 小到中雨 gets the 小雨 icon, 强沙尘暴 shares the 沙尘暴 icon and 无 shares the 雾 icon.
	 */
	private void initWeatherIconMap() {
		mWeatherIcon = new HashMap<String, String>();
		mWeatherIcon.put("晴", themeUtil.getResNameById(R.drawable.weather_qing));
		mWeatherIcon.put("多云", themeUtil.getResNameById(R.drawable.weather_duoyun));
		mWeatherIcon.put("阴", themeUtil.getResNameById(R.drawable.weather_yin));
		mWeatherIcon.put("阵雨", themeUtil.getResNameById(R.drawable.weather_zhenyu));
		mWeatherIcon.put("雷阵雨", themeUtil.getResNameById(R.drawable.weather_leizhenyu));
		mWeatherIcon.put("雷阵雨伴有冰雹", themeUtil.getResNameById(R.drawable.weather_leizhenyubingbao));
		mWeatherIcon.put("雨夹雪", themeUtil.getResNameById(R.drawable.weather_yujiaxue));
		mWeatherIcon.put("小雨", themeUtil.getResNameById(R.drawable.weather_xiaoyu));
		mWeatherIcon.put("中雨", themeUtil.getResNameById(R.drawable.weather_zhongyu));
		mWeatherIcon.put("大雨", themeUtil.getResNameById(R.drawable.weather_dayu));
		mWeatherIcon.put("暴雨", themeUtil.getResNameById(R.drawable.weather_baoyu));
		mWeatherIcon.put("大暴雨", themeUtil.getResNameById(R.drawable.weather_dabaoyu));
		mWeatherIcon.put("特大暴雨", themeUtil.getResNameById(R.drawable.weather_tedabaoyu));
		mWeatherIcon.put("阵雪", themeUtil.getResNameById(R.drawable.weather_zhenxue));
		mWeatherIcon.put("小雪", themeUtil.getResNameById(R.drawable.weather_xiaoxue));
		mWeatherIcon.put("中雪", themeUtil.getResNameById(R.drawable.weather_zhongxue));
		mWeatherIcon.put("大雪", themeUtil.getResNameById(R.drawable.weather_daxue));
		mWeatherIcon.put("暴雪", themeUtil.getResNameById(R.drawable.weather_baoxue));
		mWeatherIcon.put("雾", themeUtil.getResNameById(R.drawable.weather_wu));
		mWeatherIcon.put("冻雨", themeUtil.getResNameById(R.drawable.weather_dongyu));
		mWeatherIcon.put("沙尘暴", themeUtil.getResNameById(R.drawable.weather_shachenbao));
		mWeatherIcon.put("小到中雨", themeUtil.getResNameById(R.drawable.weather_xiaoyu));
		mWeatherIcon.put("中到大雨", themeUtil.getResNameById(R.drawable.weather_zhongyu));
		mWeatherIcon.put("大到暴雨", themeUtil.getResNameById(R.drawable.weather_dayu));
		mWeatherIcon.put("暴雨到大暴雨", themeUtil.getResNameById(R.drawable.weather_baoyu));
		mWeatherIcon.put("大暴雨到特大暴雨", themeUtil.getResNameById(R.drawable.weather_dabaoyu));
		mWeatherIcon.put("小到中雪", themeUtil.getResNameById(R.drawable.weather_xiaoxue));
		mWeatherIcon.put("中到大雪", themeUtil.getResNameById(R.drawable.weather_zhongxue));
		mWeatherIcon.put("大到暴雪", themeUtil.getResNameById(R.drawable.weather_daxue));
		mWeatherIcon.put("浮尘", themeUtil.getResNameById(R.drawable.weather_fuchen));
		mWeatherIcon.put("扬沙", themeUtil.getResNameById(R.drawable.weather_yangsha));
		mWeatherIcon.put("强沙尘暴", themeUtil.getResNameById(R.drawable.weather_shachenbao));
		mWeatherIcon.put("霾", themeUtil.getResNameById(R.drawable.weather_mai));
		mWeatherIcon.put("无", themeUtil.getResNameById(R.drawable.weather_wu));
	}

	/**
	 * 根据天气描述取图标资源名，"A转B" 时取前半部分
	 */
	public String getWeatherIcon(String climate) {
		// The 晴 icon is the default, returned for empty input and for any description not in
		// mWeatherIcon. Example: 小雨转晴 splits to 小雨 and returns that icon; 转晴 splits to an empty
		// first part, which is no key, so the default is returned.
		String weatherRes = themeUtil.getResNameById(R.drawable.weather_qing);
		if (TextUtils.isEmpty(climate))
			return weatherRes;
		String[] ss = new String[] { "晴", "晴" };
		if (climate.contains("转")) {
			ss = climate.split("转");
			climate = ss[0];
		}
		if (mWeatherIcon.containsKey(climate))
			weatherRes = mWeatherIcon.get(climate);
		return weatherRes;
	}

	/**
	 * 配置定位，没有保存的城市时开始定位，否则直接加载天气
	 */
	private void locationCity() {
		mLocationClient = app.mLocationClient;
        // Handing mHandler to the application object makes it reachable as mLocHandler; this view
        // reacts only to MSG_CITY and MSG_ERROR on it.
        app.mLocHandler = mHandler;
		refreshTimeAndDate();
		// The options are set before any start() call: battery-saving mode, bd09ll coordinates and
		// address data requested.
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
		option.setCoorType("bd09ll");// 坐标类型
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		
		String cityValue = SPUtil.getInstant(mLauncher).get("location_district", "").toString();
	    // Without a saved district the location client is started; with one, weather loads
	    // directly, and the timer scheduled on attach loads it again.
	    if(TextUtils.isEmpty(cityValue)){
            mLocationClient.start();
        }else{
            getWeatherInfo();
        }
	}

	/**
	 * 加载天气
	 */
	private void getWeatherInfo() {
		// The previous task goes to Util.cancelTask before a fresh instance runs, since an
		// AsyncTask instance can be executed only once.
		Util.cancelTask(mLoadWeatherTask, true);
		mLoadWeatherTask = new LoadWeatherTask();
		mLoadWeatherTask.execute();
	}

	/**
	 * 更新时间与日期
	 */
	private void refreshTimeAndDate() {
        // Work is posted to mHandler so it runs on that handler's thread even when triggered by
        // the receiver; the resume check skips redraws while detached.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(!resume) return;
                    String strDate = Util.getCurrentDate(mLauncher) + "    " + Util.getCurrentWeek();
                    if (!tvDate.getText().toString().equals(strDate)) {
                        if(tvDateWeek != null && tvDateWeek.getVisibility()==View.VISIBLE){
                            tvDate.setText(Util.getCurrentDate(mLauncher));
                            tvDateWeek.setText(Util.getCurrentWeek());
                        }else {
                            tvDate.setText(strDate);
                        }
                    }

                    Calendar sCalendar = Calendar.getInstance();
                    int hour = sCalendar.get(Calendar.HOUR_OF_DAY);
                    int minutes = sCalendar.get(Calendar.MINUTE);
                    // 12-hour conversion: 0 becomes 12, 12 stays 12 and 13 to 23 become 1 to 11,
                    // so 21:07 gives hour 9.
                    if (!DateFormat.is24HourFormat(getContext())) {
                        if (hour != 12) hour = hour % 12;
                        if(hour == 0) hour = 12;
                    }
                    // A single-digit hour leaves the tens image blank: hour 9 gives an empty
                    // BitmapDrawable and then the digit 9, while minute 7 is drawn as 0 and 7.
                    if(hour / 10 > 0){
                        ivHour1.setImageDrawable(themeUtil.getDrawableByName(getTimeImage(hour / 10)));
                    }else{
                        ivHour1.setImageDrawable(new BitmapDrawable());
                    }

                    ivHour2.setImageDrawable(themeUtil.getDrawableByName(getTimeImage(hour % 10)));
                    ivMinutes1.setImageDrawable(themeUtil.getDrawableByName(getTimeImage(minutes / 10)));
                    ivMinutes2.setImageDrawable(themeUtil.getDrawableByName(getTimeImage(minutes % 10)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
	}

    /**
     * Maps one digit to its themed image name; 0 to 8 have their own case, and any other value,
     * including 9, falls to the 9 image.
     */
    private String getTimeImage(int i) {
        String res = "";
        switch (Integer.valueOf(i)) {
            case 0:
                res = themeUtil.getResNameById(R.drawable.singleclock_time_0);
                break;
            case 1:
                res = themeUtil.getResNameById(R.drawable.singleclock_time_1);
                break;
            case 2:
                res = themeUtil.getResNameById(R.drawable.singleclock_time_2);
                break;
            case 3:
                res = themeUtil.getResNameById(R.drawable.singleclock_time_3);
                break;
            case 4:
                res = themeUtil.getResNameById(R.drawable.singleclock_time_4);
                break;
            case 5:
                res = themeUtil.getResNameById(R.drawable.singleclock_time_5);
                break;
            case 6:
                res = themeUtil.getResNameById(R.drawable.singleclock_time_6);
                break;
            case 7:
                res = themeUtil.getResNameById(R.drawable.singleclock_time_7);
                break;
            case 8:
                res = themeUtil.getResNameById(R.drawable.singleclock_time_8);
                break;
            default:
                res = themeUtil.getResNameById(R.drawable.singleclock_time_9);
                break;
        }
        return res;
    }

    @Override
	public void onClick(View v) {
		// Ids are compared with the theme-layout ids of weather_ll and weatherLayout; the weather
		// block opens WeatherDetailActivity and the rest of the widget opens a clock.
		if (v.getId() == themeUtil.getIdFromLayout(themeUtil.getResNameById(R.id.weather_ll))) {
			Intent weatherDetailIntent = new Intent(mLauncher,
					WeatherDetailActivity.class);
			mLauncher.startActivity(weatherDetailIntent);
		}else if (v.getId() == themeUtil.getIdFromLayout(themeUtil.getResNameById(R.id.weatherLayout))) {
            intoPerSonalClock();
		}
	}

    /**
     * Tries, in order, the launch intent stored for com.android.deskclock, then the first system
     * clock package found by listPackages, then the system date settings. An empty pagList makes
     * get(0) throw, and the catch also ends at date settings.
     */
    private void intoPerSonalClock() {
        try {
            Intent sIntent = PackageDbUtil.getInstance(mLauncher).getIntentWithPkg("com.android.deskclock",null);
            if(sIntent == null){
                if(pagList == null){
                    pagList = new ArrayList<String>();
                    listPackages();
                }
                PackageManager pm = getContext().getPackageManager();
                Intent i = pm.getLaunchIntentForPackage(pagList.get(0));
                if (i != null) {
                    Log.d("type", i.getType() + "");
                    getContext().startActivity(i);
                } else {
                    Intent i2 = new Intent(Settings.ACTION_DATE_SETTINGS);
                    getContext().startActivity(i2);
                }
            }else mLauncher.startActivitySafely(sIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent i2 = new Intent(Settings.ACTION_DATE_SETTINGS);
            getContext().startActivity(i2);
        }
    }

    /**
     * Collects package names longer than 11 characters that contain clock but not widget and
     * belong to system apps; com.android.deskclock, 21 characters, qualifies if PackageUtil
     * reports it as a system app. A failed lookup for one package is printed and skipped.
     */
    private void listPackages() {
        if(packs == null)
            packs = LauncherAppState.getInstance().getModel().getAllAppList().data;
        int max = packs.size();
        for(int i=0;i<max;i++){
            String pname = packs.get(i).componentName.getPackageName();
            if(pname.length()>11){
                if(pname.indexOf("clock")!=-1&&pname.indexOf("widget")==-1){
                    try {
                        PackageInfo pInfo = app.getPackageManager().getPackageInfo(pname,0);
                        if(PackageUtil.isSystemApp(mLauncher,pInfo.packageName)){
                            pagList.add(pname);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Translates a two-digit weather code to a display name by its position in weatherIndex, which
     * lines up with R.array.weather_name: 02 sits at position 2, so weather_name[2] is returned.
     * An empty code gives an empty string; a code not in the list gives index -1, the array access
     * throws, and onPostExecute's catch ends that update.
     */
    private String getWeather(String index) {
		String s = "";
        if(TextUtils.isEmpty(index)){
            return s;
        }
        String[] strWeathers = getResources().getStringArray(R.array.weather_name);
		int resId = weatherIndex.indexOf(index);
        s = strWeathers[resId];
		return s;
	}

    /**
     * 网络返回的天气编号，顺序与 weather_name 数组对应
     */
    private void initWeatherTag() {
        // Codes 00 to 31 take positions 0 to 31, then 53 is position 32 and 99 is position 33, so
        // those two read entries 32 and 33 of weather_name.
        weatherIndex.add("00");
        weatherIndex.add("01");
        weatherIndex.add("02");
        weatherIndex.add("03");
        weatherIndex.add("04");
        weatherIndex.add("05");
        weatherIndex.add("06");
        weatherIndex.add("07");
        weatherIndex.add("08");
        weatherIndex.add("09");
        weatherIndex.add("10");
        weatherIndex.add("11");
        weatherIndex.add("12");
        weatherIndex.add("13");
        weatherIndex.add("14");
        weatherIndex.add("15");
        weatherIndex.add("16");
        weatherIndex.add("17");
        weatherIndex.add("18");
        weatherIndex.add("19");
        weatherIndex.add("20");
        weatherIndex.add("21");
        weatherIndex.add("22");
        weatherIndex.add("23");
        weatherIndex.add("24");
        weatherIndex.add("25");
        weatherIndex.add("26");
        weatherIndex.add("27");
        weatherIndex.add("28");
        weatherIndex.add("29");
        weatherIndex.add("30");
        weatherIndex.add("31");
        weatherIndex.add("53");
        weatherIndex.add("99");
    }

    @Override
    public void onConnectChange() {
        // Reloads only on a connected network and only when the cached range or description is
        // empty; a missing tem_desc key yields a non-empty default, so only a missing range or a
        // saved empty description triggers the reload.
        if(NetworkStatus.getInstance().isConnected()) {
            Log.i(TAG, "网络状态更改......................");
            String temperatureValue = SPUtil.getInstant(mLauncher).get("now_tem", "").toString();
            String weatherVaule = SPUtil.getInstant(mLauncher).get("tem_desc", "阴").toString();
            if(TextUtils.isEmpty(temperatureValue) || TextUtils.isEmpty(weatherVaule)){
                getWeatherInfo();
            }
        }
    }

    /**
     * Inflates the theme's version of widget_weather_view and swaps it in: the old layout's
     * parent, which is this view after createWeatherView, loses all children before the new layout
     * is bound and added. Any exception is swallowed, leaving whatever views remain.
     */
    private void updateTheme(){
        resume = true;
        try {
            View weatherViewTheme =  themeUtil.getLayout(R.layout.widget_weather_view);
            if(weatherView!= null && weatherView.getParent()!=null){
                ((ViewGroup) weatherView.getParent()).removeAllViews();
            }
            weatherView = weatherViewTheme;
            createWeatherView();
        } catch (Exception e) {}
    }

    /**
     * Fetches off the main thread and applies the result in onPostExecute, which is where the
     * labels, icon and cache change.
     */
    class LoadWeatherTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
            String strDistrict = SPUtil.getInstant(mLauncher).getString("location_district", "");
            String strProvince = SPUtil.getInstant(mLauncher).getString("location_province", "");
            String strCity = SPUtil.getInstant(mLauncher).getString("location_city", "");
            // Empty district and city fall back to default_city; the province may stay empty.
            if(strDistrict.equals("")) strDistrict = default_city;
            if(strCity.equals("")) strCity = default_city;
            String areaid = WeatherUtil.getWeatherAreaId(mLauncher,strDistrict,strCity,strProvince);
            return WeatherUtil.getWeater(areaid);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			System.out.println("天气信息" + result);

            try {
                if(result!=null){
                    // Reads the first entry of array f1 inside object f; fc and fd feed the
                    // temperature text and fa and fb the description codes. Any missing key
                    // throws, and the catch skips the whole update.
                    JSONObject dayObject = new JSONObject(result).getJSONObject("f")
                            .getJSONArray("f1").getJSONObject(0);

                    String temperatureDay = dayObject.getString("fc");
                    String temperatureNight = dayObject.getString("fd");
                    String tempuate = "";
                    // With fc 25 and fd 18 the range is 25~18 plus the unit string; an empty fc
                    // gives just 18.
                    if (TextUtils.isEmpty(temperatureDay)) {
                        tempuate = temperatureNight;
                    } else {
                        tempuate = temperatureDay + "~" + temperatureNight;
                    }
                    tvTemperature.setText(tempuate + getResources().getString(R.string.temperature));

                    String temCurrentpuate = "";
                    if (TextUtils.isEmpty(temperatureDay)) { // 如果白天没有温度，取晚上的温度作为实时温度
                        temCurrentpuate = temperatureNight;
                    } else {
                        temCurrentpuate = temperatureDay;
                    }
                    if(tvCurrentTemperature!=null)tvCurrentTemperature.setText(temCurrentpuate + getResources().getString(R.string.temperature));

                    String weatherDay = dayObject.getString("fa");
                    String weatherNight = dayObject.getString("fb");
                    weatherDay = getWeather(weatherDay);
                    weatherNight = getWeather(weatherNight);

                    // Day and night names are joined with 转 so getWeatherIcon can pick the day
                    // part; equal names collapse to one, so codes 01 and 01 give weather_name[1]
                    // alone, and two empty names end as an empty string.
                    String s = "";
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

                    // The range, the current temperature (in the single-line widget's format) and the
                    // description are cached, so a rebuilt view shows the last fetched values.
                    SPUtil.getInstant(mLauncher).save("now_tem", tempuate + getResources().getString(R.string.temperature));
                    SPUtil.getInstant(mLauncher).save("current_tem", temCurrentpuate + getResources().getString(R.string.single_temperature));
                    SPUtil.getInstant(mLauncher).save("tem_desc", s);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}

	}

	/**
	 * Both messages take the same path: show the saved district, or default_city when none is
	 * saved, and reload weather; MSG_ERROR also logs.
	 */
	class MyHandler extends Handler {
        public static final int MSG_CITY = 1;
        public static final int MSG_ERROR = 2;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CITY: //定位到城市
                city = SPUtil.getInstant(mLauncher).get("location_district", "").toString();
                if(TextUtils.isEmpty(city)) city = default_city;
                tvCity.setText(city);
                getWeatherInfo();
				break;
            case MSG_ERROR: //定位失败，显示上次保存的城市信息
                Log.i(TAG, "定位失败");
				city = SPUtil.getInstant(mLauncher).get("location_district", "").toString();
                if(TextUtils.isEmpty(city)) city = default_city;
				tvCity.setText(city);
                getWeatherInfo();
				break;
			}
		}
	}

    /**
     * Handles the broadcasts registered in onAttachedToWindow: clock events redraw time and date,
     * a theme change rebuilds the view through mHandler, change_current_city updates the city
     * label and reloads weather, screen-on goes through the three-hour check in refreshWeather,
     * and screen-off does nothing.
     */
    class TimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_DATE_CHANGED.equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIME_TICK.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                // ACTION_TIME_TICK arrives every minute, which keeps the digit images current
                // between the other time events.
                refreshTimeAndDate();
			}else if(ThemeUtil.ACTION_UPDATE_THEME.equals(action)){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTheme();
                    }
                });
            }else if("change_current_city".equals(action)){
                String cityValue = SPUtil.getInstant(mLauncher).get("location_district", "").toString();
                // This path falls back to the literal 北京 rather than default_city.
                if(TextUtils.isEmpty(cityValue)) cityValue = "北京";
                tvCity.setText(cityValue);
                getWeatherInfo();
            } else if(Intent.ACTION_SCREEN_OFF.equals(action)){

            } else if(Intent.ACTION_SCREEN_ON.equals(action)){
                refreshWeather();
            }
        }
    }
}
