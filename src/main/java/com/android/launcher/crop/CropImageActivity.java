/*
 * Shows a wallpaper image chosen by the intent's "image" extra (a downloaded file, a picked photo
 * or the bundled default), scaled to screen width. The user then picks fixed or scrolling
 * wallpaper mode before setting it. onCreate loads the bitmap synchronously through ImageLoader
 * and presets the mode from the bitmap's shape. The set-wallpaper button snapshots the view's
 * drawing cache into croppedImage, and a worker thread saves that to the EXTRA_OUTPUT uri and
 * applies it as wallpaper. Downloaded files can also be deleted through a confirmation dialog
 * whose positive button calls back into this activity.
 */
package com.android.launcher.crop;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.launcher.LauncherApplication;
import com.android.launcher.util.Util;
import com.android.launcher.util.WallpaperUtil;
import com.android.launcher.view.CustomAlertDialogBuilder;
import com.obvivio.launcher.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class CropImageActivity extends MonitoredActivity implements View.OnClickListener, DialogInterface.OnClickListener {

	/**
	 * Bundle keys under which the two aspect ratio fields survive recreation of the activity.
	 */
	private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 8;

	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

	/**
	 * True only below API level 10; saveOutput copies EXIF rotation from the source to the saved
	 * image only when this is false.
	 */
	private static final boolean IN_MEMORY_CROP = Build.VERSION.SDK_INT < 10;
	private ImageView cropImageView;
	private RadioButton fixed_type, scroll_type;
	private ImageView deleteBtn;
	/**
	 * Holds the loaded bitmap after onCreate, then the drawing-cache copy once the wallpaper
	 * button is pressed; onDestroy recycles whatever is still held here.
	 */
	Bitmap croppedImage;
	/**
	 * saveUri comes from the EXTRA_OUTPUT extra and is the save target; sourceUri is set only in
	 * "photo" mode and feeds the EXIF copy.
	 */
	private Uri saveUri, sourceUri;
	/**
	 * Set only in "download" mode; the delete dialog removes the file at this path.
	 */
	private String wallpaperPath;

	private final Handler handler = new Handler();
	private Dialog deleteFileDialog;

	private int screenWidth, screenHeight;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ASPECT_RATIO_X, mAspectRatioX);
		outState.putInt(ASPECT_RATIO_Y, mAspectRatioY);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Bundle.getInt returns 0 for a missing key, not DEFAULT_ASPECT_RATIO_VALUES.
		mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
		mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
	}

	private int maxSubmultiple;

	/**
	 * Counts down from the smaller value and returns the first divisor shared by both, their
	 * greatest common divisor; for 1080 and 1920 the loop stops at 120. When either value is 0 or
	 * negative the loop body never runs and 1 is returned.
	 */
	private int calcMaxSubmultiple(int a, int b) {
		int min = Math.min(a, b);
		int ret = 1;
		for (int i = min; i >= 1; --i) {
			if ((a % i == 0) && (b % i == 0)) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_activity_main);

		DisplayMetrics metric = new DisplayMetrics();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		maxSubmultiple = calcMaxSubmultiple(screenWidth, screenHeight);

		cropImageView = (ImageView) this.findViewById(R.id.CropImageView);
		fixed_type = (RadioButton) this.findViewById(R.id.fixed_type);
		scroll_type = (RadioButton) this.findViewById(R.id.scroll_type);
		deleteBtn = (ImageView) this.findViewById(R.id.delete_btn);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		Bitmap filtedBitmap = null;
		String m_type = intent.getStringExtra("image");

		// Options for the synchronous loads: subsampled by an integer factor, full ARGB_8888
		// colour, cached in memory and on disk.
		DisplayImageOptions m_options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(true)
				.cacheOnDisk(true).build();
		// Only the "download" source shows the delete button, because only it has a file path to
		// delete.
		if (m_type.equals("download")) {
			wallpaperPath = intent.getStringExtra("url");
			Uri uri = Uri.fromFile(new File(wallpaperPath));
			filtedBitmap = ImageLoader.getInstance().loadImageSync(
					uri.toString(), m_options);
			croppedImage = filtedBitmap;
			deleteBtn.setVisibility(View.VISIBLE);
		} else if (m_type.equals("photo")) {
			try {
				sourceUri = intent.getData();
				filtedBitmap = ImageLoader.getInstance().loadImageSync(
						sourceUri.toString(), m_options);
				croppedImage = filtedBitmap;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (m_type.equals("default")) {
			// bundled default wallpaper drawable
			String imageName = "drawable://" + R.drawable.wallpaper_default;
			filtedBitmap = ImageLoader.getInstance().loadImageSync(imageName,
					m_options);
			croppedImage = filtedBitmap;
		}

		// The view's height keeps the image's aspect ratio at full screen width: a 2000x1000
		// bitmap on a 1080-pixel-wide screen gets 1080*1000/2000 = 540 pixels, with the product
		// taken before the integer division.
		if (filtedBitmap != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth,
					screenWidth * croppedImage.getHeight()
							/ croppedImage.getWidth());
			cropImageView.setLayoutParams(params);
			cropImageView.setImageBitmap(filtedBitmap);
			// Wider-than-tall images start in scrolling mode; square and tall ones start in fixed
			// mode.
			if (filtedBitmap.getWidth() > filtedBitmap.getHeight()) {
				fixed_type.setChecked(false);
				scroll_type.setChecked(true);
			} else {
				fixed_type.setChecked(true);
				scroll_type.setChecked(false);
			}
		}

		// The save target; when it is absent, saveOutput writes nothing.
		saveUri = (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);

		// Both radio buttons are handled in onClick, which checks the clicked one and unchecks the
		// other.
		fixed_type.setOnClickListener(this);
		scroll_type.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_setwallpaper).setOnClickListener(this);
		deleteBtn.setOnClickListener(this);

	}

	/**
	 * Walks the view tree recursively and sets the typeface on each TextView; EditText and Button
	 * are TextView subclasses, so the first test covers them, and any other ViewGroup is descended
	 * into.
	 */
	public void setFont(ViewGroup group, Typeface font) {
		int count = group.getChildCount();
		View v;
		for (int i = 0; i < count; i++) {
			v = group.getChildAt(i);
			if (v instanceof TextView || v instanceof EditText
					|| v instanceof Button) {
				((TextView) v).setTypeface(font);
			} else if (v instanceof ViewGroup)
				setFont((ViewGroup) v, font);
		}
	}

	/**
	 * Hands saveOutput to CropUtil.startBackgroundJob with the saving message and this activity's
	 * handler; with no bitmap it finishes the activity instead.
	 */
	private void saveImage(Bitmap croppedImage) {
		if (croppedImage != null) {
			final Bitmap b = croppedImage;
			CropUtil.startBackgroundJob(this, null, getResources().getString(
					R.string.crop__saving), new Runnable() {
				public void run() {
					saveOutput(b);
				}
			}, handler);
		} else {
			finish();
		}
	}

	/**
	 * Writes the bitmap as PNG to saveUri through the content resolver (PNG ignores the quality
	 * argument). An IOException is reported through setResultException, and the stream is closed
	 * in every case.
	 */
	private void saveOutput(Bitmap croppedImage) {
		if (saveUri != null) {
			OutputStream outputStream = null;
			try {
				outputStream = getContentResolver().openOutputStream(saveUri);
				if (outputStream != null) {
					croppedImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setResultException(e);
			} finally {
				CropUtil.closeSilently(outputStream);
			}

			if (!IN_MEMORY_CROP && sourceUri != null) {
				CropUtil.copyExifRotation(
						CropUtil.getFromMediaUri(getContentResolver(),
								sourceUri), CropUtil.getFromMediaUri(
								getContentResolver(), saveUri));
			}
		}
	}

	/**
	 * Builds an OK result carrying the output uri and, under "type", whether fixed mode is
	 * checked.
	 */
	private void setResultUri(Uri uri) {
		setResult(RESULT_OK,
				new Intent().putExtra(MediaStore.EXTRA_OUTPUT, uri)
						.putExtra("type", fixed_type.isChecked()));
	}

	/**
	 * Reports a failure with result code 404 and the throwable under "error".
	 */
	private void setResultException(Throwable throwable) {
		setResult(404,
				new Intent().putExtra("error", throwable));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.delete_btn:
			deleteFileDialog = new CustomAlertDialogBuilder(this)
					.setTitle(R.string.dialog_message_delete_wallpaper)
					.setIcon(R.drawable.ic_dialog_prompt)
					.setPositiveButton(R.string.btn_ok, this)
					.setNegativeButton(R.string.btn_cancel, null).create();
			deleteFileDialog.show();
			break;
		case R.id.fixed_type:
			fixed_type.setChecked(true);
			scroll_type.setChecked(false);
			break;
		case R.id.scroll_type:
			fixed_type.setChecked(false);
			scroll_type.setChecked(true);
			break;
		case R.id.btn_setwallpaper:
			// The view's drawing cache is copied here on the UI thread; the save and the wallpaper
			// run on a worker thread.
			showProgressDialog(R.string.crop__saving, false);
			cropImageView.buildDrawingCache(true);
			cropImageView.setDrawingCacheEnabled(true);
			// The copy detaches the saved bitmap from the view's drawing cache, so
			// disabling the cache next does not invalidate it. It also replaces the loaded
			// bitmap in croppedImage, and is cleared from it once the wallpaper is set, since
			// the save job may still be using it.
			croppedImage = cropImageView.getDrawingCache(true).copy(
					Bitmap.Config.RGB_565, false);
			cropImageView.setDrawingCacheEnabled(false);
			// The worker starts the save, sets the wallpaper in the chosen mode, drops its
			// reference to the bitmap, dismisses the progress dialog and finishes the activity.
			new Thread() {

				@Override
				public void run() {
					saveImage(croppedImage);
					WallpaperUtil.setWallPaper(CropImageActivity.this,
							croppedImage, fixed_type.isChecked());
					croppedImage = null;
					dismissProgressDialog();
					finish();
				}

			}.start();

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the delete dialog's positive button reaches here. The file is removed and a toast
		// shown only if the file still exists, and the activity finishes either way.
		if (dialog == deleteFileDialog) {
			File file = new File(wallpaperPath);
			if (file.exists()) {
				Util.deleteFile(file);
				LauncherApplication.getInstance().showToast(
						R.string.wallpaper_delete_sucess);
			}
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The bitmap is recycled only if the wallpaper thread has not already cleared the field;
		// the view's reference to it is dropped as well.
		if (croppedImage != null) {
			croppedImage.recycle();
		}
		cropImageView.setImageBitmap(null);
		super.onDestroy();
	}

}
