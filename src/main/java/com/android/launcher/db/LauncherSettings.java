package com.android.launcher.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and type codes for the launcher settings provider. The string constants are
 * database column names and the int constants are values stored in those columns, so renaming or
 * renumbering either breaks rows that are already stored.
 */
public class LauncherSettings {
    /**
     * Adds a last-modified column on top of the standard _id column from BaseColumns, so every
     * table that uses these columns also has _id.
     */
    public interface ChangeLogColumns extends BaseColumns {
        /**
         * An int that holds the last modified time stamp of this item in
         * System.currentTimeMillis() form
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String MODIFIED = "modified";
    }

    /**
     * Columns shared by every launcher item table. ITEM_TYPE holds one of the ITEM_TYPE_* codes
     * and ICON_TYPE holds one of the ICON_TYPE_* codes. Favorites extends these codes, so a new
     * code here must not clash with the ones defined there (2 to 5 and 1000 and up).
     */
    public interface BaseLauncherColumns extends ChangeLogColumns {
        /**
         * Descriptive name of the gesture that can be displayed to the user.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TITLE = "title";

        /**
         * The Intent URL of the gesture, describing what it points to. This
         * value is given to
         * {@link android.content.Intent#parseUri(String, int)} to create an
         * Intent that can be launched.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String INTENT = "intent";

        /**
         * The gesture type.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String ITEM_TYPE = "itemType";

        /**
         * The type of icon stored in the {@link #ICON} column.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String ICON_TYPE = "iconType";

        /**
         * The Icon encoded in the specified format.
         * <P>
         * Type: BLOB
         * </P>
         */
        public static final String ICON = "icon";

        /**
         * The package name of the icon source. Needed by the
         * {@link android.content.Intent.ShortcutIconResource} object.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ICON_PACKAGE = "iconPackage";

        /**
         * The Android resource name of the icon stored in a
         * {@link android.content.Intent.ShortcutIconResource} object.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ICON_RESOURCE = "iconResource";

        /**
         * The type of the gesture is the gesture represent an icon
         */
        public static final int ITEM_TYPE_APPLICATION = 0;

        /**
         * The type of the gesture is the gesture represent a shortcut
         */
        public static final int ITEM_TYPE_SHORTCUT = 1;

        /**
         * The icon is a resource indentified by a Android resource name
         * <p>
         * Type: TEXT
         */
        public static final int ICON_TYPE_RESOURCE = 0;

        /**
         * The icon is a resource indentified by a bitmap
         * <p>
         * Type: TEXT
         */
        public static final int ICON_TYPE_BITMAP = 1;

        /**
         * The icon is not determined, need to download it
         * <p>
         * Type: TEXT
         */
        public static final int ICON_TYPE_NEED_DOWNLOAD = 2;
    }

    /**
     * Settings related to the changes of workspace screens.
     */
    public static final class WorkspaceScreens implements ChangeLogColumns{
        /**
         * The content:// style URL for workspace screens
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.obvivio.launcher.settings/"
                + "workspaceScreens?notify=true");

        /**
         * The rank of the screen (Type: INTEGER).
         * 
         * The rank is sorted in the ascending order. e.g. the rank of the first
         * screen will be 0. And the rank is start from 0. And the rank must
         * unique.
         */
        public static final String SCREEN_RANK = "screenRank";
    }

    /**
     * The statistics log that log/Statistics writes.
     */
    public static final class Statistics implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.obvivio.launcher.settings/statistics");
    }

