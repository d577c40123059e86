/*
 * Stores a per-package flag in a SQLite table and reaches it through one shared helper instance.
 * update inserts or updates one row per package name, writing noticemessage as 1 or 0. query
 * returns the package names whose given column equals 1 or 0. Both are synchronized on the
 * instance and close the database when they finish, so the next call reopens it through
 * getWritableDatabase.
 */
package com.android.launcher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.launcher.bean.SettingWhiteInfo;

import java.util.ArrayList;
import java.util.List;

public class SettingWhiteDB extends SQLiteOpenHelper {

    private static String TABLE_SETTING_WHITE = "settingwhite";
    private static int VERSION = 1;

    public static final String COLUMN_PACKAGENAME = "packageName";
    public static final String COLUMN_NOTICE_MESSAGE = "noticemessage";
    public static final String COLUMN_ID = "_id";

    private static SettingWhiteDB instance = null;

    private SettingWhiteDB(Context context) {
        super(context, "settingwhite.db", null, VERSION);
    }

    /**
     * The constructor is private, so this is the only way to get the helper. The context from the
     * first call is the one it keeps.
     */
    public static synchronized SettingWhiteDB getInstance(Context context) {
        if (instance == null) {
            instance = new SettingWhiteDB(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSettingWhiteTable(db);
    }

    private void createSettingWhiteTable(SQLiteDatabase db) {
        String underLevelTableSql = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTING_WHITE
                + " (_id INTEGER PRIMARY KEY autoincrement,"
                + "packageName TEXT,"
                + "noticemessage INTEGER"
                + ");";

        db.execSQL(underLevelTableSql);//创建表

    }

    /**
     * Adds a nullable INTEGER column. Existing rows hold NULL in it, and NULL matches neither the
     * =1 nor the =0 filter in query.
     */
    private void addColumn(SQLiteDatabase db, String columnName) {
        String sql = "ALTER TABLE " + TABLE_SETTING_WHITE + " ADD COLUMN "
                + columnName + " INTEGER";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void update(List<SettingWhiteInfo> whiteList) {
        // A null or empty list returns before the database is opened.
        if (whiteList == null || whiteList.size() < 1) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        for (SettingWhiteInfo child : whiteList) {
            ContentValues values = null;
            // Only entries whose column field is "noticemessage" build values. Any other entry
            // leaves values null and is skipped below.
            if (COLUMN_NOTICE_MESSAGE.equals(child.column)) {
                values = new ContentValues();
                values.put(COLUMN_PACKAGENAME, child.packageName);
                values.put(COLUMN_NOTICE_MESSAGE, child.isWhite ? 1 : 0);

            }

            if (values != null) {
                Cursor cursor = db.rawQuery("select " + COLUMN_ID + " from " + TABLE_SETTING_WHITE
                        + " where " + COLUMN_PACKAGENAME + "=?",
                        new String[] { String.valueOf(child.packageName) });

                // rowId stays 0 when no row holds the package, because AUTOINCREMENT ids start at
                // 1.
                int rowId = 0;

                if (cursor != null && cursor.getCount() > 0
                        && cursor.moveToFirst()) {
                    rowId = cursor.getInt(0);
                }

                closeCursor(cursor);
                // For example, package "p" with isWhite true first inserts (p, 1). A later call
                // with isWhite false finds that row's id and updates it to 0, so each package
                // keeps at most one row.
                if (rowId == 0) {
                    db.insert(TABLE_SETTING_WHITE, null, values);
                } else {
                    db.update(
                            TABLE_SETTING_WHITE,
                            values,
                            COLUMN_ID + "=" + rowId, null);
                }
            }
        }

        db.close();

    }

    /**
     * The column name is put straight into the SQL text, so it must name a real column. For
     * example, query("noticemessage", true) runs "where noticemessage=1".
     */
    public synchronized ArrayList<String> query(String column, boolean isWhite) {
        ArrayList<String> packageName = new ArrayList<String>();
        int isLock = (isWhite ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select " + COLUMN_PACKAGENAME 
                       + " from " + TABLE_SETTING_WHITE
                       + " where " + column + "=" + isLock, null);
        // No matching rows gives an empty list, never null.
        if(cursor != null && cursor.getCount() > 0)
        {
            while(cursor.moveToNext())
            {
                packageName.add(cursor.getString(0));
            }
        }
        closeCursor(cursor);
        db.close();
        return packageName;
    }

    /**
     * Does nothing on a null cursor, so callers can pass the result of rawQuery without checking
     * it first.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
