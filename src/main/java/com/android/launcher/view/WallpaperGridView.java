/*
 * Fills a grid with wallpaper entries, either paged online lists or locally built lists, and
 * switches between the grid and a loading/message panel. loading() resets paging and submits this
 * object's run() to a thread pool. run() picks a branch from mWallpaperType, fills tThemes or
 * mThemes under a lock on the grid, and posts a message ID to the caller's Handler. The caller
 * then calls setAdapter or notifyDataSetChanged on the UI thread. Scrolling to the end of the grid
 * moves the page offset on by 18 and submits run() again, and a broadcast receiver that is live
 * while attached adds newly scanned files to the local list.
 */
package com.android.launcher.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher.adapter.WallpaperOnLineAdapter;
import com.android.launcher.bean.LocalWallpaper;
import com.android.launcher.bean.OnLineWallpaper;
import com.android.launcher.net.HttpController;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The view is its own Runnable, so every submit to the pool runs run() on this instance and shares
 * all of its fields.
 */
@SuppressLint("NewApi")
public class WallpaperGridView extends LinearLayout implements Runnable, AbsListView.OnScrollListener {

	private GridView gv_result;

	private LinearLayout tv_loading;

	private TextView tv_message;

	/**
	 * True while an online fetch is in progress; onScrollStateChanged skips requesting another
	 * page while it is set.
	 */
	private boolean loading = false;

	/**
	 * mPath with the PAGE token replaced by the current item offset; run() fetches this URL.
	 */
	private String loadPath;

	/*** 线程池【一定要线程池】 **/
	ExecutorService executorService = Executors.newFixedThreadPool(5);

	private WallpaperOnLineAdapter mAdapter;

	/**
	 * Placeholder substring in the URL template that changePath swaps for pageNum.
	 */
	private final String PAGE = "p_spos";

	/**
	 * page is the page index and pageNum the item offset, always page * 18, so page 2 gives offset
	 * 36.
	 */
	private int page = 0;

	private int pageNum = 0;

	/**
	 * Generation counter bumped on each fresh load; run() snapshots it and drops its results if it
	 * changed while the fetch was running.
	 */
	private int checked = 0;

	/** 是否主动放弃加载 **/
	private boolean noData = false;

	/** 数据载入失败 **/
	private boolean loadFail = false;

	/**
	 * Message IDs posted to mHandler. setAdapter overwrites mDataMsg with mImgMsg, so online loads
	 * after the first adapter is built post the image message instead.
	 */
	private int mDataMsg, mImgMsg;

	private Bitmap mDefaultBitmap;

	private String mPath;

	private Handler mHandler;

	private OnScrollEndListener mListener;

	private String mColorText = "";

	/**
	 * Chooses the run() branch: 1 fetches online pages, and 2 to 7 build a local list once, then
	 * reset this to 1.
	 */
	private int mWallpaperType = 1;

	private int mLocalThemeMsg;

	/**
	 * Only the value 1 lets LocalWallPaperChangeListener add scanned files to mThemes.
	 */
	private int mLocalWallpaperType = 1;

	ArrayList<LocalWallpaper> mThemes;

	/**
	 * Cached result of Util.getLocalWallpaper, reused by the local branches until
	 * mLocalWallpaperHasChanged is set.
	 */
	private List<LocalWallpaper> localWallpaperList;

	private boolean mLocalWallpaperHasChanged = false;

	private LocalWallPaperChangeListener mLocalWallPaperChangeListener;

	private ArrayList<OnLineWallpaper> tThemes;
	
	/**
	 * Set by local loads and by the receiver, cleared by setRefreshDone; callers poll it through
	 * shouldRefresh().
	 */
	private boolean shouldRefresh = true;

	public WallpaperGridView(Context context) {
		super(context);
		init(context);
	}

	public WallpaperGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WallpaperGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		// Inflated without a parent, then attached below with match-parent params so it fills this
		// layout.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.theme_gridview, null);
		gv_result = (GridView) view.findViewById(R.id.theme_gridview_result);

		gv_result.setOnScrollListener(this);
		// 加载页面
		tv_loading = (LinearLayout) view.findViewById(R.id.theme_gridview_loading);
		tv_message = (TextView) view.findViewById(R.id.tv_message);
		
		addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// A new receiver is registered on every attach and unregistered on detach, so the two
		// callbacks must stay paired.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// With a data scheme set, only intents carrying file: URIs match this filter.
		intentFilter.addDataScheme("file");
		mLocalWallPaperChangeListener = new LocalWallPaperChangeListener();
		getContext().registerReceiver(mLocalWallPaperChangeListener, intentFilter);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mLocalWallPaperChangeListener != null) {
			getContext().unregisterReceiver(mLocalWallPaperChangeListener);
		}
	}

	public void setColorText(String str) {
		mColorText = str;
	}
	

	public void setDefaultBitmap(Bitmap mDefaultBitmap) {
		this.mDefaultBitmap = mDefaultBitmap;
	}

	public void setHandlerDate(Handler hander, int dataMsg, int imgMsg) {
		mHandler = hander;
		mDataMsg = dataMsg;
		mImgMsg = imgMsg;
	}

	/**
	 * A measure of 1 starts over: new empty list, offset 0, and a bumped generation so runs
	 * already in flight discard their data. Any other value just fetches loadPath again, as it now
	 * stands.
	 */
	public void loading(String path, int measure) {
		if (measure == 1) {
			tThemes = new ArrayList<OnLineWallpaper>();
			mPath = path;
			page = 0;
			pageNum = 0;
			// Needs mPath to be set first; at offset 0 the token becomes "0".
			changePath();
			showNoData(R.string.loading);
			checked++;
		}
		executorService.submit(this);
	}

	private void changePath() {
		loadPath = mPath.replace(PAGE, pageNum + "");
	}

	/**
	 * 是否有数据
	 */
	public boolean hasData() {
		// Clears noData as a side effect of the query.
		noData = false;
		return tThemes != null && tThemes.size() != 0;
	}

	public boolean hasLocalData() {
		return mThemes != null && mThemes.size() != 0;
	}

	/**
	 * Must be called before loading() for run() to take a local branch; run() resets the type to 1
	 * after one pass.
	 */
	public void setLoadLocalTheme(int loadType, int msg) {
		mWallpaperType = loadType;
		mLocalThemeMsg = msg;
	}

	public ArrayList<LocalWallpaper> getThemes() {
		return mThemes;
	}

	@Override
	public void run() {

		// Snapshot of the generation, compared after the fetch to detect a newer loading(path, 1)
		// call.
		int c = checked;

		// Runs on different pool threads are serialized here, so only one of them reads or writes
		// the lists at a time.
		synchronized (gv_result) {

			loadFail = false;

			if (mWallpaperType == 1) {
				loading = true;

				ArrayList<OnLineWallpaper> wallpaperList = HttpController.getInstance()
						.getWallpaper(loadPath);

				if (wallpaperList != null) {
					loadFail = false;
					// The first page replaces the list and later pages are appended, and in both
					// cases only if the generation is unchanged.
					if (tThemes == null || tThemes.size() == 0) {
						tThemes.clear();
						if (c == checked) {
							tThemes = wallpaperList;
						}
					} else {
						if (c == checked) {
							tThemes.addAll(wallpaperList);
						}
					}
				} else {
					// A set loadFail makes the next scroll to the end retry the same URL without
					// moving the offset.
					loadFail = true;
				}

				loading = false;

				// Posted after both success and failure, unless a newer load has superseded this
				// run.
				if (c == checked) {
					mHandler.sendEmptyMessage(mDataMsg);
				}
			   
			} else if (mWallpaperType == 2) {
				
				mThemes = new ArrayList<LocalWallpaper>();
	            
	            String photoWallpaperPath = "drawable://" + R.drawable.pic_photo_bg;
	            
	            LocalWallpaper photoWall = new LocalWallpaper();
	            photoWall.systemWallpaper = true;
	            photoWall.wallpaperName = getResources().getString(R.string.wallpaper_photo_title);
	            photoWall.wallpaperPath = "";
	            photoWall.wallpaperImageLowPath = photoWallpaperPath;
	            mThemes.add(photoWall);
	            
	            String defaultPath = "drawable://"+R.drawable.wallpaper_default;
	            
	            LocalWallpaper defaultWallpaper = new LocalWallpaper();
	            defaultWallpaper.systemWallpaper = true;
	            defaultWallpaper.wallpaperName = getResources().getString(R.string.wallpaper_default);
	            defaultWallpaper.wallpaperPath = "";
	            defaultWallpaper.wallpaperImageLowPath = defaultPath;
	            mThemes.add(defaultWallpaper);
	            
	            // Reuses the cached scan only when it is non-empty and unchanged; otherwise it
	            // rescans and clears the changed flag.
	            if(localWallpaperList != null && localWallpaperList.size() > 0 && !mLocalWallpaperHasChanged) {
	            	mThemes.addAll(localWallpaperList);
	            } else {
	            	localWallpaperList = Util.getLocalWallpaper(getContext());
	                mThemes.addAll(localWallpaperList);
	                mLocalWallpaperHasChanged = false;
	            }
	            
	            shouldRefresh = true;
	            
	            mHandler.sendEmptyMessage(mLocalThemeMsg);

	            //只执行一次
                mWallpaperType = 1;
	        } else if (mWallpaperType == 3) {

	            // Types 3 to 6 decode the bitmap directly into wallpaperImageLow instead of giving
	            // a path. The cast requires these resources to be bitmap drawables.
	            mThemes = new ArrayList<LocalWallpaper>();
	            Drawable p = getResources().getDrawable(R.drawable.pic_photo_bg);
				BitmapDrawable bd = (BitmapDrawable) p;
				Bitmap photoBit = bd.getBitmap();
	          
	            LocalWallpaper photoWall = new LocalWallpaper();
	            photoWall.systemWallpaper = true;
	            photoWall.wallpaperName = getResources().getString(R.string.wallpaper_photo_title);
	            photoWall.wallpaperPath = "";
	            photoWall.wallpaperImageLow = photoBit;
	            mThemes.add(photoWall);
	            
	            shouldRefresh = true;

	            mHandler.sendEmptyMessage(mLocalThemeMsg);
	            //只执行一次
                mWallpaperType = 1;
	            
	        } else if (mWallpaperType == 4) {

	            mThemes = new ArrayList<LocalWallpaper>();
	            LocalWallpaper defaultWallpaper = new LocalWallpaper();
	            Drawable w = getResources().getDrawable(R.drawable.wallpaper_default);
	            BitmapDrawable defaultbd = (BitmapDrawable) w;
				Bitmap defaultBit = defaultbd.getBitmap();
	            
	            defaultWallpaper.systemWallpaper = true;
	            defaultWallpaper.wallpaperName = getResources().getString(R.string.wallpaper_default);
	            defaultWallpaper.wallpaperPath = "";
	            defaultWallpaper.wallpaperImageLow = defaultBit;
	            mThemes.add(defaultWallpaper);
	            
	            shouldRefresh = true;
	            
	            // Unlike type 2, an empty cached list is reused here as long as it is unchanged.
	            if(localWallpaperList != null && !mLocalWallpaperHasChanged){
	                mThemes.addAll(localWallpaperList);
	            } else {
	                localWallpaperList = Util.getLocalWallpaper(getContext());
	                mThemes.addAll(localWallpaperList);
	                mLocalWallpaperHasChanged = false;
	            }
	            
	            mHandler.sendEmptyMessage(mLocalThemeMsg);

	            //只执行一次
                mWallpaperType = 1;
	        
	        } else if (mWallpaperType == 5) {

	            // Types 5 and 6 build the same single live-wallpaper entry and leave shouldRefresh
	            // as it is.
	            mThemes = new ArrayList<LocalWallpaper>();
	            
	            LocalWallpaper dynamicWall = new LocalWallpaper();
	            Drawable d = getResources().getDrawable(R.drawable.pic_dynamic_bg);
				BitmapDrawable dynamicbd = (BitmapDrawable) d;
				Bitmap dynamicBit = dynamicbd.getBitmap();
	            
	            dynamicWall.systemWallpaper = true;
	            dynamicWall.wallpaperName = getResources().getString(R.string.wallpaper_live_title);
	            dynamicWall.wallpaperPath = "";
	            dynamicWall.wallpaperImageLow = dynamicBit;
	            mThemes.add(dynamicWall);

	            mHandler.sendEmptyMessage(mLocalThemeMsg);

	            //只执行一次
                mWallpaperType = 1;
	        } else if (mWallpaperType == 6) {

	            mThemes = new ArrayList<LocalWallpaper>();
	            
	            LocalWallpaper dynamicWall = new LocalWallpaper();
	            Drawable d = getResources().getDrawable(R.drawable.pic_dynamic_bg);
				BitmapDrawable dynamicbd = (BitmapDrawable) d;
				Bitmap dynamicBit = dynamicbd.getBitmap();
	            dynamicWall.systemWallpaper = true;
	            dynamicWall.wallpaperName = getResources().getString(R.string.wallpaper_live_title);
	            dynamicWall.wallpaperPath = "";
	            dynamicWall.wallpaperImageLow = dynamicBit;
	            mThemes.add(dynamicWall);

	            mHandler.sendEmptyMessage(mLocalThemeMsg);

	            //只执行一次
                mWallpaperType = 1;
	        } else if(mWallpaperType == 7){
				// Posts an empty local list.
				mThemes = new ArrayList<LocalWallpaper>();
				mHandler.sendEmptyMessage(mLocalThemeMsg);
				//只执行一次
				mWallpaperType = 1;
			} else if (loading) {
			}
		}
	}

	public void setAdapter(LImageView.OnLImageViewTouchUpListener onLImageViewTouchUpListener, View.OnClickListener onClickListener) {
		// With no online data the message panel shows the no-result text; otherwise a new adapter
		// is built over tThemes and the grid is shown.
		if (tThemes == null || tThemes.size() == 0) {
			showNoData(R.string.theme_search_no_result);
		} else {
			// From here on, online loads post mImgMsg in place of the original data message.
			mDataMsg = mImgMsg;
			mAdapter = new WallpaperOnLineAdapter(getContext(), tThemes, gv_result);
			mAdapter.setOnLImageViewTouchUpListener(onLImageViewTouchUpListener);
			mAdapter.setOnClickListener(onClickListener);
			
			showResult();
			gv_result.setAdapter(mAdapter);
		}
	}

	private void showNoData(int showTextId) {
		tv_message.setText(showTextId);
		tv_loading.setVisibility(View.VISIBLE);
		gv_result.setVisibility(View.GONE);
	}

	private void showResult() {
		tv_loading.setVisibility(View.GONE);
		gv_result.setVisibility(View.VISIBLE);
	}

	public void notifyDataSetChanged() {
		if (tThemes == null || tThemes.size() == 0) {
			showNoData(R.string.theme_search_no_result);
		} else {
			showResult();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	public void clear() {
	}

	public void setLacolWallpaperType(int mLacolType) {
		mLocalWallpaperType = mLacolType;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acts only when scrolling stops with the last item visible. The check below also requires
		// the last child's bottom to sit within this view's height.
		if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
			View v = view.getChildAt(view.getChildCount() - 1);
			if (v.getBottom() <= getHeight() && view.getLastVisiblePosition() == view.getCount() - 1) {
				// After a failure the same page is requested again, so page and pageNum stay put.
				if (loadFail) {// 载入失败监听到滚动，去自动重载数据
					if (mListener != null) {
						mListener.onScrollEnd();
					}
					executorService.submit(this);
				} else {
					if (!loading) {
						if (mListener != null) {
							mListener.onScrollEnd();
						}
						page++;
						// 18 items per page, so the second scroll to the end sets page 2 and
						// offset 36.
						pageNum = page * 18;
						changePath();
						executorService.submit(this);
					}
				}
			}
		}
	}

	public void setOnScrollEndListener(OnScrollEndListener listener) {
		mListener = listener;
	}

	public static interface OnScrollEndListener {
		/**
		 * 滚动到尾部
		 */
		public void onScrollEnd();
	}

	public void setVerticalSpacing(int spacev) {
		gv_result.setVerticalSpacing(spacev);
	}

	public void setHorizontalSpacing(int spaceh) {
		gv_result.setHorizontalSpacing(spaceh);
	}

	/**
	 * Adds a scanned file to mThemes as a downloaded wallpaper when it has a file URI, the local
	 * type is 1 and the local list has been built.
	 */
	public class LocalWallPaperChangeListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Uri uri = intent.getData();
            if (uri == null || uri.getScheme() == null || !uri.getScheme().equals("file")) {
                return;
            }
            
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                if (mLocalWallpaperType == 1) {
                    // 尚未载入本地壁纸列表
                    if (mThemes == null) {
                        return;
                    }
                    String filePath = uri.getPath();
                    for (LocalWallpaper l : mThemes) {
                        // Skips the file if any entry already has the same path, or the same URI
                        // string as its low-resolution path.
                        if (filePath != null && (filePath.equals(l.wallpaperPath) || uri.toString().equals(l.wallpaperImageLowPath))) {
                            return;
                        }
                    }
                    LocalWallpaper wallpaper = new LocalWallpaper();
                    wallpaper.wallpaperPath = filePath;
                    wallpaper.wallpaperImageLow = null;
                    wallpaper.wallpaperImageLowPath = uri.toString();;
                    wallpaper.wallpaperName = getResources().getString(R.string.wallpaper_download);
                    mThemes.add(wallpaper);
                    
                    // Forces the next type 2 or 4 load to rescan with Util.getLocalWallpaper
                    // instead of using the cache.
                    mLocalWallpaperHasChanged = true;
                    shouldRefresh = true;
                }
            }
        }
    }

    public boolean shouldRefresh() {
        return shouldRefresh;
    }

    public void setShouldRefresh(boolean shouldRefresh) {
        this.shouldRefresh = shouldRefresh;
    }

    public void setRefreshDone() {
        this.shouldRefresh = false;
    }
}
