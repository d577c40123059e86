/*
 * Shows a detailed weather screen for the district stored in SPUtil, loading data from a cache
 * when it is recent and from the network otherwise. onResume calls initData, which starts
 * LoadCacheWeatherTask or LoadWeatherTask; either task ends in initWeatherData on the main thread.
 * initWeatherData fills the header views, builds weatherInfoList, and then calls the three grids,
 * the temperature view and the sun-position calculation. The field weatherInfoList is shared by
 * all of these refresh methods and is rebuilt on each load. A broadcast can set a flag that makes
 * the next resume skip the cache, and scrolling to the bottom starts a one-time sun progress
 * animation.
 */
package com.android.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.launcher.bean.HWeatherInfo;
import com.android.launcher.bean.WeatherInfo;
import com.android.launcher.util.SPUtil;
import com.android.launcher.util.Util;
import com.android.launcher.util.WeatherUtil;
import com.android.launcher.view.ObservableScrollView;
import com.android.launcher.view.WeatherDetailView;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherDetailActivity extends Activity implements android.view.View.OnClickListener {
	private static final String TAG = "WeatherDetailActivity";

	private GridView weather_detail_weeks, weather_detail_three_days;
	private ImageView weather_detail_refresh;
	private TextView weather_detail_sun_start, weather_detail_sun_end;
	private Context mContext;
	private TextView weather_detail_location,weather_detail_description, weather_fl_demp, weather_hum,
			weather_wind, weather_detail_degree, weather_detail_fl, weather_detail_hum, weather_detail_pres,
			weather_detail_vis;
	private Button weather_qlty;
	private ProgressBar sun_img;
	/**
	 * Filled from SPUtil in initData; LoadWeatherTask uses them to resolve areaid in the
	 * background.
	 */
	private String strProvince, strCity, strDistrict, areaid;
	private List<WeatherInfo> weatherInfoList;
	private LoadWeatherTask mLoadWeatherTask;
	private LoadCacheWeatherTask mLoadCacheWeatherTask;
	private Map<String, String> mWeatherIcon;
	/**
	 * Two-digit weather codes; a code's position in this list is its index into
	 * R.array.weather_name.
	 */
	private ArrayList<String> weatherIndex = new ArrayList<String>();
	private WeatherDetailView weather_detail_view;
	private ObservableScrollView scrollView;
	private View location_btn_layout;
	private LocationClient mLocationClient;
	private LauncherApplication app;
	private MyHandler mHandler;
	/**
	 * Today's "min~max" temperature text, set in initWeatherData and passed to
	 * WeatherCityActivity.
	 */
	private String tempuate;
	/**
	 * Day count for the week and wind grids; weatherInfoList must hold at least this many entries
	 * for those grids to fill.
	 */
	private int nextDays = 7;
	/**
	 * Current progress step of the sun animation; it climbs from 0 to maxEndX.
	 */
	int startX = 0;
	/**
	 * Where the sun animation stops, 0 to 100; refreshSunImage recomputes it from sunrise, sunset
	 * and the current time.
	 */
	int maxEndX = 100;
	/**
	 * Set true once the animation starts and never cleared in this class, so the animation runs at
	 * most once per activity instance.
	 */
	private boolean showdAnimation = false;
	/**
	 * Runs on the main thread, so the background-scheduled progress steps can touch sun_img;
	 * message 0 copies startX into the progress bar.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				sun_img.setProgress(startX);
				break;
			default:
				break;
			}
		};
	};
	@Override
	protected void onResume() {
		Log.e("onResume","onResume() !");
		super.onResume();
		// Runs on every resume, so the screen reloads after returning from the city picker with a
		// new stored district.
		initData();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_detail_activity);
		mContext=this;
		app = (LauncherApplication) LauncherApplication.getInstance();
		mHandler = new MyHandler();
		location_btn_layout=findViewById(R.id.location_btn_layout);
		scrollView=(ObservableScrollView) findViewById(R.id.scrollView);
		weather_detail_location=(TextView) findViewById(R.id.weather_detail_location);
		weather_detail_refresh=(ImageView) findViewById(R.id.weather_detail_refresh);
		weather_detail_degree = (TextView) findViewById(R.id.weather_detail_degree);
		weather_detail_description = (TextView) findViewById(R.id.weather_detail_description);
		weather_fl_demp = (TextView) findViewById(R.id.weather_fl_demp);
		weather_hum = (TextView) findViewById(R.id.weather_hum);
		weather_wind = (TextView) findViewById(R.id.weather_wind);
		weather_detail_fl = (TextView) findViewById(R.id.weather_detail_fl);
		weather_detail_hum = (TextView) findViewById(R.id.weather_detail_hum);
		weather_detail_pres = (TextView) findViewById(R.id.weather_detail_pres);
		weather_detail_vis = (TextView) findViewById(R.id.weather_detail_vis);
		weather_detail_sun_start = (TextView) findViewById(R.id.weather_detail_sun_start);
		weather_detail_sun_end = (TextView) findViewById(R.id.weather_detail_sun_end);
		sun_img = (ProgressBar) findViewById(R.id.sun_img);
		weather_detail_view = (WeatherDetailView) findViewById(R.id.weather_detail_view);
		weather_qlty=(Button) findViewById(R.id.weather_qlty);
		weather_detail_weeks = (GridView) findViewById(R.id.weather_detail_weeks);
		weather_detail_three_days = (GridView) findViewById(R.id.weather_detail_three_days);
		View back=findViewById(R.id.back);
		back.setOnClickListener(this);
		weather_detail_refresh.setOnClickListener(this);
		location_btn_layout.setOnClickListener(this);
		initWeatherIconMap();
		initWeatherTag();
		// Only configures the shared location client; it is not started here.
		locationCity();
		IntentFilter sIntentFilter = new IntentFilter();
		sIntentFilter.addAction("change_current_city");
		// Paired with the unregister in onDestroy; the receiver only flips refreshWeather for the
		// next initData.
		registerReceiver(mChangeCityBroadcastReceiver, sIntentFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mChangeCityBroadcastReceiver);
	}
	/**
	 * 开始太阳图标动画
	 */
	private void startSunAnimation() {
		// Each run restarts from 0 and steps once every 10 ms; with maxEndX 50 the bar reaches 50
		// after about 50 ticks, roughly half a second.
		startX = 0;
		showdAnimation = true;
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startX++;

				// 定义动画的开始位置和结束位置
				if (startX > maxEndX) {
					// After passing maxEndX the runnable stops re-posting itself, which ends the
					// loop.
					handler.sendEmptyMessage(1);
					handler.removeCallbacks(this);
				} else {// 当次循环结束后，开始下一次循环
					handler.sendEmptyMessage(0);
					handler.postDelayed(this, 10);

				}
			}
		}, 10);
	}
	/**
     * 调用定位服务
     */
    private void locationCity(){
    	// Reuses the application's LocationClient rather than creating one, so the options set
    	// below apply to that shared client.
    	mLocationClient = app.mLocationClient;
    	// Hands this activity's handler to the application object, where location code can send
    	// messages such as MSG_ERROR to it.
    	app.mLocHandler=mHandler;
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
		// Battery_Saving 低功耗模式,仅使用基站定位
		// Device_Sensors 仅使用设备定位
		// Hight_Accuracy 高精确模式
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
    }
    /**
     * 调用定位服务
     */
    private void refreshWeather(){
    	  // Stops a running client first so that start() always begins a new location request.
    	  if (mLocationClient.isStarted()) {
    		  mLocationClient.stop();
          }
         mLocationClient.start();
    }
    /**
     * Set by the change-city broadcast; when true, initData bypasses the three-hour cache once and
     * then clears it.
     */
    private boolean refreshWeather=false;
	private void initData() {
		// Empty strings are the defaults when nothing has been stored yet.
		strDistrict = SPUtil.getInstant(mContext).getString("location_district","");
		strProvince = SPUtil.getInstant(mContext).getString("location_province","");
		strCity = SPUtil.getInstant(mContext).getString("location_city", "");
		// With no stored district, a fixed district literal is used and also copied into the city.
		if(strDistrict.equals("")){
			strDistrict="北京";
			strCity=strDistrict;
		}
		// A district that differs from the label means a first load or a city change, so data is
		// fetched again; a matching district with data already loaded only redraws.
		if (!weather_detail_location.getText().toString().equals(strDistrict)) {
			// 切换城市
			weather_detail_location.setText(strDistrict);
			long last_time = (Long) SPUtil.getInstant(this).get("weather_info_last_time", 0l);
			// 1000*60*60*3 is 10,800,000 ms, so data saved less than three hours ago comes from
			// the cache unless refreshWeather forces the network.
			if ((System.currentTimeMillis() - last_time) < 1000 * 60 * 60 * 3 && !refreshWeather) {
				getCacheWeatherInfo();
			} else {
				getWeatherInfo();
				// The flag is cleared right after the task starts, so only one resume bypasses the
				// cache.
				refreshWeather=false;
			}
		}else if(weatherInfoList!=null&&weatherInfoList.size()>0){
			//直接更新UI
			 new Thread() {

				@Override
				public void run() {
					// The redraw is posted to mHandler, which was created on the main thread in
					// onCreate, so message 3 rebuilds the grids there rather than on this worker
					// thread.
					mHandler.sendEmptyMessage(3);
				};
			}.start();
		} else {
			long last_time = (Long) SPUtil.getInstant(this).get("weather_info_last_time", 0l);
			if ((System.currentTimeMillis() - last_time) < 1000 * 60 * 60 * 3&& !refreshWeather) {
				getCacheWeatherInfo();
			} else {
				getWeatherInfo();
				refreshWeather=false;
			}
		}

	}
	private void initWeatherIconMap() {
		mWeatherIcon = new HashMap<String, String>();

		// Keys are condition texts and values are drawable names later resolved with
		// getIdentifier; range conditions reuse the icon of their lower bound.
		mWeatherIcon.put("晴", "weather_qing");
		mWeatherIcon.put("多云", "weather_duoyun");
		mWeatherIcon.put("阴", "weather_yin");
		mWeatherIcon.put("阵雨", "weather_zhenyu");
		mWeatherIcon.put("雷阵雨", "weather_leizhenyu");
		mWeatherIcon.put("雷阵雨伴有冰雹", "weather_leizhenyubingbao");
		mWeatherIcon.put("雨夹雪", "weather_yujiaxue");
		mWeatherIcon.put("小雨", "weather_xiaoyu");
		mWeatherIcon.put("中雨", "weather_zhongyu");
		mWeatherIcon.put("大雨", "weather_dayu");
		mWeatherIcon.put("暴雨", "weather_baoyu");
		mWeatherIcon.put("大暴雨", "weather_dabaoyu");
		mWeatherIcon.put("特大暴雨", "weather_tedabaoyu");
		mWeatherIcon.put("阵雪", "weather_zhenxue");
		mWeatherIcon.put("小雪", "weather_xiaoxue");
		mWeatherIcon.put("中雪", "weather_zhongxue");
		mWeatherIcon.put("大雪", "weather_daxue");
		mWeatherIcon.put("暴雪", "weather_baoxue");
		mWeatherIcon.put("雾", "weather_wu");
		mWeatherIcon.put("冻雨", "weather_dongyu");
		mWeatherIcon.put("沙尘暴", "weather_shachenbao");
		mWeatherIcon.put("小到中雨", "weather_xiaoyu");
		mWeatherIcon.put("中到大雨", "weather_zhongyu");
		mWeatherIcon.put("大到暴雨", "weather_dayu");
		mWeatherIcon.put("暴雨到大暴雨", "weather_baoyu");
		mWeatherIcon.put("大暴雨到特大暴雨", "weather_dabaoyu");
		mWeatherIcon.put("小到中雪", "weather_xiaoxue");
		mWeatherIcon.put("中到大雪", "weather_zhongxue");
		mWeatherIcon.put("大到暴雪", "weather_daxue");
		mWeatherIcon.put("浮尘", "weather_fuchen");
		mWeatherIcon.put("扬沙", "weather_yangsha");
		mWeatherIcon.put("强沙尘暴", "weather_shachenbao");
		mWeatherIcon.put("霾", "weather_mai");
		mWeatherIcon.put("无", "weather_wu");
	}
	/**
	 * Returns a drawable name, not an id; empty input and conditions missing from the map both
	 * give "weather_detail_qing".
	 */
	public String getWeatherIcon(String climate) {
		String weatherRes = "weather_detail_qing";
		if (TextUtils.isEmpty(climate)) {
			return weatherRes;
		} else {
			String[] ss = { "晴", "晴" };
			// For a combined condition "A转B" only "A" is looked up.
			if (climate.contains("转")) {
				ss = climate.split("转");
				climate = ss[0];
			}

			if (mWeatherIcon.containsKey(climate)) {
				weatherRes = mWeatherIcon.get(climate);
			}
			return weatherRes;
		}
	}
	private BroadcastReceiver mChangeCityBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("change_current_city".equals(action)) {//修改当前城市
				// Only marks the next load as forced; the reload itself happens when initData runs
				// on resume.
				refreshWeather = true;
			}
		}
	};
	
	/**
	 * Codes 00 to 31 take positions 0 to 31, then 53 is at position 32 and 99 at position 33.
	 */
	private void initWeatherTag() {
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.location_btn_layout:
			Intent cityIntent = new Intent(this, WeatherCityActivity.class);
			// The city picker receives today's temperature range and the current description text.
			cityIntent.putExtra("tempuate",tempuate);
			cityIntent.putExtra("weather", weather_detail_description.getText().toString());
			startActivity(cityIntent);
			break;
		case R.id.weather_detail_refresh:
			// A manual refresh always goes to the network, whatever the cache age.
			getWeatherInfo();
			break;
		default:
			break;
		}

	}

	private void getCacheWeatherInfo() {
		// The previous task is cancelled and a new one created each time, because an AsyncTask
		// instance can execute only once.
		Util.cancelTask(mLoadCacheWeatherTask, true);
		mLoadCacheWeatherTask = new LoadCacheWeatherTask();
		mLoadCacheWeatherTask.execute();
	}

	private void getWeatherInfo() {
		Util.cancelTask(mLoadWeatherTask, true);
		mLoadWeatherTask = new LoadWeatherTask();
		mLoadWeatherTask.execute();
	}

	private void initWeatherData(List<HWeatherInfo> result) {
		try {
			// The list is replaced before anything is read, so if result is null the catch leaves
			// it empty and the refresh calls below return early.
			weatherInfoList = new ArrayList<WeatherInfo>();
			HWeatherInfo hWeatherInfo = result.get(0);
			List<HWeatherInfo.DailyForecast> daily_forecastList = hWeatherInfo.daily_forecastList;
			
			weather_fl_demp.setText(hWeatherInfo.now_fl);
			weather_hum.setText(hWeatherInfo.now_hum+"%");
			String wind_sc = hWeatherInfo.now_wind_sc;
			String wind_dir = hWeatherInfo.now_wind_dir;
			// When the scale equals the special wind literal, that literal is shown in place of
			// the direction.
			if (wind_sc.equals("微风")) {
				wind_dir = wind_sc;
			}
			weather_wind.setText(wind_dir);
			// A null or empty AQI hides the quality button; otherwise the text and a background
			// are set by AQI band.
			if (hWeatherInfo.city_aqi==null||hWeatherInfo.city_aqi.equals("")) {
				weather_qlty.setVisibility(View.GONE);
			}else{
				weather_qlty.setText(hWeatherInfo.city_qlty);
				// A non-numeric AQI throws here and the outer catch skips everything after it,
				// including the forecast loop. Bands: 1 to 100 gives qlty_1, 101 to 200 gives
				// qlty_2, above 200 gives qlty_3, and 0 or below keeps the existing background.
				int  aqi=Integer.parseInt(hWeatherInfo.city_aqi);
				if(aqi>0&&aqi<=100){
					weather_qlty.setBackgroundResource(R.drawable.weather_detail_qlty_1);
				}else if(aqi>100&&aqi<=200){
					weather_qlty.setBackgroundResource(R.drawable.weather_detail_qlty_2);
				}else if(aqi>200){
					weather_qlty.setBackgroundResource(R.drawable.weather_detail_qlty_3);
				}
				weather_qlty.setVisibility(View.VISIBLE);
			}
			String temCurrentpuate=hWeatherInfo.now_tmp;
			weather_detail_degree.setText( temCurrentpuate);
			weather_detail_fl.setText(hWeatherInfo.now_fl);
			weather_detail_hum.setText(hWeatherInfo.now_hum+"%");
			weather_detail_pres.setText(hWeatherInfo.now_pres+"hpa");
			weather_detail_vis.setText(hWeatherInfo.now_vis+"km");
			for (int i = 0; i < daily_forecastList.size(); i++) {
				HWeatherInfo.DailyForecast dailyForecast = daily_forecastList.get(i);
				WeatherInfo weatherInfo = new WeatherInfo();
			
				// dayTemp receives the daily minimum and nightTemp the daily maximum, and the
				// grids and saved strings use them in that order.
				int temperatureDay = dailyForecast.tmp_min;
				int temperatureNight = dailyForecast.tmp_max;
				weatherInfo.dayTemp = temperatureDay;
				weatherInfo.nightTemp = temperatureNight;
				weatherInfo.date = Util.ConverToDate(dailyForecast.date);
				weatherInfo.weekDay = Util.getWeek(dailyForecast.date);
				String wind_sc1 = dailyForecast.wind_sc;
				String wind_dir1 = dailyForecast.wind_dir;
				// For the special wind literal, the literal becomes the wind text and the level is
				// fixed at "3".
				if (wind_sc1.equals("微风")) {
					wind_dir1 = wind_sc1;
					wind_sc1="3";

				}
				weatherInfo.wind = wind_dir1;
				weatherInfo.windLev = wind_sc1;
				String weatherDay = dailyForecast.cond_txt_d;
				String weatherNight = dailyForecast.cond_txt_n;
				// Day "A" and night "B" give "A转B"; when both are equal the text is just "A".
				String weather = weatherDay+"转"+weatherNight;
				if(weatherNight.equals(weatherDay)){
					weather=weatherNight;
				}
				 // getIdentifier returns 0 when no drawable has that name.
				 String selfPkg=mContext.getPackageName();
				 int dayId=   mContext.getApplicationContext()
	                          .getResources().getIdentifier(getWeatherIcon(weatherDay),"drawable",  
	                        		  selfPkg); 
				 int nightId=   mContext.getApplicationContext()
                         .getResources().getIdentifier(getWeatherIcon(weatherNight),"drawable",  
                        		 selfPkg); 
				 // image (the 3-day grid) shows the day condition, as the widgets do for "day转night".
				 int id=   mContext.getApplicationContext()
                         .getResources().getIdentifier(getWeatherIcon(weatherDay),"drawable",  
                        		 selfPkg); 
				weatherInfo.dayImage = dayId;
				weatherInfo.nightImage = nightId;
				weatherInfo.weather = weather;
				weatherInfo.image = id;	
				weatherInfoList.add(weatherInfo);
				// Only the first forecast day fills the header, sunrise and sunset labels, and the
				// saved summary values.
				if (i == 0) {
					tempuate=temperatureDay+"~"+temperatureNight;
					weather_detail_description.setText(weather);
					weather_detail_sun_start.setText(dailyForecast.astro_sr);
					weather_detail_sun_end.setText(dailyForecast.astro_ss);
			
					SPUtil.getInstant(mContext).save("now_tem", tempuate+ getResources().getString(R.string.temperature));
					// A day temperature of 0 is not saved, so the stored day_temp keeps its
					// previous value.
					if(temperatureDay!=0)
					 SPUtil.getInstant(mContext).save("day_temp", temperatureDay);
 					SPUtil.getInstant(mContext).save("tem_desc", weather);
				}
			}
		} catch (Exception e) {
			// After an exception the refresh calls below still run on whatever entries were added
			// before the failure.
			e.printStackTrace();
		}
		// The sunrise and sunset labels must be set before refreshSunImage, which reads its times
		// back from them.
		refreshThreeDays();
		refreshWeek();
		refreshWind();
		refreshSunImage();
		weather_detail_view.setTemperature(weatherInfoList);

	}

	/**
	 * 根据当前时间 确定太阳动画位置
	 */
	private void refreshSunImage() {
		// Only recomputes where the sun animation will stop; the bar moves once the user scrolls
		// to the bottom.
		scrollView.setScrollViewListener(new scrollViewListener());
		String startTime = weather_detail_sun_start.getText().toString().trim();
		String endTime = weather_detail_sun_end.getText().toString().trim();
		String currentTime = Util.getCurrentTime();
		float s_time = Util.TimeToSecond(startTime);// 开始时间
		float e_time = Util.TimeToSecond(endTime);// 结束时间
		float c_time = Util.TimeToSecond(currentTime);// 当前时间
		float a_time = Util.TimeToSecond("23:59");// 一天的秒数;
		// Before sunrise the sun stays at 0, and after sunset it goes to 100. If sunrise, now and
		// sunset fall at 6, 12 and 18 hours, the share is 6/12, so maxEndX is 50.
		if (c_time <= s_time) {// 当前时间小于起始时间
			maxEndX = 0;
		} else if (c_time >= e_time) {// 当前时间大于结束时间
			maxEndX = 100;
		} else {// 时间段之间
			// Position is the current time's share of the sunrise-to-sunset span.
			maxEndX = Math.round((c_time - s_time) / (e_time - s_time) * 100);
		}

	}

	private String getWeather(String index) {
		String s = "";

		// A non-empty index must appear in weatherIndex; for example "53" maps to strWeathers[32].
		if (TextUtils.isEmpty(index)) {
			return "";
		} else {
			String[] strWeathers = getResources().getStringArray(R.array.weather_name);
			s = strWeathers[weatherIndex.indexOf(index)];
		}

		return s;
	}

	/**
	 * 前3天天气
	 */
	private void refreshThreeDays() {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// Past this check the list must still hold at least three entries for the loop below.
		if(weatherInfoList==null||weatherInfoList.size()==0){
			return;
		}
		// The first column is labelled with the "today" string instead of its weekday.
		for (int i = 0; i < 3; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			String date = weatherInfoList.get(i).weekDay;
			if (i == 0) {
				date = getResources().getString(R.string.weather_today);
			}

			item.put("date", date);
			item.put("icon", weatherInfoList.get(i).image);
			item.put("night", weatherInfoList.get(i).nightTemp);
			item.put("day", weatherInfoList.get(i).dayTemp);
			item.put("weather", weatherInfoList.get(i).weather);
			items.add(item);
		}
		weather_detail_three_days.setNumColumns(3);
		weather_detail_three_days.setAdapter(new SimpleAdapter(this, items, R.layout.weather_detail_three_days_item,
				new String[] { "day", "night", "date", "icon", "weather" }, new int[] { R.id.temp_day,
						R.id.temp_night, R.id.date, R.id.icon, R.id.weather_des }));
	}

	/**
	 * 一周日期和天气
	 */
	private void refreshWeek() {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		if(weatherInfoList==null||weatherInfoList.size()==0){
			return;
		}
		// Week columns show each day's day icon, while the wind grid below uses the night icon.
		for (int i = 0; i < nextDays; i++) {

			Map<String, Object> item = new HashMap<String, Object>();

			item.put("icon", weatherInfoList.get(i).dayImage);
			item.put("weekday", weatherInfoList.get(i).weekDay);
			item.put("date", weatherInfoList.get(i).date);
			items.add(item);
		}
		weather_detail_weeks.setNumColumns(nextDays);
		weather_detail_weeks.setAdapter(new SimpleAdapter(this, items, R.layout.weather_detail_day, new String[] {
				"weekday", "date", "icon" }, new int[] { R.id.day, R.id.date, R.id.icon }));
	}

	/**
	 * 风
	 */
	private void refreshWind() {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		if(weatherInfoList==null||weatherInfoList.size()==0){
			return;
		}
		// Each wind level has the level suffix string appended, so "3" is shown with that suffix.
		for (int i = 0; i < nextDays; i++) {

			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", weatherInfoList.get(i).nightImage);
			item.put("wind", weatherInfoList.get(i).wind);
			item.put("windLev", weatherInfoList.get(i).windLev + getResources().getString(R.string.weather_wind_lev));

			items.add(item);
		}
		GridView winds = (GridView) findViewById(R.id.weather_detail_wind);
		winds.setNumColumns(nextDays);
		winds.setAdapter(new SimpleAdapter(this, items, R.layout.weather_detail_wind, new String[] { "wind", "icon",
				"windLev" }, new int[] { R.id.wind, R.id.icon, R.id.windLev }));
	}
	class LoadCacheWeatherTask extends AsyncTask<String, String, List<HWeatherInfo>> {

		@Override
		protected List<HWeatherInfo> doInBackground(String... params) {
			// The cache result goes straight to initWeatherData without checking, where a null or
			// empty list ends in the catch with an empty weatherInfoList.
			List<HWeatherInfo> result = WeatherUtil.getDetailWeaterCache();

			return result;
		}

		@Override
		protected void onPostExecute(List<HWeatherInfo> result) {
			super.onPostExecute(result);
			initWeatherData(result);
		}

	}

	class LoadWeatherTask extends AsyncTask<String, String, List<HWeatherInfo>> {

		@Override
		protected List<HWeatherInfo> doInBackground(String... params) {
			// Runs off the main thread and writes areaid from there; the district, city and
			// province come from the last initData.
			areaid = WeatherUtil.getWeatherAreaId(mContext,strDistrict, strCity, strProvince);
			List<HWeatherInfo> result = WeatherUtil.getDetailWeater(areaid);

			return result;
		}

		@Override
		protected void onPostExecute(List<HWeatherInfo> result) {
			super.onPostExecute(result);
			// An empty or null network result falls back to the cache task.
			if (result != null && result.size() > 0) {
				initWeatherData(result);
			} else {
				getCacheWeatherInfo();
			}
		}

	}
	/**
	 * Handles messages from the location side and the redraw request posted by initData.
	 */
	class MyHandler extends Handler {
		public static final int MSG_CITY = 1;
		public static final int MSG_ERROR = 2;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ERROR:
				Log.i(TAG, "定位失败");
				break;
			// Redraws from the existing weatherInfoList without reloading data.
			case 3:
				refreshThreeDays();
				refreshWeek();
				refreshWind();
				refreshSunImage();
				weather_detail_view.setTemperature(weatherInfoList);
			default:
				break;
			}
		}
	}
	private class scrollViewListener implements ObservableScrollView.ScrollViewListener {

		@Override
		public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
			// x,y 对应的是滑动坐标点
			View contentView = scrollView.getChildAt(0);
			// True when the visible bottom has reached the end of the content, meaning the user
			// has scrolled fully down.
			if (contentView.getMeasuredHeight() <= scrollView.getScrollY() + scrollView.getHeight()) {
				if (!showdAnimation) {
					startSunAnimation();
				}
			}
		}

	}
}
