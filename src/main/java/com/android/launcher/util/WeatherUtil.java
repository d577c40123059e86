/*
 * Maps a city name to a weather area code from a bundled SQLite table, then fetches weather text
 * over HTTP from two services. For the first, getInterfaceURL builds a GET URL holding area, data
 * type and a minute-level date stamp, signed with an HMAC-SHA1 key; getWeater tries that fetch up
 * to three times. For the second, getDetailWeater parses the JSON reply into HWeatherInfo objects.
 * It keeps a Base64 copy of a usable reply in preferences, which getDetailWeaterCache and later
 * unusable replies fall back to. The city list is a static cache filled lazily by initCityData and
 * shared by all callers.
 */
package com.android.launcher.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.android.launcher.LauncherApplication;
import com.android.launcher.bean.HWeatherInfo;
import com.android.launcher.bean.WeatherCity;
import com.android.launcher.db.AssetsDatabaseManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 根据城市获取天气的url
 */
public class WeatherUtil {
	private static final String ENCODING = "UTF-8";
	private static final String TAG = "WeatherUrlUtil";
	public static final String CHANGE_CURRENT_CITY = "change_current_city";
	private static final String MAC_NAME = "HmacSHA1";

	private static final String url_header = "http://open.weather.com.cn/data/?";
	// 天气服务所提供的appid
    private static final String appid = "YOUR_APP_ID";
    private static final String private_key = "YOUR_PRIVATE_KEY";
    /**
     * Public and non-final, so changing it changes the data type of every later getWeater request.
     */
    public static String type = "forecast_v";
    // 天气的详细指数json
    public static String index = "index_v";
	// 城市信息
	public static List<WeatherCity> childCityList;

