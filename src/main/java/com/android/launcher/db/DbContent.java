/*
 * Maps rows of the launcher's content provider onto Java objects and wraps ContentResolver calls
 * against it. Subclasses supply a projection, a restore that fills fields from a cursor, and
 * toContentValues for writes; getContent and save drive those hooks generically. mId is set either
 * from a restored row or from the URI an insert returns. MessageInfo binds this to the msglist
 * path under CONTENT_URI, with static helpers that insert rows, set the shown flag by id, by
 * package or by package and title, list unshown messages and delete rows. Every helper reaches the
 * data through ContentResolver, so each change passes through the provider's URI matching and
 * notifications.
 */
package com.android.launcher.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.launcher.LauncherApplication;

import java.util.ArrayList;

public abstract class DbContent {

    public static final String AUTHORITY = "com.obvivio.launcher.database";

    /**
     * Root URI of the authority; table classes such as MessageInfo append their table path to it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final String RECORD_ID = "_id";

    private static final int NOT_SAVED = -1;

    /**
     * Stays at NOT_SAVED (-1) until the object is restored from a row or inserted; isSaved and
     * save depend on that sentinel.
     */
    public long mId = NOT_SAVED;

    public abstract String[] getContentProjection();

    public abstract <T extends DbContent> T restore(Cursor cursor);

    public abstract ContentValues toContentValues();

