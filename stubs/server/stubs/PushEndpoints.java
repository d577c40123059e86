package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The rich pages a push message names (its "rich" URL, downloaded by HttpController.downloadRich):
 * push.launcher-service.example/rich/<name>.zip zips the folder data/push/rich/<name> (index.html
 * and what it links to) when asked; an unknown name is a 404.
 */
public class PushEndpoints {
	public static final String HOST = "push.launcher-service.example";
	private static final File RICH = new File(LocalServer.DATA, "push/rich");

	public static void register(LocalServer server) {
		server.register(HOST, "", request -> {
			String name = new File(request.path).getName();
			File dir = new File(RICH, name.replaceAll("\\.zip$", ""));
			if (!request.path.equals("/rich/" + name) || !name.endsWith(".zip") || !dir.isDirectory()) {
				request.send(404, "text/plain", new byte[0]);
				return;
			}
			request.send(200, "application/zip", zip(dir));
		});
	}

	/** The files of the folder, at the zip's root. */
	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File file : dir.listFiles()) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
