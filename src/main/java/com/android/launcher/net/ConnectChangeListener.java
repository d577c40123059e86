/*
 * Keeps one process-wide list of objects that want to hear about network connection changes.
 * Callers add or remove them through the single instance. Code that detects a change reads the
 * list with getListeners and calls onConnectChange on each entry.
 */
package com.android.launcher.net;

import java.util.ArrayList;

/**
 * 网络监听接口的注册类，一旦有网络变动，通知给所有需要知道网路连接状态的类
 *
 *
 */
public class ConnectChangeListener {

	// 网络连接类型的监听列表
	private static ArrayList<ConnectChangeListenerInterface> listeners = new ArrayList<ConnectChangeListenerInterface>();

	private static ConnectChangeListener changeListener = null;

	public static ConnectChangeListener getInstance() {
		if (changeListener == null) {
			changeListener = new ConnectChangeListener();
		}
		return changeListener;
	}

	private ConnectChangeListener() {

	}

	public void setListener(ConnectChangeListenerInterface listener) {
		listeners.add(listener);
	}

	public ArrayList<ConnectChangeListenerInterface> getListeners() {
		return listeners;
	}

	public void remove(ConnectChangeListenerInterface listener) {
		listeners.remove(listener);
	}

	public interface ConnectChangeListenerInterface {
		public void onConnectChange();
	}

}
