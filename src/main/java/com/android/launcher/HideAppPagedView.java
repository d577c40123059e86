/*
 * Shows the launcher items stored with display mode 1 (hidden) as a horizontally paged grid with
 * one row per page, each item wrapped with a button that restores it to the workspace. The shared
 * list mItems drives everything: computePageSize and updatePackages derive the page count from it,
 * and syncPageItems fills each page by slicing it. addItem appends an item and marks it hidden in
 * the database. onClick places the item into a vacant cell on the current workspace page and marks
 * it normal again. An optional indicator view, given through setIndicator, is sized to one page's
 * share of the screen and slid by a translate animation whenever the page changes. show loads the
 * hidden items from the model on first use, and dismiss empties both lists so the next show
 * reloads them.
 */
package com.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.launcher.bean.FolderInfo;
import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.NetApp;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.util.SPUtil;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.view.FastBitmapDrawable;
import com.obvivio.launcher.R;

import java.util.ArrayList;

public class HideAppPagedView extends PagedViewWithDraggableItems implements View.OnClickListener {
	/**
	 * Page count, recomputed from mItems by updatePackages; syncPages builds this many page
	 * layouts.
	 */
	private int mNumPages = 1;
	private int mCellCountX;
	private int mCellCountY;
	private int mWidthGap;
	private int mHeightGap;
	private int mCellWidth;
	private int mCellHeight;

	private View mIndicatorView;
	private int mIndicatorOffset;

	private int mLastPageIndex = 0;
	/**
	 * Screen ids of the items passed to addItem, each stored once; dismiss clears it.
	 */
	private ArrayList<Long> arrangedPages = new ArrayList<Long>();

	/**
	 * Hidden item views in display order; with one row per page, page p holds indices
	 * p*mCellCountX up to (p+1)*mCellCountX-1.
	 */
	private ArrayList<View> mItems = new ArrayList<View>();

	private LayoutInflater mLayoutInflater;
	/**
	 * These fields are read from the LauncherAppState singleton at construction, so the launcher
	 * and icon cache must already exist when this view is created.
	 */
	private Launcher mLauncher = LauncherAppState.getInstance().getLaunche();

	private ThemeUtil themeUtil = ThemeUtil.getInstant(mLauncher);
	private SPUtil spUtil = SPUtil.getInstant(mLauncher);
	private IconCache mIconCache = LauncherAppState.getInstance().getIconCache();
	
	public HideAppPagedView(Context context) {
	    this(context, null);
	}

