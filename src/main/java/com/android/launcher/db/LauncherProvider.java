/*
 * Serves the launcher's SQLite database to content URIs whose first path segment names the table,
 * with an optional row id as a second segment. Every query, insert, update and delete builds its
 * table and selection through SqlArguments, then runs on the DatabaseHelper's writable database.
 * Successful changes notify observers of the uri unless it carries notify=false. DatabaseHelper
 * creates the four tables on first open and fills favorites and workspaceScreens by parsing a
 * workspace layout XML, checking each listed app with the package manager. The static helpers and
 * checkDbExist reach the provider through the ContentResolver rather than directly.
 */
package com.android.launcher.db;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Xml;

import com.android.launcher.LauncherAppState;
import com.android.launcher.log.Log;
import com.obvivio.launcher.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The launcher's settings provider (content://com.obvivio.launcher.settings): the favorites,
 * workspaceScreens, download and statistics tables. The first run fills favorites from
 * R.xml.default_workspace.
 */
public class LauncherProvider extends ContentProvider {
	private static final String TAG = "LauncherProvider";

	public static final String AUTHORITY = "com.obvivio.launcher.settings";
	private static final String DATABASE_NAME = "launcher.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * These are the table names that loadFavorites writes to directly.
	 */
	static final String TABLE_FAVORITES = "favorites";
	static final String TABLE_WORKSPACE_SCREENS = "workspaceScreens";

	/** Tag of default_workspace.xml → item type of the custom widget it places. */
	private static final HashMap<String, Integer> WIDGET_TAGS = new HashMap<String, Integer>();
	static {
		WIDGET_TAGS.put("search_two_line", LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_SEARCH_TWO_LINE);
		WIDGET_TAGS.put("weather", LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_WEATHER);
		WIDGET_TAGS.put("fast_switch", LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_FAST_SWITCH);
		WIDGET_TAGS.put("fast_clean", LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_FAST_CLEAN);
		WIDGET_TAGS.put("search_single_line", LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_SEARCH_SINGLE_LINE);
		WIDGET_TAGS.put("weather_single_line", LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_WEATHER_SINGLE_LINE);
		WIDGET_TAGS.put("music_player", LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_MUSIC_PLAYER_SINGLE_LINE);
		WIDGET_TAGS.put("all_apps", LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_WIDGET_ALLAPPS);
	}

