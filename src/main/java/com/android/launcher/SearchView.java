/*
 * Implements a launcher search panel: each edit of the query starts three worker threads
 * (contacts, installed apps, and one that merges a supplied app list). Their results come back
 * through mHandler on the main thread into the shared group list and info map, which feed an
 * expandable list adapter. When the query is empty, a prompt area shows a vertical body of
 * SearchAppView sections. These sections are history apps and network recommendations, loaded by
 * AsyncTasks on one single-thread executor, and they can be reordered by long-press drag or swiped
 * away sideways. A theme broadcast re-applies drawables and colours, and a contacts observer
 * rebuilds the cached contact list.
 */
package com.android.launcher;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher.bean.AppInfo;
import com.android.launcher.bean.FolderInfo;
import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.SearchApp;
import com.android.launcher.bean.SearchAppData;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.db.AssetsDatabaseManager;
import com.android.launcher.db.DatabaseDAO;
import com.android.launcher.download.DownloadUtil;
import com.android.launcher.imagecache.FileIconHelper;
import com.android.launcher.log.StatisticsUtil;
import com.android.launcher.manager.WidgetNotificationManager;
import com.android.launcher.net.HttpController;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.util.Const;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.SPUtil;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.TaskManager;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.Util;
import com.android.launcher.view.AppView;
import com.android.launcher.view.ObservableScrollView;
import com.android.launcher.view.SearchAppView;
import com.obvivio.launcher.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sourceforge.pinyin4j.BadHanyuPinyinOutputFormatCombination;
import net.sourceforge.pinyin4j.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * The view listens to its own buttons, the query field's keys, touches and the body's scroll
 * position. All UI state is held in the fields below.
 */
public class SearchView extends FrameLayout implements View.OnClickListener,View.OnKeyListener,View.OnTouchListener,ObservableScrollView.ScrollViewListener{

	private final static String TAG = "SearchView";
	private FrameLayout edLayout;
	private EditText etKeyword;
	private ExpandableListView appList;
	private View mSearchLayout;
	private Launcher mLauncher;
	private int screenWidth;
	private int screenHeight;
	private int statusBarHeight;
	/**
	 * Set by collideCheck to the hovered section's height minus 20 px. The dragged image must
	 * overlap that section by more than this before the two swap.
	 */
	private int compareHeight;//阀值
	private Button clearBtn,searchBtn;
	private float mTouchStartY;
	/**
	 * Lazily filled cache of phone and SIM contacts. It is replaced as a whole by the contacts
	 * observer, and searchContact reloads it whenever it is null or empty.
	 */
	private List<PInfo> contactList;
	private SearchContactTask contactTask;
	/**
	 * Snapshot of the model's app list with the launcher's own entry removed. It is filled by
	 * initInstallApp or lazily by getInstalledApps.
	 */
	private List<AppInfo> packs;
	private ThemeUtil themeUtil;
	private SearchTask updateTextTask;
	private SearchNetTask searchNetTask;
	/**
	 * Group titles, in display order. A group's index here is its position in the expandable list,
	 * so the web-search row added first always sits at position 0.
	 */
	private List<String> group = new ArrayList<String>();  
	/**
	 * Child rows keyed by group title. The web-search title never gets an entry, which is why that
	 * group shows no children.
	 */
	HashMap<String,ArrayList<PInfo>> info = new HashMap<String,ArrayList<PInfo>>();  
    private AppListAdapter appListAdapter;
    private TextView loading;
    private boolean onGoing = false;
    /**
     * Last trimmed, lower-cased query. afterTextChanged compares against it so that edits giving
     * the same normalised text, such as adding a trailing space, do not restart the searches.
     */
    private String searchContent = "";
    /**
     * One worker thread for both section loaders, so a history load and a recommendation load
     * never run at the same time and finish in submission order.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private FrameLayout mPromptLayout;// 提示
    SQLiteDatabase sqliteDB;
    DatabaseDAO dao;
	/**
	 * 主题更新广播
	 */
	private UpdateThemeBroadcast receiver;
    
    /**
     * Main-thread handler. It receives the posted search results, the long-press runnable and the
     * auto-scroll runnables. When it gets a message, a non-empty searchContent rebuilds the groups
     * and restarts all three tasks; an empty one hides the result list and the clear button.
     */
    private Handler mHandler = new Handler(){public void handleMessage(Message msg) {
    	if (!"".equals(searchContent)) {
			clearBtn.setVisibility(View.VISIBLE);
			group = new ArrayList<String>();
			group.add(getResources().getString(R.string.search_in_web));
			info = new HashMap<String,ArrayList<PInfo>>();
			if (appListAdapter != null) {
				appListAdapter.clear();
				group.add(getResources().getString(R.string.search_in_web));
				
			}
			if (contactTask != null) {
				Util.cancelThread(contactTask);
				contactTask.cancel();
			}
			if (updateTextTask != null) {
				Util.cancelThread(updateTextTask);
				updateTextTask.cancel();
			}
			if (searchNetTask != null) {
				Util.cancelThread(searchNetTask);
				searchNetTask.cancel();
			}
			// The tasks are built and started on a separate short-lived thread, so their fields
			// are assigned off the main thread. Each task later checks its own cancel flag on the
			// main thread before publishing.
			new Thread(){
					public void run() {
					contactTask = new SearchContactTask(searchContent);
					contactTask.start();
					updateTextTask = new SearchTask(searchContent);
					updateTextTask.start();
					searchNetTask = new SearchNetTask(searchContent,null);
					searchNetTask.start();
				}
			}.start();
		}else {
			if (appList != null) {
				appList.setVisibility(View.INVISIBLE);
				mSearchLayout.findViewById(R.id.clear).setVisibility(View.INVISIBLE);
			}
		}
	};
	};  
	
