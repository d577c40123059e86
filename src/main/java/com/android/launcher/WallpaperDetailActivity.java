/*
 * Shows one wallpaper at full screen width and lets the user apply it. The "image" extra picks the
 * source: "onLine" loads "dlUri" through Universal Image Loader, "default" loads a bundled
 * drawable through the same loader, and "download" decodes a local file named by "url". Loader
 * callbacks keep the bitmap, size the view to the screen width with the image's aspect ratio, hide
 * the spinner and enable the set button. Applying snapshots the view's rendering, shows a progress
 * dialog, then on background threads saves online images to the wallpaper cache and sets the
 * wallpaper, posting a message that dismisses the dialog on success and failure alike.
 */
package com.android.launcher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher.log.Log;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.Util;
import com.android.launcher.util.WallpaperUtil;
import com.obvivio.launcher.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;

public class WallpaperDetailActivity extends BaseActivity implements
		OnClickListener, ImageLoadingListener {

	private SettingInfo settingInfo;
	private View ll_setwallpaper;
	private ImageView wallpaperImg;
	private String dlUri = null;
	private LinearLayout loading;
	private int screenWidth;
	private int screenHeight;
	private Bitmap image;
	private Launcher launcher;
	/**
	 * Created with the activity on the main thread, so worker threads post here to touch the
	 * dialog; codes 1 (applied) and 2 (failed) are handled the same.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 1:
				dismissProgressDialog();
				break;
			case 2:
				dismissProgressDialog();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallpaper_detail);
		settingInfo = SettingInfo.getInstance(this);
		DisplayMetrics dm = Util.getScreenSize(this);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// 设置壁纸
		ll_setwallpaper = findViewById(R.id.ll_setwallpaper);
		ll_setwallpaper.setOnClickListener(this);
		// Stays unclickable until a bitmap is shown; the default and download branches or
		// onLoadingComplete enable it, so an unknown "image" value leaves it off.
		ll_setwallpaper.setClickable(false);
		// 删除壁纸
		findViewById(R.id.delete_btn).setOnClickListener(this);
		// 返回
		findViewById(R.id.btn_back).setOnClickListener(this);
		// 壁纸主题
		wallpaperImg = (ImageView) findViewById(R.id.wallpaperImg);
		loading = (LinearLayout) findViewById(R.id.loading);
		TextView titleText = (TextView) findViewById(R.id.titleText);
		launcher = LauncherAppState.getInstance().getLaunche();
		Intent intent = getIntent();
		String imageType = intent.getStringExtra("image");

		if (imageType.equals("onLine")) {
			// 显示网络壁纸
			titleText.setText(getResources().getString(
					R.string.wallpaper_net_title));
			dlUri = intent.getStringExtra("dlUri");
			ImageLoader.getInstance().displayImage(dlUri, wallpaperImg, this);
		} else if (imageType.equals("default")) {
			String imageUri = "drawable://" + R.drawable.wallpaper_default;
			ImageLoader.getInstance().displayImage(imageUri, wallpaperImg, this);
			loading.setVisibility(View.GONE);
			// the image may still be loading; onLoadingComplete sizes the view then
			if (image != null) {
				wallpaperImg.setLayoutParams(new LinearLayout.LayoutParams(
						screenWidth, screenWidth * image.getHeight()
								/ image.getWidth()));
			}
			titleText.setText(getResources().getString(
					R.string.wallpaper_locate_title));
			ll_setwallpaper.setClickable(true);
			ll_setwallpaper.setEnabled(true);
		} else if(imageType.equals("download")){
			//显示下载的壁纸
			image = BitmapFactory.decodeFile(intent.getStringExtra("url"));
			Log.i("WallpaperDetailAction : ", "intent.getStringExtra(\"url\") : "+intent.getStringExtra("url"));
			wallpaperImg.setImageBitmap(image);
			loading.setVisibility(View.GONE);
			// Height keeps the aspect ratio with integer division: on a 1080 px wide screen a
			// 1920x1080 image gets 1080 * 1080 / 1920 = 607 px.
			wallpaperImg.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth * image.getHeight() / image.getWidth()));
            titleText.setText(getResources().getString(R.string.wallpaper_locate_title));
            ll_setwallpaper.setClickable(true);
            ll_setwallpaper.setEnabled(true);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.ll_setwallpaper:
			setWallPaper();
			break;
		}
	}

	private void setWallPaper() {
		// The wallpaper comes from the view's on-screen rendering, not the source file; the bitmap
		// is copied as RGB_565 so it stays valid after the drawing cache is turned off.
		wallpaperImg.buildDrawingCache(true);
		wallpaperImg.setDrawingCacheEnabled(true);
		image = wallpaperImg.getDrawingCache(true)
				.copy(Bitmap.Config.RGB_565, false);
		wallpaperImg.setDrawingCacheEnabled(false);
		
		showProgressDialog(R.string.crop__saving, false);
		// Only online images have dlUri set, so only they are saved; this thread and the next run
		// independently and both read the same bitmap.
		new Thread() {
            @Override
            public void run() {
            	if (dlUri != null) {
            		saveWallPaper(image);
				}
            }
	    }.start();
		new Thread() {
			@Override
			public void run() {
				boolean result = WallpaperUtil.setWallPaper(
						WallpaperDetailActivity.this, image);
				// The result only picks the message code; the handler dismisses the dialog either
				// way.
				if (result) {

					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);

				} else {
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}

			}
		}.start();
	}

	private void saveWallPaper(Bitmap mBitmap) {
		
		String path = LauncherApplication.getInstance().getWallPaperCacheDir();
		Util.makeDir(new File(path));
		if (!TextUtils.isEmpty(path)) {
			// The file name is the URI's last path segment plus ".jpg", e.g. a URI ending in
			// /b12.png gives b12.png.jpg; with an empty cache path the bare path is used as is.
			path+= "/"+dlUri.substring(dlUri.lastIndexOf("/")+1)+".jpg";
		}
		if (mBitmap != null) {
			try {
				File file =new File(path);
				file.setReadable(true);
				// An existing file of that name is kept rather than rewritten.
				if (!file.exists()) {
					
					FileOutputStream out = new FileOutputStream(file);
					mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
					
				}
				

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The media scanner broadcast is sent whenever a bitmap was given, even if writing it
			// threw, so media apps index the path.
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(new File(path));
			intent.setData(uri);
			this.sendBroadcast(intent);
		}

	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		loading.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// Kept in the field so the view size and enabled button match the bitmap actually loaded.
		this.image = loadedImage;
		wallpaperImg.setImageBitmap(image);
		wallpaperImg.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				screenWidth * loadedImage.getHeight() / loadedImage.getWidth()));
		loading.setVisibility(View.GONE);
		ll_setwallpaper.setClickable(true);
		ll_setwallpaper.setEnabled(true);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {

	}

	@Override
	protected void onDestroy() {
		// Releases the view's reference to the bitmap as the activity goes away.
		wallpaperImg.setImageBitmap(null);
		super.onDestroy();
	}

}
