/*
 * Holds one weather report per location, with current conditions, air quality, daily and hourly
 * forecasts and lifestyle suggestions, and builds a list of them from a JSON array. parseJSON
 * walks the array in order and fills a new instance section by section: aqi, daily_forecast,
 * hourly_forecast, now and suggestion. It appends the instance only after the required sections
 * succeed. DailyForecast and HourlyForecast are inner classes, so each entry is created through
 * the report it belongs to and added to that report's lists in array order. Individual values are
 * read through JsonParseUtil, which decides how missing keys are handled.
 */
package com.android.launcher.bean;

import com.android.launcher.util.JsonParseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HWeatherInfo {
	/**
	 * Current conditions, filled from the element's "now" object and its "cond" and "wind"
	 * children. A missing "now" discards the whole element.
	 */
	public String now_cond_code;// 实况天气状况代码
	public String now_cond_txt;// 实况天气状况代码描述
	public String now_fl;// 体感温度（摄氏度）
	public String now_hum;// 相对湿度(％)
	public String now_pcpn;// 降水量（毫米）
	public String now_pres;// 大气压(百帕)
	public String now_tmp;// 温度(摄氏度)
	public String now_vis;// 能见度(km)
	public String now_wind_deg;// 风向角度（0～360°）
	public String now_wind_dir;// 风向（北风、西北风等）
	public String now_wind_sc;// 风力（几级）
	public String now_wind_spd;// 风速(m/s)

	public String basic_city;// 城市名
	public String basic_cnty;// 国家名称
	public String basic_id;// 城市id
	public String basic_lat;// 纬度
	public String basic_lon;// 经度
	public String basic_update_loc;// update_loc 当地时间，24小时制
	public String basic_update_utc;// update_utc UTC 时间，24小时制

	/**
	 * Air-quality fields filled from "aqi" and then "city". This is the only section whose failure
	 * is caught locally, so these fields can stay null while the rest of the report still parses.
	 */
	public String city_aqi;// AQI指数
	public String city_co; // 一氧化碳1小时平均值
	public String city_no2;// 二氧化氮1小时平均
	public String city_o3; // 臭氧1小时平均
	public String city_pm10;// PM10 1小时平均
	public String city_pm25;// PM2.5 1小时平均
	public String city_qlty;// 空气质量分类
	public String city_so2;// 二氧化硫1小时平均

	/**
	 * One entry per element of "daily_forecast", in array order. The list starts empty, so an
	 * empty array leaves it empty rather than null.
	 */
	public List<DailyForecast> daily_forecastList = new ArrayList<DailyForecast>();// 每日天气预报
	/**
	 * Lifestyle pairs read from "suggestion". Every pair except uv is required; uv_brf and uv_txt
	 * stay null when "uv" is absent.
	 */
	public String comf_brf; // 综合　简介
	public String comf_txt; // 综合　详细描述
	public String cw_brf; // 洗车　简介
	public String cw_txt; // 洗车　详细描述
	public String drsg_brf; // 穿衣　简介
	public String drsg_txt; // 穿衣　详细描述
	public String flu_brf; // 感冒　简介
	public String flu_txt; // 感冒　详细描述
	public String sport_brf; // 运动　简介
	public String sport_txt; // 运动　详细描述
	public String trav_brf; // 旅游　简介
	public String trav_txt; // 旅游　详细描述
	public String uv_brf; // 紫外线　简介
	public String uv_txt; // 紫外线　详细描述

	/**
	 * One entry per element of "hourly_forecast", in array order, starting as an empty list.
	 */
	public List<HourlyForecast> hourly_forecastList = new ArrayList<HourlyForecast>();// 逐小时预报

	/**
	 * Non-static inner class, so it must be created through an enclosing HWeatherInfo, as in
	 * report.new DailyForecast(). Unlike the other fields, the two temperatures are ints read
	 * through JsonParseUtil.getInt.
	 */
	public class DailyForecast {
		public String astro_sr; // 日出时间（24 小时制）
		public String astro_ss; // 日落时间（24 小时制）
		public String cond_code_d; // 白天天气状况代码
		public String cond_code_n; // 夜间天气状况代码
		public String cond_txt_d; // 白天天气状况描述
		public String cond_txt_n;// 夜间天气状况描述
		public String date; // 预报日期（当地）
		public String hum; // 相对湿度（%）
		public String pcpn;// 降水量（mm）
		public String pop; // 降水概率（%）
		public String pres; // 大气压强 （百帕）
		public String vis; // 能见度（km）
		public int tmp_max; // 最高温度（摄氏度）
		public int tmp_min; // 最低温度（摄氏度）
		public String wind_deg; // 风向角度 （0-360）
		public String wind_dir; // 风向
		public String wind_sc; // 风力（级）
		public String wind_spd;// 风速
	}

	/**
	 * Inner class created the same way as DailyForecast, one per hourly element. Its wind data has
	 * only degree, direction and speed, with no force level.
	 */
	class HourlyForecast {
		public String date; // 预报日期
		public String hum; // 相对湿度(0-100)
		public String pop; // 降水概率(0-100)
		public String pres; // 大气压强
		public String tmp; // 实时气温
		public String vis; // 能见度(km)
		public String wind_deg; // 风向角度（0～360）
		public String wind_dir; // 风向（北风、西北风等）
		public String wind_spd;// 风速
	}

	/**
	 * Returns null for a null array and an empty list for an empty array. A JSONException from any
	 * required section ends the loop: the element being parsed is dropped and the list keeps only
	 * the elements before it. Example: with three elements where the second lacks "now", the
	 * result holds only the first.
	 */
	public static List<HWeatherInfo> parseJSON(JSONArray reader) {
		if (reader == null)
			return null;

		List<HWeatherInfo> data = new ArrayList<HWeatherInfo>();

		JSONObject jsonObject;
		JSONObject jsonObject_now;
		JSONArray jsonArray_daily_forecast;
		JSONArray jsonArray_hourly_forecast;
		JSONObject jsonObject_suggestion;
		JSONObject jsonObject_aqi;
		JSONObject jsonObject_city;

		try {
			for (int i = 0; i < reader.length(); i++) {
				jsonObject = reader.getJSONObject(i);

				HWeatherInfo sHWeatherInfo = new HWeatherInfo();
				// 空气质量
				try {
					// getJSONObject throws when "aqi" or "city" is missing or not an object. The
					// local catch lets the rest of this element parse with the air-quality fields
					// left null.
					jsonObject_aqi = jsonObject.getJSONObject("aqi");
					if (jsonObject_aqi != null) {
						jsonObject_city = jsonObject_aqi.getJSONObject("city");
						if (jsonObject_city != null) {
							sHWeatherInfo.city_aqi = JsonParseUtil.getString(
									jsonObject_city, "aqi");
							sHWeatherInfo.city_co = JsonParseUtil.getString(
									jsonObject_city, "co");
							sHWeatherInfo.city_no2 = JsonParseUtil.getString(
									jsonObject_city, "no2");
							sHWeatherInfo.city_o3 = JsonParseUtil.getString(
									jsonObject_city, "o3");
							sHWeatherInfo.city_pm10 = JsonParseUtil.getString(
									jsonObject_city, "pm10");
							sHWeatherInfo.city_pm25 = JsonParseUtil.getString(
									jsonObject_city, "pm25");
							sHWeatherInfo.city_qlty = JsonParseUtil.getString(
									jsonObject_city, "qlty");
							sHWeatherInfo.city_so2 = JsonParseUtil.getString(
									jsonObject_city, "so2");

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 每日天气预报
				jsonArray_daily_forecast = jsonObject
						.getJSONArray("daily_forecast");
				// Unlike aqi, a missing "daily_forecast" array, or a missing astro, cond, tmp or
				// wind child in any entry, throws to the outer catch and discards this element.
				for (int j = 0; j < jsonArray_daily_forecast.length(); j++) {
					JSONObject jsonObject2 = jsonArray_daily_forecast
							.getJSONObject(j);
					// Objects.requireNonNull returns its argument unchanged; the qualified new
					// binds the forecast to this element's report.
					DailyForecast sDailyForecast = Objects
							.requireNonNull(sHWeatherInfo).new DailyForecast();

					JSONObject sJSONObject_astro = jsonObject2
							.getJSONObject("astro");
					sDailyForecast.astro_sr = JsonParseUtil.getString(
							sJSONObject_astro, "sr");
					sDailyForecast.astro_ss = JsonParseUtil.getString(
							sJSONObject_astro, "ss");

					JSONObject sJSONObject_cond = jsonObject2
							.getJSONObject("cond");
					sDailyForecast.cond_code_d = JsonParseUtil.getString(
							sJSONObject_cond, "code_d");
					sDailyForecast.cond_code_n = JsonParseUtil.getString(
							sJSONObject_cond, "code_n");
					sDailyForecast.cond_txt_d = JsonParseUtil.getString(
							sJSONObject_cond, "txt_d");
					sDailyForecast.cond_txt_n = JsonParseUtil.getString(
							sJSONObject_cond, "txt_n");
					sDailyForecast.date = JsonParseUtil.getString(jsonObject2,
							"date");
					sDailyForecast.hum = JsonParseUtil.getString(jsonObject2,
							"hum");
					sDailyForecast.pcpn = JsonParseUtil.getString(jsonObject2,
							"pcpn");
					sDailyForecast.pop = JsonParseUtil.getString(jsonObject2,
							"pop");
					sDailyForecast.pres = JsonParseUtil.getString(jsonObject2,
							"pres");
					sDailyForecast.vis = JsonParseUtil.getString(jsonObject2,
							"vis");

					JSONObject sJSONObject_tmp = jsonObject2
							.getJSONObject("tmp");
					// max and min come from the nested "tmp" object as ints, while every other
					// forecast value is kept as a string.
					sDailyForecast.tmp_max = JsonParseUtil.getInt(
							sJSONObject_tmp, "max");
					sDailyForecast.tmp_min = JsonParseUtil.getInt(
							sJSONObject_tmp, "min");

					JSONObject sJSONObject_wind = jsonObject2
							.getJSONObject("wind");
					sDailyForecast.wind_deg = JsonParseUtil.getString(
							sJSONObject_wind, "deg");
					sDailyForecast.wind_dir = JsonParseUtil.getString(
							sJSONObject_wind, "dir");
					sDailyForecast.wind_sc = JsonParseUtil.getString(
							sJSONObject_wind, "sc");
					sDailyForecast.wind_spd = JsonParseUtil.getString(
							sJSONObject_wind, "spd");

					sHWeatherInfo.daily_forecastList.add(sDailyForecast);
				}

				jsonArray_hourly_forecast = jsonObject
						.getJSONArray("hourly_forecast");
				// Each hourly entry reads date, hum, pop, pres and tmp directly, and deg, dir and
				// spd from its required "wind" object.
				for (int k = 0; k < jsonArray_hourly_forecast.length(); k++) {
					HourlyForecast sHourlyForecast = Objects.requireNonNull(
							sHWeatherInfo).new HourlyForecast();
					JSONObject jsonObject3 = jsonArray_hourly_forecast
							.getJSONObject(k);

					sHourlyForecast.date = JsonParseUtil.getString(jsonObject3,
							"date");
					sHourlyForecast.hum = JsonParseUtil.getString(jsonObject3,
							"hum");
					sHourlyForecast.pop = JsonParseUtil.getString(jsonObject3,
							"pop");
					sHourlyForecast.pres = JsonParseUtil.getString(jsonObject3,
							"pres");
					sHourlyForecast.tmp = JsonParseUtil.getString(jsonObject3,
							"tmp");

					JSONObject sJSONObject_wind = jsonObject3
							.getJSONObject("wind");
					sHourlyForecast.wind_deg = JsonParseUtil.getString(
							sJSONObject_wind, "deg");
					sHourlyForecast.wind_dir = JsonParseUtil.getString(
							sJSONObject_wind, "dir");
					sHourlyForecast.wind_spd = JsonParseUtil.getString(
							sJSONObject_wind, "spd");

					sHWeatherInfo.hourly_forecastList.add(sHourlyForecast);
				}

				// now
				jsonObject_now = jsonObject.getJSONObject("now");

				// Code and text come from now.cond, the remaining values from now itself and
				// now.wind. Each of these objects must be present.
				JSONObject sJsonObject_cond = jsonObject_now
						.getJSONObject("cond");
				sHWeatherInfo.now_cond_code = JsonParseUtil.getString(
						sJsonObject_cond, "code");// 实况天气状况代码
				sHWeatherInfo.now_cond_txt = JsonParseUtil.getString(
						sJsonObject_cond, "txt");// 实况天气状况代码描述
				sHWeatherInfo.now_fl = JsonParseUtil.getString(jsonObject_now,
						"fl");// 体感温度（摄氏度）
				sHWeatherInfo.now_hum = JsonParseUtil.getString(jsonObject_now,
						"hum");// 相对湿度(％)
				sHWeatherInfo.now_pcpn = JsonParseUtil.getString(
						jsonObject_now, "pcpn");// 降水量（毫米）
				sHWeatherInfo.now_pres = JsonParseUtil.getString(
						jsonObject_now, "pres");// 大气压(百帕)
				sHWeatherInfo.now_tmp = JsonParseUtil.getString(jsonObject_now,
						"tmp");// 温度(摄氏度)
				sHWeatherInfo.now_vis = JsonParseUtil.getString(jsonObject_now,
						"vis");// 能见度(km)

				JSONObject sJsonObject_wind = jsonObject_now
						.getJSONObject("wind");
				sHWeatherInfo.now_wind_deg = JsonParseUtil.getString(
						sJsonObject_wind, "deg");// 风向角度（0～360°）
				sHWeatherInfo.now_wind_dir = JsonParseUtil.getString(
						sJsonObject_wind, "dir");// 风向（北风、西北风等）
				sHWeatherInfo.now_wind_sc = JsonParseUtil.getString(
						sJsonObject_wind, "sc");// 风力（几级）
				sHWeatherInfo.now_wind_spd = JsonParseUtil.getString(
						sJsonObject_wind, "spd");// 风速(m/s)

				// 每日生活指数
				jsonObject_suggestion = jsonObject.getJSONObject("suggestion");

				// comf, cw, drsg, flu, sport and trav are each fetched with getJSONObject, so any
				// one missing discards this element.
				JSONObject sJsonObject_comf = jsonObject_suggestion
						.getJSONObject("comf");
				sHWeatherInfo.comf_brf = JsonParseUtil.getString(
						sJsonObject_comf, "brf");
				sHWeatherInfo.comf_txt = JsonParseUtil.getString(
						sJsonObject_comf, "txt");

				JSONObject sJsonObject_cw = jsonObject_suggestion
						.getJSONObject("cw");
				sHWeatherInfo.cw_brf = JsonParseUtil.getString(sJsonObject_cw,
						"brf");
				sHWeatherInfo.cw_txt = JsonParseUtil.getString(sJsonObject_cw,
						"txt");

				JSONObject sJsonObject_drsgf = jsonObject_suggestion
						.getJSONObject("drsg");
				sHWeatherInfo.drsg_brf = JsonParseUtil.getString(
						sJsonObject_drsgf, "brf");
				sHWeatherInfo.drsg_txt = JsonParseUtil.getString(
						sJsonObject_drsgf, "txt");

				JSONObject sJsonObject_flu = jsonObject_suggestion
						.getJSONObject("flu");
				sHWeatherInfo.flu_brf = JsonParseUtil.getString(
						sJsonObject_flu, "brf");
				sHWeatherInfo.flu_txt = JsonParseUtil.getString(
						sJsonObject_flu, "txt");

				JSONObject sJsonObject_sport = jsonObject_suggestion
						.getJSONObject("sport");
				sHWeatherInfo.sport_brf = JsonParseUtil.getString(
						sJsonObject_sport, "brf");
				sHWeatherInfo.sport_txt = JsonParseUtil.getString(
						sJsonObject_sport, "txt");

				JSONObject sJsonObject_trave = jsonObject_suggestion
						.getJSONObject("trav");
				sHWeatherInfo.trav_brf = JsonParseUtil.getString(
						sJsonObject_trave, "brf");
				sHWeatherInfo.trav_txt = JsonParseUtil.getString(
						sJsonObject_trave, "txt");

				// Only uv uses optJSONObject, which gives null instead of throwing, so a report
				// without a UV index keeps its other suggestions.
				JSONObject sJsonObject_uv = jsonObject_suggestion
						.optJSONObject("uv");
				if (sJsonObject_uv != null) {
					sHWeatherInfo.uv_brf = JsonParseUtil.getString(sJsonObject_uv,
							"brf");
					sHWeatherInfo.uv_txt = JsonParseUtil.getString(sJsonObject_uv,
							"txt");
				}

				// Reached only after every required section was read without a JSONException; the
				// aqi block may have failed and been skipped.
				data.add(sHWeatherInfo);
			}
		} catch (JSONException e) {
			// Printing is the only handling, so callers cannot tell a shortened list from a
			// complete one.
			e.printStackTrace();
		}

		return data;
	}
}
