package com.android.launcher.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.MediaStore;

import com.android.launcher.bean.Music;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The local song list and the one player shared by the music widget and CustomJMusicService.
 */
public class MusicUtil {

	/** Songs found by the last getDataMusic, null before it runs. */
	public static ArrayList<Music> list;
	/** The player of the current song, null when stopped. */
	public static MediaPlayer mediaPlayer;
	/** Play mode: "顺序播放" (in order), "单曲循环" (repeat one) or "随机播放" (shuffle). */
	public static String mode = "顺序播放";
	/** Size of list. */
	public static int musicCount;

	/** Reads the songs in the media store, in title order, into list. */
	public static ArrayList<Music> getDataMusic(Context context) {
		ArrayList<Music> musics = new ArrayList<Music>();
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA },
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// The indices follow the projection: 0 is title, 1 is artist, 2 is the file path.
				musics.add(new Music(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
			}
			cursor.close();
		}
		list = musics;
		musicCount = musics.size();
		return musics;
	}

	/**
	 * Resumes the paused player, or starts the song at position in a new player when there is
	 * none. Returns the player, or null when the song cannot be played.
	 */
	public static MediaPlayer play(int position) {
		// Any existing player is resumed and position is ignored here. To change songs, call
		// stop() first.
		if (mediaPlayer != null) {
			mediaPlayer.start();
			return mediaPlayer;
		}
		mediaPlayer = new MediaPlayer();
		try {
			// list must already be filled by getDataMusic, and position must lie within it.
			mediaPlayer.setDataSource(list.get(position).getPath());
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			// stop() leaves mediaPlayer null, so a song that cannot be played returns null.
			stop();
		}
		return mediaPlayer;
	}

	public static void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/** Stops the song; releasing is valid in any player state, even after a failed prepare. */
	public static void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
