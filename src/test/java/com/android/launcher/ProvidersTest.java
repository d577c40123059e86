/*
 * Exercises two content providers through the ContentResolver. One is the message provider under
 * DbContent.CONTENT_URI, with its message, offline-message and api-cache tables. The other is the
 * launcher provider's favorites and statistics tables. The first test inserts, queries, updates
 * and deletes through table and row URIs and through the DbContent and MiaoMessage helpers. The
 * second checks that a row URI is combined with the selection and that unknown URIs, or an insert
 * at a row URI, throw IllegalArgumentException. The tests expect empty tables at the start; for
 * example, the first message insert gets id 1.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.android.launcher.bean.MiaoMessage;
import com.android.launcher.db.DbContent;
import com.android.launcher.db.LauncherSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message provider (DbProvider) and the launcher provider answer by content URI, with parameters. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	private ContentResolver mResolver;

	@Before
	public void setUp() {
		LauncherTestSupport.newProcess();
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Only pkg and title are set; shown keeps its default, read back as false.
	 */
	private static ContentValues message(String pkg, String title) {
		ContentValues values = new ContentValues();
		values.put(DbContent.MessageInfo.COLUMN_PKG, pkg);
		values.put(DbContent.MessageInfo.COLUMN_MESSAGE_TITLE, title);
		return values;
	}

	private int count(Uri uri, String selection, String... args) {
		// Varargs become the selection arguments, so callers can write count(uri, "pkg = ?",
		// "com.a").
		return DbContent.count(RuntimeEnvironment.getApplication(), uri, selection, args);
	}

	@Test
	public void bothProvidersQueryInsertUpdateAndDeleteByUri() {
		// messages: rows by table, a row by its id
		Uri first = mResolver.insert(DbContent.MessageInfo.CONTENT_URI, message("com.a", "Hello"));
		mResolver.insert(DbContent.MessageInfo.CONTENT_URI, message("com.a", "Again"));
		mResolver.insert(DbContent.MessageInfo.CONTENT_URI, message("com.b", "Hello"));
		// The insert returns the row URI, which is the table URI plus the new id.
		assertEquals(Uri.withAppendedPath(DbContent.MessageInfo.CONTENT_URI, "1"), first);
		Cursor c = mResolver.query(first, DbContent.MessageInfo.CONTENT_PROJECTION, null, null, null);
		assertTrue(c.moveToFirst());
		DbContent.MessageInfo info = new DbContent.MessageInfo().restore(c);
		c.close();
		assertEquals("Hello", info.title);
		assertEquals(false, info.shown);
		// Two of the three rows belong to com.a.
		assertEquals(2, count(DbContent.MessageInfo.CONTENT_URI, "pkg = ?", "com.a"));

		ContentValues shown = new ContentValues();
		shown.put(DbContent.MessageInfo.COLUMN_SHOWN, 1);
		// A row URI updates only that row.
		assertEquals(1, mResolver.update(first, shown, null, null));
		// Only the com.b row titled Hello matches, so one row changes.
		assertEquals(1, mResolver.update(DbContent.MessageInfo.CONTENT_URI, shown, "pkg = ? and title = ?",
				new String[] { "com.b", "Hello" }));
		// With the first com.a row marked shown, the com.a list has one entry.
		assertEquals(1, DbContent.MessageInfo.getMessageList(RuntimeEnvironment.getApplication(), "com.a").size());
		// Both rows marked shown are deleted, leaving only "Again".
		assertEquals(2, mResolver.delete(DbContent.MessageInfo.CONTENT_URI, "shown = ?", new String[] { "1" }));
		assertEquals(1, count(DbContent.MessageInfo.CONTENT_URI, null));

		// offline messages and the api cache, the other tables of the same provider
		MiaoMessage.addMessageList(RuntimeEnvironment.getApplication(), "com.a", "Title", "Text", null);
		// The offline message just added is the one returned as next to show.
		assertEquals("Title", MiaoMessage.getNextShownMsg(RuntimeEnvironment.getApplication()).title);
		ContentValues cache = new ContentValues();
		cache.put("url", "http://example.com/x?a=1");
		// The api cache is another path under the same authority.
		Uri cached = mResolver.insert(Uri.parse(DbContent.CONTENT_URI + "/apiCache"), cache);
		assertEquals(1, count(Uri.parse(DbContent.CONTENT_URI + "/apiCache"), "url = ?", "http://example.com/x?a=1"));
		// Deleting by the returned row URI removes exactly that entry.
		assertEquals(1, mResolver.delete(cached, null, null));

		// the launcher's favorites and statistics
		ContentValues app = new ContentValues();
		app.put(LauncherSettings.Favorites.TITLE, "Notes");
		app.put(LauncherSettings.Favorites.ITEM_TYPE, LauncherSettings.Favorites.ITEM_TYPE_APPLICATION);
		app.put(LauncherSettings.Favorites.CONTAINER, LauncherSettings.Favorites.CONTAINER_DESKTOP);
		Uri row = mResolver.insert(LauncherSettings.Favorites.CONTENT_URI, app);
		// The selection argument "0" matches the item type stored from ITEM_TYPE_APPLICATION.
		assertEquals(1, count(LauncherSettings.Favorites.CONTENT_URI, "title = ? and itemType = ?", "Notes", "0"));
		ContentValues moved = new ContentValues();
		moved.put(LauncherSettings.Favorites.CELLX, 3);
		// Builds the row URI from the id parsed out of the inserted row's URI.
		assertEquals(1, mResolver.update(LauncherSettings.Favorites.getContentUri(ContentUris.parseId(row), false), moved,
				null, null));
		assertEquals(1, count(LauncherSettings.Favorites.CONTENT_URI, "title = ? and cellX = ?", "Notes", "3"));
		assertEquals(1, mResolver.delete(LauncherSettings.Favorites.CONTENT_URI, "title = ?", new String[] { "Notes" }));
		ContentValues log = new ContentValues();
		// 101 is an arbitrary action value, looked up again just below.
		log.put("action", 101);
		mResolver.insert(LauncherSettings.Statistics.CONTENT_URI, log);
		assertEquals(1, count(LauncherSettings.Statistics.CONTENT_URI, "action = ?", "101"));
	}

	@Test
	public void aRowUriNarrowsTheSelectionAndUnknownUrisAreRefused() {
		mResolver.insert(DbContent.MessageInfo.CONTENT_URI, message("com.a", "One"));
		Uri second = mResolver.insert(DbContent.MessageInfo.CONTENT_URI, message("com.a", "Two"));
		// the id and the selection both hold: an "or" in the selection does not widen the match
		ContentValues shown = new ContentValues();
		shown.put(DbContent.MessageInfo.COLUMN_SHOWN, 1);
		// The "or" selection alone would match both rows, but the row id limits the update to one.
		assertEquals(1, mResolver.update(second, shown, "pkg = ? or title = ?", new String[] { "com.a", "One" }));
		// Row two is not titled One, so nothing is deleted.
		assertEquals(0, mResolver.delete(second, "title = ?", new String[] { "One" }));
		// The com.a list has one entry, with the second row marked shown and the first not.
		assertEquals(1, DbContent.MessageInfo.getMessageList(RuntimeEnvironment.getApplication(), "com.a").size());

		// The bare authority and an unknown path must both be refused.
		for (Uri bad : new Uri[] { DbContent.CONTENT_URI, Uri.parse(DbContent.CONTENT_URI + "/other") }) {
			try {
				mResolver.query(bad, null, null, null, null);
				// Reached only if no exception was thrown; the message names the URI that got
				// through.
				fail(bad.toString());
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// Inserting at a row URI must be refused as well.
			mResolver.insert(second, message("com.a", "Three"));
			fail("insert at a row");
		} catch (IllegalArgumentException expected) {
		}
	}
}
