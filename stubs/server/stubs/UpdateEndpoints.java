package stubs;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The update server that the Umeng update stand-in (stubs/sdk/com/umeng/update) asks:
 * /update?pkg=&versionCode= answers from data/update/update.json whether that versionCode is
 * older than the newest one, and /files/<name> serves the files of data/update.
 */
public class UpdateEndpoints {
	public static final String HOST = "update.launcher-service.example";
	private static final File DIR = new File(LocalServer.DATA, "update");

	public static void register(LocalServer server) {
		server.register(HOST, "/update", request -> {
			String data = LocalServer.Request.read(new File(DIR, "update.json"));
			int newest = Integer.parseInt(field(data, "version_code"));
			boolean update = request.intParam("versionCode", 0) < newest;
			request.sendJson("{\"update\":\"" + (update ? "Yes" : "No") + "\""
					+ ",\"version\":" + field(data, "version")
					+ ",\"version_code\":" + newest
					+ ",\"update_log\":" + field(data, "update_log")
					+ ",\"path\":\"http://" + HOST + "/files/" + unquote(field(data, "file")) + "\"}");
		});
		// every other path of the host: the files
		server.register(HOST, "", request -> {
			if (!request.path.startsWith("/files/")) {
				request.send(404, "text/plain", new byte[0]);
				return;
			}
			request.sendFile(new File(DIR, new File(request.path).getName()), "application/vnd.android.package-archive");
		});
	}

	/** The raw JSON value of a top-level string or number field (strings keep their quotes). */
	private static String field(String json, String name) throws IOException {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|-?\\d+)").matcher(json);
		if (!m.find()) {
			throw new IOException("update.json has no " + name);
		}
		return m.group(1);
	}

	private static String unquote(String value) {
		return value.substring(1, value.length() - 1);
	}
}
