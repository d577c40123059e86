package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The theme shop's host. Its themes are the folders of stubs/theme (res, assets/theme_description.xml)
 * whose APK the build made with aapt (theme-<folder>.apk in the build directory):
 * /theme_list.php lists them as ThemeInfo.parseJSON reads them (the en_US texts), /files/<folder>.apk
 * serves the APK (byte ranges for a resumed download), /files/<folder>/<image>.png draws a cover or
 * preview image in the colour of the theme's drawable of that name.
 */
public class ThemeEndpoints {
	public static final String HOST = "theme.launcher-service.example";
	private static final File THEMES = new File("stubs/theme");
	private static final Pattern IMAGE = Pattern.compile("/files/([\\w-]+)/(\\w+)\\.png");

	/** The Range header of the last APK request (null: the whole file), for the tests. */
	public static volatile String lastRange;

	public static void register(LocalServer server) {
		server.register(HOST, "/theme_list.php", request -> {
			StringBuilder json = new StringBuilder("[");
			for (String name : themes()) {
				String d = LocalServer.Request.read(new File(THEMES, name + "/assets/theme_description.xml"));
				String files = "http://" + HOST + "/files/" + name;
				json.append(json.length() == 1 ? "" : ",")
						.append("{\"id\":").append(tag(d, "id"))
						.append(",\"title\":\"").append(tag(d, "title")).append("\"")
						.append(",\"author\":\"").append(tag(d, "author")).append("\"")
						.append(",\"describe\":\"").append(tag(d, "description")).append("\"")
						.append(",\"createtime\":\"").append(tag(d, "date")).append("\"")
						.append(",\"version\":\"").append(tag(d, "version")).append("\"")
						.append(",\"themesize\":\"").append(apk(name).length()).append("\"")
						.append(",\"downurl\":\"").append(files).append(".apk\"")
						.append(",\"cover\":\"").append(files).append("/").append(tag(d, "cover")).append("\"")
						.append(",\"previewpage\":[");
				Matcher images = Pattern.compile("<image>(.*?)</image>").matcher(d);
				for (int i = 0; images.find(); i++) {
					json.append(i == 0 ? "\"" : ",\"").append(files).append("/").append(images.group(1)).append("\"");
				}
				json.append("]}");
			}
			request.sendJson(json.append("]").toString());
		});
		// every other path of the host: the files
		server.register(HOST, "", request -> {
			Matcher image = IMAGE.matcher(request.path);
			if (request.path.startsWith("/files/") && request.path.endsWith(".apk")) {
				lastRange = request.exchange.getRequestHeaders().getFirst("Range");
				String name = request.path.substring("/files/".length(), request.path.length() - ".apk".length());
				request.sendFile(apk(name), "application/vnd.android.package-archive");
			} else if (image.matches() && new File(THEMES, image.group(1) + "/res/drawable/" + image.group(2) + ".xml").isFile()) {
				String shape = LocalServer.Request.read(new File(THEMES, image.group(1) + "/res/drawable/" + image.group(2) + ".xml"));
				Matcher color = Pattern.compile("android:color=\"#([0-9a-fA-F]{8})\"").matcher(shape);
				int argb = color.find() ? (int) Long.parseLong(color.group(1), 16) : 0xff808080;
				BufferedImage picture = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = picture.createGraphics();
				g.setColor(new Color(argb));
				g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
				g.dispose();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(picture, "png", png);
				request.send(200, "image/png", png.toByteArray());
			} else {
				request.send(404, "text/plain", new byte[0]);
			}
		});
	}

	/** The theme folders whose APK is built, by name. */
	private static List<String> themes() throws IOException {
		List<String> names = new ArrayList<String>();
		String[] folders = THEMES.list();
		Arrays.sort(folders);
		for (String name : folders) {
			if (apk(name).isFile()) {
				names.add(name);
			}
		}
		return names;
	}

	/** The build directory is the one of the resources Robolectric runs with (test_config.properties). */
	public static File apk(String name) throws IOException {
		Properties config = new Properties();
		try (InputStream in = ThemeEndpoints.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
			config.load(in);
		}
		return new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "theme-" + name + ".apk");
	}

	/** The text of a tag of theme_description.xml; of tags given per language, the en_US one. */
	private static String tag(String description, String name) {
		Matcher m = Pattern.compile("<" + name + "(?: x=\"en_US\")?>(.*?)</" + name + ">").matcher(description);
		return m.find() ? m.group(1) : "";
	}
}
