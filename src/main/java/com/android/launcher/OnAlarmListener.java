/*
 * Single-method callback interface that receives an Alarm instance.
 */
package com.android.launcher;

public interface OnAlarmListener {
	void onAlarm(Alarm alarm);
}
