package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The search panel's hosts.
 * www.launcher-service.example/launcher/search_apps.php?page=N pages the apps of the catalogue
 * data/apps/catalogue.json that have an APK, PAGE_SIZE a page from page 1 (a page past the end has
 * no data), as SearchAppData reads them; their APK and icon are FolderAppsEndpoints' files.
 * api.m.baidu.com/?Type=hot&c=<list> answers the first HOT_COUNT words of that list in
 * data/search/hotwords.json, keyed "1", "2"... as the two-line search widget reads them (an unknown
 * list has no words; another Type is not served).
 */
public class SearchEndpoints {
	public static final String HOT_HOST = "api.m.baidu.com";
	public static final int PAGE_SIZE = 8;
	public static final int HOT_COUNT = 20;
	private static final File CATALOGUE = new File(LocalServer.DATA, "apps/catalogue.json");
	private static final File HOT_WORDS = new File(LocalServer.DATA, "search/hotwords.json");

	public static void register(LocalServer server) {
		server.register(FolderAppsEndpoints.HOST, "/launcher/search_apps.php", request -> {
			try {
				JSONArray apps = new JSONArray();
				JSONArray catalogue = new JSONObject(LocalServer.Request.read(CATALOGUE)).getJSONArray("apps");
				for (int i = 0; i < catalogue.length(); i++) {
					if (catalogue.getJSONObject(i).getInt("apptype") == 1) {
						apps.put(catalogue.getJSONObject(i));
					}
				}
				JSONArray data = new JSONArray();
				int page = request.intParam("page", 1);
				for (int i = Math.max(0, (page - 1) * PAGE_SIZE); i < Math.min(apps.length(), page * PAGE_SIZE); i++) {
					JSONObject app = apps.getJSONObject(i);
					String pkg = app.getString("packname");
					data.put(new JSONObject()
							.put("url", "http://" + FolderAppsEndpoints.FILES_HOST + "/apk/" + pkg + ".apk")
							.put("iconurl", "http://" + FolderAppsEndpoints.FILES_HOST + "/icon/" + pkg + ".png")
							.put("packname", pkg)
							.put("size", String.valueOf(app.getInt("size")))
							.put("title", app.getString("title")));
				}
				request.sendJson(new JSONObject().put("status", "1").put("data", data).toString());
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
		server.register(HOT_HOST, "/", request -> {
			if (!"hot".equals(request.query.get("Type"))) {
				request.send(404, "text/plain", new byte[0]);
				return;
			}
			try {
				String list = request.query.get("c");
				JSONArray words = list == null ? null : new JSONObject(LocalServer.Request.read(HOT_WORDS)).optJSONArray(list);
				JSONObject hot = new JSONObject();
				for (int i = 0; words != null && i < Math.min(words.length(), HOT_COUNT); i++) {
					String word = words.getString(i);
					hot.put(String.valueOf(i + 1), new JSONObject().put("word", word)
							.put("url", "https://m.baidu.com/s?word=" + URLEncoder.encode(word, StandardCharsets.UTF_8)));
				}
				request.sendJson(new JSONObject().put("hot", hot).toString());
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
	}
}
