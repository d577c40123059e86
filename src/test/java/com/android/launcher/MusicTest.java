/*
 * Robolectric tests that drive the launcher's music widget against a fake media store of two
 * songs. setUp resets the static player state in MusicUtil and CustomJMusicService. It then
 * registers MediaStoreProvider under the media store authority and gives each song path a playable
 * entry in ShadowMediaPlayer. Each test starts the Launcher, finds the widget and clicks its
 * buttons. After each play/pause click the test runs the service the widget started by hand, then
 * checks MusicUtil.mediaPlayer, the shown title and artist, and the play button's background.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.android.launcher.service.CustomJMusicService;
import com.android.launcher.util.MusicUtil;
import com.android.launcher.widget.MusicPlayerWidgetView;
import com.obvivio.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The music widget (1015) with the songs of the media store. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/**
	 * Each row is title, artist, file path; the path also keys the ShadowMediaPlayer media info
	 * and, in the failing test, the injected exception.
	 */
	private static final String[][] SONGS = { { "Alpha", "Ann", "/sdcard/Music/alpha.mp3" },
			{ "Bravo", "Bob", "/sdcard/Music/bravo.mp3" } };

	/** The device's media store, holding two songs. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded, so the resolver hands it queries.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Columns follow the caller's projection, so whatever the widget asks for is filled by
			// name; uri, selection and sort order are ignored and both songs always come back in
			// SONGS order.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] song : SONGS) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Any column that is neither title nor artist gets the path, so a projection
					// of TITLE, ARTIST, DATA gives Alpha, Ann, /sdcard/Music/alpha.mp3 for the
					// first row.
					row[i] = MediaStore.Audio.Media.TITLE.equals(projection[i]) ? song[0]
							: MediaStore.Audio.Media.ARTIST.equals(projection[i]) ? song[1] : song[2];
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The remaining operations do nothing, since these tests only read from the media
			// store.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		LauncherTestSupport.newProcess();
		// a new process has no player yet
		MusicUtil.stop();
		// curPosition is static and would carry over from an earlier test; the completion test
		// relies on starting here and expects 1 after one song ends.
		CustomJMusicService.curPosition = -1;
		LauncherTestSupport.installApps();
		// Registering under MediaStore.AUTHORITY makes media store queries from the app reach
		// MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		for (String[] song : SONGS) {
			// MediaInfo takes a duration in milliseconds and a preparation delay, so each song
			// lasts 180000 ms, three minutes, and prepares at once.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song[2]), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static int background(View widget, int id) {
		// getCreatedFromResId gives the drawable resource the background was inflated from, so it
		// can be compared with R.drawable ids.
		return shadowOf(widget.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Runs the service the widget started, as the system would. */
	private static void runStartedService() {
		// getNextStartedService takes the oldest recorded start off the queue; the class check
		// makes sure it is the music service.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CustomJMusicService.class.getName(), intent.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1, the way the system would deliver the
		// intent.
		Robolectric.buildService(CustomJMusicService.class, intent).create().startCommand(0, 1);
	}

	/** Starts the Launcher and gives its music widget, once the Launcher's own service starts are taken. */
	private static MusicPlayerWidgetView startWidget() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		MusicPlayerWidgetView widget = null;
		// If more than one widget is found the last one wins; if none is found the result is null.
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			if (v instanceof MusicPlayerWidgetView) {
				widget = (MusicPlayerWidgetView) v;
			}
		}
		// Drains the start queue so the next runStartedService sees only the intent the widget
		// sends.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// the Launcher's own start
		}
		return widget;
	}

	@Test
	public void widgetShowsTheFirstSongAndPlaysPausesAndSkips() {
		MusicPlayerWidgetView widget = startWidget();
		assertEquals("Alpha", text(widget, R.id.music_name_txt));
		assertEquals("Ann", text(widget, R.id.music_author_txt));

		widget.findViewById(R.id.music_start).performClick();
		runStartedService();
		assertTrue(MusicUtil.mediaPlayer.isPlaying());
		// Once playing, the play button shows the pause drawable.
		assertEquals(R.drawable.widget_music_player_pause, background(widget, R.id.music_start));

		widget.findViewById(R.id.music_start).performClick();
		runStartedService();
		assertFalse(MusicUtil.mediaPlayer.isPlaying());
		assertEquals(R.drawable.widget_music_player_start, background(widget, R.id.music_start));

		// A skip after a pause moves to Bravo and plays straight away.
		widget.findViewById(R.id.music_down).performClick();
		assertEquals("Bravo", text(widget, R.id.music_name_txt));
		assertEquals("Bob", text(widget, R.id.music_author_txt));
		assertTrue(MusicUtil.mediaPlayer.isPlaying());

		widget.findViewById(R.id.music_up).performClick();
		assertEquals("Alpha", text(widget, R.id.music_name_txt));
		assertTrue(MusicUtil.mediaPlayer.isPlaying());
		assertEquals(R.drawable.widget_music_player_pause, background(widget, R.id.music_start));

		// after a skip, play/pause still pauses and shows the start icon
		widget.findViewById(R.id.music_start).performClick();
		runStartedService();
		assertFalse(MusicUtil.mediaPlayer.isPlaying());
		assertEquals(R.drawable.widget_music_player_start, background(widget, R.id.music_start));
	}

	@Test
	public void aFinishedSongGoesOnToTheNextAndTheWidgetFollows() {
		View widget = startWidget();
		widget.findViewById(R.id.music_start).performClick();
		runStartedService();
		// Fires the player's completion listener as if the song had run to its end.
		shadowOf(MusicUtil.mediaPlayer).invokeCompletionListener();
		// Runs the work the completion posted to the main thread, so the widget's text is updated
		// before the checks.
		ShadowLooper.idleMainLooper();
		// Position moves from 0 to 1, the second row of SONGS.
		assertEquals(1, CustomJMusicService.curPosition);
		assertTrue(MusicUtil.mediaPlayer.isPlaying());
		assertEquals("Bravo", text(widget, R.id.music_name_txt));
	}

	@Test
	public void aSongThatCannotBePlayedKeepsNoPlayerAndTappingPlayAgainDoesNotCrash() {
		// Setting Alpha's path as the data source now throws this IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(SONGS[0][2]), new IOException("unsupported file"));
		// start() on a player that is not prepared fails, as it throws IllegalStateException on a device
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
		try {
			View widget = startWidget();
			widget.findViewById(R.id.music_start).performClick();
			runStartedService();
			widget.findViewById(R.id.music_start).performClick();
			runStartedService();
			// After two taps on an unplayable song, no player is left.
			assertNull(MusicUtil.mediaPlayer);
		} finally {
			// Cleared in finally so later tests see the default invalid-state behaviour even if an
			// assertion fails.
			System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		}
	}
}
