/*
 * Pages a grid of wallpaper choices: an entry for online wallpapers, the default drawable
 * wallpaper, wallpapers found on the device, and an entry for other wallpapers. onPackagesUpdated
 * schedules updatePackages, which rebuilds mItems and mPageCount. syncPages then creates one empty
 * grid per page, and syncPageItems fills a page from its consecutive slice of mItems. Tapping a
 * local wallpaper loads its bitmap on a background thread and applies it, while the group entries
 * open the wallpaper activity or an app looked up by package. An optional indicator view, one
 * screen width divided by the page count wide, slides to the current page after each page change.
 */
package com.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher.bean.LocalWallpaper;
import com.android.launcher.db.PackageDbUtil;
import com.android.launcher.util.Util;
import com.android.launcher.util.WallpaperUtil;
import com.obvivio.launcher.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class WallpaperListPagedView extends PagedViewWithDraggableItems implements
        View.OnClickListener, View.OnKeyListener {

    /**
     * Grid columns and rows per page. Their product is the items-per-page figure used for paging
     * and for slicing mItems.
     */
    private int mCountX;
    private int mCountY;

    private int mWidthGap;
    private int mHeightGap;
    private int mCellWidth;
    private int mCellHeight;
    /**
     * Recomputed by updatePackages as the ceiling of the item count over items per page.
     */
    private int mPageCount = 1;
    /**
     * Page the indicator last moved to. The next animation starts from this page's offset.
     */
    private int mLastPageIndex = 0;
    /**
     * Pixel width of one indicator step, which is the screen width divided by the page count.
     */
    private int mIndicatorOffset;
    private View mIndicatorView;
    /**
     * Set while a wallpaper-applying thread runs and cleared by that thread, so taps in the
     * meantime start nothing.
     */
    private boolean isSettingWallpaper = false;
    /**
     * GroupItem and LocalWallpaper entries in display order. Page n shows the slice that starts at
     * n times items per page.
     */
    private ArrayList<Object> mItems = new ArrayList<Object>();
    private LayoutInflater mLayoutInflater = LayoutInflater.from(getContext());
    private Launcher mLauncher = LauncherAppState.getInstance().getLaunche();

    public WallpaperListPagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WidgetListPagedView, 0, 0);
        // Reads attributes by index into the styleable array. The defaults are 3 columns, 1 row,
        // zero gaps and zero cell height.
        mCountX = a.getInt(6, 3);
        mCountY = a.getInt(7, 1);
        mWidthGap = a.getDimensionPixelSize(4, 0);
        mHeightGap = a.getDimensionPixelSize(5, 0);
        // Each cell gets an equal share of the full screen width, not of this view's width. For
        // example, 1080 px over 3 columns gives 360 px.
        mCellWidth = getResources().getDisplayMetrics().widthPixels / mCountX;
        mCellHeight = a.getDimensionPixelSize(1, 0);
    }

    public WallpaperListPagedView(Context context) {
        this(context, null);
    }

    public WallpaperListPagedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The reload is only posted here, so the pages are rebuilt after this method returns.
     */
    public void show() {
        onPackagesUpdated();
        setCurrentPage(0);
        refreshIndicatorIndex(0);
        invalidate();
        requestLayout();
    }

    private void refreshIndicatorIndex(int position) {
        // Slides from the old page's offset to the new one. With a 360 px offset, moving from page
        // 0 to page 2 slides from 0 to 720 px.
        TranslateAnimation animation = new TranslateAnimation(mLastPageIndex * mIndicatorOffset,
                position * mIndicatorOffset, 0, 0);
        // Updated only after the animation is built, so the start position uses the previous page.
        mLastPageIndex = position;
        animation.setFillAfter(true);// True:图片停在动画结束位置
        animation.setDuration(300);
        mIndicatorView.startAnimation(animation);
    }

    public void setIndicator(View v) {
        this.mIndicatorView = v;
    }

    private void setIndicatorLayoutParam() {
        if (mIndicatorView != null) {
            int widthGap = getResources().getDisplayMetrics().widthPixels;
            // mPageCount is at least 1 here, because the item list always holds the two group
            // entries and the default wallpaper. A 1080 px screen with 3 pages gives a 360 px
            // indicator.
            mIndicatorOffset = widthGap / mPageCount;
            FrameLayout.LayoutParams sLayoutParams = new FrameLayout.LayoutParams(mIndicatorOffset,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            mIndicatorView.setLayoutParams(sLayoutParams);
        }
    }

    @Override
    public void syncPages() {
        // Pages are rebuilt empty; their tiles are added per page through syncPageItems.
        removeAllViews();
        Context context = getContext();
        for (int j = 0; j < mPageCount; ++j) {
            PagedViewGridLayout layout = new PagedViewGridLayout(context, mCountX, mCountY);
            setupPage(layout);
            addView(layout, new PagedView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // The indicator width depends on mPageCount, so it is refreshed whenever the pages are
        // rebuilt.
        setIndicatorLayoutParam();
    }

    @Override
    public void syncPageItems(int page, boolean immediate) {
        syncCustomWidgetPageItems(page, immediate);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // syncCustomWidgetPageItems tags each tile with its mItems entry, so the tag's type
        // decides the action.
        if (tag instanceof GroupItem) {
            GroupItem sGroupItem = (GroupItem) tag;
            if (sGroupItem.type == GroupItem.TYPE_ONLINE_WALLPAPER) {
                WallpaperActivity.actionWallpaperActivity(mLauncher,
                        1,
                        true);
            } else if (sGroupItem.type == GroupItem.TYPE_OTHER_WALLPAPER) {
                openGallery();
            }
        } else if (tag instanceof LocalWallpaper) {
            final LocalWallpaper sLocalWallpaper = (LocalWallpaper) tag;
            // Only one apply runs at a time; further taps are dropped until the flag clears.
            if (!isSettingWallpaper) {
                isSettingWallpaper = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String wallpaperPath = sLocalWallpaper.wallpaperPath;
                        Bitmap sBitmap = ImageLoader.getInstance().loadImageSync(wallpaperPath);
                        WallpaperUtil.setWallPaper(mLauncher, sBitmap);
                        isSettingWallpaper = false;
                    }
                }).start();
            }
        }
    }

    private void openGallery() {
        String pkg = "com.cooliris.media";
        // Looks up a launch intent for a fixed package through the package database. When no
        // intent is found, nothing happens.
        Intent sIntent = PackageDbUtil.getInstance(mLauncher).getIntentWithPkg(pkg, null);
        if (null != sIntent) {
            mLauncher.startActivitySafely(sIntent);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Key events are never consumed.
        return false;
    }

    @Override
    protected void onPageEndMoving() {
        if (mIndicatorView != null) {
            // Once scrolling settles, moves the indicator to whichever page is now current.
            int position = getCurrentPage();
            refreshIndicatorIndex(position);
        }
    }

    private void setupPage(PagedViewGridLayout layout) {
        layout.setPadding(mPageLayoutPaddingLeft, mPageLayoutPaddingTop, mPageLayoutPaddingRight,
                mPageLayoutPaddingBottom);

        // Note: We force a measure here to get around the fact that we may
        // have not gone through a layout yet, and depend on the
        // caller to measure the resulting pages. We will reset this
        // layout after it is added to the view hierarchy.
        int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
        // The minimum width is the screen width, so each page spans a full screen even before its
        // first layout.
        layout.setMinimumWidth(getPageContentWidth());
        layout.measure(widthSpec, heightSpec);
    }

    public int getPageContentWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Until data is ready, each measure pass either marks it ready and loads the pages or
        // schedules another reload. A later pass then finds the items filled in.
        if (!isDataReady()) {
            if (testDataReady()) {
                setDataIsReady();
                // The size is recorded before onDataReady so the page loading sees the measured
                // dimensions.
                setMeasuredDimension(widthSize, heightSize);
                onDataReady(widthSize, heightSize);
            } else {
                onPackagesUpdated();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onDataReady(int width, int height) {
        // Just invalidate the entire thing.
        final int page = getCurrentPage();
        // Clamps a negative current page to the first page.
        invalidatePageData(Math.max(0, page), false);
    }

    /**
     * With a 3x1 grid, index 4 falls on page 1, and any negative index maps to page 0.
     */
    int getPageForComponent(int index) {
        if (index < 0) {
            return 0;
        }
        int numItemsPerPage = mCountX * mCountY;
        return index / numItemsPerPage;
    }

    private boolean testDataReady() {
        return !mItems.isEmpty();
    }

    public void onPackagesUpdated() {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                updatePackages();
            }
        }, 500);
    }

    void updatePackages() {
        // Clears first, so repeated reloads never duplicate entries.
        mItems.clear();
        mItems.addAll(getCustomWidgetInfo(getContext()));
        int pageCounts = mItems.size() / (mCountX * mCountY);
        // Ceiling division. For example, 7 items at 3 per page give 2 full pages plus 1 for the
        // remainder, so 3 pages.
        mPageCount = pageCounts + (mItems.size() % (mCountX * mCountY) > 0 ? 1 : 0);
        // The list is never empty after getCustomWidgetInfo, so the pages are always invalidated
        // here.
        if (testDataReady()) {
            invalidatePageData();
        }
        setIndicatorLayoutParam();
    }

    private void syncCustomWidgetPageItems(int page, final boolean immediate) {
        int numItemsPerPage = mCountX * mCountY;

        // Collect the items that should be on this page
        final ArrayList<Object> items = new ArrayList<Object>();
        // Start of this page's slice. The loop stops at the list end, so the last page may be
        // partly filled.
        int numCells = page * numItemsPerPage;
        for (int i = numCells; i < Math.min(numCells + numItemsPerPage, mItems.size()); ++i) {
            items.add(mItems.get(i));
        }

        PagedViewGridLayout layout = (PagedViewGridLayout) getPageAt(page);
        layout.setColumnCount(layout.getCellCountX());
        for (int i = 0; i < items.size(); ++i) {
            Object itemInfo = items.get(i);
            // The tile is inflated against the grid for its layout params but not attached;
            // addView below attaches it.
            View sView = mLayoutInflater.inflate(R.layout.editmode_common_paged_list_item, layout, false);
            ImageView sImageView = (ImageView) sView.findViewById(R.id.iv_icon);
            TextView tvTitle = (TextView) sView.findViewById(R.id.tv_name);
            if (itemInfo instanceof GroupItem) {
                GroupItem sGroupItem = (GroupItem) itemInfo;
                if (sGroupItem.type == GroupItem.TYPE_ONLINE_WALLPAPER) {
                    sImageView.setImageResource(R.drawable.ic_online_wallpaper_editmode);
                    tvTitle.setText(R.string.wallpaper_net_title);
                } else if (sGroupItem.type == GroupItem.TYPE_OTHER_WALLPAPER) {
                    sImageView.setImageResource(R.drawable.ic_other_wallpaper_editmode);
                    tvTitle.setText(R.string.label_other);
                }

            } else if (itemInfo instanceof LocalWallpaper) {
                LocalWallpaper sLocalWallpaper = (LocalWallpaper) itemInfo;
                // Wallpaper tiles show an image only, with no title.
                tvTitle.setText("");
                // The URI is preferred and shown through the image loader; the low-resolution
                // bitmap is used only when there is no path.
                if (!TextUtils.isEmpty(sLocalWallpaper.wallpaperPath)) {
                    ImageLoader.getInstance().displayImage(sLocalWallpaper.wallpaperPath, sImageView);
                } else {
                    sImageView.setImageBitmap(sLocalWallpaper.wallpaperImageLow);
                }
            }
            sView.setTag(itemInfo);
            sView.setOnClickListener(this);
            // Slot within the page. With 3 columns, slot 4 is column 1, row 1.
            int x1 = i % mCountX;
            int y1 = i / mCountX;
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(y1, GridLayout.LEFT),
                    GridLayout.spec(x1, GridLayout.TOP));
            lp.width = mCellWidth;
            lp.height = mCellHeight;
            // Gaps go only between cells, never before the first column or the first row.
            if (x1 > 0) {
                lp.leftMargin = mWidthGap;
            }
            if (y1 > 0) {
                lp.topMargin = mHeightGap;
            }
            layout.addView(sView, lp);
        }
    }

    private List<Object> getCustomWidgetInfo(Context c) {
        // The order built here is the display order: online entry, default wallpaper, device
        // wallpapers, other entry.
        List<Object> wallpaperList = new ArrayList<Object>();

        // Online Wallpaper title
        wallpaperList.add(new GroupItem(GroupItem.TYPE_ONLINE_WALLPAPER));

        // The default wallpaper, as a drawable URI of its resource id
        String imageUri = "drawable://" + R.drawable.wallpaper_default;
        LocalWallpaper defaultWallpaper = new LocalWallpaper();
        // Marks the bundled default as a system wallpaper, unlike the ones returned by
        // Util.getLocalWallpaper.
        defaultWallpaper.systemWallpaper = true;
        defaultWallpaper.wallpaperName = getResources().getString(R.string.wallpaper_default);
        defaultWallpaper.wallpaperPath = imageUri;
        wallpaperList.add(defaultWallpaper);
        ArrayList<LocalWallpaper> localWallpapers = Util.getLocalWallpaper(mLauncher);
        for (LocalWallpaper localWallpaper : localWallpapers) {
            // Rewrites each returned object's path into a file URI so the image loader can read
            // it.
            localWallpaper.wallpaperPath = "file:///" + localWallpaper.wallpaperPath;
        }
        wallpaperList.addAll(localWallpapers);

        // Other Wallpaper title
        wallpaperList.add(new GroupItem(GroupItem.TYPE_OTHER_WALLPAPER));

        return wallpaperList;
    }

    /**
     * Marker for the two non-wallpaper tiles. Its type selects the tile's icon, its title and its
     * click action.
     */
    class GroupItem {
        public static final int TYPE_ONLINE_WALLPAPER = 1;
        public static final int TYPE_OTHER_WALLPAPER = 2;
        public int type;

        public GroupItem(int type) {
            super();
            this.type = type;
        }
    }

}
