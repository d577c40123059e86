/*
 * Shortcut entry extended with a sort letter, first-letter flag, name, refresh flag and a list of
 * child shortcuts.
 */
package com.android.launcher.bean;

import java.util.ArrayList;

public class AppSortEntity extends ShortcutInfo {

	public String letter; // 所属字母
	public boolean isFirst;// 是否为首字母
	public String name;

	public boolean isForcesRefresh;

	public ArrayList<ShortcutInfo> mDatas = new ArrayList<ShortcutInfo>();
}