	/**
	 * Reloads from the table only when the cached list is null or empty; otherwise it returns the
	 * same list object. If reading fails partway, the rows added so far stay in the list and are
	 * returned.
	 */
	public static final List<WeatherCity> initCityData() {

		if (childCityList == null || childCityList.size() <= 0) {
			Cursor cursor = null;
			try {
				childCityList = new ArrayList<WeatherCity>();
				SQLiteDatabase db = AssetsDatabaseManager.getAssetsDatabaseManager(LauncherApplication.getInstance()).getDatabase("ChinaCity.db");
				cursor = db.rawQuery("select * from china_city_code", null);
				while(cursor.moveToNext()) {
					String code = cursor.getString(cursor.getColumnIndex("code"));
					String countyName = cursor.getString(cursor.getColumnIndex("county"));
					WeatherCity city = new WeatherCity();
					city.code =code + "";
					city.city = countyName;
					childCityList.add(city);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return childCityList;
	}

	
	/**
	 * 
	 * @param city
	 *            城市名，如 北京、上海
	 * @return 城市对应的天气区域id，找不到时为null
	 */
	public static String getWeatherAreaId(Context context, String district, String city, String province) {
		// Only city is used for the lookup; context, district and province are ignored.
		if (childCityList == null || childCityList.size() == 0) {
			initCityData();
		}
		String ret = null;
		if (city != null && !city.equals("")) {
			// One trailing 市 or 区 is dropped, so a name such as 北京市 is compared as 北京.
			if (city.endsWith("市") || city.endsWith("区")) {
				city = city.substring(0, city.length() - 1);
			}

			// Returns the first entry in table order whose county name equals the trimmed city or
			// is a prefix of it. A shorter county name earlier in the table therefore wins over an
			// exact match later. The result is null when nothing matches.
			for (int i = 0; i < childCityList.size(); i++) {
				if (city.equals(childCityList.get(i).city) || city.startsWith(childCityList.get(i).city)) {
					ret = childCityList.get(i).code;
					return ret;
				}
			}

		} else {
			return ret;
		}

		return ret;
	}

	/**
	 * Both the key and the text are turned into UTF-8 bytes before the MAC is computed, so
	 * non-ASCII parameters are signed by those bytes.
	 */
	private static byte[] HmacSHA1Encrypt(String encryptText, String encryptKey) throws Exception {
		byte[] data = encryptKey.getBytes(ENCODING);
		// 根据给定的字节数组构造一个密钥,第二参数指定一个密钥算法的名称
		SecretKey secretKey = new SecretKeySpec(data, MAC_NAME);
		// 生成一个指定 Mac 算法 的 Mac 对象
		Mac mac = Mac.getInstance(MAC_NAME);
		// 用给定密钥初始化 Mac 对象
		mac.init(secretKey);

		byte[] text = encryptText.getBytes(ENCODING);
		// 完成 Mac 操作
		return mac.doFinal(text);
	}

	// 获取密匙，输入参数为URL和私钥
	private static String getKey(String data, String key) throws Exception {
		// 对签名结果进行base64后再做URL编码
		String ret = URLEncoder.encode(android.util.Base64.encodeToString(HmacSHA1Encrypt(data, key),2), "UTF-8");
		return ret;
	}

	/**
	 * 动态生成访问天气接口的url
	 */
	private static String getInterfaceURL(String area_id, String type, String date) throws Exception {
		// The date is part of the signed text, so the key differs for each date stamp.
		String url = url_header + "areaid=" + area_id + "&" + "type=" + type + "&" + "date=" + date + "&" + "appid=";
		url += appid;
		// The signature covers the URL containing the full appid. It is Base64-encoded with flag 2
		// (NO_WRAP, so no line breaks) and then URL-encoded. The URL actually returned carries
		// only the first six characters of appid plus that key.
		String key = getKey(url, private_key);
		// appid取6位有效位
		String subappid = appid.substring(0, 6);
		// 生成url
		url = "http://open.weather.com.cn/data/?";
		url += "areaid=" + area_id + "&" + "type=" + type + "&" + "date=" + date + "&" + "appid=" + subappid + "&" + "key=" + key;
		return url;
	}

	/**
	 * @param area_id
	 *            城市id
	 * @param type
	 *            接口数据类型
	 * @return
	 */
	public static String getInterfaceURL(String area_id, String type) {
		// Returns null when building or signing the URL throws; the error is only logged.
		String url = null;// 天气服务接口地址，调用者要判处是否为空
		// yyyyMMddhhmm
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmm");
		String date = formatter.format(new Date());
		try {
			url = WeatherUtil.getInterfaceURL(area_id, type, date);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e.fillInStackTrace());
		}
		return url;
	}
	

	/**
	 * Accepts only ids starting with CN, and every CN in the id is removed before use. All three
	 * attempts share one date stamp, and the first non-empty reply wins. An empty string means bad
	 * input or three failed attempts.
	 */
	public static String getWeater(String city_id) {

		// CN101030100 数字部分为城市id
		if (city_id == null || city_id.equals("") || !city_id.startsWith("CN")) {
			return "";
		}
		city_id = city_id.replace("CN", "");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmm");
		String date = formatter.format(new Date());
		for (int i = 0; i < 3; i++) {
			String getWeatherInfo = getWeaterInfo(city_id, date);
			if (!TextUtils.isEmpty(getWeatherInfo)) {
				return getWeatherInfo;
			}
		}
		return "";
	}

	/**
	 * Response lines are joined with no separator. Any exception yields an empty string, which
	 * getWeater counts as a failed attempt. This includes an HTTP error status, which makes
	 * getInputStream throw.
	 */
	private static String getWeaterInfo(String city_id, String date) {

		try {
			String requestUrl = WeatherUtil.getInterfaceURL(city_id, type, date);
			System.out.println("天气接口" + requestUrl);
			URL url = new URL(requestUrl);
			HttpURLConnection httpUrlConn = (HttpURLConnection) url.openConnection();
			httpUrlConn.setDoInput(true);
			// Only the connect timeout is set; reading uses the connection's default timeout.
			httpUrlConn.setConnectTimeout(15 * 1000);
			httpUrlConn.setRequestMethod("GET");

			InputStream inputStream = httpUrlConn.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			StringBuffer buffer = new StringBuffer();
			String str;
			while ((str = bufferedReader.readLine()) != null) {
				buffer.append(str);
			}

			// 释放资源
			bufferedReader.close();
			inputStreamReader.close();
			inputStream.close();
			httpUrlConn.disconnect();

			String weatherInfo = buffer.toString();

			return weatherInfo;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Sends cityid as the query argument to the second service. Returns null when the reply cannot
	 * be parsed, including when request returned null.
	 */
	public static List<HWeatherInfo> getDetailWeater(String city_id) {
		String httpUrl = "http://apis.baidu.com/heweather/weather/free";
		String httpArg = "cityid="+city_id;
		String jsonResult = request(httpUrl, httpArg);
		List<HWeatherInfo> hweatherList = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonResult);
			hweatherList = new ArrayList<HWeatherInfo>();
			if(jsonObject != null) {
				System.out.println("getWeather"+ jsonObject.toString());
				hweatherList = HWeatherInfo.parseJSON(JsonParseUtil.getJsonArray(jsonObject, "HeWeather data service 3.0"));
				// A reply counts as usable only if its first entry has a non-empty now_cond_code.
				// Only a usable reply replaces the cached copy, so one bad reply never overwrites
				// good data.
				if (hweatherList!=null && hweatherList.size()>0 && hweatherList.get(0).now_cond_code!=null && !hweatherList.get(0).now_cond_code.equals("")) {
					// The whole raw reply is cached, including the CRLF separators added by
					// request, using the platform default charset.
					String encode = android.util.Base64.encodeToString(jsonResult.getBytes(), android.util.Base64.DEFAULT);
					SPUtil.getInstant(LauncherApplication.getInstance()).save("weather_info", encode);
				} else {
					//从缓存中获取
					String weather_info = SPUtil.getInstant(LauncherApplication.getInstance()).getString("weather_info", "");
					// With no cached copy, the list parsed from the unusable reply is returned as
					// is.
					if (!TextUtils.isEmpty(weather_info)) {
						byte[] decode = android.util.Base64.decode(weather_info.getBytes(), android.util.Base64.DEFAULT);
						String str = new String(decode);
						jsonObject = new JSONObject(str);
						hweatherList = HWeatherInfo.parseJSON(JsonParseUtil.getJsonArray(jsonObject, "HeWeather data service 3.0"));
					}
				}
				// The fetch time is saved whether the live reply or the cached copy was used, or
				// even when no copy existed.
				SPUtil.getInstant(LauncherApplication.getInstance()).save("weather_info_last_time", System.currentTimeMillis());
			}
		} catch (Exception e) {
			e.printStackTrace();
			hweatherList = null;
		}
		return hweatherList;
	}
	
	/**
	 * Returns an empty list when nothing is cached, and null when the cached text cannot be
	 * decoded or parsed.
	 */
	public static List<HWeatherInfo> getDetailWeaterCache() {
		List<HWeatherInfo> hweatherList = null;
		try {
			hweatherList = new ArrayList<HWeatherInfo>();
			//从缓存中获取
			String weather_info = SPUtil.getInstant(LauncherApplication.getInstance()).getString("weather_info", "");
			if (!TextUtils.isEmpty(weather_info)) {
				byte[] decode = android.util.Base64.decode(weather_info.getBytes(), android.util.Base64.DEFAULT);
				String str = new String(decode);
				JSONObject jsonObject = new JSONObject(str);
				hweatherList = HWeatherInfo.parseJSON(JsonParseUtil.getJsonArray(jsonObject, "HeWeather data service 3.0"));
			}
			return hweatherList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	}

	/**
	 * Appends httpArg after a question mark, sends the apikey header, and joins response lines
	 * with CRLF. Any exception returns null rather than an empty string.
	 */
	private static String request(String httpUrl, String httpArg) {
		BufferedReader reader = null;
		String result = null;
		StringBuffer sbf = new StringBuffer();
		httpUrl = httpUrl + "?" + httpArg;

		try {
			URL url = new URL(httpUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// 填入apikey到HTTP header
			connection.setRequestProperty("apikey", "YOUR_API_KEY");
			connection.connect();
			InputStream is = connection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String strRead = null;
			while ((strRead = reader.readLine()) != null) {
				sbf.append(strRead);
				sbf.append("\r\n");
			}
			reader.close();
			result = sbf.toString();
		} catch (Exception e) {
            e.printStackTrace();
        }
		return result;
	}

}
