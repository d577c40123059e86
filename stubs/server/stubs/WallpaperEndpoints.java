package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The wallpaper host: /ors/imgcls lists the categories of data/wallpaper/categories.txt;
 * /ors/img?id=&type=&spos=&count= gives that category's wallpapers of data/wallpaper/wallpapers.txt,
 * hot (type 1: rank, highest first) or new (type 2: atime, newest first), count of them from spos,
 * with image urls sized a tenth of tmsize, pvsize and dlsize; /ors/file/<id>_<w>x<h>.png draws
 * that wallpaper's picture (a colour of its own, a lighter band across it) as a PNG.
 */
public class WallpaperEndpoints {
	public static final String HOST = "res.wallpaper.example";
	private static final File DIR = new File(LocalServer.DATA, "wallpaper");
	private static final Pattern FILE = Pattern.compile("/ors/file/(\\d+)_(\\d+)x(\\d+)\\.png");

	public static void register(LocalServer server) {
		server.register(HOST, "/ors/imgcls", request -> {
			StringBuilder json = new StringBuilder("{\"imgcls\":[");
			for (String[] c : rows("categories.txt")) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
						.append("{\"id\":\"").append(c[0]).append("\",\"name\":\"").append(c[1]).append("\"}");
			}
			request.sendJson(json.append("]}").toString());
		});
		server.register(HOST, "/ors/img", request -> {
			String category = request.query.get("id");
			List<String[]> list = new ArrayList<String[]>();
			for (String[] w : rows("wallpapers.txt")) {
				if (w[1].equals(category)) {
					list.add(w);
				}
			}
			Comparator<String[]> order = "1".equals(request.query.get("type"))
					? Comparator.comparingInt((String[] w) -> Integer.parseInt(w[3])).reversed()
					: Comparator.comparing((String[] w) -> w[4]).reversed();
			list.sort(order.thenComparing(w -> Integer.parseInt(w[0])));
			int from = Math.max(0, request.intParam("spos", 0));
			int to = Math.min(list.size(), from + Math.max(0, request.intParam("count", 18)));
			StringBuilder json = new StringBuilder("{\"imglist\":[");
			for (int i = from; i < to; i++) {
				String[] w = list.get(i);
				json.append(i == from ? "" : ",")
						.append("{\"id\":\"").append(w[0]).append("\",\"author\":\"").append(w[2])
						.append("\",\"rank\":\"").append(w[3]).append("\",\"atime\":\"").append(w[4])
						.append("\",\"thumb_url\":\"").append(url(w[0], request.query.get("tmsize")))
						.append("\",\"dl_url\":\"").append(url(w[0], request.query.get("dlsize")))
						.append("\",\"rv_url\":\"").append(url(w[0], request.query.get("pvsize")))
						.append("\",\"size\":\"").append(w[5]).append("\"}");
			}
			request.sendJson(json.append("]}").toString());
		});
		// every other path of the host: the pictures
		server.register(HOST, "", request -> {
			Matcher m = FILE.matcher(request.path);
			if (!m.matches() || find(m.group(1)) == null) {
				request.send(404, "text/plain", new byte[0]);
				return;
			}
			int id = Integer.parseInt(m.group(1));
			int w = Math.max(1, Math.min(400, Integer.parseInt(m.group(2))));
			int h = Math.max(1, Math.min(400, Integer.parseInt(m.group(3))));
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.getHSBColor((id * 37 % 360) / 360f, 0.6f, 0.8f));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.getHSBColor((id * 37 % 360) / 360f, 0.3f, 1f));
			g.fillRect(0, h / 3, w, Math.max(1, h / 3));
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			request.send(200, "image/png", out.toByteArray());
		});
	}

	/** The picture url at a tenth of the size asked for ("WxH"; 30x20 when missing). */
	private static String url(String id, String size) {
		int w = 300, h = 200;
		if (size != null && size.matches("\\d+x\\d+")) {
			w = Integer.parseInt(size.split("x")[0]);
			h = Integer.parseInt(size.split("x")[1]);
		}
		return "http://" + HOST + "/ors/file/" + id + "_" + Math.max(1, w / 10) + "x" + Math.max(1, h / 10) + ".png";
	}

	private static String[] find(String id) throws IOException {
		for (String[] w : rows("wallpapers.txt")) {
			if (w[0].equals(id)) {
				return w;
			}
		}
		return null;
	}

	/** The tab-separated rows of a data file, without the # comment lines. */
	private static List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : LocalServer.Request.read(new File(DIR, name)).split("\n")) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}
}