    /**
     * Settings related to the changes of workspace.
     */
    public static final class Favorites implements BaseLauncherColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.obvivio.launcher.settings/"
                + "favorites?notify=true");

        /**
         * Same favorites table path, but under a different provider authority from CONTENT_URI.
         * Only the authority differs, so this URI reaches a different provider's data.
         */
        public static final Uri OLD_CONTENT_URI = Uri.parse("content://com.android.launcher2.settings/"
                + "favorites?notify=true");
        /**
         * The content:// style URL for this table. When this Uri is used, no
         * notification is sent if the content changes.
         */
        public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://"
                + "com.obvivio.launcher.settings/favorites?"
                + "notify=false");

        /**
         * Return the content:// style URL for a given row
         * 
         * @param id The row id
         * @param notify If true, changes to that URL / will generate
         *            notifications
         * @return the URL pointing explicitly to row "id"
         */
        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://com.obvivio.launcher.settings/favorites/"
                    + id + "?notify=" + notify);
        }

        /**
         * The container holding the favorite
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String CONTAINER = "container";

        /**
         * The gesture in the desktop of the phone
         */
        public static final long CONTAINER_DESKTOP = -100;

        /**
         * The gesture in the hotseat of the phone
         */
        public static final long CONTAINER_HOTSEAT = -101;

        /**
         * The screen holding the favorite (if container is CONTAINER_DESKTOP)
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SCREEN = "screen";

        /**
         * The X coordinate of the cell holding the favorite (if container is
         * CONTAINER_HOTSEAT or CONTAINER_DESKTOP)
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String CELLX = "cellX";

        /**
         * The Y coordinate of the cell holding the favorite (if container is
         * CONTAINER_HOTSEAT or CONTAINER_DESKTOP)
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String CELLY = "cellY";

        /**
         * The X span of the cell holding the favorite
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SPANX = "spanX";

        /**
         * The Y span of the cell holding the favorite
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SPANY = "spanY";

        /**
         * The URI associated with a shortcut gesture
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String URI = "uri";

        /**
         * The appWidgetId of the gesture
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String APPWIDGET_ID = "appWidgetId";

        /**
         * The appWidgetProvider of the gesture
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String APPWIDGET_PROVIDER = "appWidgetProvider";

        /**
         * Indicates whether this favorite is an application-created shortcut or
         * not. If the value is 0, the favorite is created by a user action. If
         * the value is 1, the favorite is created as a result of an
         * INSTALL_SHORTCUT command
         * <P>
         * Type: INTEGER
         * </P>
         */
        @Deprecated
        public static final String IS_SHORTCUT = "isShortcut";

        /**
         * The type of the gesture is the gesture represent a folder
         */
        public static final int ITEM_TYPE_FOLDER = 2;

        /**
         * The type of the gesture is the gesture represent a live folder
         */
        public static final int ITEM_TYPE_LIVE_FOLDER = 3;

        /**
         * The type of the gesture is the gesture represent an app widget gesture
         */
        public static final int ITEM_TYPE_APPWIDGET = 4;

        /**
         * The type of the gesture is the gesture represent a net application gesture.
         * Not the installed application, but a description and download link of the
         * application.
         */
        public static final int ITEM_TYPE_NET_APPLICATION = 5;

        /**
         * The type of widget
         */
        public static final int ITEM_TYPE_WIDGET_CLOCK = 1000;

        /**
         * Custom widget types take stored codes from 1000 up. Each code must stay unique and
         * unchanged, because rows keep the number and not the name.
         */
        public static final int ITEM_TYPE_CUSTOM_WIDGET_SEARCH_TWO_LINE = 1001;

        public static final int ITEM_TYPE_WIDGET_PHOTO_FRAME = 1002;

        public static final int ITEM_TYPE_CUSTOM_WIDGET_WEATHER = 1003;

        public static final int ITEM_TYPE_CUSTOM_WIDGET_FAST_SWITCH = 1004;

        public static final int ITEM_TYPE_CUSTOM_WIDGET_FAST_CLEAN = 1005;

        public static final int ITEM_TYPE_CUSTOM_WIDGET_SEARCH_SINGLE_LINE = 1006;

        public static final int ITEM_TYPE_CUSTOM_WIDGET_WEATHER_CONTAINS_SEARCH = 1007;

        /**
         * Codes 1009 to 1013 are deprecated but still reserved. Code 1008 is not defined here. Do
         * not reuse any of these numbers for a new type, or older rows would load as that new
         * type.
         */
        @Deprecated
        public static final int ITEM_TYPE_CUSTOM_WIDGET_TOOL_BOX = 1009;

        @Deprecated
        public static final int ITEM_TYPE_CUSTOM_WIDGET_INFO_FLOW = 1010;

        @Deprecated
        public static final int ITEM_TYPE_CUSTOM_WIDGET_NAVIGATE = 1011;

        @Deprecated
        public static final int ITEM_TYPE_CUSTOM_WIDGET_VIDEO = 1012;

        @Deprecated
        public static final int ITEM_TYPE_CUSTOM_WIDGET_INFO_FLOW_FALL = 1013;

        /**
         * Newer widget types continue after the deprecated block at 1014.
         */
        public static final int ITEM_TYPE_CUSTOM_WIDGET_WEATHER_SINGLE_LINE = 1014;

        public static final int ITEM_TYPE_CUSTOM_WIDGET_MUSIC_PLAYER_SINGLE_LINE = 1015;

        public static final int ITEM_TYPE_CUSTOM_WIDGET_ALLAPPS = 1016;

        /**
         * The extend id of the gesture
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String EXTEND_ID = "extendId";

        /**
         * The size of the net application gesture
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SIZE = "size";

        /**
         * The packagename of the application that send the shortcut gesture
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String PACKAGENAME = "packageName";

        /**
         * The package name of application.
         */
        public static final String TARGET_PACKAGENAME = "targetPkg";

        /**
         * The class name of the component represented by this gesture.
         */
        public static final String CLASSNAME = "className";

        /**
         * The label of the net application gesture
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String LABEL = "appLabel";

        /**
         * The descript of the net application
         */
        public static final String LABEL_DESCRIPT = "appLabelDescript";

        /**
         * The Mark of the icon
         */
        public static final String ICON_MARK = "iconMark";

        /**
         * The Icon mark version of backstage
         */
        public static final String ICON_MARK_SERVER_VERTION = "iconMarkServerVer";

        /**
         * The count of message from the application. Enable user to know their
         * applications' status.
         */
        public static final String MESSAGE_COUNT = "msgCount";

        /**
         * The public product version of the server
         */
        public static final String MESSAGE_VERSION = "msgVer";

        /**
         * Launcher count
         */
        public static final String LAUNCHER_COUNT = "launcherCount";

        /**
         * The device type of widget.
         */
        public static final String DISPLAY_MODE = "displayMode";

        /**
         * SINGLE_MODE and DOUBLE_MODE are values for the DISPLAY_MODE column, not column names.
         */
        public static final String SINGLE_MODE = "single";

        public static final String DOUBLE_MODE = "double";

        /**
         * Launcher open time
         */
        public static final String OPEN_TIME = "openTime";

        /**
         * The state of button displayed in fast switch widget or service
         */
        public static final String STATE = "state";
    }
}
