/*
 * Serves three SQLite tables (msglist, apiCache, miaomsg) through a ContentProvider keyed by URI
 * paths. UriMatcher codes pack the table index above BASE_SHIFT and a list-or-item flag in the low
 * bits. Each operation therefore finds its table with one shift, and item URIs are narrowed to a
 * single _id. One static SQLiteDatabase is shared by every provider call, by the transaction in
 * applyBatch and by clearTable; getDatabase opens it lazily and checkDbExist resets it when its
 * file is gone. Writes notify observers, and query registers each cursor on the root URI so it
 * hears changes under any table path.
 */
package com.android.launcher.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.android.launcher.LauncherApplication;

import java.io.File;
import java.util.ArrayList;

public class DbProvider extends ContentProvider {

    public static final String DATABASE_AUTHORITY = "com.obvivio.launcher.database";

    public static final String DATEBASE_NAME = "launcher2.db";

    public static final int DATEBASE_VERSION = 1;

    public static final String TABLE_MESSAGE_LIST = "msglist";

    public static final String TABLE_API_CACHE = "apiCache";

    public static final String TABLE_MIAO_MESSAGE = "miaomsg";

    /**
     * Match codes are table index << 8 | flag, where flag 0 means the whole table and 1 a single
     * row; e.g. API_CACHE_LIST_ID is 1<<8|1 = 257, and 257 >> 8 gives table 1.
     */
    private static final int BASE_SHIFT = 8;

    private static final int MESSAGE_LIST = 0;

    private static final int MESSAGE_LIST_ID = 0 << BASE_SHIFT | 1;

    private static final int API_CACHE_LIST = 1 << BASE_SHIFT | 0;

    private static final int API_CACHE_LIST_ID = 1 << BASE_SHIFT | 1;

    private static final int MIAO_MESSAGE_LIST = 2 << BASE_SHIFT | 0;

    private static final int MIAO_MESSAGE_LIST_ID = 2 << BASE_SHIFT | 1;

    /**
     * Order must follow the table index in the match codes: 0 msglist, 1 apiCache, 2 miaomsg.
     */
    private static final String[] TABLE_NAMES = new String[] {
        TABLE_MESSAGE_LIST, TABLE_API_CACHE, TABLE_MIAO_MESSAGE
    };

