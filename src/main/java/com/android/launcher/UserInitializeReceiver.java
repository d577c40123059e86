/*
 * A broadcast receiver whose onReceive does nothing with any intent delivered to it.
 */
package com.android.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserInitializeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
