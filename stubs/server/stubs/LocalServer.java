package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * A small local server standing in for the hosts the app calls (see the README): the JVM's
 * http.proxyHost/http.proxyPort send every plain http request here, and each area registers the
 * endpoints of its host. Answers are computed from the data files under stubs/data.
 */
public class LocalServer {
	/** The data files, from the project root. */
	public static final File DATA = new File("stubs/data");

	public interface Endpoint {
		void handle(Request request) throws IOException;
	}

	private final HttpServer mServer;
	private final Map<String, Endpoint> mEndpoints = new HashMap<String, Endpoint>();

	/** Starts on a free port of 127.0.0.1 and points this JVM's http proxy at it. */
	public static LocalServer start() throws IOException {
		LocalServer server = new LocalServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.mServer.getAddress().getPort()));
		return server;
	}

	private LocalServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::dispatch);
		UpdateEndpoints.register(this);
		WallpaperEndpoints.register(this);
		ThemeEndpoints.register(this);
		WeatherEndpoints.register(this);
		FolderAppsEndpoints.register(this);
		SearchEndpoints.register(this);
		PushEndpoints.register(this);
		mServer.start();
	}

	/** Answers requests for host + path (path "" takes every path of the host not otherwise taken). */
	public void register(String host, String path, Endpoint endpoint) {
		mEndpoints.put(host + path, endpoint);
	}

	/** Stops; the proxy settings stay on the closed port, so the app's requests fail as offline. */
	public void stop() {
		mServer.stop(0);
	}

	/** Points the http proxy at a closed local port, so no request leaves this machine. */
	public static void offline() throws IOException {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange);
		Endpoint endpoint = mEndpoints.get(request.host + request.path);
		if (endpoint == null) {
			endpoint = mEndpoints.get(request.host);
		}
		try {
			if (endpoint == null) {
				request.send(404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
			} else {
				endpoint.handle(request);
			}
		} finally {
			exchange.close();
		}
	}

	/** One request: host, path and query, and the ways to answer it. */
	public static class Request {
		public final HttpExchange exchange;
		public final String host;
		public final String path;
		public final Map<String, String> query = new HashMap<String, String>();

		Request(HttpExchange exchange) {
			this.exchange = exchange;
			URI uri = exchange.getRequestURI();
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			this.host = (uri.getHost() != null ? uri.getHost() : hostHeader).split(":")[0];
			this.path = uri.getPath();
			if (uri.getRawQuery() != null) {
				for (String pair : uri.getRawQuery().split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
					}
				}
			}
		}

		public int intParam(String name, int fallback) {
			try {
				return Integer.parseInt(query.get(name));
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		public void send(int status, String contentType, byte[] body) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		}

		public void sendJson(String json) throws IOException {
			send(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		}

		/** Sends a file, or the part a "Range: bytes=N-" header asks for (206; 416 past the end). */
		public void sendFile(File file, String contentType) throws IOException {
			if (!file.isFile()) {
				send(404, "text/plain", new byte[0]);
				return;
			}
			String range = exchange.getRequestHeaders().getFirst("Range");
			long start = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (start >= file.length() && range != null) {
				send(416, contentType, new byte[0]);
				return;
			}
			byte[] body = new byte[(int) (file.length() - start)];
			try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
				raf.seek(start);
				raf.readFully(body);
			}
			if (range != null) {
				exchange.getResponseHeaders().set("Content-Range",
						"bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
			}
			send(range == null ? 200 : 206, contentType, body);
		}

		public static String read(File file) throws IOException {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
	}
}