    /**
     * Creates the instance reflectively, so klass needs an accessible no-argument constructor, and
     * the cursor must already sit on a row whose column 0 is the id. Returns null if instantiation
     * fails, so callers must handle null.
     */
    public static <T extends DbContent> T getContent(Cursor cursor, Class<T> klass) {
        try {
            T content = klass.newInstance();
            content.mId = cursor.getLong(0);
            // restore may set mId again itself, as MessageInfo does, reading the same column 0.
            return content.restore(cursor);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Allows one insert per object: a second call, once mId is set, throws. Existing rows are
     * changed through update with their id instead.
     */
    public Uri save(Context context) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        } else {
            Uri res = context.getContentResolver().insert(CONTENT_URI, toContentValues());
            // The provider answers with the insert URI plus the new row id, so parseId reads the
            // last segment, e.g. ".../msglist/7" gives 7.
            mId = ContentUris.parseId(res);
            return res;
        }
    }

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver sContentResolver = context.getContentResolver();
        Cursor sCursor = sContentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        return sCursor;
    }

    /**
     * Targets one row by appending the id to baseUri, e.g. id 3 becomes baseUri + "/3", which the
     * provider matches as an item URI and narrows with _id=3.
     */
    public static int update(Context context, Uri baseUri, long id, ContentValues contentValues) {
        return context.getContentResolver().update(ContentUris.withAppendedId(baseUri, id), contentValues, null, null);
    }

    public static int update(Context context, Uri baseUri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return context.getContentResolver().update(baseUri, contentValues, selection, selectionArgs);
    }

    public static int delete(Context context, Uri uri, String where, String[] selection) {
        return context.getContentResolver().delete(uri, where, selection);
    }

    /**
     * Asks the provider for a single count(*) column instead of loading rows. Returns 0 when the
     * cursor has no first row or when anything throws, including a null cursor failing at
     * moveToFirst.
     */
    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] countColumns = {"count(*)"};
        Cursor cursor = context.getContentResolver().query(uri, countColumns, selection, selectionArgs, null);
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // finally also runs on the early return, so the cursor is closed on every path.
            closeCursor(cursor);
        }
        return 0;
    }

    public interface MessageColumn {
        public static final String COLUMN_PKG = "pkg";

        public static final String COLUMN_MESSAGE_TITLE = "title";

        public static final String COLUMN_MESSAGE_CONTENT = "content";

        public static final String COLUMN_SHOWN = "shown";

        public static final String COLUMN_INTENT = "intent";
    }

    /**
     * Holds one msglist row; the fields correspond one to one to CONTENT_PROJECTION after the id.
     */
    public static class MessageInfo extends DbContent implements MessageColumn {

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI + "/msglist");

        /**
         * These positions are what restore reads: 0 id, 1 pkg, 2 title, 3 content, 4 shown, 5
         * intent.
         */
        public static final String[] CONTENT_PROJECTION = {
                RECORD_ID, COLUMN_PKG, COLUMN_MESSAGE_TITLE, COLUMN_MESSAGE_CONTENT, COLUMN_SHOWN, COLUMN_INTENT
        };

        public String pkg;

        public String title;

        public String content;

        public boolean shown;

        public String intent;

        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_PKG, pkg);
            sContentValues.put(COLUMN_MESSAGE_TITLE, title);
            sContentValues.put(COLUMN_MESSAGE_CONTENT, content);
            // shown is stored as the integer 1 or 0, which matches the INTEGER column and the == 1
            // test in restore.
            sContentValues.put(COLUMN_SHOWN, shown ? 1 : 0);
            sContentValues.put(COLUMN_INTENT, intent);
            return sContentValues;
        }

        @Override
        public MessageInfo restore(Cursor cursor) {
            // Reads by fixed index, so the cursor must carry columns in CONTENT_PROJECTION order.
            // getMessageList passes a null projection and still gets this order, because the table
            // is created with the same column sequence.
            mId = cursor.getLong(0);
            pkg = cursor.getString(1);
            title = cursor.getString(2);
            content = cursor.getString(3);
            shown = cursor.getInt(4) == 1;
            intent = cursor.getString(5);
            return this;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * Inserts synchronously on the calling thread through the application context. It leaves
         * intent null and shown false (stored as 0) and returns the object with its new row id.
         */
        public static MessageInfo addMessage(String pkg, String title, String content) {
            Context sContext = LauncherApplication.getInstance().getApplicationContext();
            MessageInfo sMessage = new MessageInfo();
            sMessage.pkg = pkg;
            sMessage.title = title;
            sMessage.content = content;
            Uri sUri = sContext.getContentResolver().insert(CONTENT_URI,
                    sMessage.toContentValues());
            sMessage.mId = ContentUris.parseId(sUri);
            return sMessage;
        }

        /**
         * Same as the three-argument form, but also stores intent.
         */
        public static MessageInfo addMessage(String pkg, String title, String content,
                String intent) {
            Context sContext = LauncherApplication.getInstance().getApplicationContext();
            MessageInfo sMessage = new MessageInfo();
            sMessage.pkg = pkg;
            sMessage.title = title;
            sMessage.content = content;
            sMessage.intent = intent;
            Uri sUri = sContext.getContentResolver().insert(CONTENT_URI,
                    sMessage.toContentValues());
            sMessage.mId = ContentUris.parseId(sUri);
            return sMessage;
        }

        /**
         * Runs the update on a new background thread, so the method returns before the row changes
         * and a failure is only printed.
         */
        public static void changeIsShown(final long id, final boolean shown) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Context sContext = LauncherApplication.getInstance()
                                .getApplicationContext();

                        // The id is bound as a string argument, e.g. id 42 gives selection "_id =
                        // ? " with argument "42".
                        String selection = RECORD_ID + " = ? ";
                        String[] selectionArgs = new String[] {
                            String.valueOf(id)
                        };

                        ContentValues values = new ContentValues();
                        values.put(MessageColumn.COLUMN_SHOWN, shown);
                        sContext.getContentResolver().update(CONTENT_URI, values, selection,
                                selectionArgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * Marks every row of the package rather than a single message; like the id variant, it
         * updates off the calling thread.
         */
        public static void changeIsShown(final String pkg, final boolean shown) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Context sContext = LauncherApplication.getInstance()
                                .getApplicationContext();

                        String selection = COLUMN_PKG + " = ? ";
                        String[] selectionArgs = new String[] {
                            pkg
                        };

                        ContentValues values = new ContentValues();
                        values.put(MessageColumn.COLUMN_SHOWN, shown);
                        sContext.getContentResolver().update(CONTENT_URI, values, selection,
                                selectionArgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * Unlike the other two overloads, this one runs on the caller's thread and matches rows by
         * both package and title.
         */
        public static void changeIsShown(String pkg, String title, boolean shown) {
            try {
                Context sContext = LauncherApplication.getInstance().getApplicationContext();

                String selection = COLUMN_PKG + " = ? and " + COLUMN_MESSAGE_TITLE + " = ? ";
                String[] selectionArgs = new String[] {
                        pkg, title
                };

                ContentValues values = new ContentValues();
                values.put(MessageColumn.COLUMN_SHOWN, shown);
                sContext.getContentResolver().update(CONTENT_URI, values, selection, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns only messages of pkg that are still unshown (shown = 0). On a failure it returns
         * the rows read so far, or an empty list if none were read.
         */
        public static ArrayList<MessageInfo> getMessageList(Context context, String pkg) {
            Cursor cursor = null;
            ArrayList<MessageInfo> list = new ArrayList<MessageInfo>();
            try {
                // The argument "0" matches because toContentValues writes shown as the integer 0.
                String selection = COLUMN_PKG + " = ? and " + COLUMN_SHOWN + " = ? ";
                String[] selectionArgs = new String[] {
                        pkg, "0"
                };

                cursor = context.getContentResolver().query(CONTENT_URI, null, selection,
                        selectionArgs, null);
                while (cursor.moveToNext()) {
                    MessageInfo messageInfo = new MessageInfo();
                    messageInfo.restore(cursor);
                    list.add(messageInfo);
                }
                return list;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closed in finally, so the cursor is released whether the loop finishes or
                // throws.
                DbProvider.closeCursor(cursor);
            }

            return list;

        }

        /**
         * Removes every msglist row; exceptions are swallowed, so callers get no signal of
         * failure.
         */
        public static void deleteAllMessage(Context context) {
            try {
                context.getContentResolver().delete(CONTENT_URI, null, null);
            } catch (Exception e) {
            }
        }

        /**
         * Deletes all messages of pkg, whatever their shown state.
         */
        public static void deleteMessage(Context context, String pkg) {
            try {
                String selection = COLUMN_PKG + " = ? ";
                String[] selectionArgs = new String[] {
                    pkg
                };
                context.getContentResolver().delete(CONTENT_URI, selection, selectionArgs);
            } catch (Exception e) {
            }
        }
    }

}
