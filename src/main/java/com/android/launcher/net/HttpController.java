/*
 * Builds request URLs for the launcher's web services and fetches them through one shared
 * MyHttpClient. JSON replies are parsed into beans: wallpaper categories and lists, folder app
 * recommendations, theme lists and pages of search apps, with apps already installed filtered out.
 * Files are downloaded through HttpDownloader: an archive unpacked only after its entry paths are
 * checked, thumbnails saved into the image cache, and download tasks handed back to the caller.
 * The public fetch methods run on the caller's thread, while the private execute helper hands work
 * to a one-thread pool. Failures are logged and come back as null or false.
 */
package com.android.launcher.net;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.launcher.LauncherApplication;
import com.android.launcher.bean.LocalWallpaper;
import com.android.launcher.bean.NetApp;
import com.android.launcher.bean.OnLineWallpaper;
import com.android.launcher.bean.OnLineWallpaperType;
import com.android.launcher.bean.SearchApp;
import com.android.launcher.bean.SearchAppData;
import com.android.launcher.bean.ThemeInfo;
import com.android.launcher.download.DownloadTask;
import com.android.launcher.download.HttpDownloader;
import com.android.launcher.log.Log;
import com.android.launcher.util.Const;
import com.android.launcher.util.JsonParseUtil;
import com.android.launcher.util.MD5Util;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.Util;
import com.android.launcher.util.shell.ShellUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpController {

	private static String TAG = "HttpController";
	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static HttpController mInstance;

	public static HttpController getInstance() {
		if (mInstance == null) {
			mInstance = new HttpController();
		}
		return mInstance;
	}

	/**
	 * Maps a task key to the Future of the latest job submitted under that key, so execute can
	 * cancel the job it replaces.
	 */
	private ConcurrentHashMap<String, Future<?>> mTasks;
	/**
	 * Used as a set of listeners: the value is always this controller and only the keys matter.
	 */
	private ConcurrentHashMap<HttpListener, Object> mListenersMap;
	/**
	 * One client shared by every GET request and every HttpDownloader built here.
	 */
	private MyHttpClient mHttpClient;

	/** running thread */
	private ExecutorService mThreadPool;

	private HttpController() {
		mTasks = new ConcurrentHashMap<String, Future<?>>();
		mListenersMap = new ConcurrentHashMap<HttpController.HttpListener, Object>();
		mHttpClient = new MyHttpClient();
		// A single worker thread, so submitted tasks run one at a time in the order they were
		// submitted.
		mThreadPool = Executors.newFixedThreadPool(1);
	}

	public void addListener(HttpListener listener) {
		// Adding the same listener again overwrites its entry, so duplicates collapse into one.
		mListenersMap.put(listener, this);
	}

	public void removeListener(HttpListener listener) {
		mListenersMap.remove(listener);
	}


	/**
	 * Appends device and app facts as query parameters: channel, locale, URL-encoded model name,
	 * resolution as width*height (for example 1080*1920), app and SDK versions, runtime in days,
	 * network state and root status.
	 */
	private String getApiUrl() {
		Context cxt = LauncherApplication.getInstance();
		DisplayMetrics dm = cxt.getResources().getDisplayMetrics();
		// Adds the stored runtime count to milliseconds since boot and divides down to whole days;
		// for example 172,800,000 ms gives 2.
		long runtime = (SettingInfo.getInstance(cxt).getRuntimeCount() + SystemClock.elapsedRealtime()) / 24 / 60 / 60 / 1000;
		StringBuilder builder = new StringBuilder();
		builder.append("http://api.launcher-service.example/desktop/");
		builder.append("?channel=").append(Util.getChannel(cxt));
		builder.append("&language=").append(Locale.getDefault().toString());
		builder.append("&model=").append(URLEncoder.encode(Util.getDeviceName()));
		builder.append("&resolution=").append(dm.widthPixels + "*" + dm.heightPixels);
		builder.append("&appversion=").append(Util.getAppVersionCode(cxt));
		builder.append("&sdk=").append(Util.getSdkVersionCode());
		builder.append("&runtime=").append(runtime);
		builder.append("&network=").append(NetworkStatus.getInstance().getNetWorkState());
		builder.append("&su=").append(ShellUtils.hasRooted());
		builder.append("&m=").append("");
		return builder.toString();
	}


	private void execute(Runnable task) {
		// A task with no key is not stored in mTasks, so it can't be cancelled or replaced later.
		execute(null, task);
	}

	/**
	 * 使用ThreadPoolExecutor执行任务
	 *
	 * @param key
	 * @param task
	 */
	private void execute(String key, Runnable task) {
		try {
			if (mThreadPool != null) {
				Future<?> future = mThreadPool.submit(task);
				// When the key is already in use, the earlier Future is cancelled (interrupting it
				// if it is running) before the new one takes its place. Entries stay in the map
				// after their tasks finish.
				if (!TextUtils.isEmpty(key)) {
					if (mTasks.containsKey(key)) {
						mTasks.get(key).cancel(true);
					}
					mTasks.put(key, future);
				}
			}
		} catch (Exception e) {
			// A rejected or failed submit is only logged; the task is dropped.
			Log.w(TAG, "execute", e);
		}
	}


	/**
	 * Sends the bytes from offset to the end as an octet-stream body. For example, 100 bytes with
	 * offset 10 gives a Content-length of 90. Returns the body only on HTTP 200, and null
	 * otherwise or on any exception.
	 */
	private String doPost(String url, byte[] data, int offset) {
		try {
			URL sUrl = new URL(url);
			HttpURLConnection httpConn = (HttpURLConnection) sUrl.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-length", String.valueOf(data.length - offset));

			httpConn.setRequestProperty("Content-Type", "application/octet-stream");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("Charset", "UTF-8");
			OutputStream outStream = httpConn.getOutputStream();
			outStream.write(data, offset, data.length - offset);
			outStream.close();
			int responsecode = httpConn.getResponseCode();
			if (200 == responsecode) {
				StringBuffer sb = new StringBuffer();
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
				String line = null;
				// readLine strips line breaks, so a multi-line response comes back joined into one
				// line.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				String result = sb.toString();
				Log.i(TAG, "doPost......result=" + result.toString());
				return result;
			}
		} catch (Exception e) {
			Log.w(TAG, "doPost", e);
		}
		return null;
	}

	/**
	 * 获取壁纸
	 *
	 * @param context
	 *            用于读取屏幕的参数
	 * @param id
	 *            壁纸分类的id
	 * @param type
	 *            壁纸的种类
	 * @return 壁纸请求的URL
	 */
	public String getWallpaperUrl(Context context, String id, String type) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		// Screens wider than 720 are clamped to 720x1280 whatever their height. For example,
		// 1080x1920 gives pvsize 720x1280 and dlsize 1440x1280, and 480x800 gives 480x800 and
		// 960x800.
		if (w > 720) {
			w = 720;
			h = 1280;
		}
		String pvsize = w + "x" + h;
		String tmsize = "300x225";
		String dlsize = w * 2 + "x" + h;

		StringBuilder mUrl = new StringBuilder();
		// The page size of 18 and the 300x225 thumbnail size are fixed; only the category id, type
		// and the two screen-derived sizes vary.
		mUrl.append("http://res.wallpaper.example/ors/img").append("?id=").append(id).append("&type=").append(type)
				.append("&spos=p_spos&count=18").append("&pvsize=").append(pvsize).append("&tmsize=").append(tmsize)
				.append("&dlsize=").append(dlsize);
		return mUrl.toString();
	}

	/**
	 * 下载压缩包到本地并解压缩
	 *
	 * @return 是否解压成功
	 */
	public boolean downloadRich(String url) {
		boolean result = false;
		FileOutputStream fos = null;
		File zipFile = null;
		try {
			if (url == null || url.length() == 0) {
				return false;
			}
			Context context = LauncherApplication.getInstance().getApplicationContext();
			Log.d(TAG, "downloadRich url=" + url);
			zipFile = context.getFileStreamPath("rich.zip");
			// Removes any archive left over from an earlier run before the new download is
			// written.
			Util.deleteFile(zipFile);
			fos = context.openFileOutput("rich.zip", Context.MODE_PRIVATE);
			HttpDownloader downloader = new HttpDownloader(mHttpClient, mHttpClient.createHttpGet(url));
			downloader.download(fos, 0);
			// The archive sits in the app's private files directory and is unpacked into a sibling
			// folder named rich.
			String richDir = zipFile.getParent() + File.separator + "rich";
			// Unpacks only when every entry resolves inside the target folder; otherwise the
			// result stays false.
			if (entriesStayInside(zipFile, richDir)) {
				result = Util.upZipFile(zipFile, richDir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				// The archive is deleted after the stream is closed, whether unpacking worked, was
				// refused or threw.
				Util.deleteFile(zipFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Resolves each entry name against the canonical target folder, so ".." parts and symlinks are
	 * settled before comparing. For example, with base /files/rich, "img/a.png" gives
	 * /files/rich/img/a.png and passes, while "../x" gives /files/x and fails. An archive with no
	 * entries passes.
	 */
	private static boolean entriesStayInside(File zipFile, String targetDir) throws IOException {
		File base = new File(targetDir).getCanonicalFile();
		// Adding the trailing separator keeps a sibling folder such as /files/richer from passing
		// the prefix test.
		String basePath = base.getPath() + File.separator;
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				File out = new File(base, entries.nextElement().getName()).getCanonicalFile();
				if (!out.equals(base) && !out.getPath().startsWith(basePath)) {
					return false;
				}
			}
		} finally {
			// Closes the archive even when the loop returns early.
			zip.close();
		}
		return true;
	}

	/**
	 * 下载缩略图到本地
	 *
	 * @return 是否下载成功
	 */
	public boolean downloadThumbnail(String downloadUrl) {
		// Returns false right away when offline or when the URL is null or empty, without touching
		// the cache.
		if (!NetworkStatus.getInstance().isConnected() || downloadUrl == null || downloadUrl.length() == 0) {
			return false;
		}
		Log.d(TAG, "downloadThumbnail:downloadUrl = " + downloadUrl);
		// 当数据读取失败的时候，尝试三次
		for (int i = 0; i < 3; i++) {
			File thumbnailFile = null;
			FileOutputStream fos = null;
			try {
				String dir = LauncherApplication.getInstance().getImageCacheDir();
				// The cache file is named by the MD5 of the unescaped URL, so the same URL always
				// maps to the same file.
				String filePath = dir + File.separator + MD5Util.getMD5(downloadUrl);
				File FILE = new File(dir);
				if (!FILE.exists()) {
					FILE.mkdirs();
				}
				thumbnailFile = new File(filePath);
				Util.deleteFile(thumbnailFile);
				// "%" must be escaped before spaces; the other order would turn the "%20" just
				// inserted into "%2520". For example, "a b%c" becomes "a%20b%25c".
				String tempDownloadUrl = downloadUrl.replaceAll("%", "%25").replaceAll(" ", "%20");
				fos = new FileOutputStream(thumbnailFile);
				HttpDownloader downloader = new HttpDownloader(mHttpClient, mHttpClient.createHttpGet(tempDownloadUrl));
				downloader.download(fos, 0);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				// Removes the partly written file so a truncated image does not stay in the cache.
				Util.deleteFile(thumbnailFile);
				// A busy-device error on opening the file marks the SD card unavailable; the loop
				// still goes on to its remaining attempts.
				if ((e instanceof FileNotFoundException)
						&& (e.getMessage().contains("open failed: EBUSY (Device or resource busy)"))) {
					LauncherApplication.getInstance().setSdcardAvailable(false);
				}
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	/**
	 * Only builds the downloader; starting it is up to the caller. Returns null if building it
	 * throws. The URL is escaped the same way as for thumbnails.
	 */
	public HttpDownloader downloadFile(DownloadTask task, String url, HttpDownloader.DownloadListener listener) {
        HttpDownloader downloader = null;
        try {
			Log.d(TAG, "downloadFile downloadUrl = " + url);
			url = url.replaceAll("%","%25").replaceAll(" ","%20");
			downloader = new HttpDownloader(task, mHttpClient, mHttpClient.createHttpGet(url), listener);
        } catch (Exception e) {
        	e.printStackTrace();
		}
        return downloader;
    }
	
	/**
	 * Values returned by HttpListener.getListenerType.
	 */
	public static class ListenerType{
		public static final int DEFAULT = 0;
		public static final int AUTOUPDATE = 1;
	}
	
	/**
	 * Gives no-op or DEFAULT answers, so subclasses override only the callbacks they need.
	 */
	public static abstract class HttpListener{
		public void getWallpaperTestCallBack(List< LocalWallpaper> listDownload){
		};
		
		public int getListenerType(){
			return ListenerType.DEFAULT;
		}
	}

	/**
	 * 获取桌面文件夹推荐应用信息
	 * 
	 * @param context
	 * @return
	 */
	public HashMap<Long, ArrayList<NetApp>> getFolderAppList(Context context, boolean saveCache) {
		try {
			// The google channel gets no recommendations and always receives null.
			if ("google".equals(Util.getChannel(context))) {
				return null;
			}
			StringBuilder builder = new StringBuilder();
			builder.append("http://www.launcher-service.example/launcher/folder_apps.php");
			builder.append("?channel=").append(Util.getChannel(context));
			// Here the raw runtime count is sent, while getApiUrl converts it to days.
			long runtime = SettingInfo.getInstance(context).getRuntimeCount();
			builder.append("&runtime=").append(runtime);
			builder.append("version=").append(Util.getAppVersionCode(context));
			String url = builder.toString();
			String result = mHttpClient.doGet(url);
			Log.i(TAG, "getFolderAppList result=" + result);
			// A reply that is not a JSON object makes this throw, and the catch below turns that
			// into null; a status other than 1 also gives null.
			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj == null || JsonParseUtil.getInt(jsonObj, "status") != 1) {
				return null;
			} else {
				HashMap<Long, ArrayList<NetApp>> recommendMap = new HashMap<Long, ArrayList<NetApp>>();
				ArrayList<NetApp> tempAppList = null;
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				NetApp info = null;
				for (int i = 0; i < jsonArray.length(); i++) {
					info = NetApp.parse(jsonArray.getString(i));
					if (info == null) {
						continue;
					}
					// Each folder id seen gets a list, even if every app in it turns out to be
					// installed, so a folder can map to an empty list.
					if (!recommendMap.containsKey(info.folderId)) {
						recommendMap.put(info.folderId, new ArrayList<NetApp>());
					}
					tempAppList = recommendMap.get(info.folderId);
					if (tempAppList == null) {
						continue;
					}
					// Only apps not yet installed on the device are kept as recommendations.
					if (!PackageUtil.isInstalledApk(context, info.packName)) {
						tempAppList.add(info);
					}
				}

				return recommendMap;
			}
		} catch (Exception e) {
			Log.w(TAG, "getFolderAppList", e);
		}

		return null;
	}

	public HashMap<Long, ArrayList<NetApp>> getFolderRecommendAppList(Context cxt) {
		// Returns null unconditionally, so callers must handle a null result.
		return null;
	}

	/**
	 * 应用推荐接口：检测是否安装
	 * 
	 * @return
	 */
	public ArrayList<NetApp> checkAppInfo(Context cxt) {
		// Returns null unconditionally.
		return null;
	}

	public NetApp checkInstallAppInfo(Context cxt, String pkgName) {
		// Returns null unconditionally.
		return null;
	}
	
	/**
	 * 百度热词搜索Key
	 * @return
	 */
	public String getSearchHotKey() {
		// Returns the raw response body without parsing it, or null when the request fails.
		String result = null;
		try {
			String url = Const.URL_BAIDU_HOT_KEY;
			result = mHttpClient.doGet(url);
		} catch (Exception e) {
			Log.w(TAG, "getSearchHotKey", e);
		}
		return result;
	}
	
	/**
	 * 壁纸分类信息接口
	 * @param context
	 * @return
	 */
	public ArrayList<OnLineWallpaperType> getWallpaperType(Context context) {
		try {
			String url = "http://res.wallpaper.example/ors/imgcls";
			String result;
			// Locales whose string contains "zh" (such as "zh_CN") fetch the categories online;
			// any other locale (such as "en_US") reads the bundled asset, which is parsed the same
			// way.
			if (Locale.getDefault().toString().toLowerCase().contains("zh")) {//中文 
				result = mHttpClient.doGet(url);
			}else{
				result = Util.getAssetsString(context, "wallpaper_classify_english");
            }
			JSONObject jsonObj = new JSONObject(result);
			if (jsonObj != null) {
				ArrayList<OnLineWallpaperType> typeList = new ArrayList<OnLineWallpaperType>();
				OnLineWallpaperType info;
				// Both sources must hold an "imgcls" array; each element's string is parsed into
				// one category bean.
				JSONArray jsonArray = jsonObj.getJSONArray("imgcls");
				int ix, size = jsonArray.length();
				for (ix = 0; ix < size; ix++) {
					info = new OnLineWallpaperType();
					info.parse(jsonArray.getString(ix));
					typeList.add(info);
				}
				return typeList;
				
			}
		} catch (Exception e) {
			Log.w(TAG, "getFolderAppList", e);
		}
		return null;
	}
	
	/**
	 * 获取对应分类里的壁纸
	 * @param url
	 * @return
	 */
	public ArrayList<OnLineWallpaper> getWallpaper(String url) {
		try {
			// Expects an "imglist" array in the reply; a failed request or any other shape leads
			// to null through the catch.
			JSONObject json = new JSONObject(mHttpClient.doGet(url));
			if (json != null) {
				ArrayList<OnLineWallpaper> wallpaperList = new ArrayList<OnLineWallpaper>();
				OnLineWallpaper info;
				JSONArray jsonArray = json.getJSONArray("imglist");
				int ix, size = jsonArray.length();
				for (ix = 0; ix < size; ix++) {
					info = new OnLineWallpaper();
					info.parse(jsonArray.getString(ix));
					wallpaperList.add(info);
				}
				return wallpaperList;
			}
		} catch (Exception e) {
			Log.w(TAG, "getFolderAppList", e);
		}
		return null;
	}

	public List<ThemeInfo> getSubjectMall(int runtimeCount) {
		try {
			// The reply must be a top-level JSON array; the runtime value is sent as given.
			return ThemeInfo.parseJSON(new JSONArray(mHttpClient.doGet("http://theme.launcher-service.example/theme_list.php?runtime=" + runtimeCount)));
		} catch (Exception e) {
			Log.w(TAG, "getSubjectMall", e);
		}
		return null;
	}

	/** True when the shop holds more themes than the count of the last check; the new count is kept. */
	public boolean checkHaveNewTheme(Context cxt, int second) {
		// The stored runtime in milliseconds is converted to whole days before the request; for
		// example 259,200,000 gives 3.
		List<ThemeInfo> themes = getSubjectMall((int) (SettingInfo.getInstance(cxt).getRuntimeCount() / 24 / 60 / 60 / 1000));
		if (themes == null) {
			// A failed fetch keeps the stored time and count unchanged, so the next check still
			// compares against the old count.
			return false;
		}
		SettingInfo.getInstance(cxt).setLastCheckThemeNew(System.currentTimeMillis());
		SettingInfo.getInstance(cxt).setLastThemeCount(themes.size());
		return themes.size() > second;
	}
	
	/**
	 * Fetches one page of search apps and removes those already installed. When any were removed,
	 * it fetches up to three following pages to fill the gap. For example, a page of 10 with 3
	 * installed sets the gap to 3, and later pages add up to 3 new, uninstalled apps.
	 */
	public SearchAppData getSearchAppDataUse(Context mcontext, int pageNum) {
        //google渠道不显示搜索插件
        if("google".equals(Util.getChannel(mcontext))){
            return null;
        }
        SearchAppData searchData = null;
        String baseUrl = "http://www.launcher-service.example/launcher/search_apps.php";
        baseUrl +=
                "?channel=" + Util.getChannel(mcontext);
        long runtime = SettingInfo.getInstance(mcontext).getRuntimeCount();
        baseUrl += "&runtime=" + runtime;
        baseUrl += "version=" + Util.getAppVersionCode(mcontext);
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("&page=").append(pageNum);
        String url = sb.toString();
        try {
            String result = mHttpClient.doGet(url);
            JSONObject jsonObj = new JSONObject(result);
            // A status other than "1" leaves searchData null, and that null is returned.
            if (jsonObj == null
                    || !JsonParseUtil.getString(jsonObj, "status").equals("1")) {
               
            }else {
            	searchData = new SearchAppData();
            	searchData.type = 11;
            	searchData.parseJson(jsonObj);
            }
            
            // A null, missing or empty list is returned as it stands, with no refilling.
            if(searchData == null || searchData.searchAppList == null || searchData.searchAppList.size() <= 0){
                return  searchData;
            }
            
            boolean hasInstall = false;
            int more = 0;
            // Holds the list size before filtering, so the later difference counts how many apps
            // were removed.
            int needLoadNumber = searchData.searchAppList.size();
            Iterator<SearchApp> iter = searchData.searchAppList.iterator();

            while (iter.hasNext()) {
                SearchApp mSearchApp = iter.next();
                if(PackageUtil.isInstalledApk(LauncherApplication.getInstance(), mSearchApp.pkgname)){
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    iter.remove();
                    hasInstall=true;
                }
            }
            
                
            more = needLoadNumber - searchData.searchAppList.size();
            
            if(hasInstall){  //如果过滤掉了已经安装的app
                boolean getmore =  true;
                int i =0;
                while(getmore){
                	pageNum++;
                	sb = new StringBuilder();
                	sb.append(baseUrl);
                	sb.append("&page=").append(pageNum);
                	url = sb.toString();
                	result = mHttpClient.doGet(url);
                    JSONObject tempJsonObj = new JSONObject(result);
                    SearchAppData tempSearchAppData = null;
                    if (tempJsonObj != null
                            && JsonParseUtil.getString(tempJsonObj, "status").equals("1")) {
                    	tempSearchAppData = new SearchAppData();
                    	tempSearchAppData.type = 11;
                    	tempSearchAppData.parseJson(tempJsonObj);
                    } 
                    if( tempSearchAppData == null 
                            ||tempSearchAppData.searchAppList ==null
                            || tempSearchAppData.searchAppList.size() <= 0 ){
                        
                    }else {

                        for(SearchApp mSearchApp : tempSearchAppData.searchAppList ){
                            if(!PackageUtil.isInstalledApk(LauncherApplication.getInstance(), mSearchApp.pkgname)
                                    && !searchData.searchAppList.contains(mSearchApp) ){
                                searchData.searchAppList.add(mSearchApp);
                                more--;
                                // Stops taking apps from this page once the gap is filled.
                                if(more==0){
                                    break;
                                }
                            }
                            
                        }
                    }
                    if(more == 0){
                        getmore = false;
                    }
                    i++;
                    // After the third extra page the loop ends even if the gap is not filled, so
                    // the result can be shorter than the original page.
                    if(i >2){
                        getmore = false;
                    }
                }
              
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	// Any exception, including one while fetching an extra page, discards the apps already
        	// gathered and returns null.
        	searchData = null;
        }
        
        return searchData;

    }

}
