/*
 * Home-screen widget that shows the current song's title and singer, with previous, play/pause and
 * next buttons. The constructor builds the themed layout through updateTheme and
 * createWeatherView, then initMusic reads the shared static state in MusicUtil to set the play
 * icon and the labels. Play/pause hands the current position to CustomJMusicService. Previous and
 * next compute a new index themselves, call MusicUtil.play directly and write the index to
 * CustomJMusicService.curPosition. While the view is attached, a broadcast receiver keeps position
 * and the labels in step with position updates sent from elsewhere; position and ifPalying are
 * shared by every listener and by that receiver.
 */
package com.android.launcher.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher.CellLayout;
import com.android.launcher.Launcher;
import com.android.launcher.LauncherAppState;
import com.android.launcher.LauncherApplication;
import com.android.launcher.anim.AnimUtil;
import com.android.launcher.bean.AppInfo;
import com.android.launcher.bean.Music;
import com.android.launcher.db.PackageDbUtil;
import com.android.launcher.net.ConnectChangeListener;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.service.CustomJMusicService;
import com.android.launcher.util.MusicUtil;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.ThemeUtil;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayerWidgetView extends LinearLayout implements
		View.OnClickListener,
		ConnectChangeListener.ConnectChangeListenerInterface {

	private static final String TAG = "MusicPlayerWidgetView";
	private Launcher mLauncher;
	private View musicPlayerView;
	private LauncherApplication app;
	private TextView authorName; // 歌手
	private TextView musicName; // 歌名
	private Button upBtn; // 上一首
	private Button downBtn; // 下一首
	private Button startButton; // 播放/暂停按钮
	private Music music;
	private boolean ifPalying = false;
	private ArrayList<Music> musicList;
	/**
	 * The value -1 means no song has been picked yet; initMusic and the play listener turn it into
	 * 0 before using it.
	 */
	private int position = -1; // 当前歌曲
	private Intent intentService = null;
	private List<AppInfo> packs;
	private ArrayList<String> pagList;
	private boolean resume = true;
	private ThemeUtil themeUtil;
	private MyBroadcastReciver receiver;

	public MusicPlayerWidgetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		System.out.println("MusicPlayerWidgetView");
		app = (LauncherApplication) context.getApplicationContext();
		mLauncher = LauncherAppState.getInstance().getLaunche();
		themeUtil = ThemeUtil.getInstant(getContext());
		intentService = new Intent(app, CustomJMusicService.class);
		// Order matters here: themeUtil, mLauncher and intentService must be set before
		// updateTheme, and updateTheme must run before initMusic, because initMusic writes to
		// startButton and the labels that createWeatherView assigns.
		updateTheme();
		initMusic();
	}

	public MusicPlayerWidgetView(Context context) {
		this(context, null);
	}

	/**
	 * Expects musicPlayerView to already hold the freshly inflated themed layout; it finds the
	 * children, themes the backgrounds, attaches listeners and adds the layout as this view's
	 * child.
	 */
	private View createWeatherView() {
		authorName = (TextView) getViewById(R.id.music_author_txt);
		musicName = (TextView) getViewById(R.id.music_name_txt);
		upBtn = (Button) getViewById(R.id.music_up);
		downBtn = (Button) getViewById(R.id.music_down);
		startButton = (Button) getViewById(R.id.music_start);
		getViewById(R.id.musicPlayerView).setOnClickListener(this);
		getViewById(R.id.musicPlayerView).setOnLongClickListener(mLauncher);
		getViewById(R.id.music_player_ll)
				.setOnClickListener(this);
		getViewById(R.id.music_player_ll).setOnLongClickListener(mLauncher);
		getViewById(R.id.music_player_ll).setBackgroundDrawable(
				themeUtil.getDrawable(R.drawable.widget_music_player_bg));
		upBtn.setBackgroundDrawable(themeUtil
				.getDrawable(R.drawable.widget_music_player_up));
		downBtn.setBackgroundDrawable(themeUtil
				.getDrawable(R.drawable.widget_music_player_down));
		upBtn.setOnClickListener(new upPlayListener());
		downBtn.setOnClickListener(new nextPlayListener());
		startButton.setOnClickListener(new startPlayListener());
		CellLayout.LayoutParams lp = new CellLayout.LayoutParams(0, 0, 4, 1);
		addView(musicPlayerView, lp);
		return musicPlayerView;
	}

	/**
	 * Translates the R id to its resource name and back to an id through themeUtil, so the lookup
	 * matches by name inside the layout themeUtil returned.
	 */
	private View getViewById(int id) {
		return musicPlayerView.findViewById(themeUtil.getIdFromLayout(themeUtil
				.getResNameById(id)));
	}

	private void initMusic() {

		// The labels below come from MusicUtil.list, not from this fetched list.
		musicList = MusicUtil.getDataMusic(mLauncher);
		// The flag follows the player: while playing it is true and the pause icon is shown.
		// startPlayListener flips it on each tap, and next and previous set it, as they play.
		if (MusicUtil.mediaPlayer != null) {
			if (MusicUtil.mediaPlayer.isPlaying()) {
				startButton.setBackgroundResource(R.drawable.widget_music_player_pause);
				ifPalying = true;
			} else {
				startButton.setBackgroundResource(R.drawable.widget_music_player_start);
				ifPalying = false;
			}
		}
		// With no shared list, placeholder text is shown; if mediaPlayer was null above, the
		// button keeps the layout's own background.
		if (MusicUtil.list == null) {
			musicName.setText("歌曲名");
			authorName.setText("歌手名");
		} else {
			if (position == -1) {
				position = 0;
			}
			// On an empty list get(0) throws, and the catch leaves the labels as they were.
			try {
				music = MusicUtil.list.get(position);
				musicName.setText(music.getTitle());
				authorName.setText(music.getSinger());
			} catch (Exception e) {

			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		resume = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.action_curPosition");
		// A new receiver is registered on the application context on every attach and is
		// unregistered on detach.
		receiver = new MyBroadcastReciver();
		app.registerReceiver(receiver, intentFilter);
		try {
			// Any earlier registration of this view is removed first, with failures ignored,
			// before it is set as a listener again.
			ConnectChangeListener.getInstance().remove(this);
		} catch (Exception e) {
		}
		ConnectChangeListener.getInstance().setListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		resume = false;
		// Nulling the field means a second detach skips unregisterReceiver, which throws
		// IllegalArgumentException for a receiver that is not registered.
		if (receiver != null) {
			app.unregisterReceiver(receiver);
			receiver = null;
		}
		try {
			ConnectChangeListener.getInstance().remove(this);
		} catch (Exception e) {
		}
	}

	/**
	 * 显示 隐藏在此编写
	 */
	public void show(boolean immediately) {
		// Visibility changes at once; the animation only adds a transition and is skipped when
		// immediately is true.
		setVisibility(View.VISIBLE);
		if (!immediately) {
			startAnimation(AnimUtil.getInstant(getContext()).getApaleAnim(0.0f,
					1.0f, 200L));
		}
	}

	public void hidden(boolean immediately) {
		// INVISIBLE keeps the widget's space in the layout, unlike GONE.
		setVisibility(View.INVISIBLE);
		if (!immediately) {
			startAnimation(AnimUtil.getInstant(getContext()).getApaleAnim(1.0f,
					0.0f, 200L));
		}
	}

	/**
	 * 点击按钮
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// The themed layout's ids need not equal R ids, so a click on the themed music_player_ll
		// view is matched by reference and mapped to the R constant; every other click, including
		// on musicPlayerView, falls to default and does nothing.
		switch (v == getViewById(R.id.music_player_ll) ? R.id.music_player_ll : v.getId()) {
		case R.id.music_player_ll: // 音乐播放器
			Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
			mLauncher.startActivitySafely(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the labels when another component broadcasts the current index in the "curPosition"
	 * int of the "bundle" extra.
	 */
	class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.android.action_curPosition")) {
				Bundle bundle = intent.getBundleExtra("bundle");
				if (bundle == null || MusicUtil.list == null) {
					return;
				}
				// Bundle.getInt returns 0 when the key is absent, so a bundle without it selects
				// the first song.
				int curPosition = bundle.getInt("curPosition");
				// Out-of-range indexes are dropped: with 5 songs, curPosition 5 or -1 leaves
				// position and labels unchanged.
				if (curPosition < 0 || curPosition >= MusicUtil.list.size()) {
					return;
				}
				position = curPosition;
				music = MusicUtil.list.get(position);
				if (music == null) {
					return;
				}
				musicName.setText(music.getTitle());
				authorName.setText(music.getSinger());
			}
		}
	}

	/**
	 * Re-reads the song list on each tap and does nothing when it is null or empty.
	 */
	class startPlayListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			musicList = MusicUtil.getDataMusic(mLauncher);
			if (musicList != null && musicList.size() > 0) {
				Bundle bundle = new Bundle();
				if (position == -1) {
					position = 0;
				}
				bundle.putInt("position", position);
				// The same Intent is reused, so putExtra replaces the previous "bundle" each time.
				intentService.putExtra("bundle", bundle);
				app.startService(intentService);
				// The icon flips on every tap that reaches the service; it is not read back from
				// the player.
				if (ifPalying) {
					startButton.setBackgroundResource(R.drawable.widget_music_player_start);
					ifPalying = false;
				} else {
					startButton.setBackgroundResource(R.drawable.widget_music_player_pause);
					ifPalying = true;
				}
			}

		}

	}

	/**
	 * Always starts a song, so the button shows the pause icon whatever the mode.
	 */
	class upPlayListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startButton.setBackgroundResource(R.drawable.widget_music_player_pause);
			ifPalying = true;
			// In ordered or single-repeat mode the index steps back and wraps: with musicCount 5,
			// position 0 becomes 4. Any other mode picks a random index when musicCount is above
			// 0.
			if (MusicUtil.mode.equals("顺序播放") || MusicUtil.mode.equals("单曲循环")) {
				if (position == 0) {
					position = MusicUtil.musicCount - 1;
				} else {
					position = position - 1;
				}
			} else if (MusicUtil.musicCount > 0) {
				// A random pick can land on the song already playing.
				position = (new Random()).nextInt(MusicUtil.musicCount);
			}
			// The current playback is stopped before the new index is played.
			MusicUtil.stop();
			try {
				MusicUtil.play(position);
				// Writing the static field lets the service share the index chosen here.
				CustomJMusicService.curPosition = position;
				// MusicUtil.list.get throws for a negative or too-large index or a null list, and
				// the catch then leaves the labels as they were.
				music = MusicUtil.list.get(position);
				musicName.setText(music.getTitle());
				authorName.setText(music.getSinger());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	class nextPlayListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startButton.setBackgroundResource(R.drawable.widget_music_player_pause);
			ifPalying = true;
			// In ordered or single-repeat mode the index steps forward and wraps: with musicCount
			// 5, position 4 becomes 0, and the unset value -1 becomes 0.
			if (MusicUtil.mode.equals("顺序播放") || MusicUtil.mode.equals("单曲循环")) {
				if (position == MusicUtil.musicCount - 1) {
					position = 0;
				} else {
					position = position + 1;
				}
			} else if (MusicUtil.musicCount > 0) {
				position = (new Random()).nextInt(MusicUtil.musicCount);
			}
			MusicUtil.stop();
			try {
				MusicUtil.play(position);
				CustomJMusicService.curPosition = position;
				music = MusicUtil.list.get(position);
				musicName.setText(music.getTitle());
				authorName.setText(music.getSinger());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens a clock: first the deskclock intent from PackageDbUtil, else the launch intent of the
	 * first system clock package found by listPackages, else the date settings screen.
	 */
	private void intoPerSonalClock() {
		try {
			Intent sIntent = PackageDbUtil.getInstance(mLauncher)
					.getIntentWithPkg("com.android.deskclock", null);
			if (sIntent == null) {
				// pagList is filled only on the first call and reused after that.
				if (pagList == null) {
					pagList = new ArrayList<String>();
					listPackages();
				}
				final PackageManager pm = getContext().getPackageManager();
				// An empty pagList makes get(0) throw, and the catch below opens date settings
				// instead.
				Intent i = pm.getLaunchIntentForPackage(pagList.get(0));
				if (i != null) {
					Log.d("type", i.getType() + "");
					getContext().startActivity(i);
				} else {
					Intent dateSettingsIntent = new Intent(
							android.provider.Settings.ACTION_DATE_SETTINGS);
					getContext().startActivity(dateSettingsIntent);
				}
			} else {
				mLauncher.startActivitySafely(sIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent dateSettingsIntent = new Intent(
					android.provider.Settings.ACTION_DATE_SETTINGS);
			getContext().startActivity(dateSettingsIntent);
		}
	}

	/**
	 * Collects packages whose name is longer than 11 characters, contains "clock", lacks "widget"
	 * and is a system app; packs is read from the model once and then cached.
	 */
	private void listPackages() {
		if (packs == null)
			packs = LauncherAppState.getInstance().getModel().getAllAppList().data;
		int max = packs.size();
		for (int i = 0; i < max; i++) {
			String pname = packs.get(i).componentName.getPackageName();
			if (pname.length() > 11 && pname.indexOf("clock") != -1
					&& pname.indexOf("widget") == -1) {
				// A lookup failure for one package is logged and the loop goes on to the rest.
				try {
					PackageInfo pInfo = app.getPackageManager().getPackageInfo(
							pname, 0);
					if (PackageUtil.isSystemApp(mLauncher, pInfo.packageName))
						pagList.add(pname);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onConnectChange() {
		// Only logs; the widget's content does not change on network changes.
		if (NetworkStatus.getInstance().isConnected()) {
			Log.i(TAG, "网络状态更改......................");
		}
	}

	private void updateTheme() {
		resume = true;
		try {
			View musicPlayerViewTheme = themeUtil
					.getLayout(R.layout.widget_music_player_view);
			// removeAllViews clears every child of the old layout's parent, which is this view,
			// before createWeatherView adds the new one; if any step throws, the exception is only
			// logged.
			if (musicPlayerView != null && musicPlayerView.getParent() != null)
				((ViewGroup) musicPlayerView.getParent()).removeAllViews();
			musicPlayerView = musicPlayerViewTheme;
			createWeatherView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