	public HideAppPagedView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public HideAppPagedView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WidgetListPagedView, 0, 0);

        mLayoutInflater = LayoutInflater.from(getContext());
        
        // Columns follow the workspace column count, so one page holds numColumns items.
        mCellCountX = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().numColumns;		
        
        // Hidden apps are shown in a single row per page
        mCellCountY = 1;
		mWidthGap = a.getDimensionPixelSize(4, 0);
		mHeightGap = a.getDimensionPixelSize(5, 0);
		Resources r = getResources();
	    DisplayMetrics metrics = r.getDisplayMetrics();
	    // The full screen width is split evenly with the gaps left out, e.g. 1080 px over 4
	    // columns gives 270 px per cell.
	    mCellWidth = metrics.widthPixels / mCellCountX;
		mCellHeight = a.getDimensionPixelSize(1, 0);
        
        // Defers the first page-count computation by 500 ms.
        onPackagesUpdated();
	}
	
	public void setIndicator(View v){
		this.mIndicatorView = v;
	}
	
	private void setIndicatorLayoutParam(){
		if(mIndicatorView != null){
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
			// Each page gets an equal share of the width, e.g. 1080 px with 3 pages gives 360 px;
			// a page count of zero falls back to the full width.
			mIndicatorOffset = mNumPages == 0 ? screenWidth : screenWidth / mNumPages;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mIndicatorOffset, ViewGroup.LayoutParams.WRAP_CONTENT);
			mIndicatorView.setLayoutParams(lp);
		}
	}

	/**
	 * Assumes setIndicator has been called, since mIndicatorView is used without a null check; the
	 * indicator moves from the last index to the new one in steps of mIndicatorOffset px, and
	 * fill-after keeps it at the end position.
	 */
	private void refreshIndicatorIndex(int index){
		Animation anim = new TranslateAnimation(mLastPageIndex * mIndicatorOffset, 
				index * mIndicatorOffset, 0f, 0f);
		// Stored so that the next animation starts where this one ends.
		mLastPageIndex = index;
		anim.setFillAfter(true);
		anim.setDuration(300);
		mIndicatorView.startAnimation(anim);
	}
	public void addItem(View v){
		mItems.add(v);
		ItemInfo info = (ItemInfo)v.getTag();
		if(!arrangedPages.contains(info.screenId)){
			arrangedPages.add((Long)info.screenId);
		}
		// E.g. with 4 columns a fifth item makes computePageSize return 2 while only 1 page
		// exists, so a page is appended before the page data is rebuilt.
		if(computePageSize() > getPageCount()){
			addPagedView();
		}
		// display mode 1: hidden
		info.displayMode = 1;
		LauncherModel.updateItemInDatabase(mLauncher, info);
		updatePackages();
		// The new item sits at the end of mItems, so it appears on the last page.
		setCurrentPage(mNumPages - 1);
		refreshIndicatorIndex(mNumPages - 1);
		invalidate();
		requestLayout();
	}

	/**
	 * Returns true only when no hidden item still has this screen id; refreshNullPage uses it
	 * before it offers a delete button for an empty screen.
	 */
	private boolean canDelPage(int screen) {
		for (int j = 0; j < mItems.size(); j++) {
			ItemInfo itemInfo = (ItemInfo) mItems.get(j).getTag();
			if (itemInfo != null && itemInfo.screenId == screen) {
				return false;
			}
		}
		return true;
	}

	public void show() {
		// Loads from the model only while the list is empty, so calling show again after addItem
		// does not duplicate items.
		if(mItems == null || mItems.size() == 0){
			initData();
		}
		updatePackages();
		invalidatePageData(0, false);
		refreshIndicatorIndex(getCurrentPage());
		invalidate();
		requestLayout();
	}

	private void initData() {
		// Builds one view per hidden item according to its item type; types that match no branch
		// get no view.
		ArrayList<ItemInfo> mItemList = LauncherModel.getItemInfoWithDisplayMode(mLauncher, 1);
		for (ItemInfo itemInfo : mItemList) {
			if (itemInfo.itemType == 1005) {
				View fastCleanView = mLauncher.createCustomFastCleanWidgetView(itemInfo);
				mItems.add(fastCleanView);
			} else if (itemInfo.itemType == 1016) {
				View allAppsView = mLauncher.createCustomAllAppsViewWidget(itemInfo);
				mItems.add(allAppsView);
			} else if (itemInfo.itemType == 0
					|| itemInfo.itemType == 1
					|| itemInfo.itemType == 5) {
				View shortcut = mLauncher.createShortcut((ShortcutInfo) itemInfo);
		        
				ShortcutInfo shortcutInfo = (ShortcutInfo)itemInfo;
	            
	            // A theme bitmap found under the item's default icon resource name wins; otherwise
	            // the icon is cleared (type 5 instead takes the locally cached icon for its
	            // iconUrl), fetched again through the icon cache and styled by the theme.
	            String iconName = IconCache.getDefaultIconResourceName(mLauncher, 
	            		shortcutInfo.title.toString(), shortcutInfo.targetPkg);
	            Bitmap iconBmp = null;
	            if(themeUtil.isInTheme(iconName)){
	            	iconBmp = themeUtil.getBitmap(iconName);
	            }
	            
	            final BubbleTextView btv = (BubbleTextView)shortcut;
	            if(iconBmp == null){
	            	// No theme icon: fall back to the default or locally cached icon
		            if(shortcutInfo.itemType != 5)
		            	shortcutInfo.setIcon(null);
		            if(shortcutInfo.itemType == 5){
		            	NetApp netApp = (NetApp)shortcutInfo;
		            	shortcutInfo.setIcon(mIconCache.getLocalCacheIcon(netApp.iconUrl));
		            }
		            iconBmp = themeUtil.getThemeStyleIcon(shortcutInfo.getIcon(mIconCache));
		            final FastBitmapDrawable fb = new FastBitmapDrawable(iconBmp);
			        // The drawable and text color are applied through post, so they run on the
			        // view's message queue after the current work.
			        post(new Runnable() {
			                @Override
			                public void run() {
			                	btv.setCompoundDrawablesWithIntrinsicBounds(fb);
			        	        btv.setTextColor(themeUtil.getColor(R.color.icon_text));
			                }
			            });
		            
	            }else if(iconBmp != null){
		            shortcutInfo.setIcon(iconBmp);
		            // The theme icon is also saved in the local icon cache under the intent URI,
		            // but only when an intent exists for that package and title.
		            Intent hs = LauncherModel.getItemIntentForTitle(mLauncher, shortcutInfo.packName,
		            		shortcutInfo.title.toString());
		            if(hs != null)
		            	mIconCache.saveLocalCacheIcon(hs.toUri(0), iconBmp);
			        final FastBitmapDrawable fbd = new FastBitmapDrawable(iconBmp);
			        post(new Runnable() {
			                @Override
			                public void run() {
			                	btv.setCompoundDrawablesWithIntrinsicBounds(fbd);
			                	btv.setTextColor(themeUtil.getColor(R.color.icon_text));
			                }
			            });
	            }
			
				mItems.add(shortcut);
			} else if (itemInfo.itemType == 2) {
				Workspace workspace = mLauncher.getWorkspace();
				// The folder icon is built against the workspace screen that holds the folder, and
				// its contents come from LauncherModel.sBgFolders, not from itemInfo.
				CellLayout cellLayout = workspace.getScreenWithId(itemInfo.screenId);
				FolderIcon newFolder = FolderIcon.fromXml(R.layout.folder_icon, mLauncher, cellLayout,
						(FolderInfo) itemInfo, mIconCache);
				FolderInfo newFolderInfo = LauncherModel.sBgFolders.get(itemInfo.id);
				if (newFolderInfo != null && newFolderInfo.contents != null) {
					for (int i = 0; i < newFolderInfo.contents.size(); i++) {
						ShortcutInfo shortcutInfo = newFolderInfo.contents.get(i);
						newFolder.addItem(shortcutInfo);
						String iconName = IconCache.getDefaultIconResourceName(mLauncher,
								shortcutInfo.title.toString(), shortcutInfo.targetPkg);
						Bitmap iconBitmap = null;
						if (themeUtil.isInTheme(iconName)) {
							iconBitmap = themeUtil.getBitmap(iconName);
						}
						if (iconBitmap == null) {
							// No theme icon: fall back to the default icon
							if (shortcutInfo.itemType != 5)
								shortcutInfo.setIcon(null);

							iconBitmap = themeUtil.getThemeStyleIcon(shortcutInfo.getIcon(mIconCache));
							FastBitmapDrawable fb = new FastBitmapDrawable(iconBitmap);
							// Each folder entry resolves its icon the same way as a shortcut and
							// hands it to the folder icon to apply asynchronously.
							newFolder.updateThemeIconAsync(shortcutInfo, mIconCache, fb);
						} else if (iconBitmap != null) {
							shortcutInfo.setIcon(iconBitmap);
							Intent hs = LauncherModel.getItemIntentForTitle(mLauncher,
									shortcutInfo.packName, shortcutInfo.title.toString());
							if (hs != null)
								mIconCache.saveLocalCacheIcon(hs.toUri(0), iconBitmap);
							Bitmap iconTmp = iconBitmap;
							if (!themeUtil.isInTheme(iconName))
								iconTmp = themeUtil.getThemeStyleIcon(iconTmp);
							FastBitmapDrawable fb = new FastBitmapDrawable(iconTmp);
							newFolder.updateThemeIconAsync(shortcutInfo, mIconCache, fb);
						}
					}

				}
				mItems.add(newFolder);
			}
		}
	}

	/**
	 * Page views stay in place; only the lists are emptied, so the next show reloads from the
	 * model.
	 */
	public void dismiss() {
		arrangedPages.clear();
		mItems.clear();
	}

	@Override
	public void syncPages() {
		removeAllViews();
		for (int i = 0; i < mNumPages; i++) {
			addPagedView();
		}
		setIndicatorLayoutParam();
	}

	/**
     * Adds the page layout and updates cell data.
     */
    private void addPagedView() {
        // Each page is a grid of mCellCountX by mCellCountY cells, which is one row.
        PagedViewGridLayout layout = new PagedViewGridLayout(getContext(), mCellCountX, mCellCountY);
        setupPage(layout);
        addView(layout, new PagedView.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

	@Override
	public void syncPageItems(int page, boolean immediate) {
		syncCustomWidgetPageItems(page,immediate);
	}

	@Override
	public void onClick(View v) {
		// The tag is the ItemInfo that syncCustomWidgetPageItems sets on the item's button.
		Object tag = v.getTag();
		if (tag != null) {
			// If the current workspace screen is not the last one, its delete-page button is
			// removed before the item is placed there.
			if(mLauncher.getCurrentWorkspaceScreen() != mLauncher.getWorkspace().getChildCount() - 1){
				mLauncher.editModeRemoveDelPage(mLauncher.getCurrentWorkspaceScreen());
			}
			ItemInfo itemInfo = (ItemInfo) tag;
			Workspace workspace = mLauncher.getWorkspace();
			int currPage = workspace.getCurrentPage();
			int[] vacant = new int[2];
			CellLayout cellLayout = (CellLayout) workspace.getChildAt(currPage);
	        // Looks for a free area of the item's span on the current page; if there is none, a
	        // toast is shown and the item stays hidden.
	        boolean existEmptyCell = cellLayout.getVacantCell(vacant, itemInfo.spanX, itemInfo.spanY);
	        if(existEmptyCell){
			    itemInfo.screenId = workspace.getScreenIdForPageIndex(currPage);
			    itemInfo.cellX = vacant[0];
			    itemInfo.cellY = vacant[1];
			    mLauncher.bindItem(itemInfo);
			    LauncherModel.addOrMoveItemInDatabase(mLauncher, itemInfo,
                     itemInfo.container, itemInfo.screenId, itemInfo.cellX, itemInfo.cellY);
			    // removeItem drops the view from mItems, then updatePackages recomputes the pages
			    // from the shorter list.
			    removeItem(v);
			    updatePackages();
				setIndicatorLayoutParam();
			    // Clamps the index when removing the item emptied the last page, e.g. mCurrentPage
			    // 2 with mNumPages now 2 gives index 1.
			    refreshIndicatorIndex(mCurrentPage > mNumPages - 1 ? mNumPages - 1 : mCurrentPage);
			    
			    // display mode 0: normal
			    itemInfo.displayMode = 0;
			    LauncherModel.updateItemInDatabase(mLauncher, itemInfo);
			    // Workspace screens left empty by earlier moves get offered a delete button again.
			    refreshNullPage();
			    
	        }else{
	        	Toast.makeText(mLauncher, R.string.out_of_space, Toast.LENGTH_SHORT).show();
	        }
		}
	}
	
	private void refreshNullPage() {
		int cellCountX = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().numColumns;
		int cellCountY = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().numRows;
		
		// Checks every workspace screen except the last one; an empty screen that no hidden item
		// refers to gets a delete button sized to the workspace grid.
		for (int i = 0; i < mLauncher.getWorkspace().getChildCount() - 1; i++) {
			CellLayout cellLayout = (CellLayout) mLauncher.getWorkspace().getChildAt(i);
			if (cellLayout.getShortcutsAndWidgets().getChildCount() == 0) {
				if (canDelPage((int) mLauncher.getWorkspace().getScreenIdForPageIndex(i)))
					mLauncher.editModeAddDelBtnToScreen(i, cellCountX, cellCountY);
			}
		}
	}
	
	public int getDisplayCount(){
		return mItems == null ? 0 : mItems.size();
	}

	private void removeItem(View v) {
		((ViewGroup) v.getParent()).removeAllViews();
		// Called after the view is removed from its wrapper, so it can be attached again
		// elsewhere.
		removeListItem(v);
		if(mItems == null || mItems.size() == 0){
			mLauncher.showHideAppTip();
		}else{
			mLauncher.dismissHideAppTip();
		}
	}
	
	/**
	 * Matches by ItemInfo id rather than by view identity; the break right after remove ends the
	 * for-each loop before it can throw ConcurrentModificationException.
	 */
	private void removeListItem(View viewInfo) {
		ItemInfo info = (ItemInfo) viewInfo.getTag();
		for (View v : mItems) {
			ItemInfo itemInfo = (ItemInfo) v.getTag();
			if (itemInfo.id == info.id) {
				mItems.remove(v);
				break;
			}
		}
	}
	
	@Override
	protected void onPageEndMoving() {
	    // The indicator only follows page moves once setIndicator has supplied a view.
	    if(mIndicatorView != null){
			int currentIndex = getCurrentPage();
			refreshIndicatorIndex(currentIndex);
		}
	};
	
	/**
	 * Measures a new page with AT_MOST specs of this view's measured size and a minimum width
	 * equal to the screen width.
	 */
	private void setupPage(PagedViewGridLayout layout) {
        // Force a measure here to get the content width of the page.
        layout.setPadding(mPageLayoutPaddingLeft, mPageLayoutPaddingTop,
                mPageLayoutPaddingRight, mPageLayoutPaddingBottom);

        int widthSpecMode = MeasureSpec.AT_MOST;
        int heightSpecMode = MeasureSpec.AT_MOST;

        int widthSpace = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), widthSpecMode);
        int heightSpace = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), heightSpecMode);

        layout.setMinimumWidth(getPageContentWidth());

        layout.measure(widthSpace, heightSpace);
    }
	
	public int getPageContentWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels;
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The first measure marks the data as ready and loads the current page now that the size
        // is known; later measures go straight to the superclass.
        if (!isDataReady()) {
            setDataIsReady();
            setMeasuredDimension(widthSize, heightSize);
            onDataReady(widthSize, heightSize);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	/**
     * Reloads the data of the current page once the view has been measured.
     */
    protected void onDataReady(int width, int height) {
        int currentPage = getCurrentPage();
        invalidatePageData(Math.max(0, currentPage), false);
    }
    
    /**
     * E.g. with 4 columns and one row, index 9 maps to page 2; a negative index maps to page 0.
     */
    int getPageForComponent(int index) {
        if (index < 0) {
            return 0;
        }
        int numItemsPerPage = mCellCountX * mCellCountY;
        return (index / numItemsPerPage);
    }

	public void onPackagesUpdated() {
		postDelayed(new Runnable(){
			@Override
			public void run() {
				updatePackages();
			}
		}, 500L);
	}
    
	private void updatePackages(){
		mNumPages = computePageSize();
		int page = getCurrentPage();
		if(page >= mNumPages){
			page = mNumPages - 1;
		}
        invalidatePageData(Math.max(0, page), false);
	}
    
    /**
     * Rounds up the item count divided by items per page, with at least one page, e.g. 9 items at
     * 4 per page give 2 + 1 = 3; an empty list keeps one empty page.
     */
    private int computePageSize(){
    	if(mItems.size() == 0){
    		return 1;
    	}
    	int page = mItems.size() / (mCellCountX * mCellCountY);
    	int outSizeCount = mItems.size() % (mCellCountX * mCellCountY) > 0 ? 1 : 0;
    	return (page + outSizeCount) == 0 ? 1 : page + outSizeCount;
    }

    private void syncCustomWidgetPageItems(int page, boolean immediate) {
		// The hide-app tip is shown only while no items are hidden.
		if (mItems == null || mItems.size() == 0) {
			mLauncher.showHideAppTip();
		} else {
			mLauncher.dismissHideAppTip();
		}

		int numItemsPerPage = mCellCountX * mCellCountY;

		// Calculate the set of items that we want on this page
		ArrayList<View> items = new ArrayList<View>();
		// Takes this page's slice, clipped to the list size, e.g. page 1 at 4 per page takes
		// indices 4 to 7.
		for (int i = page * numItemsPerPage; i < Math.min(page * numItemsPerPage
				+ numItemsPerPage, mItems.size()); i++) {
			items.add(mItems.get(i));
		}

		final PagedViewGridLayout layout = (PagedViewGridLayout) getPageAt(page);
		// Update all the content for the page (to ensure we don't reuse a view
		// across multiple pages)
		layout.setColumnCount(layout.getCellCountX());
		// The page is cleared and rebuilt from scratch each time.
		layout.removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			final View itemView = items.get(i);
			ItemInfo itemInfo = (ItemInfo) itemView.getTag();
			View view = mLayoutInflater.inflate(R.layout.editmode_hide_app_paged_list_item, layout,
					false);
			LinearLayout mItemLayout = (LinearLayout) view.findViewById(R.id.item_layout);

			// A view can have only one parent, so the item view is detached from its previous
			// wrapper before it is added to the new one.
			if (itemView != null && itemView.getParent() != null) {
				((ViewGroup) itemView.getParent()).removeAllViews();
			}

			// i stays below mCellCountX because each page holds a single row, so iy is always 0
			// and only the left gap applies; e.g. i 2 with 4 columns lands in column 2.
			int ix = i % mCellCountX;// column
			int iy = i / mCellCountX;
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(iy,
					GridLayout.LEFT), GridLayout.spec(ix, GridLayout.TOP));
			lp.width = mCellWidth;
			lp.height = mCellHeight;
			if (ix > 0)
				lp.leftMargin = mWidthGap;
			if (iy > 0)
				lp.topMargin = mHeightGap;

			mItemLayout.addView(itemView, lp);
			Button sButton = (Button) view.findViewById(R.id.item_btn);
			// The button carries the ItemInfo so that onClick can restore that item.
			sButton.setTag(itemInfo);
			sButton.setOnClickListener(this);
			layout.addView(view, lp);
		}
	}
}
