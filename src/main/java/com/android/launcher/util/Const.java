/*
 * Holds shared launcher constants: storage paths, stored-setting key strings, well-known package
 * names, numeric ids for containers, folder types, settings switches and modes, and time spans in
 * milliseconds. Most are compile-time constants, but the few non-final static fields are mutable
 * process-wide state that any class can read or overwrite.
 */
package com.android.launcher.util;

import android.os.Environment;

import java.io.File;

public class Const {

    /**
     * Compile-time boolean constants like this one and DEBUG are inlined into the classes that
     * read them, so changing the value means recompiling those classes.
     */
    public final static boolean PROFILE_STARTUP = false;

    public final static boolean DEBUG = true;

    /******************************************文件路径信息
     * ***********************************************************************/

    public final static String DIR_SDCARD = Environment
            .getExternalStorageDirectory().getPath();
    /**
     * Built from DIR_SDCARD during class initialisation, which works because DIR_SDCARD is
     * declared above it. Both are final, so they keep the value computed when Const is first used.
     */
    public final static String DIR_DCIM = DIR_SDCARD + File.separator
            + Environment.DIRECTORY_DCIM;

    public final static String DIR_ICONCACHE = "iconcache";

    public final static String LIST_UNCLASSIFY_PKG = "";

    /******************************************全局常量信息
     * ***********************************************************************/

    public final static int SRARCH_APP_COUNT = 3;

    public final static String SEARCH_LAST_TIME = "search_last_time";

    /******************************************设置常量信息********************************************************************/

    public static final String FIRST_ENTER_NAV = "firstenternav";

    /**
     * Several key strings differ from their field names: FIRST_OPEN_LAUNCHER holds
     * "fastopenlauncher" and FLOW_SHOW_IMG holds "flowtype". Search by value when tracing stored
     * data.
     */
    public static final String FIRST_OPEN_FLOW = "firstopenflow";

    public static final String FIRST_ENTER_FLOW = "firstenterflow";

    public static final String FIRST_OPEN_LAUNCHER = "fastopenlauncher";

    public static final String CLEAN_AD = "clean_ad";

    public static final String CLEAN_SHOW = "clean_show";

    public static final String FLOW_SHOW_IMG = "flowtype";

    public static final String FLOW_SHOW_LIST = "flowstyle";

    /******************************************特殊包名********************************************************************/
    public static final String PACKAGE_PHONE = "com.android.phone";

    /**
     * Package names used as lookup keys elsewhere; TitleProfile, for example, maps several of them
     * to localized app titles. A package matches only if the string is exactly equal.
     */
    public static final String PACKAGE_CALENDAR = "com.android.calendar";

    public static final String PACKAGE_CLOCK = "com.android.deskclock";

    public static final String PACKAGE_SETTINGS = "com.android.settings";

    public static final String PACKAGE_CAMERA = "com.android.camera";

    public static final String PACKAGE_MUSIC = "com.android.music";

    public static final String PACKAGE_VIDEO = "com.android.video";

    public static final String PACKAGE_PHOTO = "com.cooliris.media";

    public static final String PACKAGE_BROWSER = "com.android.browser";

    public static final String PACKAGE_SMS = "com.android.mms";

    public static final String PACKAGE_CONTACT = "com.android.contacts";

    public static final String PACKAGE_APPS = "com.android.vending";

    public static final String PACKAGE_GAMECENTER = "com.google.android.play.games";

    /**
     * The message type ids are not in declaration order, since NEW is 2 and NUMBER is 3, so
     * compare them by value, not by position.
     */
    public static final int MESSAGE_TYPE_MESSAGE = 1;

    public static final int MESSAGE_TYPE_NUMBER = 3;

    public static final int MESSAGE_TYPE_NEW = 2;

    public static final int MESSAGE_TYPE_SIGN_MARK = 4;

    public static final int CONTAINER_DESKTOP = 1;

    public static final int CONTAINER_HOTSEAT = 2;

    public static final int CONTAINER_FOLDER = 3;

    public static final String DOWNLOADING_FILE_EXT = ".tmp";

    /**
     * Not final, so this field and the other non-final statics below can be reassigned at run
     * time, and each read sees the current value instead of an inlined one.
     */
    public static String URL_SEARCH_BAIDU = "https://m.baidu.com/s?from=&word=";

    public static String URL_BAIDU_HOT_KEY = "http://api.m.baidu.com/?Type=hot&c=shishi&from=";

    public static boolean ThemeShopActivityOpen = false;

