/*
 * Resolves launcher resources against a chosen theme archive, falling back to the launcher's own
 * resources, and also finds, copies and describes theme archives. A lazily created shared instance
 * reads the applied theme path from SPUtil, loads a Resources object for that archive through
 * reflection on AssetManager, and keeps the archive's package name in mCurrentPkg. Each lookup
 * method turns a launcher resource id into its entry name and looks that name up in the theme.
 * Theme archives are copied into the theme cache directory under their package names, and the
 * theme_description.xml asset of each is parsed to list themes or to find the default one.
 * Whenever the saved theme path changes, initCurrent must run again so that mCurrentPkg and
 * mCurrentRes match it.
 */
package com.android.launcher.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.android.launcher.BitmapUtil;
import com.android.launcher.IconCache;
import com.android.launcher.LauncherAppState;
import com.android.launcher.LauncherApplication;
import com.android.launcher.LauncherModel;
import com.android.launcher.bean.AppInfo;
import com.android.launcher.bean.ThemeInfo;
import com.android.launcher.db.AssetsDatabaseManager;
import com.obvivio.launcher.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;

public class ThemeUtil {
	/**
	 * Static, but it is assigned only in the constructor, so static members that use it, such as
	 * getDefaultThemePath, need an instance to have been created first.
	 */
	private static LauncherApplication app;
	private static ThemeUtil themeUtil;
	/**
	 * SPUtil key holding the absolute path of the applied theme archive; an empty value makes
	 * initTheme pick the default theme and makes getCurrThemePkg answer with the launcher's own
	 * package.
	 */
	public static String CURRENT_THEME_PATH = "current_theme_path";
	public static String CURRENT_THEME_PACKAGE = "current_theme_package";
	/**
	 * SPUtil key holding a marker string that setThemeWallpaper saves once it has applied a theme
	 * wallpaper; startChangeTheme compares against that same literal.
	 */
	public static String CURRENT_WALLPAPER = "current_wallpaper";
	public static String ACTION_UPDATE_THEME = "action_update_theme";
	public static String widget_weather_bottom_icon = "widget_weather_bottom_icon";
	public static String widget_weather_bottom_ying = "widget_weather_bottom_ying";
	public static String widget_weather_bottom_line = "widget_weather_bottom_line";
	public static String theme_img_cover = "theme_img_cover";

	private static HashMap<String, Object> drawableMaps = new HashMap<String, Object>();

	/**
	 * Target and method that getThemeStyleIcon invokes reflectively with two or three Bitmap
	 * arguments; both are set from outside, and while either is null icons pass through unchanged.
	 */
	public Object mCurrentInstance;
	public Method mCurrentMethod;
	/**
	 * The launcher's own package name, used when resolving names in the launcher's resources.
	 */
	private String mDefaultPkg;

	private SPUtil spUtil;
	private Context mContext;
	/**
	 * Either the theme archive's Resources or the launcher's resources; getApkFileRes replaces it,
	 * and it is always read together with mCurrentPkg.
	 */
	private Resources mCurrentRes;
	/**
	 * Keyed by mCurrentPkg followed by the icon name, filled by getBitmap and emptied by
	 * clearThemeIcon.
	 */
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	/**
	 * An empty string means no theme is applied; every lookup method then uses the launcher's own
	 * resources, even when mCurrentRes could resolve the name.
	 */
	public String mCurrentPkg = "";
	/**
	 * Set to true by startChangeTheme when it records a theme path that differs from the current
	 * one.
	 */
	public boolean needChangeWallpaper = false;

	/**
	 * Not synchronized. The context passed on the first call is kept by the instance for every
	 * later call, until clearThemeUtil drops the instance.
	 */
	public static ThemeUtil getInstant(Context context) {
		if (themeUtil == null) {
			themeUtil = new ThemeUtil(context);

		}
		return themeUtil;
	}

	/**
	 * The next getInstant call then builds a new instance, which runs initTheme again and reloads
	 * the theme resources.
	 */
	public static void clearThemeUtil() {
		themeUtil = null;
	}

	/**
	 * spUtil and app must be set before initTheme, because startChangeTheme and copyThemeApk use
	 * both of them.
	 */
	private ThemeUtil(Context context) {
		this.mContext = context;
		this.spUtil = SPUtil.getInstant(context);
		this.app = (LauncherApplication) context.getApplicationContext();
		needChangeWallpaper = false;
		mDefaultPkg = mContext.getPackageName();
		initTheme();
	}

	/**
	 * A request file found in external storage takes priority; otherwise a default theme is
	 * applied only when no theme path has been saved yet. initCurrent runs in every case, so the
	 * resources match whatever path ends up saved. The request file is not deleted here.
	 */
	public void initTheme() {
		String path = ThemeUtil.needChangeTheme();
		String cThemePath = spUtil.getString(CURRENT_THEME_PATH, "");
		if (!TextUtils.isEmpty(path)) {
			startChangeTheme(path);
		} else if (cThemePath.equals("")) {
			changeDefaultTheme();
		}
		initCurrent();

	}

	public void initSetting() {

	}

	private void changeDefaultTheme() {
		String installThemePath = getDefaultInstallThemeFromSD(mContext, app);
		if (!TextUtils.isEmpty(installThemePath)) {
			startChangeTheme(installThemePath);
		}
	}

	/**
	 * Does nothing when the requested archive has the same package as the current one, or the same
	 * path, and the theme wallpaper marker is already saved. For example, reapplying the current
	 * theme after the user chose another wallpaper gets past this check, so the path is saved
	 * again and needChangeWallpaper is set.
	 */
	private void startChangeTheme(String path) {
		String cThemePath = spUtil.getString(CURRENT_THEME_PATH, "");
		String cWallpaper = spUtil.getString(CURRENT_WALLPAPER, "");
		String applyThemePack = PackageUtil.getPackageNameFromFile(mContext,
				path);
		String currentThemePack = PackageUtil.getPackageNameFromFile(mContext,
				cThemePath);

		if ((currentThemePack.equals(applyThemePack) && cWallpaper
				.equals("主题壁纸"))
				|| (cThemePath.equals(path) && cWallpaper.equals("主题壁纸"))) {

		} else {
			// The raw path is saved first; copyThemeApk then overwrites it with the path of the
			// cached copy when the archive's package name can be read.
			spUtil.save(CURRENT_THEME_PATH, path);
			this.copyThemeApk(app, path, true);
			this.needChangeWallpaper = true; // 需要更换壁纸
		}

	}

