/*
 * Holds one chat message row and moves it between Java fields and the message table behind
 * CONTENT_URI through the content resolver. addMessageList inserts a row built from raw fields.
 * getNextShownMsg queries for a row whose shown column is 0 and rebuilds it with restore.
 * changeShownTag then rewrites the shown column of one row by its _id. restore reads columns by
 * position, so it only works on a cursor queried with CONTENT_PROJECTION in its declared order.
 * Icons are stored as a flattened byte blob by writeBitmap and decoded back with BitmapFactory.
 */
package com.android.launcher.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.android.launcher.BitmapUtil;
import com.android.launcher.db.DbProvider;

/**
 * @类说明:主要描述聊天信息类，主要用来导入聊天信息表数据
 */
public class MiaoMessage {

    /** 信息包名 */
    public String pkg;//消息的包名
    /** 消息标题 */
    public String title;//消息的标题
    /** 消息内容 */
    public String content;//消息内容
    /** 消息ID号 */
    public long mId;//消息id
    /** 消息图标 */
    public Bitmap icon;//消息图标
    /** 消息是否展示，未展示则有弹窗 */
    public boolean shown;
    /**
     * Provider address shared by the insert, query and update calls in this class.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.obvivio.launcher.database/miaomsg");
    public static final String COLUMN_RECORD_ID = "_id";
    public static final String COLUMN_PACKAGE = "pkg";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_ICON = "icon";
    public static final String COLUMN_SHOWN = "shown";
    /**
     * The order is load-bearing: restore reads index 0 as _id, 4 as icon and 5 as shown, so
     * reordering this array breaks restore.
     */
    public static final String[] CONTENT_PROJECTION = new String[]{
            COLUMN_RECORD_ID,
            COLUMN_PACKAGE,
            COLUMN_TITLE,
            COLUMN_CONTENT,
            COLUMN_ICON,
            COLUMN_SHOWN
    };
    
    /**
     * 描述：添加数据
     * 
     * @return
     * @see
     */
    public ContentValues toContentValues() {
        // _id is never put, so the provider chooses the row id; mId is ignored when writing.
        ContentValues sContentValues = new ContentValues();
        sContentValues.put(COLUMN_PACKAGE, pkg);
        sContentValues.put(COLUMN_TITLE, title);
        sContentValues.put(COLUMN_CONTENT, content);
        // Stored as 1 or 0 so that restore's "== 1" test turns it back into true or false.
        sContentValues.put(COLUMN_SHOWN, shown ? 1 : 0);
        writeBitmap(sContentValues, icon);
        return sContentValues;
    }
    
    /**
     * 描述：restore方法
     * 
     * @param cursor
     * @see
     */
    public MiaoMessage restore(Cursor cursor) {
        mId = cursor.getLong(0);
        pkg = cursor.getString(1);
        title = cursor.getString(2);
        content = cursor.getString(3);
        // Any stored value other than 1 reads as not shown.
        shown = cursor.getInt(5) == 1;
        byte[] data = cursor.getBlob(4);
        // A null blob leaves icon as it was, which is null on a fresh instance.
        if (data != null) {
            try {
                // A zero-length blob is skipped rather than decoded; an undecodable blob makes
                // decodeByteArray return null instead of throwing.
                if (data.length > 0) {
                    icon = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }
    
    /**
     * 描述：获取投影
     * 
     * @return
     * @see
     */
    public String[] getContentProjection() {
        return CONTENT_PROJECTION;
    }

    /**
     * 描述：添加一条数据/
     * 
     * @param context
     * @param pkg
     *            - 包名
     * @param title
     *            -标题
     * @param content
     *            -内容
     * @see
     */
    public static void addMessageList(Context context, String pkg, String title,
            String content, Bitmap icon) {
        try {
            // A message missing either title or content is dropped without notice, while pkg and
            // icon may be null. Unlike toContentValues, the shown column is not put here.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
                ContentValues sContentValues = new ContentValues();
                sContentValues.put(COLUMN_PACKAGE, pkg);
                sContentValues.put(COLUMN_TITLE, title);
                sContentValues.put(COLUMN_CONTENT, content);
                writeBitmap(sContentValues, icon);
                context.getContentResolver().insert(CONTENT_URI,
                        sContentValues);
            }
        } catch (Exception e) {
            // Insert failures are only printed, so the caller gets no signal that the row was not
            // written.
            e.printStackTrace();
        }
    }
    
    /**
     * 描述：返回下一条消息
     * 
     * @param context
     * @return
     * @see
     */
    public static MiaoMessage getNextShownMsg(Context context) {
        Cursor sCursor = null;
        try {
            // Matches rows not yet shown; the 0 is bound as the string argument "0".
            String selection = COLUMN_SHOWN + " = ? ";
            String[] selectionArgs = new String[]{
                String.valueOf(0)
            };
            // No sort order is passed, so which unshown row comes first is left to the provider.
            sCursor = context.getContentResolver().query(CONTENT_URI,
                    CONTENT_PROJECTION, selection, selectionArgs, null);
            // Only the first matching row is used; a null cursor throws here and the catch turns
            // that into a null result.
            if (sCursor.moveToNext()) {
                MiaoMessage sMessage = new MiaoMessage();
                sMessage.restore(sCursor);
                return sMessage;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	// Runs even after the return above, which is fine because restore has already copied
        	// every value out of the cursor.
        	DbProvider.closeCursor(sCursor);
        }

        // Null means either no unshown message exists or the query failed.
        return null;
    }
    
    /**
     * 描述：更改数据--用来更改消息的跳过
     * 
     * @param context
     * @param id
     * @param shown
     * @see
     */
    public static void changeShownTag(Context context, long id, boolean shown) {
        // id is the _id value that restore puts in mId, so a message fetched by getNextShownMsg
        // can be marked here.
        try {
            String selection = COLUMN_RECORD_ID + " = ? ";
            String[] selectionArgs = new String[]{
                String.valueOf(id)
            };
            ContentValues values = new ContentValues();
            // The flag is put as a Boolean here, while toContentValues writes the int 1 or 0 for
            // the same column.
            values.put(COLUMN_SHOWN, shown);
            context.getContentResolver().update(CONTENT_URI, values, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 描述：添加图标
     * @param values
     * @param bitmap
     */
    public static void writeBitmap(ContentValues values, Bitmap bitmap) {
        // With a null bitmap the icon column is left out entirely, not written as null.
        if (bitmap != null) {
            final byte[] data = BitmapUtil.flattenBitmap(bitmap);
            values.put(COLUMN_ICON, data);
        }
    }
}