    public static String THEME_SHOP_INTENT = "com.obvivio.launcher/com.android.launcher.ThemeShopActivity";

    public static int DEFAULT_SCREEN = 0;

    public static int DEFAULT_SCREEN_COUNT = 2;

    public static int CUREENT_SCREEN = 0;

    public static final int LAUNCHER_INNER_WORKSPACE = 1;

    public static final int LAUNCHER_OUTER_WORKSPACE = 2;

    /**
     * Folder type ids mix negative and positive values. TitleProfile uses them as Long keys for
     * default folder titles. TYPE_FOLDER_PLAY and TYPE_FOLDER_TOOL are int literals that widen to
     * long.
     */
    public static final long TYPE_FOLDER_LAUNCHER = -100L;
    public static final long TYPE_FOLDER_OTHER = 10000L;
    public static final long TYPE_FOLDER_RECOMMEND = -10L;
    public static final long TYPE_FOLDER_SYSTEM_APP = -1L;
    public static final long TYPE_FOLDER_MOBILE = -4L;
    public static final long TYPE_FOLDER_TOOLBOX = -3L;
    public static final long TYPE_FOLDER_PLAY = 20990;
    public static final long TYPE_FOLDER_TOOL = 34990;

    /**
     * These are ints, but TitleProfile casts them to long so they also serve as folder type keys.
     */
    public static final int CLASSIFY_APP = 1;
    public static final int CLASSIFY_GAME = 2;

    /**
     * These have the same values as the ringer mode constants of Android's AudioManager: 0 silent,
     * 1 vibrate, 2 normal.
     */
    public static final int RINGER_MODE_SILENT = 0;
    public static final int RINGER_MODE_VIBRATE = 1;
    public static final int RINGER_MODE_NORMAL = 2;

    public static final int LightState_Dark = 0;
    public static final int LightState_Middle = 1;
    public static final int LightState_Bright = 2;
    public static final int LightState_Auto = 3;


    /**************************************** 开关设置 ****************************************************/
    public static final int SETTINGS_AUTO_CLASSIFY = 1;
    /**
     * Switch ids skip 3 and 4, so they are not dense indexes; treat them only as keys.
     */
    public static final int SETTINGS_INITIALIZE_LAUNCHER = 2;
    public static final int SETTINGS_SCREEN_SINGLE_OR_DOUBLE = 5;
    public static final int SETTINGS_AUTO_DOWNLOAD = 6;
    public static final int SETTINGS_AUTO_UPDATE = 7;
    public static final int SETTINGS_BACKUP = 8;
    public static final int SETTINGS_RECOVERY = 9;
    public static final int SETTINGS_TRANSITION_ANIM = 10;
    public static final int SETTINGS_UPDATE_REMIND = 11;

    /**** 时间常量  *****/
    public static final long TIME_SECOND = 1000;
    /**
     * Each product is computed in int arithmetic and then widened to long. The largest, TIME_WEEK
     * = 7 × 86,400,000 = 604,800,000, still fits in an int. A 30-day span (2,592,000,000) would
     * overflow unless one factor is written as a long.
     */
    public static final long TIME_MINUTE = 60 * 1000;
    public static final long TIME_HOUR = 60 * 60 * 1000;
    public static final long TIME_DAY = 24 * 60 * 60 * 1000;
    public static final long TIME_WEEK = 7 * 24 * 60 * 60 * 1000;

    public static final String RICH_PATH = "rich";
    public static final String RICH_ZIP_PATH = "rich.zip";
    public static final String AD_APPID_GUANGDIANTONG = "YOUR_AD_APP_ID";

    public static final String PREFERENCE_NOW_TEM = "now_tem";
    public static final String PREFERENCE_DAY_TEMP = "day_temp";
    public static final String PREFERENCE_TEM_DESC = "tem_desc";
    public static final String PREFERENCE_CURRENT_TEM = "current_tem";

    public static final String PREFERENCE_LOCATION_PROVINCE = "location_province";
    public static final String PREFERENCE_LOCATION_CITY = "location_city";
    public static final String PREFERENCE_LOCATION_DISTRICT = "location_district";
    public static final String PREFERENCE_LOCATION_LONGITUDE = "location_longitude";
    public static final String PREFERENCE_LOCATION_LATITUDE = "location_latitude";
    public static final String PREFERENCE_WEATHER_INFO = "weather_info";
    public static final String WEATHER_INFO_LAST_TIME = "weather_info_last_time";

    public static final String LASTUPDATETIME = "lastupdatetime";

}
