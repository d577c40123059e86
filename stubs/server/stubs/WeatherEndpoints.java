package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The two weather hosts the app calls, answered from the weather of each city in data/weather,
 * keyed by the 9-digit weather.com.cn area id: cities.tsv (now, air quality), daily.tsv (today and
 * the next 6 days), suggestion.tsv (life indices). Days are dated from the day of the request.
 * - open.weather.com.cn/data/?areaid=&type=forecast_v&date=&appid=&key= (SmartWeather): the
 *   3-day forecast {"c":{...},"f":{"f1":[{fa,fb,fc,fd,fe,ff,fg,fh,fi}],"f0":...}}, weather and
 *   wind as the service's codes. An unknown area id or type gets the service's "data error".
 * - apis.baidu.com/heweather/weather/free?cityid=CN<area id> (HeWeather 3.0): basic, now, aqi
 *   (when the city has it), daily_forecast (7 days), hourly_forecast (every 3 hours for the rest
 *   of today), suggestion, status. An unknown city id gets the status "unknown city".
 * The signature and the apikey are placeholders in the app and are not checked.
 */
public class WeatherEndpoints {
	private static final File DIR = new File(LocalServer.DATA, "weather");

	/** SmartWeather weather codes, and the names they stand for (HeWeather's cond txt). */
	private static final List<String> CODES = Arrays.asList("00", "01", "02", "03", "04", "05", "06", "07", "08",
			"09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26",
			"27", "28", "29", "30", "31", "53", "99");
	private static final List<String> NAMES = Arrays.asList("晴", "多云", "阴", "阵雨", "雷阵雨", "雷阵雨伴有冰雹", "雨夹雪",
			"小雨", "中雨", "大雨", "暴雨", "大暴雨", "特大暴雨", "阵雪", "小雪", "中雪", "大雪", "暴雪", "雾", "冻雨", "沙尘暴",
			"小到中雨", "中到大雨", "大到暴雨", "暴雨到大暴雨", "大暴雨到特大暴雨", "小到中雪", "中到大雪", "大到暴雪", "浮尘", "扬沙",
			"强沙尘暴", "霾", "无");
	/** HeWeather condition codes of those names; 999 is its "unknown". */
	private static final Map<String, String> HE_CODES = new HashMap<String, String>();
	/** SmartWeather wind direction (fe, ff) and force (fg, fh) codes are the positions in these. */
	private static final List<String> WIND_DIRS = Arrays.asList("无持续风向", "东北风", "东风", "东南风", "南风", "西南风",
			"西风", "西北风", "北风", "旋转风");
	private static final List<String> WIND_SCS = Arrays.asList("微风", "3-4", "4-5", "5-6", "6-7", "7-8", "8-9", "9-10",
			"10-11", "11-12");

	static {
		String[] pairs = { "晴", "100", "多云", "101", "阴", "104", "阵雨", "300", "雷阵雨", "302", "雷阵雨伴有冰雹", "304",
				"小雨", "305", "中雨", "306", "大雨", "307", "暴雨", "310", "大暴雨", "311", "特大暴雨", "312", "冻雨", "313",
				"小雪", "400", "中雪", "401", "大雪", "402", "暴雪", "403", "雨夹雪", "404", "阵雪", "407", "雾", "501",
				"霾", "502", "扬沙", "503", "浮尘", "504", "沙尘暴", "507", "强沙尘暴", "508" };
		for (int i = 0; i < pairs.length; i += 2) {
			HE_CODES.put(pairs[i], pairs[i + 1]);
		}
	}

	public static void register(LocalServer server) {
		server.register("open.weather.com.cn", "/data/", request -> {
			Map<String, String> city = city(request.query.get("areaid"));
			if (city == null || !"forecast_v".equals(request.query.get("type"))) {
				request.send(200, "text/plain; charset=utf-8", "data error".getBytes(StandardCharsets.UTF_8));
				return;
			}
			request.sendJson(forecast(city));
		});
		server.register("apis.baidu.com", "/heweather/weather/free", request -> {
			String cityId = request.query.get("cityid");
			Map<String, String> city = cityId != null && cityId.startsWith("CN") ? city(cityId.substring(2)) : null;
			if (city == null) {
				request.sendJson("{\"HeWeather data service 3.0\":[{\"status\":\"unknown city\"}]}");
				return;
			}
			request.sendJson(heWeather(city));
		});
	}