	/**
	 * Created in onCreate; every operation opens its database through it.
	 */
	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		// Publishes this instance through LauncherAppState.
		LauncherAppState.setLauncherProvider(this);
		return true;
	}

	public DatabaseHelper getDatabaseHelper() {
		return mOpenHelper;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		// Reads also use the writable database. The notification uri lets the cursor's observers
		// hear later notifyChange calls on the same uri.
		Cursor c = mOpenHelper.getWritableDatabase().query(args.table, projection, args.where, args.args, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SqlArguments args = new SqlArguments(uri, null, null);
		long rowId = mOpenHelper.getWritableDatabase().insert(args.table, null, values);
		// A negative row id means the insert failed; this is reported as a null uri and sends no
		// notification.
		if (rowId < 0) {
			return null;
		}
		// For example, a new favorites row 12 returns and notifies the favorites uri with /12
		// appended.
		uri = ContentUris.withAppendedId(uri, rowId);
		notifyChange(uri);
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		int count = mOpenHelper.getWritableDatabase().delete(args.table, args.where, args.args);
		// Observers hear only when rows were actually deleted; update follows the same rule.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		int count = mOpenHelper.getWritableDatabase().update(args.table, values, args.where, args.args);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	private void notifyChange(Uri uri) {
		// Any value other than the exact string false, or no parameter at all, sends the
		// notification.
		if (!"false".equals(uri.getQueryParameter("notify"))) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// These helpers go through the ContentResolver, so the calls reach whichever provider owns
		// the uri's authority and get that provider's notifications.
		return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	}

	public static int update(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return context.getContentResolver().update(uri, values, selection, selectionArgs);
	}

	public static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
		return context.getContentResolver().delete(uri, selection, selectionArgs);
	}

	/** Opening the provider creates the database (and the default workspace) when it is missing. */
	public static void checkDbExist(Context context) {
		// The count itself is discarded; only the open matters.
		DbProvider.count(context, LauncherSettings.WorkspaceScreens.CONTENT_URI, null, null);
	}

	/** content://authority/table[/id]: the table and, for a row, its id as the selection. */
	private static class SqlArguments {
		final String table;
		final String where;
		final String[] args;

		SqlArguments(Uri uri, String where, String[] args) {
			this.table = uri.getPathSegments().get(0);
			if (uri.getPathSegments().size() == 1) {
				this.where = where;
				this.args = args;
			} else {
				// With a row id, the id filter is ANDed ahead of the caller's selection and its
				// argument goes first, matching the placeholder order. For id 7 with screen=? and
				// {2}, this gives (_id=?) AND (screen=?) with {7, 2}. Without a selection it stays
				// _id=? with {7}.
				this.where = DatabaseUtils.concatenateWhere("_id=?", where);
				String[] id = { String.valueOf(ContentUris.parseId(uri)) };
				this.args = args == null ? id : DatabaseUtils.appendSelectionArgs(id, args);
			}
		}
	}

	/**
	 * Owns launcher.db at version 1. Its onCreate runs only when the database does not exist yet,
	 * and that is when the default layout is loaded.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		private final Context mContext;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Columns that loadFavorites does not write take these defaults, for example
			// appWidgetId -1 and iconMark 0.
			db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT, container INTEGER,"
					+ " screen INTEGER, cellX INTEGER, cellY INTEGER, spanX INTEGER, spanY INTEGER, itemType INTEGER,"
					+ " appWidgetId INTEGER NOT NULL DEFAULT -1, isShortcut INTEGER, iconType INTEGER, iconPackage TEXT,"
					+ " iconResource TEXT, icon BLOB, uri TEXT, displayMode INTEGER DEFAULT 0, appWidgetProvider TEXT,"
					+ " modified INTEGER NOT NULL DEFAULT 0, extendId INTEGER DEFAULT -1, size INTEGER, packageName TEXT,"
					+ " targetPkg TEXT, className TEXT, appLabel TEXT, appLabelDescript TEXT, iconMark INTEGER DEFAULT 0,"
					+ " iconMarkServerVer INTEGER DEFAULT 0, msgCount INTEGER DEFAULT 0, msgVer INTEGER DEFAULT 0,"
					+ " launcherCount INTEGER DEFAULT 0, openTime TEXT, state INTEGER DEFAULT 0)");
			// workspaceScreens has no primary key; loadFavorites gives each screen number its own
			// row.
			db.execSQL("CREATE TABLE workspaceScreens (_id INTEGER, screenRank INTEGER, modified INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY, sId INTEGER, type INTEGER, tn TEXT, tvc INTEGER,"
					+ " ts INTEGER, du TEXT, dt INTEGER, iu TEXT, state INTEGER, pkg TEXT, mimeType INTEGER, mz INTEGER,"
					+ " fromId INTEGER)");
			db.execSQL("CREATE TABLE statistics (_id INTEGER PRIMARY KEY, action INTEGER, time INTEGER, netState INTEGER,"
					+ " count INTEGER, data TEXT, type INTEGER)");
			// Receives the db handle being created, because the helper's getWritableDatabase
			// cannot be re-entered from inside onCreate.
			loadFavorites(db, R.xml.default_workspace);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Adds the items of a workspace layout (tags favorite, folder and the custom widget tags)
		 * and a workspaceScreens row for each screen they use. Apps that are not installed are
		 * skipped. Returns the number of items added.
		 */
		public int loadFavorites(SQLiteDatabase db, int workspaceResourceId) {
			// count includes only rows that were inserted; the set collects desktop screen numbers
			// without duplicates.
			int count = 0;
			HashSet<Long> screens = new HashSet<Long>();
			try {
				XmlResourceParser parser = mContext.getResources().getXml(workspaceResourceId);
				AttributeSet attrs = Xml.asAttributeSet(parser);
				// Holds the row id of the folder being read, or -1 outside a folder; items parsed
				// in between take it as their container.
				long folderId = -1;
				int type;
				while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
					String name = parser.getName();
					// Checked before the START_TAG filter below, which would otherwise skip end
					// tags; closing the folder sends later items back to the desktop.
					if (type == XmlPullParser.END_TAG && "folder".equals(name)) {
						folderId = -1;
					}
					// Text, end tags and the favorites root tag carry no item.
					if (type != XmlPullParser.START_TAG || "favorites".equals(name)) {
						continue;
					}
					// Reads the item's attributes through the Favorite styleable; a missing
					// screen, x or y defaults to 0 and a missing span defaults to 1.
					TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.Favorite);
					ContentValues values = new ContentValues();
					long container = folderId >= 0 ? folderId : LauncherSettings.Favorites.CONTAINER_DESKTOP;
					values.put(LauncherSettings.Favorites.CONTAINER, container);
					values.put(LauncherSettings.Favorites.SCREEN, a.getInt(R.styleable.Favorite_screen, 0));
					values.put(LauncherSettings.Favorites.CELLX, a.getInt(R.styleable.Favorite_x, 0));
					values.put(LauncherSettings.Favorites.CELLY, a.getInt(R.styleable.Favorite_y, 0));
					values.put(LauncherSettings.Favorites.SPANX, a.getInt(R.styleable.Favorite_spanX, 1));
					values.put(LauncherSettings.Favorites.SPANY, a.getInt(R.styleable.Favorite_spanY, 1));
					long id = -1;
					if ("favorite".equals(name)) {
						id = addApp(db, values, a);
					} else if ("folder".equals(name)) {
						values.put(LauncherSettings.Favorites.ITEM_TYPE, LauncherSettings.Favorites.ITEM_TYPE_FOLDER);
						values.put(LauncherSettings.Favorites.TITLE, a.getString(R.styleable.Favorite_title));
						// The folder's own row stays in its parent container, and its id becomes
						// the container of the children that follow until its end tag.
						id = folderId = db.insert(TABLE_FAVORITES, null, values);
					} else if (WIDGET_TAGS.containsKey(name)) {
						values.put(LauncherSettings.Favorites.ITEM_TYPE, WIDGET_TAGS.get(name));
						id = db.insert(TABLE_FAVORITES, null, values);
					}
					// Folder children are counted, but their screen attribute does not add a page.
					if (id >= 0) {
						count++;
						if (container == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
							screens.add(values.getAsLong(LauncherSettings.Favorites.SCREEN));
						}
					}
					// Recycled for every start tag, whether or not a row was written.
					a.recycle();
				}
				parser.close();
			} catch (Exception e) {
				// A parse failure stops reading but keeps what was inserted so far, and the
				// screens seen so far are still written below.
				Log.w(TAG, "Got exception parsing favorites.", e);
			}
			// The screen number serves as both id and rank: items on screens 0 and 2 give rows (0,
			// 0) and (2, 2).
			for (long screen : screens) {
				ContentValues values = new ContentValues();
				values.put(LauncherSettings.WorkspaceScreens._ID, screen);
				values.put(LauncherSettings.WorkspaceScreens.SCREEN_RANK, screen);
				db.insert(TABLE_WORKSPACE_SCREENS, null, values);
			}
			return count;
		}

		private long addApp(SQLiteDatabase db, ContentValues values, TypedArray a) {
			ComponentName cn = new ComponentName(a.getString(R.styleable.Favorite_packageName),
					a.getString(R.styleable.Favorite_className));
			try {
				PackageManager pm = mContext.getPackageManager();
				// The lookup both checks that the activity is installed and supplies the label
				// stored as the title.
				ActivityInfo info = pm.getActivityInfo(cn, 0);
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(cn);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// Stored as an intent: URI so that ShortcutInfo.parse can read it back.
				values.put(LauncherSettings.Favorites.INTENT, intent.toUri(0));
				values.put(LauncherSettings.Favorites.TITLE, info.loadLabel(pm).toString());
				values.put(LauncherSettings.Favorites.ITEM_TYPE, LauncherSettings.Favorites.ITEM_TYPE_APPLICATION);
				values.put(LauncherSettings.Favorites.PACKAGENAME, cn.getPackageName());
				values.put(LauncherSettings.Favorites.CLASSNAME, cn.getClassName());
				return db.insert(TABLE_FAVORITES, null, values);
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, "Unable to add favorite: " + cn);
				// A result of -1 tells loadFavorites neither to count the item nor to record its
				// screen.
				return -1;
			}
		}
	}
}