	public static String getDefaultThemePath() {
		return app.getThemeCacheDir() + "/default.apk";
	}

	/**
	 * The package must be computed first, because getApkFileRes loads theme resources only when
	 * mCurrentPkg is not empty.
	 */
	public void initCurrent() {
		mCurrentPkg = getCurrentThemePkg();
		mCurrentRes = this.getApkFileRes();
	};

	@SuppressWarnings({ "unused", "deprecation" })
	public void changeIcon(Context context) {
		if (app == null) {
			return;
		}
		LauncherModel mModel = LauncherAppState.getInstance().getModel();
		if (mModel == null) {
			return;
		}
		ArrayList<AppInfo> info = mModel.getAllAppList().data;
		IconCache iconCache = LauncherAppState.getInstance().getIconCache();
		for (int i = 0; i < info.size(); i++) {
			AppInfo appInfo = info.get(i);
			Bitmap icon = appInfo.notiflyIconChangedIcon(context);
			if (icon != null)
				iconCache.saveLocalCacheIcon(appInfo.intent.toUri(0), icon);
		}
	}

	/**
	 * Maps the launcher id to its entry name and uses the theme's drawable of that name when it
	 * exists and a theme is applied. Otherwise, or on any exception, it loads the launcher's
	 * drawable for the original id. For example, if the id names "ic_home", the theme's own
	 * "ic_home" is used.
	 */
	public Drawable getDrawable(int id) {
		Drawable value;
		Resources resources = mCurrentRes;
		try {
			String name = this.getResNameById(id);
			int t_id = resources.getIdentifier(name, "drawable", mCurrentPkg);
			if (t_id != 0 && !mCurrentPkg.equals("")) {
				value = resources.getDrawable(t_id);
			} else {
				resources = mContext.getApplicationContext().getResources();
				value = resources.getDrawable(id);
			}

		} catch (Exception e) {
			e.printStackTrace();
			resources = mContext.getApplicationContext().getResources();
			value = resources.getDrawable(id);
		}
		return value;
	}

	/**
	 * Looks the name up as a drawable entry in the theme and parses that XML into a
	 * ColorStateList. If parsing the launcher's fallback XML fails, the error is swallowed and
	 * null is returned.
	 */
	public ColorStateList createFromXml(int id) {
		ColorStateList csl = null;
		Resources resources = mCurrentRes;

		try {
			String name = this.getResNameById(id);
			int t_id = resources.getIdentifier(name, "drawable", mCurrentPkg);
			if (t_id != 0 && !mCurrentPkg.equals("")) {
				XmlPullParser xrp = resources.getXml(t_id);
				csl = ColorStateList.createFromXml(resources, xrp);
			} else {
				resources = mContext.getApplicationContext().getResources();
				XmlPullParser xrp = resources.getXml(id);
				csl = ColorStateList.createFromXml(resources, xrp);
			}

		} catch (Exception e) {
			e.printStackTrace();
			resources = mContext.getApplicationContext().getResources();
			XmlPullParser xrp = resources.getXml(id);
			try {
				csl = ColorStateList.createFromXml(resources, xrp);
			} catch (Exception ex) {
			}

		}
		return csl;
	}

