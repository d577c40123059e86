/*
 * Stand-in for the Umeng update SDK: the listener UmengUpdateAgent.forceUpdate answers.
 */
package com.umeng.update;

public interface UmengUpdateListener {

	/**
	 * Called on the main thread: 0 a newer version (updateInfo), 1 none, 2 no network (or no
	 * Wi-Fi when only Wi-Fi is allowed), 3 no answer from the update server.
	 */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
