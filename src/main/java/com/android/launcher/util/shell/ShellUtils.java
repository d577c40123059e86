package com.android.launcher.util.shell;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs shell commands as root through su.
 */
public class ShellUtils {

	/** Places where a rooted device keeps the su binary. */
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su" };

	/**
	 * Only looks for an su file at these paths; finding one does not prove su can be run.
	 */
	public static boolean hasRooted() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the command as root and returns what it printed, or null when su could not be run.
	 */
	public static String runCmd(String cmd) {
		Process process = null;
		try {
			process = startRootCmd(cmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder result = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line).append('\n');
			}
			reader.close();
			// The output is read to its end before waiting. The trailing exit ends the su shell,
			// so the stream closes.
			process.waitFor();
			return result.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (process != null) {
				// Runs also after success, when the process has already ended.
				process.destroy();
			}
		}
	}

	/**
	 * Runs the command as root without waiting for it or reading its output.
	 */
	public static void runCmdWithoutResult(String cmd) {
		try {
			startRootCmd(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static Process startRootCmd(String cmd) throws IOException {
		Process process = Runtime.getRuntime().exec("su");
		DataOutputStream os = new DataOutputStream(process.getOutputStream());
		os.writeBytes(cmd + "\nexit\n");
		os.flush();
		os.close();
		return process;
	}
}
