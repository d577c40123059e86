/*
 * Exercises the weather widgets on the home screen, the weather detail screen and the city choice
 * and search screens under Robolectric, using the weather the local HTTP server returns. Each test
 * starts a server, fresh process state and installed apps, and stops the server afterwards. Tests
 * steer which city is fetched, and whether a cached answer is reused, by writing SPUtil keys
 * (location_city, location_district, location_province, weather_info_last_time) and SettingInfo
 * values. Shown text is polled with waitFor until the expected value appears, because the weather
 * is displayed only after the launcher's requests finish. CityGeocoder and locateInHaidian
 * together give the app a fixed network location and address.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.launcher.util.SPUtil;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.Util;
import com.android.launcher.util.WeatherUtil;
import com.android.launcher.view.WeatherDetailView;
import com.android.launcher.widget.WeatherWidgetView;
import com.android.launcher.widget.WeatherWidgetViewSingleLine;
import com.obvivio.launcher.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.LocalServer;

/**
 * The weather widgets, the detail screen and the city choice, with the local
 * server's weather (stubs/data/weather: 北京 26~15 多云转小雨 now 22, 上海 31~24 晴 now 29, 海淀
 * 25~14 晴转多云, 石家庄 12~2 霾).
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	/**
	 * Serves the canned weather; one test also registers its own handler on it to change the
	 * forecast returned for 北京.
	 */
	private LocalServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = LocalServer.start();
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Returns the first item view of the requested class among the launcher's item views, cast
	 * with type.cast; if there is none it fails with an AssertionError naming the class.
	 */
	private static <T extends View> T find(Launcher launcher, Class<T> type) {
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			if (type.isInstance(v)) {
				return type.cast(v);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * Throws if the id is not found in parent or the view is not a TextView, so a wrong id fails
	 * loudly instead of comparing against empty text.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Searches from the decor view, so any view in the activity's window can be found.
	 */
	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static SPUtil prefs() {
		return SPUtil.getInstant(RuntimeEnvironment.getApplication());
	}

	/**
	 * Writes one name to all three location keys so that city, district and province agree; for
	 * example saveCity("石家庄") makes every one of them 石家庄.
	 */
	private static void saveCity(String city) {
		prefs().save("location_city", city);
		prefs().save("location_district", city);
		prefs().save("location_province", city);
	}

	@Test
	@Config(shadows = CityGeocoder.class)
	public void j13_widgetsShowClockDateCityAndForecast_tapsOpenDetailAndClock() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		WeatherWidgetView widget = find(launcher, WeatherWidgetView.class);
		// The big widget shows the high and the low as "high~low°", so 北京's 26 and 15 become
		// "26~15°".
		LauncherTestSupport.waitFor(() -> "26~15°".equals(text(widget, R.id.temperature_txt)));
		assertEquals("多云转小雨", text(widget, R.id.temperature_content_txt));
		assertEquals("北京", text(widget, R.id.tv_city));
		assertEquals(Util.getCurrentDate(launcher), text(widget, R.id.date_txt));
		assertEquals(Util.getCurrentWeek(), text(widget, R.id.date_week_txt));
		// A drawable on the second minute digit shows that the clock part of the widget has been
		// drawn.
		assertTrue(((android.widget.ImageView) widget.findViewById(R.id.time_minute2)).getDrawable() != null);

		WeatherWidgetViewSingleLine single = find(launcher, WeatherWidgetViewSingleLine.class);
		// The single-line widget shows the day's high, 26, with °C rather than a range.
		LauncherTestSupport.waitFor(() -> "26°C".equals(text(single, R.id.temperature_txt)));
		assertEquals("北京", text(single, R.id.tv_city));

		widget.findViewById(R.id.weather_ll).performClick();
		assertEquals(WeatherDetailActivity.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		// the clock app saved in the default workspace's folder
		widget.findViewById(R.id.weatherLayout).performClick();
		assertEquals("com.android.deskclock", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());

		// three hours on, the screen comes on and the place is found: both widgets show it
		locateInHaidian();
		// Setting the last refresh time to 0 makes the last refresh look long past, so the
		// SCREEN_ON broadcast triggers a new fetch that uses the located place.
		SettingInfo.getInstance(launcher).setLastRefreshWeather(0);
		launcher.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Both widgets show the geocoder's sub-locality, 海淀区, including its suffix.
		LauncherTestSupport.waitFor(() -> "海淀区".equals(text(widget, R.id.tv_city)) && "海淀区".equals(text(single, R.id.tv_city)));
	}

	@Test
	public void j14_detailShowsServerWeather_refreshFetches_locationOpensCityScreen() {
		WeatherDetailActivity detail = Robolectric.buildActivity(WeatherDetailActivity.class).setup().get();
		// "22" is 北京's current temperature, not its high or its low.
		LauncherTestSupport.waitFor(() -> "22".equals(text(detail, R.id.weather_detail_degree)));
		assertEquals("北京", text(detail, R.id.weather_detail_location));
		assertEquals("多云转小雨", text(detail, R.id.weather_detail_description));
		assertEquals("21", text(detail, R.id.weather_fl_demp));
		assertEquals("40%", text(detail, R.id.weather_hum));
		assertEquals("南风", text(detail, R.id.weather_wind));
		assertEquals("良", text(detail, R.id.weather_qlty));
		assertEquals("1012hpa", text(detail, R.id.weather_detail_pres));
		assertEquals("10km", text(detail, R.id.weather_detail_vis));
		assertEquals("05:21", text(detail, R.id.weather_detail_sun_start));
		assertEquals("19:32", text(detail, R.id.weather_detail_sun_end));
		GridView threeDays = (GridView) detail.findViewById(R.id.weather_detail_three_days);
		assertEquals(3, threeDays.getAdapter().getCount());
		Map<?, ?> today = (Map<?, ?>) threeDays.getAdapter().getItem(0);
		// The "day" key holds the low (15) and the "night" key holds the high (26).
		assertEquals(15, today.get("day"));
		assertEquals(26, today.get("night"));
		assertEquals(R.drawable.weather_duoyun, today.get("icon"));
		assertEquals(7, ((GridView) detail.findViewById(R.id.weather_detail_weeks)).getAdapter().getCount());
		assertEquals(7, ((GridView) detail.findViewById(R.id.weather_detail_wind)).getAdapter().getCount());

		// Zeroing the saved time first means a value above 0 afterwards can only have been written
		// by the refresh that follows.
		prefs().save("weather_info_last_time", 0L);
		detail.findViewById(R.id.weather_detail_refresh).performClick();
		LauncherTestSupport.waitFor(() -> (Long) prefs().get("weather_info_last_time", 0L) > 0);

		detail.findViewById(R.id.location_btn_layout).performClick();
		Intent city = shadowOf(detail).getNextStartedActivity();
		assertEquals(WeatherCityActivity.class.getName(), city.getComponent().getClassName());
		// The city screen receives the range as "low~high" (15~26), the reverse of the widget's
		// 26~15°.
		assertEquals("15~26", city.getStringExtra("tempuate"));
		assertEquals("多云转小雨", city.getStringExtra("weather"));
	}

	@Test
	public void j15_pickedCityShowsInWidgetAndDetail_searchFindsAndPicksByName() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		WeatherWidgetView widget = find(launcher, WeatherWidgetView.class);
		LauncherTestSupport.waitFor(() -> "26~15°".equals(text(widget, R.id.temperature_txt)));
		ActivityController<WeatherDetailActivity> detail = Robolectric.buildActivity(WeatherDetailActivity.class).setup();
		LauncherTestSupport.waitFor(() -> "22".equals(text(detail.get(), R.id.weather_detail_degree)));
		detail.get().findViewById(R.id.location_btn_layout).performClick();
		Intent cityIntent = shadowOf(detail.get()).getNextStartedActivity();
		// Pausing the detail screen here and resuming it later means the resume is what makes it
		// load the newly chosen city.
		detail.pause();
		WeatherCityActivity city = Robolectric.buildActivity(WeatherCityActivity.class, cityIntent).setup().get();
		assertEquals("15~26°", text(city, R.id.weather_city_degree));

		// a hot city: saved, fetched here, and the widget and the detail screen follow
		GridView grid = (GridView) city.findViewById(R.id.weather_city_grid);
		// Row 2 of the hot-city grid is 上海, so the click below picks it.
		assertEquals("上海", text(grid.getAdapter().getView(2, null, grid), R.id.city_name));
		grid.performItemClick(null, 2, 2);
		// The choice is saved right away on the tap, before its weather has been fetched.
		assertEquals("上海", prefs().getString("location_city", ""));
		LauncherTestSupport.waitFor(() -> "31~24°".equals(text(city, R.id.weather_city_degree)));
		assertEquals("晴", text(city, R.id.weather_city_description));
		LauncherTestSupport.waitFor(() -> "31~24°".equals(text(widget, R.id.temperature_txt)));
		assertEquals("上海", text(widget, R.id.tv_city));
		// After resume the detail shows 上海's current temperature, 29.
		detail.resume();
		LauncherTestSupport.waitFor(() -> "29".equals(text(detail.get(), R.id.weather_detail_degree)));
		assertEquals("上海", text(detail.get(), R.id.weather_detail_location));

		// the search screen: a name that matches nothing lists nothing; a match is picked
		city.findViewById(R.id.weather_city_edit).performClick();
		Intent searchIntent = shadowOf(city).getNextStartedActivity();
		WeatherSearchActivity search = Robolectric.buildActivity(WeatherSearchActivity.class, searchIntent).setup().get();
		EditText edit = (EditText) search.findViewById(R.id.weather_city_edit);
		ListView list = (ListView) search.findViewById(R.id.city_list);
		// The list is filtered as soon as the text changes: 纽约 matches no city, while 海淀 matches
		// exactly one.
		edit.setText("纽约");
		assertEquals(0, list.getAdapter().getCount());
		edit.setText("海淀");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("海淀", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		// Picking a result closes the search screen, saves the name as the district, and makes the
		// city screen show 海淀's weather, 25~14°.
		assertTrue(search.isFinishing());
		assertEquals("海淀", prefs().getString("location_district", ""));
		LauncherTestSupport.waitFor(() -> "25~14°".equals(text(city, R.id.weather_city_degree)));
		assertEquals("海淀", text(city, R.id.weather_city_name));
	}

	/** The stand-in's Geocoder answers with this address (Robolectric keeps one per Geocoder). */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Shared by every Geocoder the app creates; locateInHaidian sets it before use, and until
		 * then getFromLocation returns a list holding null.
		 */
		static Address sAddress;

		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as present, so a caller that checks isPresent goes on to
			// getFromLocation.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return Collections.singletonList(sAddress);
		}
	}

	/** The device is in 北京市 海淀区, as the network provider and the geocoder (CityGeocoder) tell. */
	private static void locateInHaidian() {
		Application app = RuntimeEnvironment.getApplication();
		// Location permissions are granted first; without them the location manager's answers
		// would not be usable by the app.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(39.956);
		location.setLongitude(116.310);
		// Timestamped now, so the last known location is current when the app reads it.
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		// Admin area and locality are given with the 市 suffix and the sub-locality with 区,
		// matching what the tests expect to see displayed and saved.
		CityGeocoder.sAddress = new Address(Locale.CHINA);
		CityGeocoder.sAddress.setAdminArea("北京市");
		CityGeocoder.sAddress.setLocality("北京市");
		CityGeocoder.sAddress.setSubLocality("海淀区");
	}

	@Test
	@Config(shadows = CityGeocoder.class)
	public void j15_firstCellLocatesThroughTheLocationService() {
		locateInHaidian();
		WeatherCityActivity city = Robolectric.buildActivity(WeatherCityActivity.class).setup().get();
		GridView grid = (GridView) city.findViewById(R.id.weather_city_grid);
		// Cell 0 asks the location service; the screen shows the district 海淀区 while location_city
		// is saved as the locality 北京市.
		grid.performItemClick(null, 0, 0);
		LauncherTestSupport.waitFor(() -> "海淀区".equals(text(city, R.id.weather_city_name)));
		assertEquals("北京市", prefs().getString("location_city", ""));
		// the weather of the located city
		LauncherTestSupport.waitFor(() -> "26~15°".equals(text(city, R.id.weather_city_degree)));
	}

	@Test
	public void cityNamesMatchTheirAreaIdWithoutSuffixOrByPrefix() {
		Application app = RuntimeEnvironment.getApplication();
		// The middle argument is the one that is looked up: 北京市 and 海淀区 match without their
		// suffix, 浦东新区 by its prefix, 纽约 finds nothing, and a name passed only as the first
		// argument gives null.
		assertEquals("CN101010100", WeatherUtil.getWeatherAreaId(app, "", "北京市", ""));
		assertEquals("CN101010200", WeatherUtil.getWeatherAreaId(app, "", "海淀区", ""));
		assertEquals("CN101020600", WeatherUtil.getWeatherAreaId(app, "", "浦东新区", ""));
		assertNull(WeatherUtil.getWeatherAreaId(app, "", "纽约", ""));
		assertNull(WeatherUtil.getWeatherAreaId(app, "海淀区", "", ""));
	}

	@Test
	public void detailShowsTheCacheYoungerThanThreeHoursAndFetchesAnOlderOne() {
		// the cached body is 上海's, the saved city 北京
		WeatherUtil.getDetailWeater("CN101020100");
		saveCity("北京");
		// One hour old is younger than three hours, so the detail screen shows the cached 上海 body
		// even though the saved city is 北京.
		prefs().save("weather_info_last_time", System.currentTimeMillis() - 60 * 60 * 1000L);
		WeatherDetailActivity cached = Robolectric.buildActivity(WeatherDetailActivity.class).setup().get();
		LauncherTestSupport.waitFor(() -> "29".equals(text(cached, R.id.weather_detail_degree)));

		// Four hours old is past the limit, so the detail screen fetches 北京 and shows 22.
		prefs().save("weather_info_last_time", System.currentTimeMillis() - 4 * 60 * 60 * 1000L);
		WeatherDetailActivity fetched = Robolectric.buildActivity(WeatherDetailActivity.class).setup().get();
		LauncherTestSupport.waitFor(() -> "22".equals(text(fetched, R.id.weather_detail_degree)));
	}

	@Test
	public void detailDrawsTheTemperatureChartOfAForecastLongerThanAWeek() throws Exception {
		// the service answers 北京 with 8 days: the server's 7 and one more
		String url = "http://apis.baidu.com/heweather/weather/free?cityid=CN101010100";
		JSONObject body = new JSONObject(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
		JSONArray days = body.getJSONArray("HeWeather data service 3.0").getJSONObject(0).getJSONArray("daily_forecast");
		// Copies the seventh day (index 6), dates the copy seven days from today, and appends it
		// to make the eighth day.
		days.put(new JSONObject(days.getJSONObject(6).toString()).put("date", LocalDate.now().plusDays(7).toString()));
		// From here on the server answers this path with the eight-day body instead of its own
		// data.
		mServer.register("apis.baidu.com", "/heweather/weather/free", request -> request.sendJson(body.toString()));

		WeatherDetailActivity detail = Robolectric.buildActivity(WeatherDetailActivity.class).setup().get();
		LauncherTestSupport.waitFor(() -> "22".equals(text(detail, R.id.weather_detail_degree)));
		WeatherDetailView chart = (WeatherDetailView) detail.findViewById(R.id.weather_detail_view);
		// Drawing into a bitmap of the chart's own size runs the chart's drawing code on the
		// eight-day forecast.
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
		// The week grid still lists 7 days while the forecast has 8.
		assertEquals(7, ((GridView) detail.findViewById(R.id.weather_detail_weeks)).getAdapter().getCount());
	}

	@Test
	public void weatherCodesMapToTheirNames() {
		// 石家庄: fa = fb = "53" (霾), a code after the gap in the table; one name for day and night
		WeatherCityActivity city = Robolectric.buildActivity(WeatherCityActivity.class).setup().get();
		// The city screen is already open, so the CHANGE_CURRENT_CITY broadcast is what makes it
		// reload with the newly saved 石家庄.
		saveCity("石家庄");
		city.sendBroadcast(new Intent(WeatherUtil.CHANGE_CURRENT_CITY));
		LauncherTestSupport.waitFor(() -> "12~2°".equals(text(city, R.id.weather_city_degree)));
		assertEquals("霾", text(city, R.id.weather_city_description));
		assertEquals("石家庄", text(city, R.id.weather_city_name));
	}
}
