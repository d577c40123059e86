package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * The recommended apps of the launcher service, from the app catalogue data/apps/catalogue.json
 * (each app with its folder id: -100 the desktop, 20990 the games folder):
 * www.launcher-service.example/launcher/folder_apps.php lists the apps that have a folder id, as
 * NetApp.parse reads them; dl.launcher-service.example/apk/<package>.apk serves an app's APK (built
 * with aapt from the catalogue: its package, version and title, padded to its size) at a mobile
 * network's pace, a "Range: bytes=N-" request getting the rest (206; 416 past the end);
 * /icon/<package>.png draws its icon in the app's colour.
 */
public class FolderAppsEndpoints {
	public static final String HOST = "www.launcher-service.example";
	public static final String FILES_HOST = "dl.launcher-service.example";
	private static final File CATALOGUE = new File(LocalServer.DATA, "apps/catalogue.json");
	/** The APK goes out a piece at a time, a piece every PACE_MS, so a download takes a moment. */
	private static final int PIECE = 4 * 1024;
	private static final int PACE_MS = 20;

	private static File sApkDir;

	public static void register(LocalServer server) {
		server.register(HOST, "/launcher/folder_apps.php", request -> {
			try {
				JSONArray data = new JSONArray();
				JSONArray apps = catalogue();
				for (int i = 0; i < apps.length(); i++) {
					JSONObject app = apps.getJSONObject(i);
					if (app.has("folderid")) {
						data.put(netApp(app));
					}
				}
				request.sendJson(new JSONObject().put("status", 1).put("data", data).toString());
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
		server.register(FILES_HOST, "", request -> {
			String name = new File(request.path).getName();
			JSONObject app = find(name.substring(0, Math.max(0, name.lastIndexOf('.'))));
			if (app != null && request.path.equals("/apk/" + name)) {
				sendPaced(request, apk(app));
			} else if (app != null && request.path.equals("/icon/" + name)) {
				BufferedImage icon = new BufferedImage(72, 72, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = icon.createGraphics();
				g.setColor(Color.decode(app.optString("color", "#808080")));
				g.fillRoundRect(0, 0, 72, 72, 16, 16);
				g.dispose();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(icon, "png", png);
				request.send(200, "image/png", png.toByteArray());
			} else {
				request.send(404, "text/plain", new byte[0]);
			}
		});
	}

	private static JSONArray catalogue() throws IOException {
		try {
			return new JSONObject(LocalServer.Request.read(CATALOGUE)).getJSONArray("apps");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The catalogue's app of a package, or null. */
	private static JSONObject find(String packname) throws IOException {
		JSONArray apps = catalogue();
		for (int i = 0; i < apps.length(); i++) {
			if (packname.equals(apps.optJSONObject(i).optString("packname"))) {
				return apps.optJSONObject(i);
			}
		}
		return null;
	}

	/** An app as folder_apps.php gives it; a link (apptype 2) has its url and no APK. */
	private static JSONObject netApp(JSONObject app) throws JSONException, IOException {
		JSONObject json = new JSONObject()
				.put("extendid", app.getLong("id"))
				.put("apptype", app.getInt("apptype"))
				.put("title", app.getString("title"))
				.put("folderid", app.getLong("folderid"))
				.put("state", app.optInt("state"))
				.put("label", app.optString("label"))
				.put("labeldescript", app.optString("labeldescript"));
		if (app.getInt("apptype") == 2) {
			return json.put("url", app.getString("url")).put("packname", "").put("size", 0).put("iconurl", "");
		}
		String pkg = app.getString("packname");
		return json.put("packname", pkg)
				.put("url", "http://" + FILES_HOST + "/apk/" + pkg + ".apk")
				.put("size", apk(app).length())
				.put("iconurl", "http://" + FILES_HOST + "/icon/" + pkg + ".png");
	}

	/** The app's APK, made once per run: a manifest with its package, version and title, and padding. */
	private static synchronized File apk(JSONObject app) throws IOException {
		if (sApkDir == null) {
			sApkDir = Files.createTempDirectory("folder-apps").toFile();
		}
		String pkg = app.optString("packname");
		File apk = new File(sApkDir, pkg + ".apk");
		if (apk.isFile()) {
			return apk;
		}
		File src = new File(sApkDir, pkg);
		File assets = new File(src, "assets");
		assets.mkdirs();
		Files.write(new File(src, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + pkg + "\" android:versionCode=\"" + app.optInt("versioncode", 1) + "\" android:versionName=\"1.0\">"
				+ "<application android:label=\"" + app.optString("title") + "\" /></manifest>").getBytes(StandardCharsets.UTF_8));
		byte[] padding = new byte[app.optInt("size", 65536)];
		new Random(pkg.hashCode()).nextBytes(padding);
		Files.write(new File(assets, "data.bin").toPath(), padding);
		try {
			Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", src + "/AndroidManifest.xml", "-A",
					assets.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
					.redirectErrorStream(true).start();
			aapt.getInputStream().readAllBytes();
			if (aapt.waitFor() != 0) {
				throw new IOException("aapt failed for " + pkg);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return apk;
	}

	/** Sends the file, or the rest of it from a "Range: bytes=N-", a piece at a time. */
	private static void sendPaced(LocalServer.Request request, File file) throws IOException {
		String range = request.exchange.getRequestHeaders().getFirst("Range");
		long start = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		if (range != null && start >= file.length()) {
			request.send(416, "application/vnd.android.package-archive", new byte[0]);
			return;
		}
		request.exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		if (range != null) {
			request.exchange.getResponseHeaders().set("Content-Range",
					"bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
		}
		request.exchange.sendResponseHeaders(range == null ? 200 : 206, file.length() - start);
		byte[] piece = new byte[PIECE];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"); OutputStream os = request.exchange.getResponseBody()) {
			raf.seek(start);
			int read;
			while ((read = raf.read(piece)) > 0) {
				os.write(piece, 0, read);
				os.flush();
				Thread.sleep(PACE_MS);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
