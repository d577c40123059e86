/*
 * Plays tracks through MusicUtil by list position, sharing the current track in the static
 * curPosition. A start intent with a "position" bundle either toggles the current track or
 * switches to a new one. The completion listener picks the next track by MusicUtil.mode and
 * restarts playback. Position and lyric broadcasts keep other screens in step.
 */
package com.android.launcher.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.android.launcher.util.MusicUtil;

import java.util.Random;

public class CustomJMusicService extends Service {
	MyBinder mBinder = new MyBinder();
	/**
	 * -1 matches no valid position, so the first request always takes the switch-track branch.
	 */
	public static int curPosition=-1;

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(intent!=null){
			Bundle bundle = intent.getBundleExtra("bundle");
			if(bundle!=null){
				int position = intent.getBundleExtra("bundle").getInt("position");
				// A pause command is broadcast to other music players before local playback
				// changes.
				pauseMusic();
				// Requesting the track already current toggles between pause and play without
				// re-broadcasting the lyric position.
				if (curPosition == position) {
					if(MusicUtil.mediaPlayer!=null&&MusicUtil.mediaPlayer.isPlaying()){
						MusicUtil.pause();
					}else{
						MusicUtil.play(position);
					}
				} else {
					curPosition = position;
					MusicUtil.stop();
					MediaPlayer player = MusicUtil.play(position);
					if(player!=null){
						player.setOnCompletionListener(new endMusicListener());
					}
					Bundle bundleLyric = new Bundle();
					bundleLyric.putInt("curPosition", curPosition);
					Intent intent2 = new Intent("com.android.action_Lyric");
					intent2.putExtra("bundleLyric", bundleLyric);
					sendBroadcast(intent2);
					System.out.println("开始发送..............");
				}
			}
		}
	}

	class endMusicListener implements OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer player) {
			if (MusicUtil.mode.equals("顺序播放")) {
				// The first mode advances and wraps, so with 5 tracks position 4 goes to 0. The
				// second mode keeps curPosition, replaying the same track. Any other mode picks
				// uniformly from 0 to musicCount-1.
				if (curPosition == MusicUtil.musicCount - 1) {
					curPosition = 0;
				} else {
					curPosition++;
				}
			} else if (MusicUtil.mode.equals("单曲循环")) {
				//这一步可以省略
			} else {
				curPosition = new Random().nextInt(MusicUtil.musicCount);
			}
			MusicUtil.stop();
			MediaPlayer next = MusicUtil.play(curPosition);
			if(next!=null){
				// The listener re-attaches itself to each new player so automatic advancing
				// continues track after track.
				next.setOnCompletionListener(this);
			}
			Intent intent = new Intent("com.android.action_curPosition");
			Bundle bundle = new Bundle();
			bundle.putInt("curPosition", curPosition);
			intent.putExtra("bundle", bundle);
			sendBroadcast(intent);
			Bundle bundleLyric = new Bundle();
			bundleLyric.putInt("curPosition", curPosition);
			Intent intent2 = new Intent("com.android.action_Lyric");
			intent2.putExtra("bundleLyric", bundleLyric);
			sendBroadcast(intent2);
			System.out.println("自动开始发送..............");
		}

	}

	public class MyBinder extends Binder {
		public CustomJMusicService getService() {
			return CustomJMusicService.this;
		}
	}

	

	private void pauseMusic() {
		Intent freshIntent = new Intent();
		freshIntent.setAction("com.android.music.musicservicecommand.pause");
		freshIntent.putExtra("command", "pause");
		sendBroadcast(freshIntent);
	}

}
