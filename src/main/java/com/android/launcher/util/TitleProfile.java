/*
 * Supplies localized default titles. One fixed table maps well-known package names to string
 * resource ids, and another maps folder type ids to them. The has methods check a table, and the
 * get methods resolve the id through the given Context. Both tables are filled once in the static
 * initializer and only read afterwards.
 */
package com.android.launcher.util;

import android.content.Context;

import com.obvivio.launcher.R;

import java.util.HashMap;

public class TitleProfile {

    private static HashMap<String, Integer> titleMappings = new HashMap<String, Integer>();
    /**
     * Keys are Long because folder types are longs, and lookups with a long argument autobox to
     * Long and match.
     */
    private static HashMap<Long, Integer> folderTitleMappings = new HashMap<Long, Integer>();

    static {
        titleMappings.put(Const.PACKAGE_PHONE, R.string.app_phone);
        titleMappings.put(Const.PACKAGE_CONTACT, R.string.app_contact);
        titleMappings.put(Const.PACKAGE_SMS, R.string.app_sms);

        titleMappings.put(Const.PACKAGE_BROWSER, R.string.app_browser);

        titleMappings.put(Const.PACKAGE_PHOTO, R.string.app_gallery);
        titleMappings.put(Const.PACKAGE_CAMERA, R.string.app_camera);
        titleMappings.put(Const.PACKAGE_MUSIC, R.string.app_music);

        titleMappings.put(Const.PACKAGE_SETTINGS, R.string.app_settings);
        titleMappings.put(Const.PACKAGE_CLOCK, R.string.app_deskclock);
        titleMappings.put(Const.PACKAGE_CALENDAR, R.string.app_calendar);
        titleMappings.put(Const.PACKAGE_APPS, R.string.app_appstore);

        titleMappings.put("com.android.weather", R.string.app_weather);

        // The casts are required: without them the int constants would box to Integer, which does
        // not fit the Long key type.
        folderTitleMappings.put((long) Const.CLASSIFY_APP, R.string.folder_common);
        folderTitleMappings.put((long) Const.CLASSIFY_GAME, R.string.folder_game);
        folderTitleMappings.put(Const.TYPE_FOLDER_PLAY, R.string.folder_game);
        folderTitleMappings.put(Const.TYPE_FOLDER_MOBILE, R.string.folder_operators);
        folderTitleMappings.put(Const.TYPE_FOLDER_SYSTEM_APP, R.string.folder_system);
        folderTitleMappings.put(Const.TYPE_FOLDER_OTHER, R.string.folder_other);
        folderTitleMappings.put(Const.TYPE_FOLDER_RECOMMEND, R.string.folder_recommend);
        folderTitleMappings.put(Const.TYPE_FOLDER_TOOLBOX, R.string.folder_toolbox);
        // Literal folder type ids, each mapped to a resource named after the same number.
        folderTitleMappings.put(9989L, R.string.folder_classify_9989);
        folderTitleMappings.put(9992L, R.string.folder_classify_9992);
        folderTitleMappings.put(9996L, R.string.folder_classify_9996);
        folderTitleMappings.put(10001L, R.string.folder_classify_10001);
        folderTitleMappings.put(10004L, R.string.folder_classify_10004);
        folderTitleMappings.put(10007L, R.string.folder_classify_10007);
        folderTitleMappings.put(18990L, R.string.folder_classify_18990);
        folderTitleMappings.put(19990L, R.string.folder_classify_19990);
        folderTitleMappings.put(20990L, R.string.folder_classify_20990);
        folderTitleMappings.put(26990L, R.string.folder_classify_26990);
        folderTitleMappings.put(29990L, R.string.folder_classify_29990);
        folderTitleMappings.put(34990L, R.string.folder_classify_34990);
    }

    /**
     * Only packages put in the static block return true, matched by exact string. A null
     * packageName returns false, since no null key is stored.
     */
    public static boolean hasDefaultTitle(Context context, String packageName) {
        return titleMappings.containsKey(packageName);
    }

    public static String getDefaultTitle(Context context, String packageName) {
        if (hasDefaultTitle(context, packageName)) {
            // hasDefaultTitle guarantees that the get returns non-null, so unboxing it to an int
            // for getString cannot fail.
            return context.getString(titleMappings.get(packageName));
        }
        return null;
    }

    public static boolean hasDefaultFolderTitle(Context context, long type) {
        return folderTitleMappings.containsKey(type);
    }

    public static String getDefaultFolderTitle(Context context, long type) {
        if (hasDefaultFolderTitle(context, type)) {
            return context.getString(folderTitleMappings.get(type));
        }
        return null;
    }

    public static int getDefaultFolderTitleId(Context context, long type) {
        if (hasDefaultFolderTitle(context, type)) {
            return folderTitleMappings.get(type);
        }
        // -1 marks a missing mapping; callers must check for it before using the value as a
        // resource id.
        return -1;
    }

}