	/**
	 * Long-press action, posted 500 ms after ACTION_DOWN on the body. A move of more than 10 px
	 * removes it first. It snapshots the pressed section into a bitmap, shows that bitmap as a
	 * floating drag image and hides the real section, with isMove switching the move handler to
	 * drag mode.
	 */
	private  Runnable longRunnable = new Runnable() {
		@Override
		public void run() {
			if (downBodyItemView == null) {
				return;
			}
			isMove = true;
			// The old cache is destroyed before it is re-enabled, so the bitmap reflects the
			// section's current look rather than a stale snapshot.
			downBodyItemView.destroyDrawingCache();
			downBodyItemView.setDrawingCacheEnabled(true);  
            Bitmap dragBitmap = Bitmap.createBitmap(downBodyItemView.getDrawingCache());  
            
            startDrag(dragBitmap);
            downBodyItemView.setVisibility(View.INVISIBLE);
		}
	};
	/**
	 * Auto-scroll used while the drag image touches the bottom edge. Every 100 ms it moves the
	 * body 30 px further down and re-runs collision checks against the newly exposed sections. It
	 * reposts itself until ACTION_UP, ACTION_CANCEL or the image leaving the edge zone removes it.
	 */
	private  Runnable scrollDownRunnanle = new Runnable() {
		@Override
		public void run() {
			collideCheck();
			scrollOffsetY += 30;
			layoutScroll.scrollTo(0, scrollOffsetY);
			mHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Same loop as above in the upward direction, 30 px every 100 ms, started when the image
	 * reaches the top of the body under the search bar.
	 */
	private  Runnable scrollUpRunnanle = new Runnable() {
		@Override
		public void run() {
			collideCheck();
			scrollOffsetY -= 30;
			layoutScroll.scrollTo(0, scrollOffsetY);
			mHandler.postDelayed(this, 100);
		}
	};

	private SearchLoadAppsUse appUseTask;
	private SearchHistoryApps historyAppTask;

	/**
	 * Page number passed to both section loaders; nothing shown here changes it from 1.
	 */
	private int pageAppUseId = 1;
	private FrameLayout layout_historyusebody;
	private FrameLayout layout_appusebody;
	/**
	 * Scratch list of the child app views gathered from every SearchAppView section, used for
	 * hit-testing and refreshing. It is rebuilt on each use.
	 */
	private ArrayList<View> listView = new ArrayList<View>();
	/**
	 * Sections in the same order as layout_body's children. collideCheck and the drag/swipe code
	 * rely on an index here matching the child index in layout_body, so both must always be edited
	 * together.
	 */
	private ArrayList<View> listBodyView = new ArrayList<View>();
	private boolean isScroll = false;
	private int startDownX;
	private int startDownRawX;
	private int startDownRawY;
	private int scrollX;
	private FrameLayout downBodyItemView;
	private LinearLayout layout_body;
	private View downView;
	private long downTime;
	/**
	 * Reused buffer for getLocationOnScreen results in collideCheck.
	 */
	private int[] viewLocation = new int[2];
	/**
	 * Size and position record of the drag image, in screen pixels. It is only read and written by
	 * this class and passed to the popup's update call; it is never added to a WindowManager.
	 */
	private WindowManager.LayoutParams windowParams = null;
	private View dragImageView = null;
	/**
	 * A 400×200 snapshot gives a 360×180 drag image.
	 */
	private double dragScale = 0.9; // 拖拽item放大倍数  
	private boolean isScrollSwitch = false;

	private View mBackground;
	private View tagView = null;
	private int wmBottom;
	private int tagViewBottom;
	private int tagIndex;
	private ValueAnimator vaSwitch;
	private boolean isUpSwitch;
	private boolean isAnimalStart;
	private ObservableScrollView layoutScroll;
	int scrollOffsetY = 0;
	/**
	 * Last drag direction: 1 after a downward move, -1 after an upward one. A zero-pixel move
	 * keeps the previous value, and collideCheck only swaps in this direction.
	 */
	private int upOrDown = 0;
	private boolean isDown;
	private boolean isUp;
	/**
	 * True while an edge auto-scroll runnable is posted, so each edge entry posts only one
	 * runnable.
	 */
	private boolean isFirst;
	private SettingInfo mSettingInfo;
	private boolean isMove;
	private boolean isLoaded = false;
	
	/**
	 * The context is cast to Launcher, so inflating this view anywhere else throws
	 * ClassCastException. init must run before loadSearchData, because the latter updates the
	 * loading text built by init.
	 */
	public SearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLauncher = (Launcher) context;
		mSettingInfo = SettingInfo.getInstance(mLauncher);
		init();
		loadSearchData();
	}
	public SearchView(Context context) {
		this(context,null);
	}
	
	public SearchView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	/**
	 * Builds the panel. It inflates the layout, wires clicks, keys and text changes, sets up the
	 * result list handlers, adds the blurred background behind the layout, then applies the theme
	 * and registers the theme receiver.
	 */
	private void init() {
		// Makes one throwaway Pinyin conversion on a TaskManager thread; its result is discarded.
		TaskManager.getInstance().execRunnable(new Runnable() {
			public void run() {
				PinyinHelper.toHanyuPinyinStringArray(mLauncher, 's');
			}
		});
		screenWidth = mLauncher.getResources().getDisplayMetrics().widthPixels;
		screenHeight = mLauncher.getResources().getDisplayMetrics().heightPixels;
		statusBarHeight = Util.getStatusBarHeight(mLauncher);
		scroller = new Scroller(mLauncher);
		
		themeUtil = ThemeUtil.getInstant(getContext());
		
		// Inflated without a parent; its full-size layout params are supplied later, when it is
		// added to this frame.
		mSearchLayout =LayoutInflater.from(getContext()).inflate(R.layout.layout_view_search, null);
		edLayout = (FrameLayout)mSearchLayout.findViewById(R.id.ed_layout);
		mSearchLayout.findViewById(R.id.clear).setVisibility(View.VISIBLE);
	    clearBtn = (Button)mSearchLayout.findViewById(R.id.clear);
	    searchBtn = (Button) mSearchLayout.findViewById(R.id.button);
	    searchBtn.setOnClickListener(this);
	    mSearchLayout.findViewById(R.id.parent).setOnClickListener(this);
	    mSearchLayout.findViewById(R.id.clear).setOnClickListener(this);
	    mPromptLayout = (FrameLayout) mSearchLayout.findViewById(R.id.layout_prompt);
	    	    
	    loading = (TextView) mSearchLayout.findViewById(R.id.loading);
	    // The loading label's tag is a Boolean meaning "retry allowed". onClick casts it
	    // unconditionally, so it must always hold a Boolean.
	    loading.setTag(false);
	    loading.setOnClickListener(this);
	    layoutScroll = (ObservableScrollView) mSearchLayout.findViewById(R.id.layout_scroll);
	    layoutScroll.setScrollViewListener(this);
	    // Kept hidden until one of the section loaders returns a non-empty result.
	    layoutScroll.setVisibility(View.GONE);
	    layout_body = (LinearLayout) mSearchLayout.findViewById(R.id.layout_body);
	    layoutBodyTouchEvent();
	    appList = (ExpandableListView)mSearchLayout.findViewById(R.id.appList);
	    etKeyword = (EditText)mSearchLayout.findViewById(R.id.et_content);
	    etKeyword.setOnKeyListener(this);
		etKeyword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Normalises the query and toggles the prompt area: visible only for an empty
				// query. For example, "Dh " after "dh" normalises to the same "dh", so no search
				// is restarted.
				final String inputText = s.toString().trim().toLowerCase(Locale.getDefault());
				if (TextUtils.isEmpty(inputText)) {
					if (mPromptLayout.getVisibility() != View.VISIBLE) {
						mPromptLayout.setVisibility(View.VISIBLE);
					}
				} else {
					if (mPromptLayout.getVisibility() != View.GONE) {
						mPromptLayout.setVisibility(View.GONE);
					}
				}
				if (!searchContent.equals(inputText)) {
					searchContent = inputText;
					if(!TextUtils.isEmpty(inputText)){
						mSearchLayout.findViewById(R.id.clear).setVisibility(View.VISIBLE);
						// Fresh collections are assigned, then the adapter's clear() empties them
						// and the web-search row is added. The visible list therefore restarts
						// with that single row while new results arrive.
						group = new ArrayList<String>();
						info = new HashMap<String,ArrayList<PInfo>>();
						
						if(appListAdapter == null) {    
						     appListAdapter = new AppListAdapter();    
						     appList.setAdapter(appListAdapter);  
						}
						
						if (appListAdapter != null) {
							appListAdapter.clear();    					
							group.add(getResources().getString(R.string.search_in_web));		
							appListAdapter.notifyDataSetChanged();
							appList.setVisibility(View.VISIBLE);
						}
					    
						
						// cancel() only sets each old task's flag. Its search may still finish,
						// but the posted result is dropped on the main thread, so stale results
						// never mix into the new query's groups.
						if (contactTask != null) {
							Util.cancelThread(contactTask);
							contactTask.cancel();
						}
						if (updateTextTask != null) {
							Util.cancelThread(updateTextTask);
							updateTextTask.cancel();
						}
						if (searchNetTask != null) {
							Util.cancelThread(searchNetTask);
							searchNetTask.cancel();
						}
						new Thread(){
								public void run() {
								contactTask = new SearchContactTask(inputText);
								contactTask.start();
								updateTextTask = new SearchTask(inputText);
								updateTextTask.start();
								searchNetTask = new SearchNetTask(inputText,null);
								searchNetTask.start();
								
							}
						}.start();
					}else{
						if (contactTask != null) {
							Util.cancelThread(contactTask);
							contactTask.cancel();
						}
						if (updateTextTask != null) {
							Util.cancelThread(updateTextTask);
							updateTextTask.cancel();
						}
						if (searchNetTask != null) {
							Util.cancelThread(searchNetTask);
							searchNetTask.cancel();
						}
						appList.setVisibility(View.INVISIBLE);
						mSearchLayout.findViewById(R.id.clear).setVisibility(View.INVISIBLE);
					}

				}
			}
		});

		// Tapping the web-search row opens the web search URL with the URL-encoded keyword and
		// logs it. Returning false keeps the list's default expand/collapse behaviour.
		appList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				if(appListAdapter.getGroup(groupPosition).equals(getResources().getString(R.string.search_in_web))){
		    		String strKeyword = etKeyword.getText().toString().trim();	
		    		if(!TextUtils.isEmpty(strKeyword)){
		    			// The one-argument URLEncoder.encode uses the platform default charset.
		    			String url = Const.URL_SEARCH_BAIDU + URLEncoder.encode(strKeyword);
		    			Util.openUrl(mLauncher, url);
		    			StatisticsUtil.getInstance(getContext()).addSearchLog(strKeyword);
		    		}
		    	}
				return false;
			}
		});
		// App rows with a download URL either launch the installed package or start a download;
		// other app rows launch their stored intent. Contact rows dial the number kept in
		// foldername through ACTION_CALL, which needs the CALL_PHONE permission or throws
		// SecurityException.
		appList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
		    	PInfo info =  appListAdapter.getChild(groupPosition, childPosition);  
		    	if(appListAdapter.getGroup(groupPosition).equals(getResources().getString(R.string.search_type_app))){
		    		if(!TextUtils.isEmpty(info.apkurl)){
		    			if (PackageUtil.isInstalledApk(mLauncher, info.pname)) {
		    				PackageUtil.startApp(info.pname);
			    		}else{
			    			WidgetNotificationManager.getInstance();
			    			DownloadUtil.getInstance().downloadUrlWithPkg(mLauncher, 6, info.apkurl,info.pname,info.appname,true);
			    		}
		    		}else{
		    			mLauncher.startActivitySafely(info.intent);
		    		}
		    	}else if(appListAdapter.getGroup(groupPosition).equals(getResources().getString(R.string.search_type_contacts))){
		    		Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + info.foldername));  
		    		   
		    		   getContext().startActivity(dialIntent);    
		    	}
		    	return false;
			}
		});
	    FrameLayout.LayoutParams fl = new  FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    addView(mSearchLayout,fl);
		// Any change to phone data makes the observer reload the whole contact cache. It is
		// registered with getHandler(), which is null before the view is attached.
		getContext().getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, false, new ContactContentObserver(getHandler()));
		ViewTreeObserver vto = mSearchLayout.getViewTreeObserver(); 
    
        // The listener removes itself on the first layout pass and does nothing else.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            public void onGlobalLayout() { 
            	mSearchLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
            }
        });
		// Inserted at index 0, the background view draws beneath the inflated search layout.
		addBluredBackgroundView();
		dismissIme();
		initTheme();
		// register() unregisters first, so the second call from onAttachedToWindow does not leave
		// two receivers.
		register();
	}
	/**
	 * One result record shared by apps and contacts. For contacts, appname is the display name,
	 * foldername the phone number, remark the number's location text, and id the contact id when a
	 * photo exists. For apps, foldername is the containing folder's title and apkurl marks a
	 * downloadable entry.
	 */
	class PInfo {    
		private String appname = "";    
		private String pname = "";    
		private String foldername = ""; 
		private String firstname; 
		private String pinyinname; 
		private String remark;
		private String apkurl;
		private Intent intent;
		private Bitmap icon;
		private long id;
	} 
	

	/**
	 * Applies themed drawables and colours to the search field and buttons. It is run at
	 * construction and again on each theme-update broadcast; the getStyle result is not used.
	 */
	private void initTheme() {
		etKeyword.setCompoundDrawables(getDrawable(R.drawable.ic_search_edit), null, null, null);
		themeUtil.getStyle(R.style.SearchView_TextView_NoContent);
		etKeyword.setHintTextColor(themeUtil.getColor(R.color.search_edit_hint_color));
		etKeyword.setTextColor(themeUtil.getColor(R.color.search_edit_txt_color));
		searchBtn.setTextColor(themeUtil.getColor(R.color.search_cancel_color));
		clearBtn.setBackgroundDrawable(getDrawable(R.drawable.ic_search_edit_clear));
		edLayout.setBackgroundDrawable(getDrawable(R.drawable.search_edit_bg));
	}

	/**
	 * Prefers the theme's drawable and falls back to the app resource. Bounds are set to the
	 * minimum size because setCompoundDrawables draws using the drawable's bounds. If neither
	 * source has the id, the null drawable throws NullPointerException.
	 */
	private Drawable getDrawable(int id) {
		Drawable d = themeUtil.getDrawable(id);
		if (d == null) {
			d = getResources().getDrawable(id);
		}
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		return d;
	}
	
	private void addBluredBackgroundView() {
		mBackground = new View(getContext());
		addView(mBackground, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Opens the number-location database from assets and wraps it in dao, which
	 * searchContactLocation needs before it can run.
	 */
	private void initDB()
	{
		
		sqliteDB =  AssetsDatabaseManager.getAssetsDatabaseManager(getContext()).getDatabase("number_location.db");//获取数据库对象
		dao = new DatabaseDAO(sqliteDB);

	   }
	
	
	/**
	 * Keeps the background fixed on screen while the panel moves. With height 1920 and top 0, an
	 * offset of 1920 gives translation 0 and an offset of 960 shifts it down 960 px.
	 */
	public void setOffsetPixels(int offsetPixels) {
		mBackground.setTranslationY(getHeight() - offsetPixels + getTop());
	}
	
	public void setBlurBackground(Bitmap blurBitmap) {
		mBackground.setBackgroundDrawable(new BitmapDrawable(getResources(), blurBitmap));
	}
	
	/**
	 * Focuses the field, then a Timer with zero delay calls showSoftInput on the timer's own
	 * thread after requestFocus has returned.
	 */
	private void showIme() {
		etKeyword.setFocusable(true);
		etKeyword.setFocusableInTouchMode(true);
		etKeyword.requestFocus();
		Timer timer=new Timer();    
		TimerTask task=new TimerTask(){    
			public void run(){    
				InputMethodManager m = (InputMethodManager)etKeyword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				m.showSoftInput(etKeyword, 0);  
			}};
		timer.schedule(task, 0);   
	}
	
	public void dismissIme() {
		 InputMethodManager imm = (InputMethodManager) etKeyword.getContext().getSystemService(
	                Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(etKeyword.getWindowToken(), 0);
	}
	
	/**
	 * Refreshes recommendations when the stored "search_last_time" is more than 86,400,000 ms (one
	 * day) old; a missing value of 0 always triggers it. With recommendations on, it refreshes the
	 * installed list and download buttons and loads if nothing was loaded yet. With them off, it
	 * strips the body down to the history section only and resets isLoaded, so enabling them later
	 * reloads.
	 */
	public synchronized void show() {
		StatisticsUtil.getInstance(mLauncher).addOpenSearchViewLog();
		//如果超过一天刷新搜索应用
		if (System.currentTimeMillis() - (Long)SPUtil.getInstant(getContext()).get("search_last_time", 0l) > 86400000 ) {
			loadSearchData();
		}
		if(mSettingInfo.getSearchRecommend()){
			initInstallApp();
			refreshSearchAppsView();
			if(!isLoaded) {
				loadSearchData();
			}
		}else{
			listView.clear();
			if(layout_body != null) {
				layout_body.removeAllViews();
				listBodyView.clear();
				if(layout_historyusebody != null) {
					layout_body.addView(layout_historyusebody);
					listBodyView.add(layout_historyusebody);
				}
			}
			removeBodyViews(layout_appusebody);
			layout_appusebody = null;
			isLoaded = false;
		}
	}
	
	private void removeBodyViews(ViewGroup viewGroup) {
		if(viewGroup != null) {
			viewGroup.removeAllViews();
		}
	}
	
	/**
	 * Reloads the app snapshot on a new thread, dropping the first entry whose package is this
	 * launcher's own package.
	 */
	private void initInstallApp() {
		new Thread() {
			public void run() {
				packs = LauncherAppState.getInstance().getModel().getAllAppList().data;
				for (int i = 0; i < packs.size(); i++) {
		    		AppInfo data = packs.get(i);
		    		if (ItemInfo.getPackageName(data.intent).equals(getContext().getPackageName())) {
		    			packs.remove(i);
		    			break;
		    		}
				}
			};
		}.start();
	}
	
	/**
	 * Setting the text to "" fires afterTextChanged, which resets searchContent and hides the
	 * list; the adapter is also cleared directly.
	 */
	public synchronized void hide(){
		dismissIme();
		etKeyword.setText("");
		if (appListAdapter != null) {
			appListAdapter.clear();
		}
		
		if (updateTextTask != null) {
			updateTextTask.cancel();
		}
		if (contactTask != null) {
			contactTask.cancel();
		}
		mPromptLayout.setVisibility(View.VISIBLE);
		listView.clear();
	}
	
	/**
	 * Handler for the clear button: empties the field and results, sets the side button to its
	 * cancel label, and flags all three searches as cancelled.
	 */
	private void clear(){
		appList.setVisibility(View.GONE);
		etKeyword.setText("");
		searchBtn.setText(getResources().getString(R.string.btn_cancel));
		if (appListAdapter != null) {
			appListAdapter.clear();
		}
		if (info != null) {
			info.clear();
		}
		if (updateTextTask != null) {
			updateTextTask.cancel();
		}
		if (searchNetTask != null) {
			searchNetTask.cancel();
		}
		if (contactTask != null) {
			contactTask.cancel();
		}
	}

	/**
	 * The loading label retries only when its tag is true, that is, after a load was skipped for
	 * lack of network; otherwise taps are ignored. A duration of 0 is Toast.LENGTH_SHORT.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading:
			if((Boolean)v.getTag()){
				if(!NetworkStatus.isNetWorking(mLauncher)){
					Toast.makeText(mLauncher, R.string.net_unconnect, 0).show();
				}else{
					loading.setTag(false);
					loading.setText(R.string.on_loading);
					loadSearchData();
				}
			}
			break;
		case R.id.parent:
			hide();
			mLauncher.hideSearchView();
			break;
		case R.id.button:
			hide();
			mLauncher.hideSearchView();
			break;
		case R.id.clear:	
			clear();
			break;
		}
		
	}

	/**
	 * On key-up of Search or Enter, the web search opens directly only when the list holds at most
	 * one group (just the web row). The keyboard is always hidden and the event consumed; key-down
	 * and other keys return false.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (v.getId()) {
		case R.id.et_content:
			if(event.getAction() == KeyEvent.ACTION_UP){
				if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER){
					if(appListAdapter != null && appListAdapter.getGroupCount() <= 1){
						String strKeyword = etKeyword.getText().toString().trim();	
			    		if(!TextUtils.isEmpty(strKeyword)){
			    			String url = Const.URL_SEARCH_BAIDU + URLEncoder.encode(strKeyword);
			    			Util.openUrl(getContext(), url);
			    		}
					}
					dismissIme();
					flag = true;
				}
			}
			break;
		}
		return flag;
	}
	
	/**
	 * Reads the outer group and info fields at each call, so replacing those fields changes the
	 * data without a new adapter, provided notifyDataSetChanged follows.
	 */
	class AppListAdapter extends BaseExpandableListAdapter {  
		public void clear() {
			if (info != null) {
				info.clear();
			}
			if (group != null) {
				group.clear();
			}
			notifyDataSetChanged();
		}
        

		@Override
		public PInfo getChild(int groupPosition, int childPosition) {
			return info.get(group.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Rows are recycled across groups, so each branch below sets every toggled visibility
			// and image again.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_list_item_child, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.name);
			ImageView image = (ImageView) convertView.findViewById(R.id.icon);
			TextView desc = (TextView) convertView.findViewById(R.id.desc);
			ImageView line1 =  (ImageView) convertView.findViewById(R.id.line1);
			ImageView messageImg = (ImageView) convertView.findViewById(R.id.messageImg);
			ImageView phoneImg = (ImageView) convertView.findViewById(R.id.phoneImg);
			ImageView down_btn = (ImageView) convertView.findViewById(R.id.down_btn);
			down_btn.setImageDrawable(getDrawable(R.drawable.btn_search_down));
			phoneImg.setImageDrawable(getDrawable(R.drawable.search_icon_phone));
			messageImg.setImageDrawable(getDrawable(R.drawable.search_icon_message));
			line1.setImageDrawable(getDrawable(R.drawable.search_line));
		
			final PInfo sInfo =  getChild(groupPosition, childPosition);  
			if(getGroup(groupPosition).equals(getResources().getString(R.string.search_type_contacts))){
				messageImg.setVisibility(View.VISIBLE);
				phoneImg.setVisibility(View.VISIBLE);
				line1.setVisibility(View.VISIBLE);
				down_btn.setVisibility(View.GONE);
				name.setText(sInfo.appname + "   " + sInfo.foldername); 
				desc.setText(sInfo.remark);
				image.setImageResource(R.drawable.icon_search_contact);
				// The generic contact icon is shown first, then FileIconHelper is asked to set the
				// image for the contact id, which stays 0 when the contact had no photo.
				FileIconHelper.getInstance().setIcon(image, 2, sInfo.id);
				messageImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("smsto:"+sInfo.foldername));   
						getContext().startActivity(intent);
					}
				});
				phoneImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sInfo.foldername));  
					    getContext().startActivity(dialIntent);    
					}
				});
			}else if(getGroup(groupPosition).equals(getResources().getString(R.string.search_type_app))){
				messageImg.setVisibility(View.GONE);
				phoneImg.setVisibility(View.GONE);
				line1.setVisibility(View.GONE);
				name.setText(sInfo.appname);    
				image.setImageBitmap(sInfo.icon);  
				down_btn.setVisibility(View.GONE);
				desc.setText(getResources().getString(R.string.search_local));
					// Description rules: a downloadable app shows no text and a download button;
					// an app inside a folder shows "local｜folder title"; otherwise just "local".
					// When the all-apps setting is off, the text is cleared at the end regardless.
					try {
						String foldername = sInfo.foldername;
						String apkurl = sInfo.apkurl;
						if(!TextUtils.isEmpty(apkurl)){
							desc.setText("");
							down_btn.setVisibility(View.VISIBLE);
						}else if(!TextUtils.isEmpty(foldername)){
							desc.setText(getResources().getString(R.string.search_local) + "｜" + foldername);
						}
					}catch(Exception e){
						e.printStackTrace();
					}	
					if(!mSettingInfo.getDisableAllApps()){
						desc.setText("");
					}
					// The same launch-or-download choice as a child click, but the download's last
					// flag is false. Launching a local app also clears its badge count through the
					// workspace.
					down_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!TextUtils.isEmpty(sInfo.apkurl)){
							if (PackageUtil.isInstalledApk(mLauncher, sInfo.pname)) {
			    				PackageUtil.startApp(sInfo.pname);
				    		}else{
				    			WidgetNotificationManager.getInstance();
				    			DownloadUtil.getInstance().downloadUrlWithPkg(mLauncher, 6, sInfo.apkurl,sInfo.pname,sInfo.appname,false);
				    		}
			    		}else{
			    			mLauncher.startActivitySafely(sInfo.intent);
			    			ShortcutInfo info = new ShortcutInfo();
			    			info.id = sInfo.id;
			    			info.messageCount = 0;
			    			mLauncher.getWorkspace().updateIconMark(info, 1, false);
			    		}
					}
				});
			}
			return convertView;  
		}

		/**
		 * The web-search group has no list in info, so the lookup throws; the exception is caught
		 * and 0 is returned.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			int i = 0;
			try {
				i = info.get(group.get(groupPosition)).size();
			}catch(Exception e) {
				e.printStackTrace();
			}
			return i;
		}

		@Override
		public String getGroup(int groupPosition) {
			return group.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return group.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_list_item_group, null);
			}

			TextView name = (TextView) convertView.findViewById(R.id.name); 
			name.setText(getGroup(groupPosition));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}  
	/**
	 * Runs on the SearchTask thread and returns matching apps as new PInfo records. Titles missing
	 * from the model are filled from PackageManager, and apps still untitled are skipped. A key
	 * containing a Latin letter is compared against each app's cached full Pinyin and initials,
	 * computed once and stored on the AppInfo; other keys are compared against the lower-cased
	 * title.
	 */
	private ArrayList<PInfo> getInstalledApps(String key) {    
		if(packs == null || packs.size() == 0) {
			packs = LauncherAppState.getInstance().getModel().getAllAppList().data;
			for (int i = 0; i < packs.size(); i++) {
	    		AppInfo data = packs.get(i);
	    		if (ItemInfo.getPackageName(data.intent).equals(getContext().getPackageName())) {
	    			packs.remove(i);
	    			break;
	    		}
			}

		}
	    

	    PackageManager pm = mLauncher.getPackageManager();          
	    ArrayList<PInfo> res = new ArrayList<PInfo>();       
	    AppInfo data = null;
	    for (int i = 0; i < packs.size(); i++) {             
	    	data  = packs.get(i);      
	    	if (TextUtils.isEmpty(data.title)) {
	    		if (data.intent != null) {
					try {
						data.title = pm.getApplicationInfo(data.intent.getComponent().getPackageName(), 0).loadLabel(pm).toString();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
	    		}
	    		if (TextUtils.isEmpty(data.title)) {
	    			continue;
	    		}
			}
            String pname = data.title.toString().toLowerCase(Locale.getDefault());
            String fristPname = data.title.toString().toLowerCase(Locale.getDefault());
            // Example: the title "电话" gets Pinyin "dianhua" and initials "dh", so the key "dh"
            // matches through the initials. The key itself is passed through getPinYin, which
            // leaves Latin letters unchanged.
            if (isABC(key)) {
            	pname = data.pinyinTitle;
				if (pname == null) {
					pname = getPinYin(data.title.toString().toLowerCase(Locale.getDefault()));
					data.pinyinTitle = pname;
				}
				fristPname = data.firstPinyinTitle;
				if (fristPname == null) {
					fristPname = getFirstPinYin(data.title.toString().toLowerCase(Locale.getDefault()));
					data.firstPinyinTitle =  fristPname;
				}
				key = getPinYin(key);
			}
            if (pname.contains(key) || fristPname.contains(key)) {    
	            PInfo newInfo = new PInfo();     
	            newInfo.appname = data.title.toString();     
	            newInfo.pname = data.componentName.getPackageName();     
	            newInfo.intent = data.intent;
	            newInfo.icon = data.iconBitmap;
	            newInfo.id = data.id;
	            // With the all-apps setting on, every folder is scanned for an item whose intent
	            // URI equals the app's. If several folders hold it, the last one iterated sets
	            // foldername.
	            if(mSettingInfo.getDisableAllApps()) {
		            HashMap<Long, FolderInfo> foldermap = LauncherModel.sBgFolders;
					Iterator<Map.Entry<Long, FolderInfo>> iter = foldermap.entrySet().iterator();
					while (iter.hasNext()) {
					    Map.Entry<Long, FolderInfo> entry = (Map.Entry<Long, FolderInfo>) iter.next();
					    FolderInfo val = entry.getValue();
					    //文件夹下应用
					    for(int m = 0;m < val.contents.size();m++){
					    	if(val.contents.get(m).intent.toUri(0).equals(newInfo.intent.toUri(0))){
					    		if(val.title != null) {
					    			newInfo.foldername =  val.title.toString();
					    		}
					    		break;
					    	}
					    }
					}
	            }
	            res.add(newInfo);     
            }
           
        }       
         
        return res;        
	}
	
	/**
	 * Replaces each CJK ideograph with the first reading pinyin4j returns, in lower case, without
	 * tone, with ü written as v. Other characters are copied unchanged, so "a电话" becomes
	 * "adianhua". If the format is rejected, the output built so far is returned.
	 */
	private String getPinYin(String inputString) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		char[] input = inputString.trim().toCharArray();
		String output = "";
		try {
			for (char curchar : input) {
				if (java.lang.Character.toString(curchar).matches("^[\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$")) {
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(mLauncher, curchar, format);
					output += temp[0];
				} else
					output += java.lang.Character.toString(curchar);
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return output;
    }
	/**
	 * Same conversion, but keeps only the first letter of each ideograph's reading: "电话" gives
	 * "dh" and "a电话" gives "adh".
	 */
	private String getFirstPinYin(String inputString) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		char[] input = inputString.trim().toCharArray();
		String output = "";
		try {
			for (char curchar : input) {
				if (java.lang.Character.toString(curchar).matches("^[\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$")) {
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(mLauncher, curchar, format);
					output += temp[0].substring(0, 1);
				} else
					output += java.lang.Character.toString(curchar);
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return output;
	}

// 判断一个字符串是否含有英文字母
	public boolean isABC(String inputString) {
		boolean flag = false;
		char[] input = inputString.trim().toCharArray();
		for (char curchar : input) {


			if (java.lang.Character.toString(curchar).matches("[a-zA-Z]")) {
				flag = true;
				break;
			}
		}
		
		return flag;
	}
	/**
	 * Returns new PInfo copies of cached contacts whose name, full Pinyin, initials or number
	 * contains the key. For example, the key "138" matches any number containing those digits.
	 * Pinyin forms are computed and cached on the contact only when the key has a Latin letter.
	 */
	private ArrayList<PInfo> searchContact(String key) {
		ArrayList<PInfo> con = new ArrayList<PInfo>();
		if (contactList == null || contactList.size() == 0) {
			contactList = getPhoneContacts();
		}

		for (int i = 0; i < contactList.size(); i++) {
			PInfo contact = contactList.get(i);
			String name = contact.appname.toString().toLowerCase(Locale.getDefault());
			String fristPname = contact.appname.toString().toLowerCase(Locale.getDefault());
			String number = contact.foldername;

		    if (isABC(key)) {
        		name = contact.pinyinname;
        		if (name == null) {
					name = getPinYin(contact.appname.toString().toLowerCase(Locale.getDefault()));
					contact.pinyinname = name;
				}
        		fristPname = contact.firstname;
				if (fristPname == null) {
					fristPname = getFirstPinYin(contact.appname.toString().toLowerCase(Locale.getDefault()));
					contact.firstname = fristPname;
				}
				key = getPinYin(key);
			}
		    if (name.contains(key) || fristPname.contains(key) || number.contains(key)) {
		    	PInfo c = new PInfo();
		    	c.id = contact.id;
		    	c.appname = contact.appname.toString();
		    	c.firstname = contact.firstname;
		    	c.foldername = contact.foldername;
		    	c.icon = contact.icon;
		    	c.pinyinname = contact.pinyinname;
		    	if(contact.remark!=null) {
		    		 c.remark = contact.remark;
		    	}
				con.add(c);
		    }
		    
		}
		
		return con;
	}
	
	/**
	 * Fills each contact's remark, in place, with the dao's location text. Numbers longer than 6
	 * characters are looked up by their first 7 characters, so an 11-digit number uses its 7-digit
	 * prefix while a 5-digit one is looked up whole. A null or empty list is returned unchanged.
	 */
	private ArrayList<PInfo> searchContactLocation(ArrayList<PInfo> contactInfo ){
		if(contactInfo!=null &&contactInfo.size()>0){
         for (int i = 0; i < contactInfo.size(); i++) {
		 PInfo contact = contactInfo.get(i);
		 String adress ;
		 if(getNumLength(contact.foldername)>6){
		 String firstNumber = contact.foldername;
		 firstNumber = getFirstSevenNumber(firstNumber);
		 adress = dao.queryNumberFrom(firstNumber);
		 }else {
		 adress = dao.queryNumberFrom(contact.foldername);
		 }
		 contact.remark = adress;
		}
		return contactInfo;
		}else {
		return contactInfo;	
		}
		
	}
	
	private int getNumLength(String number){
		if(number!=null&&!number.isEmpty()){
			return number.length();
		}
		return 0;
	}
	
	private String getFirstSevenNumber(String number){
		number = number.substring(0, 7);
		return number;
	}
	
	
	
	/**
	 * Reads phone rows with the four columns in projection order, so indexes 0 to 3 are id, name,
	 * number and photo id. Rows without a number are skipped, and a contact with two numbers
	 * yields two entries. The id is kept only when a photo exists, spaces are stripped from
	 * numbers, and SIM entries are appended after the phone entries.
	 */
	private List<PInfo> getPhoneContacts() {    
		List<PInfo> contactList = new ArrayList<PInfo>();  
		ContentResolver resolver = getContext().getContentResolver();  

		// 获取手机联系人    
		Cursor phoneCursor =  resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.PHOTO_ID},null, null, null);

		if(phoneCursor != null){  
			while (phoneCursor.moveToNext()){   
				String phoneNumber  = phoneCursor.getString(2);   
				if(!TextUtils.isEmpty(phoneNumber)){   
					String  contactName = phoneCursor.getString(1); 
					Long contactid  = phoneCursor.getLong(0); 
					Long photoid  = phoneCursor.getLong(3); 
					PInfo contact = new PInfo();
					if (photoid > 0) {
						contact.id = contactid;
					}
					contact.appname = contactName;    
					contact.foldername = phoneNumber.replaceAll(" ", "");
					contactList.add(contact);   
				}         
			} 
			phoneCursor.close();
		}
		List<PInfo> simInfo = getSIMContacts(); 
		contactList.addAll(simInfo);

		return contactList;
	}    
	
	/**
	 * Queries a fixed content URI with the same first three columns. SIM entries keep id 0 and
	 * their numbers are not space-stripped. Any exception is logged and the rows read so far are
	 * returned.
	 */
	private List<PInfo> getSIMContacts() { 
		List<PInfo> contactList = new ArrayList<PInfo>();

		try {
			ContentResolver resolver = getContext().getContentResolver();  
			Uri uri = Uri.parse("content://icc/adn");
			Cursor phoneCursor =  resolver.query(uri,new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},null, null, null);

			if(phoneCursor != null){  
				while (phoneCursor.moveToNext()){
					String phoneNumber  = phoneCursor.getString(2);   
					if(!TextUtils.isEmpty(phoneNumber)){   
						String  contactName = phoneCursor.getString(1); 
						PInfo contact = new PInfo();

						contact.appname = contactName;    
						contact.foldername = phoneNumber;
						contactList.add(contact);   
					}         
				} 
				phoneCursor.close();

			}
		} catch (Exception e) {
			Log.w(TAG, "getSIMContacts", e);
		}

		return contactList;
	}
	
	/**
	 * First finds the section that the drag image's bottom or top edge lies inside, leaving
	 * tagIndex at that section's index in listBodyView. Then it swaps only if the overlap passes
	 * compareHeight in the current direction. Example: a 300 px section at y 500 and a 300 px
	 * dragged item moving down swap once the image's y exceeds 480 (481-500+300 = 281 > 280).
	 * isAnimalStart blocks new checks while a swap animates.
	 */
	private void collideCheck() {
		if (!isAnimalStart) {
			tagIndex = 0;
			for (View tagView : listBodyView) {
				if (tagView != downBodyItemView) {
					tagView.getLocationOnScreen(viewLocation);
					wmBottom = windowParams.y + windowParams.height;
					tagViewBottom = viewLocation[1] + tagView.getHeight();
					if (viewLocation[1] < wmBottom && tagViewBottom > wmBottom) {								
						this.tagView = tagView;
						break;
					}else if (viewLocation[1] < windowParams.y && tagViewBottom > (windowParams.y)) {
						this.tagView = tagView;
						break;
					}else {
						this.tagView = null;
					}
					
				}
				tagIndex++;
			}
		}
		if(this.tagView != null &&  !isAnimalStart) {
			this.tagView.getLocationOnScreen(viewLocation);
			compareHeight = this.tagView.getHeight() - 20;
			wmBottom = windowParams.y + windowParams.height;
			tagViewBottom = viewLocation[1] + tagView.getHeight();
			if((viewLocation[1] < wmBottom && tagViewBottom > wmBottom && (windowParams.y - viewLocation[1] + downBodyItemView.getHeight()) > compareHeight 
					&& upOrDown == 1) 
					||
					(viewLocation[1] < windowParams.y && tagViewBottom > (windowParams.y) && (tagViewBottom - wmBottom +downBodyItemView.getHeight()) > compareHeight 
					&& upOrDown == -1)) {
				// If the target lies below the dragged section, it slides up into the dragged slot
				// and the dragged section lands under it; otherwise it slides down and the dragged
				// section lands above it.
				if(this.tagView.getTop() > downBodyItemView.getTop()) {
					isUpSwitch = false;
				}else {
					isUpSwitch = true;
				}
				vaSwitch = ValueAnimator.ofInt(this.tagView.getTop(), downBodyItemView.getTop());
				
				vaSwitch.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						tagView.layout(tagView.getLeft(), (Integer)vaSwitch.getAnimatedValue(), tagView.getRight(), (Integer)vaSwitch.getAnimatedValue() + tagView.getHeight());
						mPromptLayout.invalidate();
					}
				});
				vaSwitch.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {
						isAnimalStart = true;
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						isAnimalStart = false;
						if (isUpSwitch) {
							downBodyItemView.layout(downBodyItemView.getLeft(), tagView.getTop() - downBodyItemView.getHeight(), downBodyItemView.getRight(), tagView.getTop());
						} else {
							downBodyItemView.layout(downBodyItemView.getLeft(), tagView.getBottom(), downBodyItemView.getRight(), tagView.getBottom() + downBodyItemView.getHeight());
						}
						
						tagView = null;
						// The moved section is re-inserted at tagIndex in both layout_body and
						// listBodyView, so the two lists stay in the same order.
						layout_body.removeView(downBodyItemView);
						listBodyView.remove(downBodyItemView);
						layout_body.addView(downBodyItemView, tagIndex);
						listBodyView.add(tagIndex, downBodyItemView);
						mPromptLayout.invalidate();
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
				vaSwitch.setDuration(200);
				vaSwitch.start();
			}
		}
	}
	
	/**
	 * Pairs with onDetachedFromWindow so the theme receiver is held only while the view is
	 * attached.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		register();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unRegister();
	}
	/**
	 * Rebuilds the whole contact cache on any phone-data change, so a later search sees either the
	 * old or the new list.
	 */
	class ContactContentObserver extends ContentObserver{
 		public ContactContentObserver(Handler handler){
 			super(handler);
 		}
 		@Override
 		public void onChange(boolean selfChange) {
 			super.onChange(selfChange);
 			contactList = getPhoneContacts();
 		}
	}
	
	/**
	 * Searches contacts on its own thread and posts the result to the main thread. The contacts
	 * group is appended after whatever groups already exist, so group order depends on which task
	 * publishes first; every group is then expanded.
	 */
	class SearchContactTask extends Thread{
		private boolean mCancel;
		private String inputText;
 		SearchContactTask(String inputText){
 			this.inputText = inputText;
 			mCancel = false;
 		}
 		public void run(){ 			
 			final ArrayList<PInfo> contactInfo = searchContact(inputText);
 			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (!mCancel) {
						if (contactInfo != null && contactInfo.size() > 0) {
							String groupName = getResources().getString(R.string.search_type_contacts);
							group.add(groupName);							
							info.put(groupName, contactInfo);
							if(appListAdapter == null) {    
						        appListAdapter = new AppListAdapter();    
						       appList.setAdapter(appListAdapter);    
						    } else {
						    	 appListAdapter.notifyDataSetChanged();  
						    }
							for(int i = 0; i < appListAdapter.getGroupCount(); i++) {
								appList.expandGroup(i);
							}
							appList.setVisibility(View.VISIBLE);
						}
					}
					
				}
			});
 		}
		public void cancel(){
			mCancel = true;
		}
	}
	
	/**
	 * Publishes installed-app matches under the app group. If another task already stored a list
	 * for that group, these rows are appended to it rather than replacing it.
	 */
	class SearchTask extends Thread{

 		private boolean mCancel;
		private String inputText;

 		SearchTask(String inputText){
 			this.inputText = inputText;
 			mCancel = false;
 		}
		public void run(){
			final ArrayList<PInfo> appInfo = getInstalledApps(inputText);
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (!mCancel) {
						if (appInfo != null && appInfo.size() > 0) {
							String groupName = getResources().getString(R.string.search_type_app);
							if (!group.contains(groupName)) {
								group.add(groupName);
							}
							ArrayList<PInfo> haveInfo  =info.get(groupName);
							if (haveInfo != null) {
								haveInfo.addAll(appInfo);
								info.put(groupName, haveInfo);
							}else{
								info.put(groupName, appInfo);
							}
							if(appListAdapter == null) {    
								appListAdapter = new AppListAdapter();    
								appList.setAdapter(appListAdapter);    
	                        } else {
	                        	appListAdapter.notifyDataSetChanged();  
	                        }
							
							for(int i = 0; i < appListAdapter.getGroupCount(); i++) {
								appList.expandGroup(i);
							}
							appList.setVisibility(View.VISIBLE);
						} 
					}
					
				}
				
			});
			
		}
		public void cancel(){
			mCancel = true;
		}
	}
	
	/**
	 * Publishes a list supplied at construction under the app group, putting its rows before any
	 * existing app rows. With a null list nothing is added and the posted runnable does nothing.
	 */
	class SearchNetTask extends Thread{

 		private boolean mCancel;
		private String inputText;
		private ArrayList<PInfo> appInfo;

 		SearchNetTask(String inputText, ArrayList<PInfo> appInfo){
 			this.inputText = inputText;
 			mCancel = false;
 			this.appInfo =appInfo;
 		}
		public void run(){
			final ArrayList<PInfo> netAppInfo = new ArrayList<PInfo>();
			if(appInfo != null)
				netAppInfo.addAll(appInfo);
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (!mCancel) {
						if (netAppInfo != null && netAppInfo.size() > 0) {
							String groupName = getResources().getString(R.string.search_type_app);
							if (!group.contains(groupName)) {
								group.add(groupName);
							}
							ArrayList<PInfo> haveInfo  =info.get(groupName);
							if (haveInfo != null) {
								netAppInfo.addAll(haveInfo);
							}

							info.put(groupName, netAppInfo);
							
							if(appListAdapter == null) {    
								appListAdapter = new AppListAdapter();    
								appList.setAdapter(appListAdapter);    
					        } else {
					       	 appListAdapter.notifyDataSetChanged();   
					        }
							for(int i = 0; i < appListAdapter.getGroupCount(); i++) {
								appList.expandGroup(i);
							}
							
							appList.setVisibility(View.VISIBLE);
						}
					}
					
				}
				
			});
			
		}
		public void cancel(){
			mCancel = true;
		}
	}

	/**
	 * Always unregisters any earlier receiver before registering a new one for the theme-update
	 * action.
	 */
	private void register() {
		unRegister();
		receiver = new UpdateThemeBroadcast();
		IntentFilter filter = new IntentFilter();
    	filter.addAction(ThemeUtil.ACTION_UPDATE_THEME);
    	getContext().registerReceiver(receiver, filter);
	}
	/**
	 * The receiver field is not cleared afterwards, so a repeat call tries again; the resulting
	 * exception is swallowed.
	 */
	private void unRegister() {
		try {
			if (receiver != null) {
				getContext().unregisterReceiver(receiver);
			}
		} catch (Exception e) {
		}
	}
	
	private class UpdateThemeBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ThemeUtil.ACTION_UPDATE_THEME)) {
				updateTheme();
			}
		}
	}

	/**
	 * Theme failures are swallowed, so a bad theme leaves the previous look in place.
	 */
	private void updateTheme() {
		try {
			initTheme();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Gathers every app view from the SearchAppView sections and refreshes its download
	 * visibility, for example after an install. Each gathered view is cast to AppView, and the
	 * scratch list is emptied afterwards.
	 */
	private void refreshSearchAppsView() {
		listView.clear();
		for(View view : listBodyView) {
			if(view instanceof SearchAppView) {
				listView.addAll(((SearchAppView)view).getListView());
			}
		}
		for(View view : listView) {
			((AppView)view).refreshDownloadVisible();
		}
		listView.clear();
	}
	
	/**
	 * For the result list only, hides the keyboard once a vertical drag exceeds one twentieth of
	 * the screen height, which is 96 px on a 1920 px screen. A start value of 0 means "unset".
	 * Returning false lets the list keep scrolling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == appList) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouchStartY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				mTouchStartY = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTouchStartY == 0) {
					mTouchStartY = event.getY();
					break;
				}
				if (Math.abs(event.getY() - mTouchStartY) > (getResources().getDisplayMetrics().heightPixels / 20)) {
					dismissIme();
					mTouchStartY = 0;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * Loads items ordered by time off the main thread. On a non-empty result it reveals the body
	 * and makes sure the history section sits at index 0 of both layout_body and listBodyView,
	 * detaching and re-inserting an existing section.
	 */
	private class SearchHistoryApps extends AsyncTask<Integer, Void, List<ItemInfo>> {

		@Override
		protected List<ItemInfo> doInBackground(Integer... params) {
			return LauncherModel.getItemInfoListOrderTime(mLauncher);
		}

		@Override
		protected void onPostExecute(List<ItemInfo> result) {
			if (result != null && result.size() > 0) {
				layoutScroll.setVisibility(View.VISIBLE);
				loading.setVisibility(View.GONE);
				if(layout_historyusebody == null) {
					layout_historyusebody = new SearchAppView(mLauncher);
					((SearchAppView)layout_historyusebody).setHistoryUseAppData(result);
					layout_body.addView(layout_historyusebody, 0);
					listBodyView.add(0, layout_historyusebody);
				}else {
					((SearchAppView)layout_historyusebody).setHistoryUseAppData(result);
					if(layout_historyusebody.getParent() != null) {
						((ViewGroup) layout_historyusebody.getParent()).removeView(layout_historyusebody);
					}
					if(listBodyView != null && listBodyView.size() > 0) {
						listBodyView.remove(layout_historyusebody);
					}
					layout_body.addView(layout_historyusebody, 0);
					listBodyView.add(0, layout_historyusebody);
				}
			}
		}
		
	}
	
	/**
	 * Loads recommendations only when they are enabled, the active time has reached the themed
	 * delay in hours, and the network is up. A delay of 24 means 86,400,000 ms of runtime count
	 * plus elapsed time. Without a network, the loading label becomes a retry button (tag true);
	 * isLoaded is true only when a load was actually started.
	 */
	private void loadSearchData() {
		isLoaded = false;
		if(!mSettingInfo.getSearchRecommend()) {
			loading.setVisibility(View.GONE);
		} else {
			long activeTime = mSettingInfo.getRuntimeCount() + SystemClock.elapsedRealtime();
			if(activeTime >= ThemeUtil.getInstant(mLauncher).getInteger(R.integer.search_recommend_delay_show)* 3600000L) {
				if (NetworkStatus.isNetWorking(mLauncher)) {
					loadAppUseData();
					isLoaded = true;
				}else{
					loading.setTag(true);
					loading.setText(R.string.clean_reload);
				}
			}else{
				loading.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Cancels an unfinished earlier load, then queues a fresh one on the single-thread executor.
	 */
	public synchronized void loadHistoryAppData() {
		System.out.println("loadHistoryAppData....");
		if (historyAppTask != null && historyAppTask.getStatus() != SearchHistoryApps.Status.FINISHED) {
			historyAppTask.cancel(true);
			historyAppTask = null;
		}
		historyAppTask = new SearchHistoryApps();
		historyAppTask.executeOnExecutor(executorService, pageAppUseId);
	}
	
	/**
	 * Fetches recommended apps from the network. The section is created only the first time; later
	 * results are ignored while layout_appusebody exists, which show() resets to null when
	 * recommendations are turned off.
	 */
	private class SearchLoadAppsUse extends AsyncTask<Integer, Void, SearchAppData> {

		@Override
		protected SearchAppData doInBackground(Integer... params) {
			return HttpController.getInstance().getSearchAppDataUse(mLauncher, pageAppUseId);
		}

		@Override
		protected void onPostExecute(SearchAppData result) {
			if (result != null && result.searchAppList != null && result.searchAppList.size() > 0) {
				layoutScroll.setVisibility(View.VISIBLE);
				loading.setVisibility(View.GONE);
				if(layout_appusebody == null) {
					layout_appusebody = new SearchAppView(mLauncher);
					((SearchAppView)layout_appusebody).setAppUseData(result);
					layout_body.addView(layout_appusebody);
					listBodyView.add(layout_appusebody);
				}
			}
		}
		
	}
	
	/**
	 * Cancels an unfinished recommendation load before queuing a new one on the shared executor.
	 */
	private void loadAppUseData() {
		if (appUseTask != null && appUseTask.getStatus() != SearchLoadAppsUse.Status.FINISHED) {
			appUseTask.cancel(true);
			appUseTask = null;
		}
		appUseTask = new SearchLoadAppsUse();
		appUseTask.executeOnExecutor(executorService, pageAppUseId);
	}
	
	/**
	 * Gesture handling for the section body. DOWN records the section and app view under the
	 * finger and arms the 500 ms long press. MOVE either swipes the section sideways (only while
	 * isScrollSwitch is true) or moves the drag image with edge auto-scroll. UP decides between
	 * swipe, snap-back and tap. Every event is consumed.
	 */
	public void layoutBodyTouchEvent() {
		layout_body.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int)event.getX();
				int rawX = (int) event.getRawX();
				int rawY = (int) event.getRawY();
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						//寻找down位置的视图
						downBodyItemView = (FrameLayout) getTouchView(event, listBodyView);
						downTime = System.currentTimeMillis();
						startDownX = (int) event.getX();//保存第一次点击的位置
						startDownRawX = (int) event.getRawX();//保存第一次点击的位置
						startDownRawY = (int) event.getRawY();//保存第一次点击的位置
						listView.clear();
						for(View listViewBody : listBodyView) {
							if(listViewBody instanceof SearchAppView) {
								listView.addAll(((SearchAppView)listViewBody).getListView());
							}
						}
						//寻找down位置的子视图
						downView = getTouchView(event, listView);
						isFirst = false;
						mHandler.postDelayed(longRunnable, 500);
						
						break;
					case MotionEvent.ACTION_UP:
						mHandler.removeCallbacks(longRunnable);
						mHandler.removeCallbacks(scrollDownRunnanle);
						mHandler.removeCallbacks(scrollUpRunnanle);
						if (downBodyItemView != null && isScroll && isScrollSwitch) {//滑动取消或进入
							// Swipe release: a scrollX of at least a third of the width (360 px on
							// a 1080 px screen), or a velocity below -2000, slides the section out
							// with scrollLeft. A scrollX of -360 px or less, or a velocity above
							// 2000, uses scrollRight. Anything else snaps back to 0.
							if (downBodyItemView.getScrollX() < (screenWidth / 3) && getScrollVelocity() >= -2000) {
								if (downBodyItemView.getScrollX() > (-screenWidth / 3) && getScrollVelocity() <= 2000) {
									downBodyItemView.scrollTo(0, 0);
								} else {
									scrollRight();
								}
							} else {
								scrollLeft();
							}
							
						} else {//点击
							if (downBodyItemView != null) {
								downBodyItemView.scrollTo(0, 0);
							}
							// A tap needs a release within the tap timeout and a raw movement on
							// each axis below the static minimum fling velocity value, which is
							// used here as a pixel distance.
							if (downView != null && (System.currentTimeMillis() - downTime < ViewConfiguration.getTapTimeout())
									&& Math.abs(event.getRawX() - startDownRawX) < ViewConfiguration.getMinimumFlingVelocity()
									&& Math.abs(event.getRawY() - startDownRawY) < ViewConfiguration.getMinimumFlingVelocity()
									) {//点击
								executeClick(downView);
							}
						}
						isMove = false;
						isScroll = false;
						isFirst = false;
						stop();
						recycleVelocityTracker();
						break;
					case MotionEvent.ACTION_MOVE:
						// Any move over 10 px on either axis cancels the pending long press.
						if ((Math.abs((rawY - startDownRawY)) > 10) || (Math.abs((rawX - startDownRawX)) > 10)) {
							mHandler.removeCallbacks(longRunnable);
						}
						if (isMove) {
		                    layout_body.requestDisallowInterceptTouchEvent(true);
		                }
						if (downBodyItemView != null && !isMove && isScrollSwitch) {
							addVelocityTracker(event);
							if((Math.abs((rawY - startDownRawY)) < 50) && (Math.abs((rawX - startDownRawX)) > 50)){
								downBodyItemView.requestDisallowInterceptTouchEvent(true);
			                }
							// The section scrolls by the finger's change since the last event;
							// startDownX is advanced so each step adds only the new delta.
							if(Math.abs((rawX - startDownRawX)) > 5) {
								isScroll = true;
								scrollX = startDownX - x;
								startDownX = x;
								downBodyItemView.scrollBy(scrollX, 0);
							}
							 
						}
						
						if (isMove) {
							int scrollY = rawY - startDownRawY;
							startDownRawY = rawY;
							// The edge zones start auto-scroll within 15 px of an edge and stop it
							// only beyond 20 px. The 5 px gap keeps a runnable from being posted
							// and removed repeatedly near the boundary.
							if(windowParams.y + windowParams.height >= screenHeight - 15 && !isFirst) {
								isFirst = true;
								isDown = true;
								mHandler.postDelayed(scrollDownRunnanle, 50);
							}else if (windowParams.y <= (edLayout.getHeight() + statusBarHeight + 15) && !isFirst){
								isFirst = true;
								isUp = true;
								mHandler.postDelayed(scrollUpRunnanle, 50);
							}else{
								if (windowParams.y > (edLayout.getHeight() + statusBarHeight + 20) && isUp && isFirst) {
									isFirst = false;
									isUp = false;		
									mHandler.removeCallbacks(scrollUpRunnanle);
								}
								if ((windowParams.y + windowParams.height < screenHeight - 20) && isDown && isFirst) {
									isFirst = false;
									isDown = false;
									mHandler.removeCallbacks(scrollDownRunnanle);
								}
								onDrag(scrollY);
							}
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						mHandler.removeCallbacks(longRunnable);
						mHandler.removeCallbacks(scrollDownRunnanle);
						mHandler.removeCallbacks(scrollUpRunnanle);
						if (downBodyItemView != null) {
							downBodyItemView.scrollTo(0, 0);
						}
						recycleVelocityTracker();
						isMove = false;
						isScroll = false;
						stop();
						break;
				}
				return true;
			}

		});
	}
	/**
	 * The view's tag decides the action. A SearchApp launches if installed, downloads when
	 * connected, and otherwise shows a toast. An ItemInfo is cast to ShortcutInfo and its intent
	 * launched.
	 */
	private void executeClick(View clickView) {
		if (clickView.getTag() instanceof SearchApp) {
			SearchApp app = (SearchApp) clickView.getTag();
			if (PackageUtil.isInstalledApk(mLauncher, app.pkgname)) {
				PackageUtil.startApp(app.pkgname);
			} else if(NetworkStatus.getInstance().isConnected()) {
				((AppView)clickView).startDownload();
			} else {
				Toast.makeText(mLauncher, R.string.net_unconnect, 0).show();
			}
		}else if (clickView.getTag() instanceof ItemInfo) {
			ItemInfo item = (ItemInfo) clickView.getTag();
			ShortcutInfo shortcutInfo = (ShortcutInfo) item;
			mLauncher.startActivitySafely(shortcutInfo.intent);
		}
	}
	
	/**
	 * Moves the drag image by y and clamps it between the bottom of the search bar and the screen
	 * bottom. With a 120 px bar, a 60 px status bar and y reaching 150, it is pinned at 180; a 180
	 * px image on a 1920 px screen stops at 1740.
	 */
	private void onDrag(int y) {
		if(y > 0) {
			upOrDown = 1;
		}
		if(y < 0) {
			upOrDown = -1;
		}
		if (dragImageView != null){  
            windowParams.alpha = 0.9f;  
              
            windowParams.y += y;
            if(windowParams.y < (edLayout.getHeight() + statusBarHeight)) {
            	windowParams.y = edLayout.getHeight() + statusBarHeight;
            }
            if(windowParams.y + windowParams.height >= screenHeight) {
            	windowParams.y = screenHeight - windowParams.height;
            }
            pw.update(0, windowParams.y, -1, -1);  
            collideCheck();
        }  
		
	}

	/**
	 * Floating drag image; it exists only between startDrag and stopDrag.
	 */
	private PopupWindow pw; 
	/**
	 * Ends a drag or swipe gesture: removes the floating image and shows the real section again.
	 */
	public void stop() {
		stopDrag();
		if(downBodyItemView != null) {
			downBodyItemView.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopDrag(){
        if (dragImageView != null){  
        	pw.dismiss();
        	pw = null;
            dragImageView = null;  
        }  
    }  
	
	/**
	 * Shows a focusable, transparent popup holding the 0.9-scaled snapshot, centred horizontally
	 * at the section's screen y. That y is clamped to at least 20 px below the search bar and, if
	 * beyond the screen, to 50 px above its bottom.
	 */
	public void startDrag(Bitmap dragBitmap){  
        stopDrag();  
        tagView = null;
        windowParams = new WindowManager.LayoutParams();  
        windowParams.width = (int) (dragScale * dragBitmap.getWidth());  
        windowParams.height = (int) (dragScale * dragBitmap.getHeight());  
        int[] location = new int[2];
        downBodyItemView.getLocationOnScreen(location);
        if (location[1] < (edLayout.getHeight() + statusBarHeight + 20)) {
			location[1] = edLayout.getHeight() + statusBarHeight + 20;
		}
        if (location[1] > screenHeight) {
			location[1] = screenHeight - 50;
		}
        windowParams.x = (screenWidth - windowParams.width) / 2;
        windowParams.y = location[1];  
        ImageView iv = new ImageView(getContext());  
        iv.setImageBitmap(dragBitmap);  
       
        pw = new PopupWindow(iv, windowParams.width,  
        		windowParams.height, true); 
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.showAtLocation(iv, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1]);
        dragImageView = iv;
    }
	
	private Scroller scroller;
	
	/**
	 * Animates the section's scrollX to the full screen width, with a duration in ms equal to the
	 * distance in px: from 400 on a 1080 px screen it travels 680 px over 680 ms.
	 */
	private void scrollLeft() {
		int totalDelta = screenWidth - downBodyItemView.getScrollX();
		scroller.startScroll(downBodyItemView.getScrollX(), 0, totalDelta, 0, Math.abs(totalDelta));
		postInvalidate();
	}

	/**
	 * Mirror of scrollLeft, ending at -screenWidth: from -400 it moves -680 px over 680 ms.
	 */
	private void scrollRight() {
		int totalDelta = screenWidth + downBodyItemView.getScrollX();
        scroller.startScroll(downBodyItemView.getScrollX(), 0, -totalDelta, 0, Math.abs(totalDelta));
        postInvalidate();
	}
	
	/**
	 * Drives the swipe-out scroll each frame. When it finishes, the section's height shrinks to 0
	 * over 300 ms, and the section is then removed from both listBodyView and layout_body.
	 */
	@Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
        	downBodyItemView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
            if (scroller.isFinished()) {
            	final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) downBodyItemView.getLayoutParams();
                final ValueAnimator va = ValueAnimator.ofInt(downBodyItemView.getHeight(), 0);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						params.height = (Integer)va.getAnimatedValue();
						downBodyItemView.setLayoutParams(params);
						mPromptLayout.invalidate();
					}
				});
                va.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						listBodyView.remove(downBodyItemView);
						layout_body.removeView(downBodyItemView);
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
				});
                va.setDuration(300);
                va.start();
            }
        }
    }
	
	private VelocityTracker velocityTracker;
	
	/**
	 * The tracker is created on the first swipe move and released on UP or CANCEL.
	 */
	private void addVelocityTracker(MotionEvent event){  
		if(velocityTracker == null){
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
    }
	private void recycleVelocityTracker(){
		if(velocityTracker != null){
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
	/**
	 * Velocity in pixels per 2000 ms, so the ±2000 thresholds above equal 1000 px/s. It returns 0
	 * when no move was tracked.
	 */
	private int getScrollVelocity(){
		if(velocityTracker != null){
			  velocityTracker.computeCurrentVelocity(2000);
			  return (int)velocityTracker.getXVelocity();
			 }
		return 0;
	}
	
	/**
	 * Returns the first view in list order whose screen rectangle holds the touch, or null.
	 */
	public View getTouchView(MotionEvent ev, ArrayList<View> listView){
		for(View view : listView){
			if (isTouchInView(ev, view)) {
    			return view;
    		}
		}
		return null;
	}
	
	/**
	 * Compares raw screen coordinates with the view's on-screen rectangle, edges included.
	 */
	public static boolean isTouchInView(MotionEvent ev,View v){
		int vLoc [] = new int [2];
		v.getLocationOnScreen(vLoc);
		float motionX = ev.getRawX();
		float motionY = ev.getRawY();
		return motionX >= vLoc[0] &&  
		motionX  <= vLoc[0] + v.getWidth() &&  
		motionY >= vLoc[1] &&  
		motionY  <= vLoc[1] + v.getHeight();
	}
	/**
	 * Keeps scrollOffsetY equal to the real scroll position, so auto-scroll continues from where
	 * the user left the body.
	 */
	@Override
	public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx,
			int oldy) {
		scrollOffsetY =  y;
		
	}
	
}