	/** SmartWeather forecast_v: the city and its next 3 days. */
	private static String forecast(Map<String, String> city) throws IOException {
		StringBuilder f1 = new StringBuilder();
		for (Map<String, String> day : days(city.get("id")).subList(0, 3)) {
			f1.append(f1.length() > 0 ? "," : "").append("{")
					.append(pair("fa", code(day.get("cond_d")))).append(",").append(pair("fb", code(day.get("cond_n"))))
					.append(",").append(pair("fc", day.get("max"))).append(",").append(pair("fd", day.get("min")))
					.append(",").append(pair("fe", index(WIND_DIRS, day.get("wind_dir"))))
					.append(",").append(pair("ff", index(WIND_DIRS, day.get("wind_dir"))))
					.append(",").append(pair("fg", index(WIND_SCS, day.get("wind_sc"))))
					.append(",").append(pair("fh", index(WIND_SCS, day.get("wind_sc"))))
					.append(",").append(pair("fi", day.get("sr") + "|" + day.get("ss"))).append("}");
		}
		// published at 08:00, 11:00 and 18:00
		LocalDateTime now = LocalDateTime.now();
		int hour = now.getHour() >= 18 ? 18 : now.getHour() >= 11 ? 11 : 8;
		LocalDateTime published = now.getHour() < 8 ? now.minusDays(1).withHour(18) : now.withHour(hour);
		return "{\"c\":{" + pair("c1", city.get("id")) + "," + pair("c3", city.get("city")) + "," + pair("c9", "中国")
				+ "},\"f\":{\"f1\":[" + f1 + "]," + pair("f0", published.format(DateTimeFormatter.ofPattern("yyyyMMddHH")) + "00")
				+ "}}";
	}

	/** HeWeather 3.0 body of a city. */
	private static String heWeather(Map<String, String> city) throws IOException {
		LocalDateTime now = LocalDateTime.now();
		DateTimeFormatter minutes = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
		List<Map<String, String>> days = days(city.get("id"));
		StringBuilder sb = new StringBuilder("{\"HeWeather data service 3.0\":[{");
		if (!city.get("aqi").isEmpty()) {
			sb.append("\"aqi\":{\"city\":{");
			String[] keys = { "aqi", "co", "no2", "o3", "pm10", "pm25", "qlty", "so2" };
			for (int i = 0; i < keys.length; i++) {
				sb.append(i > 0 ? "," : "").append(pair(keys[i], city.get(keys[i])));
			}
			sb.append("}},");
		}
		sb.append("\"basic\":{").append(pair("city", city.get("city"))).append(",").append(pair("cnty", "中国"))
				.append(",").append(pair("id", "CN" + city.get("id"))).append(",").append(pair("lat", city.get("lat")))
				.append(",").append(pair("lon", city.get("lon"))).append(",\"update\":{")
				.append(pair("loc", now.format(minutes))).append(",")
				.append(pair("utc", LocalDateTime.now(ZoneOffset.UTC).format(minutes))).append("}},");
		sb.append("\"daily_forecast\":[");
		for (int i = 0; i < days.size(); i++) {
			Map<String, String> day = days.get(i);
			sb.append(i > 0 ? "," : "").append("{\"astro\":{").append(pair("sr", day.get("sr"))).append(",")
					.append(pair("ss", day.get("ss"))).append("},\"cond\":{")
					.append(pair("code_d", heCode(day.get("cond_d")))).append(",")
					.append(pair("code_n", heCode(day.get("cond_n")))).append(",")
					.append(pair("txt_d", day.get("cond_d"))).append(",").append(pair("txt_n", day.get("cond_n")))
					.append("},").append(pair("date", LocalDate.now().plusDays(i).toString())).append(",")
					.append(pair("hum", day.get("hum"))).append(",").append(pair("pcpn", day.get("pcpn"))).append(",")
					.append(pair("pop", day.get("pop"))).append(",").append(pair("pres", day.get("pres"))).append(",")
					.append("\"tmp\":{").append(pair("max", day.get("max"))).append(",").append(pair("min", day.get("min")))
					.append("},").append(pair("vis", day.get("vis"))).append(",").append(wind(day, true)).append("}");
		}
		sb.append("],\"hourly_forecast\":[");
		// every 3 hours from 01:00 that is still to come today; the temperature follows the day's
		// range, lowest at 04:00 and highest at 16:00
		Map<String, String> today = days.get(0);
		int max = Integer.parseInt(today.get("max"));
		int min = Integer.parseInt(today.get("min"));
		boolean first = true;
		for (int hour = 1; hour < 24; hour += 3) {
			if (hour <= now.getHour()) {
				continue;
			}
			long tmp = min + Math.round((max - min) * (1 - Math.cos(Math.PI * (hour - 4) / 12)) / 2);
			sb.append(first ? "" : ",").append("{")
					.append(pair("date", now.toLocalDate() + String.format(" %02d:00", hour))).append(",")
					.append(pair("hum", today.get("hum"))).append(",").append(pair("pop", today.get("pop"))).append(",")
					.append(pair("pres", today.get("pres"))).append(",").append(pair("tmp", String.valueOf(tmp)))
					.append(",").append(wind(today, false)).append("}");
			first = false;
		}
		sb.append("],\"now\":{\"cond\":{").append(pair("code", heCode(city.get("cond")))).append(",")
				.append(pair("txt", city.get("cond"))).append("},");
		String[] keys = { "fl", "hum", "pcpn", "pres", "tmp", "vis" };
		for (String key : keys) {
			sb.append(pair(key, city.get(key))).append(",");
		}
		sb.append(wind(city, true)).append("},").append(pair("status", "ok")).append(",\"suggestion\":{");
		first = true;
		for (String[] row : rows("suggestion.tsv")) {
			if (row[0].equals(city.get("id"))) {
				sb.append(first ? "" : ",").append(q(row[1])).append(":{").append(pair("brf", row[2])).append(",")
						.append(pair("txt", row[3])).append("}");
				first = false;
			}
		}
		return sb.append("}}]}").toString();
	}