	/**
	 * Same theme-first lookup as getDrawable, but under the "color" type, with the launcher's
	 * value used when the theme lacks the name.
	 */
	public int getColor(int id) {
		int value;
		Resources resources = mCurrentRes;
		try {
			String name = this.getResNameById(id);
			int t_id = resources.getIdentifier(name, "color", mCurrentPkg);
			if (t_id != 0 && !mCurrentPkg.equals("")) {
				value = resources.getInteger(t_id);
			} else {
				resources = mContext.getApplicationContext().getResources();
				value = resources.getInteger(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resources = mContext.getApplicationContext().getResources();
			value = resources.getColor(id);

		}
		return value;
	}

	/**
	 * The name is resolved before the try block. The fallback returns the launcher's style
	 * identifier, found by name in mDefaultPkg, rather than the id that was passed in.
	 */
	public int getStyle(int id) {
		int value;
		Resources resources = mCurrentRes;
		String name = this.getResNameById(id);
		try {
			int t_id = resources.getIdentifier(name, "style", mCurrentPkg);
			if (t_id != 0 && !mCurrentPkg.equals("")) {
				value = resources.getInteger(t_id);
			} else {
				resources = mContext.getApplicationContext().getResources();
				value = resources.getIdentifier(name, "style", mDefaultPkg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resources = mContext.getApplicationContext().getResources();
			value = resources.getIdentifier(name, "style", mDefaultPkg);

		}
		return value;
	}

	/**
	 * Returns the dimension in pixels, rounded to the nearest int: 12.6 becomes 13 and 12.4
	 * becomes 12.
	 */
	public int getDimen(int id) {
		float value;
		Resources resources = mCurrentRes;
		try {
			String name = this.getResNameById(id);
			int t_id = resources.getIdentifier(name, "dimen", mCurrentPkg);
			if (t_id != 0 && !mCurrentPkg.equals("")) {
				value = resources.getDimension(t_id);
			} else {
				resources = mContext.getApplicationContext().getResources();
				value = resources.getDimension(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resources = mContext.getApplicationContext().getResources();
			value = resources.getDimension(id);

		}
		return (int) Math.round(value);
	}

	/**
	 * Expects a nonzero id, because getResNameById returns null for 0; an id whose name is empty
	 * yields null. A theme layout is inflated with a context created for the theme package, or
	 * with the application context when that package is not installed.
	 */
	public View getLayout(int id) {
		View view = null;
		String iconName = this.getResNameById(id);
		Resources resources = mCurrentRes;
		if (!iconName.equals("")) {
			int t_id = resources.getIdentifier(iconName, "layout", mCurrentPkg);
			if (t_id != 0 && !mCurrentPkg.equals("")) {
				Context app_theme = mContext.getApplicationContext();
				try {
					app_theme = mContext.createPackageContext(mCurrentPkg,
							Context.CONTEXT_IGNORE_SECURITY);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					app_theme = mContext.getApplicationContext();
				}
				LayoutInflater inflater = (LayoutInflater) app_theme
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(resources.getLayout(t_id), null);
			} else {
				resources = mContext.getApplicationContext().getResources();
				LayoutInflater inflater = (LayoutInflater) LayoutInflater
						.from(mContext.getApplicationContext());
				view = inflater.inflate(resources.getLayout(id), null);
			}
		}
		return view;
	}

	/**
	 * Returns null for an empty name; otherwise loads either the theme's anim entry of that name
	 * or the launcher's own anim.
	 */
	public Animation getAnimation(int id) {
		Animation animation;
		String name = this.getResNameById(id);
		Resources resources = mCurrentRes;
		if (name.equals("")) {
			animation = null;
		} else {
			int t_id = resources.getIdentifier(name, "anim", mCurrentPkg);
			// 判断是否定义该资源
			if (t_id != 0 && !mCurrentPkg.equals("")) {
				animation = AnimationUtils.loadAnimation(mContext, t_id);
			} else {
				resources = mContext.getApplicationContext().getResources();
				animation = AnimationUtils.loadAnimation(mContext, id);
			}
		}
		return animation;
	}

	/**
	 * The return inside finally overrides any exception, so every failure, including a missing
	 * launcher string, yields an empty string.
	 */
	@SuppressWarnings("finally")
	public String getString(int id) {
		String value = "";
		try {
			String name = this.getResNameById(id);
			Resources resources = mCurrentRes;
			int t_id = resources.getIdentifier(name, "string", mCurrentPkg);
			if (t_id != 0 && !mCurrentPkg.equals("")) {
				value = resources.getString(t_id);
			} else {
				resources = mContext.getApplicationContext().getResources();

				value = resources.getString(id);
			}
		} catch (Exception e) {
			value = "";
		} finally {
			return value;
		}

	};

	/**
	 * Returns null for an empty name or a drawable that is not found. Each bitmap it builds is
	 * recorded in bitmapCache; for example, "ic_a" under package "p" is stored as "pic_a".
	 */
	public Bitmap getBitmap(String iconName) {
		Bitmap icon = null;
		if (iconName.equals("")) {
			icon = null;
		} else {
			Drawable drawable = this.getThemeDrawable(iconName);
			if (drawable != null) {
				icon = BitmapUtil.createIconBitmap(drawable, mContext);
				bitmapCache.put(mCurrentPkg + iconName, icon);
			}
		}
		return icon;
	}

	/**
	 * Unlike getDrawableByName, it does not fall back to the launcher when a theme is applied but
	 * lacks the name; it returns null. Without a theme it searches the launcher's drawables by
	 * name. Exceptions are swallowed and also give null.
	 */
	public Drawable getThemeDrawable(String name) {
		Drawable drawable = null;
		if (name.equals("")) {
			drawable = null;
		} else {

			Resources resources = mCurrentRes;
			try {
				int t_id;
				if (mCurrentPkg.equals("")) {
					t_id = mContext.getApplicationContext().getResources()
							.getIdentifier(name, "drawable", mDefaultPkg);
					resources = mContext.getApplicationContext().getResources();
					if (t_id != 0)
						drawable = resources.getDrawable(t_id);
				} else {
					t_id = resources.getIdentifier(name, "drawable",
							mCurrentPkg);
					if (t_id != 0) {
						drawable = resources.getDrawable(t_id);
					}
				}
			} catch (Exception e) {
			}
		}
		return drawable;

	}

	/**
	 * Tries the theme's drawable of this name first, then the launcher's drawable of the same
	 * name, and returns null when neither exists. The launcher id is resolved up front so the
	 * catch path can use it too.
	 */
	public Drawable getDrawableByName(String name) {
		Drawable drawable = null;
		if (name.equals("")) {
			drawable = null;
		} else {
			Resources resources = mCurrentRes;
			int id = mContext.getApplicationContext().getResources()
					.getIdentifier(name, "drawable", mDefaultPkg);
			try {
				int t_id = resources.getIdentifier(name, "drawable",
						mCurrentPkg);
				if (t_id != 0 && !mCurrentPkg.equals("")) {
					drawable = resources.getDrawable(t_id);
				} else {
					resources = mContext.getApplicationContext().getResources();
					if (id != 0)
						drawable = resources.getDrawable(id);
				}
			} catch (Exception e) {
				e.printStackTrace();
				resources = mContext.getApplicationContext().getResources();
				if (id != 0)
					drawable = resources.getDrawable(id);

			}
		}
		return drawable;
	}

	/**
	 * True when the name resolves as a drawable in the applied theme, or in the launcher's own
	 * resources when no theme is applied.
	 */
	public boolean isInTheme(String iconName) {
		boolean reslult = false;
		if (iconName.equals("")) {
			reslult = false;
		} else {
			Resources resources = mCurrentRes;
			int id = mCurrentPkg.equals("") ? mContext.getResources()
					.getIdentifier(iconName, "drawable", mDefaultPkg)
					: resources.getIdentifier(iconName, "drawable", mCurrentPkg);
			if (id != 0) {
				reslult = true;
			}

		}
		return reslult;
	}

	/**
	 * getResourceName returns "package:type/entry", and the part after the first slash is kept;
	 * for example, "pkg:drawable/ic_home" becomes "ic_home". An id of 0 gives null, and an empty
	 * name gives an empty string. Every theme lookup relies on the theme using the launcher's
	 * entry names.
	 */
	public String getResNameById(int id) {
		String s;
		if (id == 0) {
			s = null;
		} else {
			String iconName = mContext.getApplicationContext().getResources()
					.getResourceName(id);
			if (iconName != null && !iconName.equals("")) {
				iconName = iconName.substring(
						iconName.indexOf("/") + 1, iconName.length());
				s = iconName;
			} else {
				s = "";
			}
		}
		return s;
	}

	/**
	 * Resolves a view id name in the theme, and falls back to the launcher's id of the same name
	 * when the theme lacks it, when no theme is applied, or on error. An empty name gives 0.
	 */
	public int getIdFromLayout(String iconName) {
		int id;
		if (iconName.equals("")) {
			id = 0;
		} else {
			Resources resources = mCurrentRes;
			try {
				id = resources.getIdentifier(iconName, "id", mCurrentPkg);
				if (id == 0 || mCurrentPkg.equals("")) {
					resources = mContext.getApplicationContext().getResources();
					id = resources.getIdentifier(iconName, "id", mDefaultPkg);
				}
			} catch (Exception e) {
				resources = mContext.getApplicationContext().getResources();
				id = resources.getIdentifier(iconName, "id", mDefaultPkg);
			}
		}
		return id;
	}

	/**
	 * Same theme-first pattern under the "integer" type, falling back to the launcher's value for
	 * the original id.
	 */
	public int getInteger(int id) {
		int value;
		Resources resources = mCurrentRes;
		try {
			String name = this.getResNameById(id);
			int t_id = resources.getIdentifier(name, "integer", mCurrentPkg);
			if (t_id != 0 && !mCurrentPkg.equals("")) {
				value = resources.getInteger(t_id);
			} else {
				resources = mContext.getApplicationContext().getResources();
				value = resources.getInteger(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resources = mContext.getApplicationContext().getResources();
			value = resources.getInteger(id);
		}
		return value;
	}

	/**
	 * Same theme-first pattern under the "bool" type, falling back to the launcher's value for the
	 * original id.
	 */
	public boolean getBoolean(int id) {
		boolean value;
		Resources resources = mCurrentRes;
		try {
			String name = this.getResNameById(id);
			int t_id = resources.getIdentifier(name, "bool", mCurrentPkg);
			if (t_id != 0 && !mCurrentPkg.equals("")) {
				value = resources.getBoolean(t_id);
			} else {
				resources = mContext.getApplicationContext().getResources();
				value = resources.getBoolean(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resources = mContext.getApplicationContext().getResources();
			value = resources.getBoolean(id);
		}
		return value;
	}

	/**
	 * Returns the assets.
	 * 
	 * @return the assets
	 */
	public AssetManager getAssets() {
		// Uses the theme archive's assets only while a theme is applied; otherwise it uses the
		// application's assets.
		AssetManager assets;
		Resources resources = mCurrentRes;
		try {
			assets = resources.getAssets();
			if (assets == null || mCurrentPkg.equals("")) {
				assets = mContext.getApplicationContext().getAssets();
			}
		} catch (Exception e) {
			e.printStackTrace();
			assets = mContext.getApplicationContext().getAssets();
		}
		return assets;
	}

	/**
	 * Returns the database.
	 * 
	 * @param name
	 * @return SQLiteDatabase
	 */
	public SQLiteDatabase getDatabase(String name) {
		// Without a theme, or on any failure, the named database comes from AssetsDatabaseManager.
		// With a theme, the asset of that name is copied from the archive into the database backup
		// directory and opened read-only.
		SQLiteDatabase mDataBase = null;
		Resources resources = mCurrentRes;
		try {
			InputStream myInput = resources.getAssets().open(name);
			if (myInput == null || resources.equals("") || mCurrentPkg.equals("")) {
				AssetsDatabaseManager mg = AssetsDatabaseManager
						.getAssetsDatabaseManager(mContext
								.getApplicationContext());
				mDataBase = mg.getDatabase(name);
			} else {
				// The copy goes to a fixed file name, so each call overwrites the previous copy of
				// the same database.
				String outFileName = (app.getDbBackupDir() + "/" + name);
				OutputStream myOutput = new FileOutputStream(outFileName);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
				myOutput.close();
				myInput.close();
				mDataBase = SQLiteDatabase.openDatabase(outFileName, null,
						SQLiteDatabase.OPEN_READONLY);
			}

		} catch (Exception e) {
			e.printStackTrace();
			AssetsDatabaseManager mg = AssetsDatabaseManager
					.getAssetsDatabaseManager(mContext.getApplicationContext());
			mDataBase = mg.getDatabase(name);
		}
		// A last fallback for the case where the theme branch finished without opening a database.
		if (mDataBase == null) {
			AssetsDatabaseManager mg = AssetsDatabaseManager
					.getAssetsDatabaseManager(mContext.getApplicationContext());
			mDataBase = mg.getDatabase(name);
		}
		return mDataBase;
	};

	public void clearThemeIcon() {
		System.gc();
		Runtime.getRuntime().gc();
		Iterator<Map.Entry<String, Bitmap>> iterator = bitmapCache.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Bitmap> entry = iterator.next();
			Bitmap icon = entry.getValue();
			if (icon != null && !icon.isRecycled()) {
			}

		}
		bitmapCache.clear();
	}

	/**
	 * Resets mCurrentPkg and reads the package name from the saved archive; an empty path or the
	 * default theme path leaves it empty. When the archive cannot be parsed, the exception that
	 * follows is caught, so it also stays empty. It does not reload mCurrentRes; initCurrent does
	 * both.
	 */
	public String getCurrentThemePkg() {
		mCurrentPkg = "";
		String themePath = SPUtil.getInstant(mContext).get(CURRENT_THEME_PATH,
				"").toString();
		try {
			if (!TextUtils.isEmpty(themePath)
					&& !themePath.equals(getDefaultThemePath())) {
				PackageInfo info = mContext.getPackageManager()
						.getPackageArchiveInfo(themePath, 0);
				if (info.packageName != null)
					mCurrentPkg = info.packageName;
			}
		} catch (Exception e) {
			mCurrentPkg = "";

		}
		return mCurrentPkg;
	}

	/**
	 * 得到当前壁纸
	 * */
	@SuppressWarnings("deprecation")
	public Drawable getCurrentWallpaper() {
		WallpaperManager mWallpaperManager = WallpaperManager
				.getInstance(mContext);
		return mWallpaperManager.getDrawable();

	}

	/**
	 * Builds an AssetManager by reflection, adds the saved archive path with addAssetPath, and
	 * creates Resources that use the launcher's display metrics and configuration. On failure it
	 * also clears mCurrentPkg, so the lookup methods fall back to the launcher instead of
	 * searching the wrong resources.
	 */
	private Resources getApkFileRes() {
		mCurrentRes = mContext.getResources();
		if (!mCurrentPkg.equals("")) {
			try {
				String apkPath = SPUtil.getInstant(app)
						.get(CURRENT_THEME_PATH, "").toString();
				Class<?> class_AssetManager = Class
						.forName("android.content.res.AssetManager");
				Object assetMag = class_AssetManager.newInstance();
				Method method_addAssetPath = class_AssetManager
						.getDeclaredMethod("addAssetPath", String.class);
				method_addAssetPath.invoke(assetMag, apkPath);
				Constructor<?> constructor_Resources = Resources.class
						.getConstructor(class_AssetManager, mCurrentRes
								.getDisplayMetrics().getClass(), mCurrentRes
								.getConfiguration().getClass());
				mCurrentRes = (Resources) constructor_Resources
						.newInstance(assetMag, mCurrentRes.getDisplayMetrics(),
								mCurrentRes.getConfiguration());
			} catch (Exception e) {
				e.printStackTrace();
				mCurrentRes = mContext.getResources();
				mCurrentPkg = "";
			}

		}
		// Guarantees a non-null result so the lookup methods can always read from mCurrentRes.
		if (mCurrentRes == null) {
			mCurrentRes = mContext.getApplicationContext().getResources();
		}
		return mCurrentRes;
	}

	/***********************************************************************************************
	 * 
	 * 色彩风格
	 * 
	 * ********************************************************************************************
	 */
	public boolean hasThemeStyleIcon() {
		// A theme counts as styled when its theme_style_color resolves to a nonzero value; fully
		// transparent black, which is 0, therefore means no style.
		int color = this.getColor(R.color.theme_style_color);
		return color != 0;
	}

	/**
	 * Both overlay bitmaps are loaded before the null check, so bitmapCache is filled even when no
	 * method is set. The method is first invoked with two arguments; if that returns null or
	 * throws, it is invoked with three. When both attempts fail, the input bitmap is returned.
	 */
	public Bitmap getThemeStyleIcon(Bitmap bitmap) {
		Bitmap result = bitmap;
		Bitmap bgBitmap = getBitmap("ic_theme_style");
		Bitmap catBitmap = getBitmap("ic_theme_style_cat");
		if (mCurrentMethod == null || mCurrentInstance == null) {
			System.out.println("getThemeStyleIcon ...null");
		} else {
			Object obj = null;
			try {
				obj = mCurrentMethod.invoke(mCurrentInstance, bitmap, bgBitmap);
				if (obj == null) {
					obj = mCurrentMethod.invoke(mCurrentInstance, bitmap,
							bgBitmap, catBitmap);
				}
			} catch (Exception e1) {
				try {
					obj = mCurrentMethod.invoke(mCurrentInstance, bitmap,
							bgBitmap, catBitmap);
				} catch (Exception e2) {
				}
			}
			if (obj != null)
				result = (Bitmap) obj;
		}
		return result;
	}

	/**
	 * Gives every pixel that is not 0 the hue of color while keeping its own saturation and
	 * brightness. For example, with red (hue 0) a blue pixel (hue 240) becomes red of the same
	 * saturation and brightness. HSVToColor without an alpha argument returns fully opaque pixels.
	 * A color of 0 returns the input unchanged.
	 */
	public final static Bitmap createThemeStyleBitmap(Bitmap bitmap, int color) {
		if (color != 0) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			int bitmap_w = bitmap.getWidth();
			int bitmap_h = bitmap.getHeight();
			int[] arrayColor = new int[bitmap_w * bitmap_h];
			int count = 0;
			for (int i = 0; i < bitmap_h; i++) {
				for (int j = 0; j < bitmap_w; j++) {
					int color1 = bitmap.getPixel(j, i);
					if (color1 != 0) {
						float[] oldColor = new float[3];
						Color.colorToHSV(color1, oldColor);
						oldColor[0] = hsv[0];
						color1 = Color.HSVToColor(oldColor);
					}
					// Pixels are stored row by row, so pixel (j, i) lands at index i times the
					// width plus j, the layout createBitmap expects.
					arrayColor[count++] = color1;
				}
			}

			bitmap = Bitmap.createBitmap(arrayColor, bitmap_w, bitmap_h,
					Bitmap.Config.ARGB_4444);
		}
		return bitmap;
	}

	/***********************************************************************************************
	 * 
	 * 将assets中的主题apk复制到缓存目录，返回文件列表
	 * 
	 * ********************************************************************************************
	 */
	public List<File> getThemeApkFile() {
		// Copies each file under assets/theme_apk into the apk cache directory unless a file of
		// that name already exists. Each file is written under a .tmp name and renamed when
		// finished, so a copy that stops halfway never takes the final name. Copy errors are
		// ignored, and the file is added to the list either way.
		List<File> fileList = new ArrayList<File>();
		try {
			String[] themeList = mContext.getApplicationContext().getAssets()
					.list("theme_apk");
			for (int i = 0; i < themeList.length; i++) {
				File f = new File(app.getApkCacheDir(), themeList[i]);
				if (!f.exists()) {
					try {
						InputStream inStream = this.mContext
								.getApplicationContext().getAssets()
								.open("theme_apk/" + themeList[i]);
						FileOutputStream fs = new FileOutputStream(f.getPath() + ".tmp");
						byte[] buffer = new byte[1024];
						int byteread;
						while ((byteread = inStream.read(buffer)) != -1) {
							fs.write(buffer, 0, byteread);
						}
						inStream.close();
						fs.close();
						new File(f.getPath() + ".tmp").renameTo(f);
					} catch (Exception e) {
					}
				}
				fileList.add(f);
			}
			return fileList;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return fileList;
	}

	/**
	 * Same reflective loading as getApkFileRes, but without changing any state; on failure it
	 * returns the application's resources.
	 */
	public Resources getApkResByPath(String apkPath) {
		Resources res = mContext.getApplicationContext().getResources();
		try {
			Class<?> class_AssetManager = Class
					.forName("android.content.res.AssetManager");
			Object assetMag = class_AssetManager.newInstance();
			Method method_addAssetPath = class_AssetManager
					.getDeclaredMethod("addAssetPath", String.class);
			method_addAssetPath.invoke(assetMag, apkPath);
			Constructor<?> constructor_Resources = Resources.class
					.getConstructor(class_AssetManager, res
							.getDisplayMetrics().getClass(), res
							.getConfiguration().getClass());
			res = (Resources) constructor_Resources.newInstance(assetMag,
					res.getDisplayMetrics(), res.getConfiguration());
		} catch (Exception e) {
			res = mContext.getApplicationContext().getResources();
		}
		return res;
	}

	/**
	 * Resolves the name as a drawable in the archive's own package. If the archive cannot be
	 * parsed or the name is missing, it falls back to theme_img_des_1, looked up by id in the same
	 * Resources.
	 */
	public Drawable getThemeImg(String apkPath, String name) {
		Drawable drawable;
		Resources res = getApkResByPath(apkPath);
		try {
			int id = res.getIdentifier(
					name,
					"drawable",
					mContext.getApplicationContext().getPackageManager()
							.getPackageArchiveInfo(apkPath, 0).packageName);
			drawable = res.getDrawable(id);

		} catch (Exception e) {
			drawable = res.getDrawable(R.drawable.theme_img_des_1);

		}
		return drawable;
	}

	/***********************************************************************************************
	 * 
	 * 清除缓存
	 * 
	 * ********************************************************************************************
	 */
	public void clearAllThemeRes() {
		if (drawableMaps != null && drawableMaps.size() > 0) {
			drawableMaps.clear();
		}
	}

	/***********************************************************************************************
	 * 
	 * 安装文件
	 * 
	 * ********************************************************************************************
	 */
	public static String needChangeTheme() {
		// Scans the external-storage "theme" directory and returns the UTF-8 content of the first
		// .txt file it can read, which initTheme treats as an archive path. It returns an empty
		// string when the directory cannot be listed or holds no readable .txt file. The order of
		// the listing is up to the file system.
		File  themeDir =  new File(Environment.getExternalStorageDirectory()
				.toString(), "theme");
		String[] fileNameList = themeDir.list();

		if (fileNameList != null) {
			for (int i = 0; i < fileNameList.length; i++) {
				String fileName = fileNameList[i].toString();
				File file = new File(themeDir.getAbsolutePath() + "/"
						+ fileName);
				if (fileName.endsWith(".txt")) {
					try {
						FileInputStream fin = new FileInputStream(file);
						int length = fin.available();
						byte[] buffer = new byte[length];
						fin.read(buffer);
						String string = EncodingUtils.getString(buffer,
								"UTF-8");
						fin.close();
						return string;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return "";
		} else {
			return "";
		}

	}

	/**
	 * initTheme applies a request file every time it runs, so removing all .txt files ends the
	 * request.
	 */
	public static void deleteNeedChangeTheme() {
		File  themeDir =  new File(Environment.getExternalStorageDirectory()
				.toString(), "theme");
		String[] fileNameList = themeDir.list();
		if (fileNameList != null) {
			for (int i = 0; i < fileNameList.length; i++) {
				String fileName = fileNameList[i].toString();
				if (fileName.endsWith(".txt")) {
					Util.deleteFile(new File(themeDir, fileName));
				}
			}
		}
	}

	/**
	 * Copies only archives outside the theme cache directory, or the default theme path; other
	 * paths and empty paths are left alone. The copy is named after the package, for example
	 * "a.b.apk" for package a.b, and an existing file of that name is kept as it is. If it cannot
	 * be created in the cache, the copy goes to internal storage and the SD card is marked
	 * unavailable. Unreadable archives are skipped.
	 */
	public void copyThemeApk(LauncherApplication app, String oldPath,
			boolean isApply) {
		if (!oldPath.equals(""))
			if (!oldPath.contains(app.getThemeCacheDir())
					|| oldPath.equals(getDefaultThemePath())) {
				File oldFile = new File(oldPath);
				PackageManager pm = app.getApplicationContext()
						.getPackageManager();
				PackageInfo info = pm.getPackageArchiveInfo(oldPath, 0);
				String fileName = oldFile.getName();
				if (fileName.endsWith(".ykk")) {
					fileName.replace(".ykk", ".apk");
				}
				if (info != null && info.packageName != null) {
					fileName = info.packageName + ".apk";
					File newFile = new File(app.getThemeCacheDir(), fileName);
					try {
						if (!newFile.exists()) {
							try {
								newFile.createNewFile();
							} catch (Exception e) {
								e.printStackTrace();
								app.setSdcardAvailable(false);
								newFile = new File(app.getFilesDir()
										.getAbsoluteFile(), fileName);
								newFile.createNewFile();
							}
							InputStream inStream = new FileInputStream(oldPath);
							FileOutputStream fs = new FileOutputStream(
									newFile.getPath());
							byte[] buffer = new byte[1024];
							int byteread;
							while ((byteread = inStream.read(buffer)) != -1) {
								fs.write(buffer, 0, byteread);
							}
							inStream.close();
							fs.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					System.out.println("newFile" + newFile.getAbsolutePath());
					// With isApply, the saved theme path now points at the cached copy, so later
					// reads of the path use that copy.
					if (isApply)
						SPUtil.getInstant(mContext).save(CURRENT_THEME_PATH,
								newFile.getAbsolutePath());
				}
			}
	}

	/**
	 * An installed package counts as a theme when its name starts with the launcher's package name
	 * plus a dot; "p.blue" qualifies for launcher "p", but "pblue" does not. Matches are copied
	 * into the cache without being applied.
	 */
	public void getInstallThemeApkPackageName(LauncherApplication app) {
		List<PackageInfo> packages = mContext.getApplicationContext()
				.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			String packageName = packageInfo.packageName;
			if (packageName.startsWith(app.getPackageName() + ".")) {
				if (packageInfo.applicationInfo.sourceDir != null)
					copyThemeApk(app, packageInfo.applicationInfo.sourceDir,
							false);
			}
		}
	}

	/**
	 * Refreshes the cache from installed theme packages, then goes through the file names of the
	 * current and old cache directories, trying the current directory first. It returns the path
	 * of the first archive whose description has default set to "true", or an empty string. If
	 * neither directory can be listed, the loop throws, the exception is caught, and an empty
	 * string comes back.
	 */
	public String getDefaultInstallThemeFromSD(Context context,
			LauncherApplication app) {
		getInstallThemeApkPackageName(app);
		File themeDir = new File(app.getThemeCacheDir());
		String[] fileNameList = themeDir.list();
		File themeOldDir = new File(app.getThemeOldCacheDir());
		String[] oldThemeList = themeOldDir.list();
		if (oldThemeList != null && oldThemeList.length > 0)
			fileNameList = fileNameList == null ? oldThemeList : concat(fileNameList, oldThemeList);
		try {
			for (String fileName : fileNameList) {
				ThemeInfo info = new ThemeInfo();
				info.path = themeDir.getAbsolutePath() + "/" + fileName;
				File theme = new File(info.path);
				if (!theme.exists()) {
					info.path = themeOldDir.getAbsolutePath() + "/" + fileName;
				}
				Resources res = PackageUtil.getUninstalledApkResources(context,
						info.path);
				// A result identical to the context's own Resources is treated as an archive that
				// could not be loaded.
				if (res == context.getResources()) {
					continue;
				}
				InputStream in = null;
				try {
					in = res.getAssets().open("theme_description.xml");
				} catch (Exception e) {
					continue;
				}
				info.res = res;
				info.size = Util.formatFileSize(new File(info.path).length());
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					switch (parser.getEventType()) {
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						if (tagName.equals("default")) {
							info.isDefault = parser.nextText();
						}
						break;
					}
					parser.next();
				}
				if (in != null) {
					in.close();
				}

				if (info.isDefault != null && info.isDefault.equals("true"))
					return info.path;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Keeps order: all of first, then all of second; lengths 2 and 3 give an array of 5.
	 */
	public static String[] concat(String[] first, String[] second) {
		String[] joined = new String[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	public List<ThemeInfo> getThemeFromSD(String cThemePath) {
		// Uses the static shared instance, so getInstant must already have been called.
		themeUtil.getInstallThemeApkPackageName(LauncherApplication.getInstance());
		List<ThemeInfo> themeList = new ArrayList<ThemeInfo>();
		// Slot 0 always holds the default theme. It starts as the built-in description, and an
		// archive marked as default replaces it.
		themeList.add(Util.getDefaultThemeDescribe());
		Locale locale = this.mContext.getApplicationContext().getResources()
				.getConfiguration().locale;
		// Localized tags are read only when their first attribute equals this language_country
		// form, for example "en_US"; otherwise the field stays unset.
		String language = locale.getLanguage() + "_" + locale.getCountry();
		File themeDir = new File(LauncherApplication.getInstance()
				.getThemeCacheDir());
		String[] fileNameList = themeDir.list();
		File themeOldDir = new File(LauncherApplication.getInstance()
				.getThemeOldCacheDir());
		String[] oldThemeList = themeOldDir.list();
		if (oldThemeList != null && oldThemeList.length > 0)
			fileNameList = fileNameList == null ? oldThemeList : concat(fileNameList, oldThemeList);
		try {
			// The try block wraps the whole loop, so an exception while parsing any archive, such
			// as a non-numeric id or a localized tag with no attribute, ends the scan and returns
			// the themes gathered so far.
			for (String fileName : fileNameList) {
				ThemeInfo info = new ThemeInfo();
				info.path = themeDir.getAbsolutePath() + "/" + fileName;
				File theme = new File(info.path);
				if (!theme.exists()) {
					info.path = themeOldDir.getAbsolutePath() + "/" + fileName;
				}
				Resources res = PackageUtil.getUninstalledApkResources(
						this.mContext.getApplicationContext(), info.path);
				if (res == this.mContext.getApplicationContext().getResources()) {
					continue;
				}
				InputStream in = null;
				try {
					in = res.getAssets().open("theme_description.xml");
				} catch (Exception e) {
					continue;
				}
				info.res = res;
				info.size = Util.formatFileSize(new File(info.path).length());
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					switch (parser.getEventType()) {
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						if (tagName.equals("id")) {
							info.id = Integer.parseInt(parser.nextText());
						} else if (tagName.equals("version")) {
							info.version = parser.nextText();
						} else if (tagName.equals("uiVersion")) {
						} else if (tagName.equals("date")) {
							info.time = parser.nextText();
						} else if (tagName.equals("author")) {
							if (parser.getAttributeValue(0).equals(language)) {
								info.author = parser.nextText();
							}
						} else if (tagName.equals("title")) {
							if (parser.getAttributeValue(0).equals(language)) {
								info.title = parser.nextText();
							}
						} else if (tagName.equals("description")) {
							if (parser.getAttributeValue(0).equals(language)) {
								info.describe = parser.nextText();
							}
						} else if (tagName.equals("cover")) {
							String cover = parser.nextText();
							// The extension is dropped before the resource lookup; for example,
							// "cover.png" becomes "cover". The cover id is recorded both as the
							// cover and as the first image id.
							info.cover = cover.substring(0,
									cover.lastIndexOf("."));
							int resId = PackageUtil.getResId(
									this.mContext.getApplicationContext(),
									info.path, this.mContext
											.getApplicationInfo().dataDir,
									info.cover, "drawable");
							info.coverId = resId;
							info.imageUrlId.add(resId);
						} else if (tagName.equals("image")) {
							String image = parser.nextText();
							image = image.substring(0, image.lastIndexOf("."));
							info.imageUrl.add(image);
							int resId = PackageUtil.getResId(
									this.mContext.getApplicationContext(),
									info.path, this.mContext
											.getApplicationInfo().dataDir,
									image, "drawable");
							info.imageUrlId.add(resId);
						} else if (tagName.equals("default")) {
							info.isDefault = parser.nextText();
						}
						break;
					}
					parser.next();
				}
				if (info.isDefault != null && "true".equals(info.isDefault)) {
					info.title = this.mContext.getApplicationContext()
							.getResources()
							.getString(R.string.theme_default_name);
					themeList.set(0, info);
				}
				if (in != null) {
					in.close();
				}
				// Entries are deduplicated by id, and only the first match is checked. When the
				// duplicate is the currently applied path, the earlier entry is removed and this
				// one is appended at the end; otherwise the later archive is dropped. A default
				// archive has just been placed in slot 0, so this check finds it as already
				// present.
				boolean haved = false;
				int deleteindex = -1;
				for (int i = 0; i < themeList.size(); i++) {
					ThemeInfo themeInfo = themeList.get(i);
					if (themeInfo.id == info.id) {
						haved = true;
						if (info.path.equals(cThemePath)) {
							deleteindex = i;
						}
						break;
					}
				}
				if (!haved)
					themeList.add(info);
				if (deleteindex != -1) {
					themeList.remove(deleteindex);
					themeList.add(info);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Retitles every entry marked as default, including the built-in description in slot 0,
		// with the launcher's localized default name.
		for (int i = 0; i < themeList.size(); i++) {
			ThemeInfo info = themeList.get(i);
			if (info.isDefault != null && "true".equals(info.isDefault)) {
				info.title = this.mContext.getApplicationContext()
						.getResources()
						.getString(R.string.theme_default_name);

				themeList.set(i, info);
			}
		}
		return themeList;
	}

	/**
	 * Runs only when a theme path is saved and that theme is not the default. The
	 * wallpaper_default drawable is resolved through getDrawable, so the theme's image of that
	 * name is used. A portrait image is stretched to exactly the screen size; for example, 540x960
	 * on a 720x1280 screen is scaled by 1.333 on both axes. A square image takes the landscape
	 * branch.
	 */
	public void setThemeWallpaper(Context context) {
		String cThemePath = SPUtil.getInstant(context).getString(
				ThemeUtil.CURRENT_THEME_PATH, "");
		if (!TextUtils.isEmpty(cThemePath)
				&& !checkIsDefaultTheme(context, cThemePath)) {
			int screenWidth = LauncherAppState.getInstance().getScreenWidth();
			int screenHeight = LauncherAppState.getInstance().getScreenHeight();

			Drawable drawable = this
					.getDrawable(R.drawable.wallpaper_default);
			Bitmap image = BitmapUtil.drawableToBitmap(drawable);
			WallpaperManager mWallpaperManager = WallpaperManager
					.getInstance(context);
			try {
				int wallpaperWidth;
				int wallpaperHeight;
				if (image.getWidth() < image.getHeight()) {
					wallpaperWidth = screenWidth;
					wallpaperHeight = screenHeight;
					float xx = (float) screenWidth / (float) image.getWidth();
					float yy = (float) screenHeight / (float) image.getHeight();
					Matrix m = new Matrix();
					m.postScale(xx, yy);
					image = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
							image.getHeight(), m, true);
				} else {
					// a landscape wallpaper keeps its proportions at the screen's height and
					// scrolls across the pages
					wallpaperWidth = image.getWidth() * screenHeight / image.getHeight();
					wallpaperHeight = screenHeight;
					image = Bitmap.createScaledBitmap(image, wallpaperWidth,
							wallpaperHeight, true);
				}
				// The chosen size is saved in SettingInfo before the wallpaper is set, and the
				// marker is saved only after setBitmap succeeds. On failure the launcher's own
				// default wallpaper resource is applied instead, and the marker is not saved.
				SettingInfo.getInstance(context)
						.setWallpaperWidth(wallpaperWidth);
				SettingInfo.getInstance(context).setWallpaperHeight(
						wallpaperHeight);

				mWallpaperManager.setBitmap(image);
				SPUtil.getInstant(context).save(CURRENT_WALLPAPER, "主题壁纸");
			} catch (Exception e) {
				e.printStackTrace();
				try {
					mWallpaperManager.setResource(R.drawable.wallpaper_default);
				} catch (Exception e1) {
				}
			}

		}
	}

	/**
	 * Unlike getCurrentThemePkg, it answers with the launcher's own package, not an empty string,
	 * when no theme is saved or on error. It does not treat the default theme path specially.
	 */
	public static String getCurrThemePkg(Context context) {
		String s;
		try {
			SPUtil spUtil = SPUtil.getInstant(context);
			String cThemePath = spUtil.getString(ThemeUtil.CURRENT_THEME_PATH,
					"");
			if (TextUtils.isEmpty(cThemePath)) {
				s = context.getPackageName();
			} else {
				s = PackageUtil.getPackageNameFromFile(context,
						cThemePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			s = context.getPackageName();
		}
		return s;
	}

	/**
	 * 检测是否是默认主题，默认主题标记<default>true</default>
	 * */
	public boolean checkIsDefaultTheme(Context context, String themepath) {
		// Returns false when the archive cannot be loaded, has no description asset, or fails to
		// parse; only a default tag whose text is exactly "true" gives true.
		try {
			ThemeInfo info = new ThemeInfo();
			info.path = themepath;
			info.isDefault = "false";
			Resources res = PackageUtil.getUninstalledApkResources(context,
					info.path);
			if (res == context.getResources()) {
				return false;
			}
			InputStream in = null;
			try {
				in = res.getAssets().open("theme_description.xml");
			} catch (Exception e) {
				return false;
			}
			info.res = res;
			info.size = Util.formatFileSize(new File(info.path).length());
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if (tagName.equals("default")) {
						info.isDefault = parser.nextText();
					}
					break;
				}
				parser.next();
			}
			if (in != null) {
				in.close();
			}
			if (info.isDefault != null && info.isDefault.equals("true")) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