    /**
     * "#" matches a numeric segment, so "msglist/12" maps to MESSAGE_LIST_ID while "msglist/abc"
     * matches nothing and falls to NO_MATCH.
     */
    private static final UriMatcher mUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        mUriMatcher.addURI(DATABASE_AUTHORITY, TABLE_MESSAGE_LIST, MESSAGE_LIST);
        mUriMatcher.addURI(DATABASE_AUTHORITY, TABLE_MESSAGE_LIST + "/#",
                MESSAGE_LIST_ID);
        mUriMatcher.addURI(DATABASE_AUTHORITY, TABLE_API_CACHE, API_CACHE_LIST);
        mUriMatcher
                .addURI(DATABASE_AUTHORITY, TABLE_API_CACHE + "/#", API_CACHE_LIST_ID);
        mUriMatcher.addURI(DATABASE_AUTHORITY, TABLE_MIAO_MESSAGE, MIAO_MESSAGE_LIST);
        mUriMatcher.addURI(DATABASE_AUTHORITY, TABLE_MIAO_MESSAGE + "/#",
                MIAO_MESSAGE_LIST_ID);
    }

    /**
     * Static, so all provider instances and the static helpers share one connection; it is
     * assigned and cleared only under the class lock, through getDatabase and checkDbExist.
     */
    private static SQLiteDatabase mDatabase;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATEBASE_NAME, null, DATEBASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createDatabase(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private void addMessageTableColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE " + TABLE_MESSAGE_LIST + " ADD COLUMN " + DbContent.MessageInfo.COLUMN_INTENT + " TEXT");
        }

        /**
         * Going back to version 1 drops and rebuilds only msglist; the other tables are created
         * with IF NOT EXISTS and keep their rows.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion == 1) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE_LIST);
                createDatabase(db);
            }
        }

        /**
         * Each statement uses IF NOT EXISTS, so running this on a database that already has some
         * tables only adds the missing ones.
         */
        private void createDatabase(SQLiteDatabase db) {
            createMessageTable(db);
            createApiCacheTable(db);
            createMiaoMessageTable(db);
        }

        /**
         * The column order here is the order MessageInfo.restore reads by index when a query
         * passes a null projection.
         */
        private void createMessageTable(SQLiteDatabase db) {
            String command = "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGE_LIST + "(" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement, " +
                    DbContent.MessageInfo.COLUMN_PKG + " TEXT, " +
                    DbContent.MessageInfo.COLUMN_MESSAGE_TITLE + " TEXT, " +
                    DbContent.MessageInfo.COLUMN_MESSAGE_CONTENT + " TEXT, " +
                    DbContent.MessageInfo.COLUMN_SHOWN + " INTEGER default 0, " +
                    DbContent.MessageInfo.COLUMN_INTENT + " TEXT" +
                    ")";
            db.execSQL(command);
        }

        // table for cache API data
        void createApiCacheTable(SQLiteDatabase db) {
            // The url index is created after this statement because the index needs the table to
            // exist.
            String command = "CREATE TABLE IF NOT EXISTS " + TABLE_API_CACHE + "(" +
                    "_id INTEGER PRIMARY KEY autoincrement, " +
                    "url TEXT, " +
                    "time INTEGER default 0, " +
                    "data BLOB" +
                    ")";
            db.execSQL(command);
            createIndex(db, TABLE_API_CACHE, "url");
        }

        void createMiaoMessageTable(SQLiteDatabase db) {
            String command = "CREATE TABLE IF NOT EXISTS " + TABLE_MIAO_MESSAGE + "(" +
                    "_id INTEGER PRIMARY KEY autoincrement, " +
                    "pkg TEXT NOT NULL, " +
                    "title TEXT, " +
                    "content TEXT, " +
                    "icon BLOB," +
                    "shown TEXT default 0" +
                    ")";
            db.execSQL(command);
            // pkg is declared NOT NULL, so inserting a row without a package fails.
            createIndex(db, TABLE_MIAO_MESSAGE, "pkg");
        }

        /**
         * Uses "create index if not exists", so calling this twice for the same table and column
         * leaves the existing index in place.
         */
        private void createIndex(SQLiteDatabase db, String tableName, String columnName) {
            // The index name joins table and column, e.g. apiCache and url give apiCache_url.
            String indexSql = "create index if not exists " + tableName + "_" + columnName + " on " + tableName
                    + " (" + columnName + ");";
            db.execSQL(indexSql);
        }
    }

    /**
     * Opens the database once and caches it. synchronized keeps concurrent first calls from each
     * creating a helper. Later calls return the cached instance until checkDbExist clears it.
     */
    public synchronized static SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null)
            return mDatabase;

        DatabaseHelper helper = new DatabaseHelper(context);
        mDatabase = helper.getWritableDatabase();
        return mDatabase;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        onCreate();
    }

    protected void notifyChange(Uri uri, ContentObserver observer) {
        getContext().getContentResolver().notifyChange(uri, observer);
    }

    /**
     * Opens a transaction on the shared database before the base class runs each operation. Those
     * operations call this provider's insert, update and delete, which use the same mDatabase, so
     * they join the transaction and commit or roll back together.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        checkDbExist();

        Context sContext = getContext();
        SQLiteDatabase sDatabase = getDatabase(sContext);
        sDatabase.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            sDatabase.setTransactionSuccessful();
            // One notification on the root URI covers the whole batch; delete skips its own
            // notification while a transaction is open.
            notifyChange(DbContent.CONTENT_URI, null);
            return results;
        } finally {
            // If any operation throws, setTransactionSuccessful is never reached and
            // endTransaction rolls the whole batch back.
            sDatabase.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Table URIs get a cursor.dir type and numeric item URIs a cursor.item type for their
        // table; any other URI throws.
        switch (mUriMatcher.match(uri)) {
            case MESSAGE_LIST:
                return "vnd.android.cursor.dir/msglist";
            case MESSAGE_LIST_ID:
                return "vnd.android.cursor.item/msglist";
            case API_CACHE_LIST:
                return "vnd.android.cursor.dir/apiCache";
            case API_CACHE_LIST_ID:
                return "vnd.android.cursor.item/apiCache";
            case MIAO_MESSAGE_LIST:
                return "vnd.android.cursor.dir/miaomsg";
            case MIAO_MESSAGE_LIST_ID:
                return "vnd.android.cursor.item/miaomsg";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        checkDbExist();

        int match = mUriMatcher.match(uri);
        // An unmatched URI gives NO_MATCH (-1), and the shift gives -1, but the default branch
        // throws before TABLE_NAMES is indexed.
        int tableIndex = match >> BASE_SHIFT;

        Context sContext = getContext();
        final SQLiteDatabase sDatabase = getDatabase(sContext);
        Cursor sCursor = null;
        Uri notificationUri = DbContent.CONTENT_URI;
        switch (match) {
            case MESSAGE_LIST:
            case API_CACHE_LIST:
            case MIAO_MESSAGE_LIST:
                sCursor = sDatabase.query(TABLE_NAMES[tableIndex], projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case MESSAGE_LIST_ID:
            case API_CACHE_LIST_ID:
            case MIAO_MESSAGE_LIST_ID:
                // parseId reads the last path segment, e.g. ".../miaomsg/9" gives 9, which
                // whereWithId combines with the caller's selection.
                long id = ContentUris.parseId(uri);
                sCursor = sDatabase.query(TABLE_NAMES[tableIndex], projection, whereWithId(id, selection), selectionArgs,
                        null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (sCursor != null) {
            // Cursors are registered for notifications on the root URI only when the provider is
            // not temporary.
            if (!isTemporary()) {
                // The root URI is used whichever table was queried. setNotificationUri also
                // watches descendants, so a change notified under any table path of this authority
                // refreshes the cursor.
                sCursor.setNotificationUri(sContext.getContentResolver(), notificationUri);
            }
        }
        return sCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        checkDbExist();

        int match = mUriMatcher.match(uri);
        int tableIndex = match >> BASE_SHIFT;

        Context sContext = getContext();
        final SQLiteDatabase sDatabase = getDatabase(sContext);
        int rows = 0;
        switch (match) {
            case MESSAGE_LIST:
            case API_CACHE_LIST:
            case MIAO_MESSAGE_LIST:
                rows = sDatabase.update(TABLE_NAMES[tableIndex], values, selection, selectionArgs);
                break;
            case MESSAGE_LIST_ID:
            case API_CACHE_LIST_ID:
            case MIAO_MESSAGE_LIST_ID:
                long id = ContentUris.parseId(uri);
                rows = sDatabase.update(TABLE_NAMES[tableIndex], values, whereWithId(id, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified on the exact URI passed in, and only when at least one row
        // changed.
        if (rows > 0) {
            notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkDbExist();

        int match = mUriMatcher.match(uri);
        int tableIndex = match >> BASE_SHIFT;

        Context sContext = getContext();
        final SQLiteDatabase sDatabase = getDatabase(sContext);
        int rows = 0;

        switch (match) {
            case MESSAGE_LIST:
            case API_CACHE_LIST:
            case MIAO_MESSAGE_LIST:
                rows = sDatabase.delete(TABLE_NAMES[tableIndex], selection, selectionArgs);
                break;
            case MESSAGE_LIST_ID:
            case API_CACHE_LIST_ID:
            case MIAO_MESSAGE_LIST_ID:
                long id = ContentUris.parseId(uri);
                rows = sDatabase.delete(TABLE_NAMES[tableIndex], whereWithId(id, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (rows > 0) {
            // Inside applyBatch the batch sends one root notification at the end, so each delete
            // skips its own notification while a transaction is open.
            if (!sDatabase.inTransaction()) {
                // Notifies the table URI rather than the item URI, e.g. a delete on
                // ".../msglist/4" notifies ".../msglist".
                String volume = uri.getPathSegments().get(0);
                Uri suri = Uri.parse(DbContent.CONTENT_URI + "/" + volume);
                notifyChange(suri, null);
            }
        }
        return rows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkDbExist();

        int match = mUriMatcher.match(uri);
        int tableIndex = match >> BASE_SHIFT;

        Context sContext = getContext();
        final SQLiteDatabase sDatabase = getDatabase(sContext);

        // Only table URIs are accepted; an item URI such as ".../msglist/3" falls to default and
        // throws.
        switch (match) {
            case MESSAGE_LIST:
            case API_CACHE_LIST:
            case MIAO_MESSAGE_LIST:
                // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value
                // is appended unchanged to the result URI.
                long id = sDatabase.insert(TABLE_NAMES[tableIndex], null, values);
                Uri resultUri = ContentUris.withAppendedId(uri, id);
                notifyChange(uri, null);
                return resultUri;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * If the cached database file has been deleted from disk, this calls shutdown and closes and
     * clears mDatabase so that the next access reopens it.
     */
    private void checkDbExist() {
        try {
            if (mDatabase != null) {
                String dbPath = mDatabase.getPath();
                if (dbPath == null || !new File(dbPath).exists()) {
                    shutdown();
                    // Checked again under the class lock, so a concurrent getDatabase or
                    // checkDbExist cannot see a half-cleared field or close the connection twice.
                    synchronized (DbProvider.class) {
                        if (mDatabase != null) {
                            mDatabase.close();
                            mDatabase = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs directly on the shared database, bypassing the provider, so no observers are notified.
     */
    public static void clearTable(String tableName) {
        Context sContext = LauncherApplication.getInstance()
                .getApplicationContext();
        final SQLiteDatabase sDatabase = getDatabase(sContext);
        sDatabase.execSQL("delete from " + tableName);
        // Resetting sqlite_sequence makes the AUTOINCREMENT _id start again at 1 on the next
        // insert into the emptied table.
        sDatabase.execSQL("update sqlite_sequence set seq=0 where name=?", new Object[] {
            tableName
        });
    }

    /**
     * Example: id 5 with selection "pkg = ?" gives "_id=5 AND (pkg = ?)". The parentheses keep an
     * OR in the selection from widening the match beyond row 5. A null or empty selection gives
     * just "_id=5".
     */
    private String whereWithId(long id, String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id=");
        sb.append(id);
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Unlike DbContent.closeCursor, this one also catches and prints any exception thrown by
     * close.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the matching rows with all columns and counts them on the cursor, whereas
     * DbContent.count asks for count(*). Returns 0 when the query throws or returns null, since
     * getCount on null throws and is caught.
     */
    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            return cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return 0;
    }

}
