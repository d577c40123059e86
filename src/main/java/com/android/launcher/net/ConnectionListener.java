/*
 * Defines the int codes, from 0 for no network up to 4 for 4G, that implementers receive in
 * connectionStateChanged.
 */
package com.android.launcher.net;

/**
 * 网络链接的状态<br>
 */
public interface ConnectionListener {

    public static final int CONN_NONE = 0; // 没有网络
    public static final int CONN_WIFI = 1; // Wifi
    public static final int CONN_2G = 2; // 2G
    public static final int CONN_3G = 3; // 3G
    public static final int CONN_4G = 4; // 4G

	public void connectionStateChanged(int state);
}
