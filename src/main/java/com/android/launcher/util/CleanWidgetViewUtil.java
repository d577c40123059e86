/*
 * Keeps a process-wide static list of registered FastCleanWidgetView instances so that one call
 * can push a new percentage to all of them.
 */
package com.android.launcher.util;

import com.android.launcher.widget.FastCleanWidgetView;

import java.util.ArrayList;
import java.util.List;

public class CleanWidgetViewUtil {

	private static List<FastCleanWidgetView> listView = new ArrayList<FastCleanWidgetView>();

	public static void setCleanView(FastCleanWidgetView v) {
		// There is no duplicate check, so a view registered twice is held twice and gets each
		// refresh twice until it is removed twice.
		listView.add(v);
	}

	public static void removeCleanView(FastCleanWidgetView v) {
		listView.remove(v);
	}
	
	public static void refreshCleanView(final int persent){
		for (FastCleanWidgetView v : listView) {
			if (v != null) {
				v.setPercent(persent);
			}
		}
	}

	public static void startAnimation() {
		for (FastCleanWidgetView v : listView) {
		}
	}

	public static void stopAnimation() {
		for (FastCleanWidgetView v : listView) {
		}
	}

}
