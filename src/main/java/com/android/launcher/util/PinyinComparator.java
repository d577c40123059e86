/*
 * Orders AppSortEntity items by name using String.compareTo, except that "#" always sorts first
 * and "@" always sorts last; equal names compare as 0.
 */
package com.android.launcher.util;

import com.android.launcher.bean.AppSortEntity;

import java.util.Comparator;

public class PinyinComparator implements Comparator<AppSortEntity> {

    @Override
    public int compare(AppSortEntity o1, AppSortEntity o2) {
        if (o1.name.equals(o2.name)) {
            return 0;
        } else if (o1.name.equals("@") || o2.name.equals("#")) {
            return 1;
        } else if (o1.name.equals("#") || o2.name.equals("@")) {
            return -1;
        } else {
            return o1.name.compareTo(o2.name);
        }
    }

}
