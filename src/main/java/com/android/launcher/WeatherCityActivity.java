/*
 * Shows the weather for a chosen city, with a grid of preset cities read from resources. Picking a
 * city saves it in preferences under the district, city and province keys, starts LoadWeatherTask
 * and broadcasts change_current_city; picking the first cell starts location instead. The task
 * resolves an area id from those saved keys and fetches weather JSON in the background. On the UI
 * thread it shows the temperature range and description and saves them to preferences. Location
 * results arrive through MyHandler, which is handed to the application. The receiver registered in
 * onCreate calls initWeather, which fetches again only when the saved district differs from the
 * displayed one.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher.adapter.WeatherCityAdapter;
import com.android.launcher.bean.WeatherCity;
import com.android.launcher.util.SPUtil;
import com.android.launcher.util.Util;
import com.android.launcher.util.WeatherUtil;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherCityActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private final static String TAG = "WeatherCityActivity";
    private GridView weather_city_grid;
    private TextView weather_city_degree;
    private TextView weather_city_description;
    private TextView weather_city_name;
    private LinearLayout city_edit;
    // 地图定位功能
    private LocationClient mLocationClient;
    private LoadWeatherTask mLoadWeatherTask;
    // 自定义消息机制
    private MyHandler mHandler;

    private LauncherApplication app;
    /**
     * Grid contents in grid order. onItemClick treats position 0 as the locate action rather than
     * a city.
     */
    private List<WeatherCity> weatherCityList;
    private View weather_city_title_layout;

    /**
     * Cached preferences helper that the weather task uses to save its results.
     */
    private SPUtil spUtil;
    /**
     * Weather codes in a fixed order. A code's position selects the same position in the
     * weather_name string array.
     */
    private ArrayList<String> weatherIndex = new ArrayList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_city_activity);
        app = (LauncherApplication) getApplicationContext();
        mHandler = new MyHandler();
        spUtil = SPUtil.getInstant(this);
        weather_city_grid = (GridView) findViewById(R.id.weather_city_grid);

        weather_city_grid.setOnItemClickListener(this);

        weather_city_degree = (TextView) findViewById(R.id.weather_city_degree);
        weather_city_description = (TextView) findViewById(R.id.weather_city_description);
        weather_city_name = (TextView) findViewById(R.id.weather_city_name);

        weather_city_title_layout = findViewById(R.id.weather_city_title_layout);
        city_edit = (LinearLayout) findViewById(R.id.weather_city_edit);

        weather_city_title_layout.setOnClickListener(this);
        city_edit.setOnClickListener(this);
        initData();
        // Fills the code table before any weather task can start; tasks start only from clicks,
        // the handler or the receiver.
        initWeatherTag();
        // 开始定位
        locationCity();
        IntentFilter sIntentFilter = new IntentFilter();
        sIntentFilter.addAction("change_current_city");
        // Unregistered in onDestroy.
        registerReceiver(mChangeCityBroadcastReceiver,sIntentFilter);
    }

    private void initData() {
        weatherCityList = new ArrayList<WeatherCity>();
        String[] hotCity = getResources().getStringArray(R.array.weather_hot_city);
        for (int i = 0; i < hotCity.length; i++) {
            WeatherCity city = new WeatherCity();
            city.city = hotCity[i];
            weatherCityList.add(city);
        }
        weather_city_grid.setAdapter(new WeatherCityAdapter(this, weatherCityList));

        Intent intent = getIntent();
        // The starting temperature and description come from the launching intent's extras until a
        // fetch replaces them.
        String tempuate = intent.getStringExtra("tempuate");
        String weather = intent.getStringExtra("weather");
        weather_city_degree.setText(tempuate + getResources().getString(R.string.temperature));
        weather_city_description.setText(weather);
        // Shows the saved district, or a fixed default name when nothing has been saved yet.
        String strDistrict = SPUtil.getInstant(this).getString("location_district", "");
        if (TextUtils.isEmpty(strDistrict)) {
            strDistrict = "北京";
        }
        weather_city_name.setText(strDistrict);
    }

    private void initWeather() {
        String strDistrict = SPUtil.getInstant(this).getString("location_district", "");
        if (TextUtils.isEmpty(strDistrict)) {
            strDistrict = "北京";
        }
        // Fetches only when the saved district differs from the displayed one. After this activity
        // changes city itself, the name already matches, so its own broadcast causes no second
        // fetch.
        if (!weather_city_name.getText().toString().equals(strDistrict)) {
            weather_city_name.setText(strDistrict);
            getWeatherInfo();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            // 启动定位
            refreshWeather();
        } else {
            String city = weatherCityList.get(position).city;
            weather_city_name.setText(city);
            // Saves the city under all three keys, so the area-id lookup in LoadWeatherTask sees
            // it at every level.
            SPUtil.getInstant(app).save("location_city", city);
            SPUtil.getInstant(app).save("location_district", city);
            SPUtil.getInstant(app).save("location_province", city);
            getWeatherInfo();
            Intent intentAction = new Intent();
            intentAction.setAction("change_current_city");
            // Notifies every receiver of the action, including this activity's own.
            sendBroadcast(intentAction);
        }
    }

    private void locationCity() {
        mLocationClient = app.mLocationClient;
        // Hands this activity's handler to the application. MyHandler expects MSG_CITY or
        // MSG_ERROR messages.
        app.mLocHandler = mHandler;

        // 定位方式的参数设置
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        // 坐标参数设置
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        // Only configures the shared client; it is started later by refreshWeather.
        mLocationClient.setLocOption(option);
    }

    private void refreshWeather() {
        // Stops a running client first, so start begins a fresh request.
        if (mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
        mLocationClient.start();
    }

    class MyHandler extends Handler {
        public static final int MSG_CITY = 1;
        public static final int MSG_ERROR = 2;

        public MyHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            // Both cases show the saved district or the default, refetch and broadcast. The error
            // case only adds a log line.
            switch (msg.what) {
                // 正常定位
                case MSG_CITY:
                    String cityValue = SPUtil.getInstant(app).get("location_district", "")
                            .toString();
                    if (TextUtils.isEmpty(cityValue)) {
                        cityValue = "北京";
                    }
                    weather_city_name.setText(cityValue);
                    getWeatherInfo();
                    Intent intentAction = new Intent();
                    intentAction.setAction("change_current_city");
                    sendBroadcast(intentAction);
                    break;
                // 定位失败
                case MSG_ERROR:
                    String cityValues = SPUtil.getInstant(app).get("location_district", "").toString();
                    if (TextUtils.isEmpty(cityValues)) {
                        cityValues = "北京";
                    }
                    weather_city_name.setText(cityValues);
                    getWeatherInfo();
                    Intent intentAction1 = new Intent();
                    intentAction1.setAction("change_current_city");
                    sendBroadcast(intentAction1);
                    Log.i(TAG, "定位失败");

                    break;
            }
        }
    };

    private void getWeatherInfo() {
        // The previous task goes to Util.cancelTask before the new one is created and stored.
        Util.cancelTask(mLoadWeatherTask, true);
        mLoadWeatherTask = new LoadWeatherTask();
        mLoadWeatherTask.execute();
    }

    class LoadWeatherTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread and reads the keys saved by onItemClick or by the location
            // flow.
            String strDistrict = SPUtil.getInstant(app).getString("location_district", "");
            String strProvince = SPUtil.getInstant(app).getString("location_province", "");
            String strCity = SPUtil.getInstant(app).getString("location_city", "");
            String areaid = WeatherUtil.getWeatherAreaId(app, strDistrict, strCity, strProvince);
            return WeatherUtil.getWeater(areaid);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            System.out.println("天气信息" + result);
            String weatherDay;
            String weatherNight;
            String temperatureDay;
            String temperatureNight;
            try {
                // A null result leaves the current display unchanged.
                if (result != null) {
                    JSONObject json = new JSONObject(result);
                    JSONObject fObj = json.getJSONObject("f");
                    // Uses only the first entry of the f1 array. fc and fd hold the two
                    // temperatures, and fa and fb hold the two weather codes.
                    JSONArray f1Array = fObj.getJSONArray("f1");
                    JSONObject dayObject = f1Array.getJSONObject(0);
                    temperatureDay = dayObject.getString("fc");
                    temperatureNight = dayObject.getString("fd");
                    String tempuate;
                    // fc "25" with fd "18" gives "25~18" plus the unit string, while an empty fc
                    // gives just "18".
                    if (TextUtils.isEmpty(temperatureDay)) {
                        tempuate = temperatureNight;
                    } else {
                        tempuate = temperatureDay + "~" + temperatureNight;
                    }
                    weather_city_degree
                            .setText(tempuate + getResources().getString(R.string.temperature));
                    weatherDay = getWeather(dayObject.getString("fa"));
                    weatherNight = getWeather(dayObject.getString("fb"));
                    String s;
                    // Day and night names A and B give "A转B". An empty day name gives the night
                    // name, and equal names collapse to one.
                    if (TextUtils.isEmpty(weatherDay)) {
                        s = weatherNight;
                    } else {
                        s = weatherDay + "转" + weatherNight;
                    }
                    if (weatherNight.equals(weatherDay)) {
                        s = weatherNight;
                    }
                    weather_city_description.setText(s);

                    spUtil.save("now_tem", tempuate + getResources().getString(R.string.temperature));
                    spUtil.save("tem_desc",s);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Looks the code up by its position. "02" sits at index 2, so it yields the third weather_name
     * entry, and an empty code yields an empty string.
     */
    private String getWeather(String index) {
        if (TextUtils.isEmpty(index)) {
            return "";
        }
        String[] strWeathers = getResources().getStringArray(R.array.weather_name);
        return strWeathers[weatherIndex.indexOf(index)];
    }

    /**
     * Order matters: codes 00 to 31 take positions 0 to 31, then 53 and 99 take 32 and 33,
     * matching the weather_name array positions.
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
        // The title bar closes the screen, and the edit area opens the city search activity.
        switch (v.getId()) {
            case R.id.weather_city_title_layout:
                finish();
                break;
            case R.id.weather_city_edit:
                Intent intent = new Intent(this, WeatherSearchActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }

    }

    private BroadcastReceiver mChangeCityBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action delivered to this receiver is ignored.
            if ("change_current_city".equals(action)) {
                initWeather();
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mChangeCityBroadcastReceiver);
    }

}
