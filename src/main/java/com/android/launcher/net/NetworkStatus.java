/*
 * Answers questions about the active network: whether one is connected, whether it is Wi-Fi or
 * mobile, and which generation a mobile link is. A singleton created on first use keeps the
 * ConnectivityManager of the application object, while isNetWorking looks one up from whatever
 * context it is given. Every check reads the active network afresh, so each result reflects the
 * moment of the call.
 */
package com.android.launcher.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.android.launcher.LauncherApplication;

/**
 * 当前网络连接状态
 */
public class NetworkStatus {

	private static NetworkStatus sInstance;

	private final ConnectivityManager mConnectivityManager;

	private NetworkStatus(Context context) {
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized NetworkStatus getInstance() {
		if (sInstance == null) {
			sInstance = new NetworkStatus(LauncherApplication.getInstance());
		}
		return sInstance;
	}

	/** 是否有网络连接 */
	public static boolean isNetWorking(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isConnected() {
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isWiFiConnected() {
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public boolean isMobileConnected() {
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * @return ConnectionListener.CONN_NONE, CONN_WIFI, CONN_2G, CONN_3G or CONN_4G (also for
	 *         newer mobile networks). Connections that are neither Wi-Fi nor mobile count as Wi-Fi.
	 */
	public int getNetWorkState() {
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		// With no active network, or one not yet connected, the result is CONN_NONE.
		if (info == null || !info.isConnected()) {
			return ConnectionListener.CONN_NONE;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return ConnectionListener.CONN_WIFI;
		}
		// The mobile subtype picks the generation: EDGE gives CONN_2G, LTE gives CONN_4G, and any
		// subtype not listed, such as UMTS or an unknown one, falls through to CONN_3G.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return ConnectionListener.CONN_2G;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
			case TelephonyManager.NETWORK_TYPE_NR:
				return ConnectionListener.CONN_4G;
			default:
				return ConnectionListener.CONN_3G;
		}
	}
}