	private static String wind(Map<String, String> row, boolean withScale) {
		return "\"wind\":{" + pair("deg", row.get("wind_deg")) + "," + pair("dir", row.get("wind_dir"))
				+ (withScale ? "," + pair("sc", row.get("wind_sc")) : "") + "," + pair("spd", row.get("wind_spd")) + "}";
	}

	/** The row of cities.tsv of an area id, null for an unknown one. */
	private static Map<String, String> city(String areaId) throws IOException {
		for (Map<String, String> city : table("cities.tsv")) {
			if (city.get("id").equals(areaId)) {
				return city;
			}
		}
		return null;
	}

	/** The days of daily.tsv of a city, today first. */
	private static List<Map<String, String>> days(String areaId) throws IOException {
		List<Map<String, String>> days = new ArrayList<Map<String, String>>();
		for (Map<String, String> day : table("daily.tsv")) {
			if (day.get("id").equals(areaId)) {
				days.add(day);
			}
		}
		days.sort((a, b) -> Integer.parseInt(a.get("day")) - Integer.parseInt(b.get("day")));
		return days;
	}

	/** The rows of a data file, each by the names of the header row. */
	private static List<Map<String, String>> table(String name) throws IOException {
		List<String[]> rows = rows(name);
		List<Map<String, String>> table = new ArrayList<Map<String, String>>();
		for (String[] row : rows.subList(1, rows.size())) {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < rows.get(0).length; i++) {
				map.put(rows.get(0)[i], i < row.length ? row[i] : "");
			}
			table.add(map);
		}
		return table;
	}

	/** The lines of a data file split at tabs, without the comment lines; the header row first. */
	private static List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(DIR, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isEmpty()) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	private static String code(String name) {
		return CODES.get(NAMES.indexOf(name));
	}

	private static String heCode(String name) {
		return HE_CODES.getOrDefault(name, "999");
	}

	private static String index(List<String> list, String value) {
		return String.valueOf(Math.max(list.indexOf(value), 0));
	}

	private static String pair(String key, String value) {
		return q(key) + ":" + q(value);
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
