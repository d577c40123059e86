/*
 * Holds one app's icon, name, package, ids and memory, plus related processes in services.
 */
package com.android.launcher.util.shell;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ProcessInfo {

	public Drawable appIcon;
	public String appName;

	public String pkgName;

	public int uid;
	protected int memory;
	public int pid;
	public boolean isSystem;

	public boolean isWhiteProcess;

	// 应用包含的相关进程集合
	protected ArrayList<ProcessInfo> services = new ArrayList<ProcessInfo>();

	/**
	 * 获取内存空间
	 * 
	 * 
	 * @return 相关进程集合为空则返回当前值， 否则返回主进程+相关进程内存之和
	 */
	public int getMemoryAll() {
		// Sums one level only: each related entry adds its own memory field, so 10 with services
		// of 3 and 4 gives 17.
		int memoryTemp = memory;
		if (services == null || services.size() == 0) {
		} else {
			for (int i = 0; i < services.size(); i++) {
				memoryTemp = memoryTemp + services.get(i).memory;
			}
		}
		return memoryTemp;
	}
}
