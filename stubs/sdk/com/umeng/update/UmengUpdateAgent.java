/*
 * Stand-in for the Umeng update SDK (an outside update service that is not rebuilt): asks the
 * update server for the newest version, shows it, downloads the APK and sends the install intent.
 * Update server (the local server in stubs/server answers it):
 *   GET http://update.launcher-service.example/update?pkg=<package>&versionCode=<n>
 *   -> {"update":"Yes"|"No","version":"1.1","version_code":2,"update_log":"...","path":"<APK url>"}
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * State lives in static fields that every caller shares. The listeners and the two flags are read
 * when an answer or a download runs, so setUpdateListener must come before forceUpdate and
 * setDownloadListener before startDownload, because both listeners are called directly. Each
 * network call runs on a new thread, and each report to a listener is posted to the main looper's
 * handler, except OnDownloadStart, which runs on the calling thread. Download progress is posted
 * only when the whole percentage changes, and it stays 0 when the server sends no length.
 */
public class UmengUpdateAgent {

	private static final String UPDATE_URL = "http://update.launcher-service.example/update";
	private static final int TIMEOUT = 10000;
	private static final int NOTIFICATION_ID = 0x756d;

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	private static UmengUpdateListener sUpdateListener;
	private static UmengDownloadListener sDownloadListener;
	private static boolean sUpdateOnlyWifi = true;
	private static boolean sUpdateAutoPopup = false;

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
		sDownloadListener = listener;
	}

	/** Off: status 2 on any network but Wi-Fi. */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sUpdateOnlyWifi = onlyWifi;
	}

	/** On: an update found by forceUpdate also shows showUpdateDialog. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
		sUpdateAutoPopup = autoPopup;
	}

	/**
	 * Asks the update server on a worker thread and answers the listener set at answer time on the
	 * main thread (see UmengUpdateListener for the statuses).
	 */
	@SuppressWarnings("deprecation")
	public static void forceUpdate(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null || !network.isConnected()
				|| (sUpdateOnlyWifi && network.getType() != ConnectivityManager.TYPE_WIFI)) {
			answer(context, 2, null);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int versionCode = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionCode;
					JSONObject json = new JSONObject(new String(get(UPDATE_URL + "?pkg="
							+ Uri.encode(context.getPackageName()) + "&versionCode=" + versionCode), "UTF-8"));
					if (json.optInt("version_code") > versionCode) {
						answer(context, 0, new UpdateResponse(json));
					} else {
						answer(context, 1, null);
					}
				} catch (Exception e) {
					// IO error, timeout or no valid answer
					answer(context, 3, null);
				}
			}
		}, "UmengUpdateAgent").start();
	}

	/** A plain dialog with the version and its log; its button downloads and then installs. */
	public static void showUpdateDialog(final Context context, final UpdateResponse response) {
		new AlertDialog.Builder(context)
				.setTitle(appLabel(context) + " " + response.version)
				.setMessage(response.updateLog)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Context app = context.getApplicationContext();
						download(app, response, new UmengDownloadListener() {
							@Override
							public void OnDownloadStart() {
							}

							@Override
							public void OnDownloadUpdate(int percent) {
							}

							@Override
							public void OnDownloadEnd(int result, String path) {
								if (result == 1) {
									startInstall(app, new File(path));
								}
							}
						});
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** A notification with the version and its log; a tap opens the APK's URL. */
	@SuppressWarnings("deprecation")
	public static void showUpdateNotification(Context context, UpdateResponse response) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.path));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(appLabel(context) + " " + response.version)
				.setContentText(response.updateLog)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
						PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(NOTIFICATION_ID, notification);
	}

	/** Downloads the APK into the cache dir, reporting to the listener set by setDownloadListener. */
	public static void startDownload(Context context, UpdateResponse response) {
		download(context.getApplicationContext(), response, sDownloadListener);
	}

	public static void startInstall(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static void answer(final Context context, final int status, final UpdateResponse response) {
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				sUpdateListener.onUpdateReturned(status, response);
				if (status == 0 && sUpdateAutoPopup) {
					showUpdateDialog(context, response);
				}
			}
		});
	}

	private static void download(final Context context, final UpdateResponse response,
			final UmengDownloadListener listener) {
		listener.OnDownloadStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = new File(context.getCacheDir(), Uri.parse(response.path).getLastPathSegment());
				boolean done = false;
				HttpURLConnection connection = null;
				try {
					connection = open(response.path);
					long length = connection.getContentLength();
					try (InputStream in = connection.getInputStream();
							OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						long read = 0;
						int shown = -1;
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
							read += n;
							final int percent = length > 0 ? (int) (read * 100 / length) : 0;
							if (percent != shown) {
								shown = percent;
								sMainHandler.post(new Runnable() {
									@Override
									public void run() {
										listener.OnDownloadUpdate(percent);
									}
								});
							}
						}
					}
					done = true;
				} catch (IOException e) {
					file.delete();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				final boolean success = done;
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.OnDownloadEnd(success ? 1 : 0, success ? file.getPath() : null);
					}
				});
			}
		}, "UmengDownload").start();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	private static byte[] get(String url) throws IOException {
		HttpURLConnection connection = open(url);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	private static CharSequence appLabel(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager());
	}
}
