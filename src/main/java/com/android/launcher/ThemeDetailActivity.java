/*
 * Shows one theme's details (title, author, size, version, date, description and a gallery of
 * preview images) with a single progress button that downloads, pauses, resumes or applies the
 * theme. The theme arrives as a parcelable extra. When it is opened from the owned-themes list,
 * its resources are loaded from the APK at its path and the previews are resource ids; otherwise
 * they are image URLs. The download state comes from ThemeDownloadManager's record when the id and
 * version match; otherwise a background scan of the theme cache directory may mark the theme as
 * downloaded. Download callbacks for this theme's id are posted to the handler to redraw the
 * button.
 */
package com.android.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher.bean.ThemeDownloadInfo;
import com.android.launcher.bean.ThemeInfo;
import com.android.launcher.db.ThemeDB;
import com.android.launcher.download.ThemeDownloadManager;
import com.android.launcher.imagecache.FileIconHelper;
import com.android.launcher.log.StatisticsUtil;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.SPUtil;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.Util;
import com.android.launcher.util.WallpaperUtil;
import com.android.launcher.view.CustomAlertDialogBuilder;
import com.android.launcher.view.ProgressHorizontal;
import com.obvivio.launcher.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.xmlpull.v1.XmlPullParser;

public class ThemeDetailActivity extends BaseActivity implements
		View.OnClickListener, ThemeDownloadManager.DownloadObserver {

	private ImageView iv_back,iv_delete;
	private TextView tv_title;
	private TextView tv_arthor;
	private TextView tv_size;
	private TextView tv_vision;
	private TextView tv_time;
	private TextView tv_des;
	private Gallery mGallery;
	private LinearLayout bottom_layout;
	private ScrollView scrollview;
	private GalleryAdapter mAdapter;

	private int height;
	private int width;

	private ProgressHorizontal mProgeressView;
	private ThemeInfo info;
	/**
	 * Drives the button. In refreshProgeressView, 0 shows the download label, 1 waiting, 2
	 * downloading, 3 continue, 4 success and 5 error. In onClick, 0, 3 and 5 start a download, 1
	 * and 2 pause it, and 4 applies the theme.
	 */
	private int mState;
	private float mProgress;
    private int screenHeight;
	private ThemeDownloadManager mDownloadManager;

	private DisplayImageOptions options;
    private Dialog dialog;
	private boolean isFromThemeMine = false;
	/**
	 * Replaced wholesale by the background task on the worker thread and read by the handler on
	 * the main thread once message 1 arrives.
	 */
	private List<ThemeInfo> subjectMineList = new ArrayList<ThemeInfo>();
	/**
	 * A single worker runs scans one at a time, and future keeps the latest submission so loadData
	 * can cancel it.
	 */
	private ExecutorService executorService = Executors
			.newSingleThreadExecutor();
	private Future<?> future;
    private ThemeUtil themeUtil;

	/**
	 * After a scan, the first entry with the same id and version sets state 4; its path is adopted
	 * only if that file still exists. With no match, the state set in onCreate stands.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (subjectMineList != null) {
					for (int i = 0; i < subjectMineList.size(); i++) {
						ThemeInfo themeInfo = subjectMineList.get(i);
						if (info.id == themeInfo.id
								&& info.version.equals(themeInfo.version)) {
							File file = new File(themeInfo.path);
							if (file.exists()) {
								info.path = themeInfo.path;
							}
							mState = 4;
							refreshProgeressView(0, mState);
							break;
						}
					}
				}
				break;
			default:
				break;
			}
			;
		};
	};

	/**
	 * 在后台线程读取本地已下载的主题，完成后通知 handler
	 */
	private Runnable task = new Runnable() {

		@Override
		public void run() {
			subjectMineList = getThemeFromSD();
			handler.sendEmptyMessage(1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_subjectdetail);
        themeUtil=ThemeUtil.getInstant(this);
		Intent intent = getIntent();
		// Every later step dereferences info, so callers must supply the "subinfo" extra.
		info = (ThemeInfo) intent.getParcelableExtra("subinfo");
		if ("ThemeMine".equals(intent.getStringExtra("from"))) {
			isFromThemeMine = true;
			// Owned themes load resources from the APK file itself, so the gallery can resolve
			// preview ids against that package.
			info.res = PackageUtil.getUninstalledApkResources(this, info.path);
		}
		initOptions();
		initView();
		initData();

		mDownloadManager = ThemeDownloadManager.getInstance();
		// The record is found by id but used only when its version also matches, so progress from
		// a download of another version is not shown.
		ThemeDownloadInfo downloadInfo = mDownloadManager
				.getDownloadInfo(info.id);
		if (downloadInfo != null
				&& downloadInfo.getVersion().equals(info.version)) {
			mState = downloadInfo.getDownloadState();
			mProgress = downloadInfo.getProgress();
			info.path = downloadInfo.getPath();
		} else {
			mState = 0;
			mProgress = 0;
			// The scan runs only without a matching record, and its result arrives later through
			// handler message 1, possibly overriding the state set here.
			loadData();
		}
		// Opening from the owned list forces state 4 whatever the download record says, so the
		// button offers to apply.
		if (isFromThemeMine) {
			mState = 4;
			// 判断是否是默认主题，不是则显示删除按钮
			if(!info.title.equals("默认")){
				iv_delete.setVisibility(View.VISIBLE);
				iv_delete.setOnClickListener(this);
			}
		}
		refreshProgeressView(mProgress, mState);
		// Registered again in onResume and unregistered only in onDestroy.
		mDownloadManager.registerObserver(this);
	}

	private void loadData() {
		// Cancelling with interrupt stops a running scan or drops a queued one before the new scan
		// is submitted.
		if (future != null) {
			future.cancel(true);
		}
		future = executorService.submit(task);
	}

	/**
	 * Starts with the default theme's description, then adds one ThemeInfo per cache file that
	 * loads as a separate Resources and contains theme_description.xml. Localized author, title
	 * and description are taken only when the tag's first attribute equals language_COUNTRY, e.g.
	 * "en_US" for language en and country US. Any exception ends the scan and returns what was
	 * collected so far.
	 */
	public List<ThemeInfo> getThemeFromSD() {
		List<ThemeInfo> themeList = new ArrayList<ThemeInfo>();
		ThemeInfo defaultInfo = Util.getDefaultThemeDescribe();
		themeList.add(defaultInfo);
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage() + "_" + locale.getCountry();
		File file = new File(LauncherApplication.getInstance().getThemeCacheDir());
		String[] str = file.list();
		try {
			for (String fileName : str) {
				ThemeInfo info = new ThemeInfo();

				info.path = file.getAbsolutePath() + "/" + fileName;

				InputStream in = null;
					Resources res = PackageUtil.getUninstalledApkResources(
							this, info.path);
					// A result identical to this activity's own Resources is skipped as not a
					// theme package.
					if(res==getResources()){
						continue;
					}
					
					// Files without the description asset are skipped rather than ending the whole
					// scan.
					try {
                        in = res.getAssets().open("theme_description.xml");
					} catch (Exception e) {
						continue;
					}
					info.res = res;
					info.size = Util.formatFileSize(new File(info.path).length());
				

				XmlPullParser parser = Xml.newPullParser(); // get a parser
															// object
				parser.setInput(in, "UTF-8"); // set the input stream and its
												// encoding

				while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					// parser.next() at the bottom advances one event per pass, while nextText() in
					// a branch has already consumed the text and stopped on the END_TAG.
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String xmlName = parser.getName(); // get the name of the
															// XML tag
						if (xmlName.equals("id")) {
							info.id = Integer.parseInt(parser.nextText());
						} else if (xmlName.equals("version")) {
							info.version = parser.nextText();
						} else if (xmlName.equals("uiVersion")) {
							// uiVersion is ignored
						} else if (xmlName.equals("date")) {
							info.time = parser.nextText();
						} else if (xmlName.equals("author")) {
							String name = parser.getAttributeValue(0);
							if (name.equals(language)) {
								info.author = parser.nextText();
							}
						} else if (xmlName.equals("title")) {
							String name = parser.getAttributeValue(0);
							if (name.equals(language)) {
								info.title = parser.nextText();
							}
						} else if (xmlName.equals("description")) {
							String name = parser.getAttributeValue(0);
							if (name.equals(language)) {
								info.describe = parser.nextText();
							}
						} else if (xmlName.equals("cover")) {
							String path = parser.nextText();
							// Drops the extension, so "cover.png" becomes "cover", which is looked
							// up as a drawable in the APK. Its id goes into imageUrlId with the
							// image ids, so the owned-theme gallery shows the cover too.
							info.cover = path.substring(0,
									path.lastIndexOf("."));
							int resId = PackageUtil.getResId(this,
									file.getAbsolutePath()+"/"+fileName,
									getApplicationInfo().dataDir, info.cover, "drawable");
							info.coverId = resId;
							info.imageUrlId.add(resId);
						} else if (xmlName.equals("image")) {
							String path = parser.nextText();
							path = path.substring(0, path.lastIndexOf("."));
							// imageUrl keeps extension-less names while imageUrlId keeps resolved
							// ids, and the owned-theme gallery reads only the ids.
							info.imageUrl.add(path);
							int resId = PackageUtil.getResId(this,
									file.getAbsolutePath()+"/"+fileName,
									getApplicationInfo().dataDir, path, "drawable");
							info.imageUrlId.add(resId);
						} else if (xmlName.equals("default")) {
							info.isDefault = parser.nextText();
						}

					}
					parser.next();
				}

				// Added even when tags were missing; those fields keep their ThemeInfo defaults.
				themeList.add(info);
				if (in != null) {
					in.close();
				}

			}
			return themeList;
		} catch (Exception e) {
			e.printStackTrace();
			return themeList;
		}

	}

	private void initOptions() {
		// Shop previews are cached in memory and on disk and decoded as RGB_565, at two bytes per
		// pixel instead of ARGB_8888's four.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDownloadManager.registerObserver(this);
		// Kept once in the shared list so the delete flow can find and finish other theme screens;
		// removed again in onDestroy.
		if (!LauncherApplication.getInstance().themeActivityList.contains(this)) {
			LauncherApplication.getInstance().themeActivityList.add(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.subject_return);
		iv_delete =(ImageView)findViewById(R.id.theme_delete);
		tv_title = (TextView) findViewById(R.id.subject_title);
		tv_arthor = (TextView) findViewById(R.id.author);
		tv_size = (TextView) findViewById(R.id.size);
		tv_vision = (TextView) findViewById(R.id.vision);
		tv_time = (TextView) findViewById(R.id.update_time);
		tv_des = (TextView) findViewById(R.id.describe);

		mGallery = (Gallery) findViewById(R.id.gallery);
		bottom_layout = (LinearLayout) findViewById(R.id.bottom_layout);

		scrollview = (ScrollView) findViewById(R.id.scrollview);

		// The button is built in code and appended to bottom_layout at 206 by 42 dp. Its id routes
		// its clicks to the download_progress case in onClick.
		mProgeressView = new ProgressHorizontal(this);
		mProgeressView.setId(R.id.download_progress);
		mProgeressView.setOnClickListener(this);
		mProgeressView.setProgressTextVisible(true);
		mProgeressView.setProgressTextColor(Color.parseColor("#3cac26"));
		mProgeressView.setProgressTextSize(Util.dip2px(this, 19));
		mProgeressView.setBackgroundResource(R.drawable.subject_download_bg);
		mProgeressView.setProgressResource(R.drawable.down_progress);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Util.dip2px(
				this, 206), Util.dip2px(this, 42));
		bottom_layout.addView(mProgeressView, lp);

		iv_back.setOnClickListener(this);

		screenHeight = Util.getScreenDisplay(this).getHeight();
		// Gallery items follow the screen height: on a 1920 px tall screen, height = 1152 and
		// width = (int)(1152 * 0.55) = 633. GalleryAdapter sizes each item with both.
		height = (int) (screenHeight * 0.6);
		width = (int) (height * 0.55);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGallery
				.getLayoutParams();
		params.height =height;

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ThemeDetailActivity.this,
						ThemeImageActivity.class);
				// Owned themes pass resource ids plus the APK path so the image screen can load
				// that package's resources; shop themes pass URLs only.
				if (isFromThemeMine) {
					intent.putIntegerArrayListExtra("imagelist",
							info.imageUrlId);
					intent.putExtra("type", ThemeImageActivity.TYPE_THEMEMINE);
					intent.putExtra("path", info.path);
				} else {
					intent.putStringArrayListExtra("imagelist", info.imageUrl);
					intent.putExtra("type", ThemeImageActivity.TYPE_THEMESHOP);
				}
				intent.putExtra("themeid", info.id);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});

	}

	@SuppressWarnings("deprecation")
	private void initData() {
		tv_arthor.setText("  " + info.author);
		tv_vision.setText("  " + info.version);
		tv_size.setText("  " + info.size);
		tv_time.setText("  " + info.time);
		tv_title.setText(info.title);
		tv_des.setText(info.describe);
		if (mAdapter == null) {
			mAdapter = new GalleryAdapter();
			mGallery.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		// With more than two previews the gallery opens on the second one: three images select
		// index 1, while two stay at index 0.
		if (isFromThemeMine) {
			if (info.imageUrlId.size() > 2) {
				mGallery.setSelection(1);
			}

		} else {
			if (info.imageUrl.size() > 2) {
				mGallery.setSelection(1);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.download_progress:
			// Offline clicks are refused unless the theme is already downloaded, since state 4
			// only applies a local file.
			if (!NetworkStatus.getInstance().isConnected() && mState != 4) {
				Toast.makeText(this, R.string.net_unconnect, Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (mState == 0
					|| mState == 3
					|| mState == 5) {
				// The download goes to <cache dir>/<title>.apk, the directory getThemeFromSD
				// scans.
				info.path = LauncherApplication.getInstance().getThemeCacheDir()
						+ "/" + info.title + ".apk";
				mDownloadManager.download(info);
			} else if (mState == 1
					|| mState == 2) {
				mDownloadManager.pause(info);
			} else if (mState == 4) {
				// If the launcher is running, applying is handed off by broadcasting
				// action.changeTheme with the path. Otherwise the path is saved as the current
				// theme and the icon caches and theme resources are reset here before the launcher
				// starts.
				if (Util.isLauncherOnRunningTask(this)) {
					StatisticsUtil.getInstance(this).addApplyThemeLog(info.id);
					Intent intentAction = new Intent();
					intentAction.setAction("action.changeTheme");
					intentAction.putExtra("theme_path", info.path);
					sendBroadcast(intentAction);
				} else {
					SPUtil spUtil = SPUtil.getInstant(this);
					spUtil.save(ThemeUtil.CURRENT_THEME_PATH, info.path);
					//清缓存
					Util.deleteFile(new File(this.getCacheDir(),"iconcache"));
					LauncherAppState.getInstance().getIconCache().flush();
					ThemeUtil themeUtil = ThemeUtil.getInstant(this);
                    themeUtil.clearAllThemeRes();
                    themeUtil.clearThemeIcon();
                    themeUtil.initCurrent();
					themeUtil.changeIcon(this);
					//主题切换，更改壁纸
					Drawable wallpaperDrawable=themeUtil.getDrawable(R.drawable.wallpaper_default);
					// The cast requires the theme's wallpaper drawable to be a BitmapDrawable.
					BitmapDrawable bd=(BitmapDrawable)wallpaperDrawable;
					//确定不是默认主题就切换默认壁纸
					if(!themeUtil.checkIsDefaultTheme(this, info.path)){
					   WallpaperUtil.setWallPaperWithNoPrompt(this,bd.getBitmap());
					}
					
					Launcher.actionLauncher(this);
				}
			}
			break;
		case R.id.subject_return:
			finish();
			break;
		case R.id.theme_delete:
			// A theme whose path equals the saved current-theme path cannot be deleted. The empty
			// default only matches an empty path.
			String cThemePath = SPUtil.getInstant(this).getString(ThemeUtil.CURRENT_THEME_PATH,"");
			if(cThemePath.equals(info.path)){
				showToast(R.string.theme_useing);
				return;
			}
			dialog = new CustomAlertDialogBuilder(this)
					.setTitle(R.string.theme_tip)
					.setMessage(R.string.theme_delete_message)
					.setPositiveButton(R.string.theme_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Removes the DB record, the in-memory download entry and the
									// APK file, so a later visit finds neither a download record
									// nor a file for this theme.
									ThemeDB.getInstance().deleteThemeFinished(info.title);
									ThemeDownloadManager.getInstance().getDownloadMap().remove(info.id);
									File f = new File(info.path);
									if(f.exists()){
										f.delete();
									}
									
									// 关闭已打开的主题管理页面，再重新打开
								    for (Activity activity : LauncherApplication
											.getInstance().themeActivityList) {
										if (activity.getComponentName()
												.getClassName()
												.equals("com.android.launcher.ThemeMineActivity")) {
											activity.finish();
										}
									}
									Intent sintent = new Intent(ThemeDetailActivity.this,ThemeMineActivity.class);
									startActivity(sintent);
									
									dialog.dismiss();
									
									finish();
								}
							})
					.setNegativeButton(R.string.theme_cancle, null).setThemeDialog()
					.setCancelable(true).create();
				dialog.show();
			break;
		}
	}

	/**
	 * Stores state and progress, then sets the label. States 0 and 5 leave the bar's progress
	 * untouched, while 4 forces it full and switches the text to white.
	 */
	private void refreshProgeressView(float progress, int state) {
		mState = state;
		mProgress = progress;
		mProgeressView.setProgressTextColor(Color.parseColor("#3cac26"));
		switch (mState) {
		case 0:
			mProgeressView.setCenterText(getResources().getString(
					R.string.theme_download));
			break;
		case 1:
			mProgeressView.setProgress(progress);
			mProgeressView.setCenterText(getResources().getString(
					R.string.theme_wait));
			break;
		case 2:
			mProgeressView.setProgress(progress);
			mProgeressView.setCenterText(getResources().getString(
					R.string.theme_downloading));
			break;
		case 3:
			mProgeressView.setProgress(progress);
			mProgeressView.setCenterText(getResources().getString(
					R.string.theme_continuedownload));
			break;
		case 4:
			mProgeressView.setProgressTextColor(Color.parseColor("#ffffff"));
			mProgeressView.setCenterText(getResources().getString(
					R.string.theme_success));
			mProgeressView.setProgress(1.f);
			break;
		case 5:
			mProgeressView.setCenterText(getResources().getString(
					R.string.theme_error));
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDownloadManager.unRegisterObserver(this);
		// Paired with the add in onResume, so finished screens do not stay in the list the delete
		// flow walks.
		LauncherApplication.getInstance().themeActivityList.remove(this);
	}

	private class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts the same list getView reads, so every position it receives is in range.
			return isFromThemeMine ? info.imageUrlId.size()
					: info.imageUrl.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Each call inflates a fresh item view and does not reuse convertView.
			View view = View.inflate(ThemeDetailActivity.this,
					R.layout.themedetail_item, null);
			ImageView iv = (ImageView) view.findViewById(R.id.detail_image);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);

			Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(width, height);
			view.setLayoutParams(layoutParams);

			if (!isFromThemeMine) {
				ImageLoader.getInstance().displayImage(info.imageUrl.get(position), iv,
						options);
			} else {
				// Owned-theme previews resolve the stored id against the theme APK's Resources.
				FileIconHelper.getInstance().setThemeIcon(iv, info.id,
						info.res, info.imageUrlId.get(position));
			}
			return view;
		}
	}

	@Override
	public void onDownloadStateChanged(ThemeDownloadInfo info) {
		refresh(info);
	}

	@Override
	public void onDownloadProgressed(ThemeDownloadInfo info) {
		refresh(info);
	}

	/**
	 * The id check drops events for other themes. handler.post runs the redraw on the thread that
	 * created the handler, which is the main thread for this activity field.
	 */
	private void refresh(final ThemeDownloadInfo dinfo) {
		if (dinfo != null && dinfo.getId()==this.info.id) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						refreshProgeressView(dinfo.getProgress(), dinfo.getDownloadState());
					}
				});	
		}
	}
}
