/*
 * Shows local themes as a horizontal strip of pages, one row per page with as many cells as the
 * device profile has columns, led by a cell that opens the online theme shop. loadLocalThemeData
 * runs task on a single-thread executor; task reads themes through ThemeUtil and posts the list to
 * handler, which swaps it into mItems, recomputes the page count and rebuilds the pages. syncPages
 * creates one grid per page, and syncPageItems fills each from its slice of mItems. An indicator
 * view slides one page-width step per page change, and cell clicks start the shop or broadcast a
 * theme change.
 */
package com.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher.bean.ThemeInfo;
import com.android.launcher.imagecache.FileIconHelper;
import com.android.launcher.log.StatisticsUtil;
import com.android.launcher.util.SPUtil;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.UiUtilities;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThemeListPagedView extends PagedViewWithDraggableItems implements View.OnClickListener {

    private int mCellCountX;
    private int mCellCountY;
    private int mWidthGap;
    private int mHeightGap;
    private int mCellWidth;
    private int mCellHeight;
    /**
     * Page count from computePageSize; never below 1, and syncPages creates exactly this many page
     * grids.
     */
    private int mNumPages = 1;
    /**
     * Page the indicator last moved to, used as the start of its next slide.
     */
    private int mLastPageIndex = 0;
    /**
     * One indicator step in pixels: the screen width divided by mNumPages, set in
     * setIndicatorLayoutParam.
     */
    private int mIndicatorOffset;

    /**
     * Stored current theme path, re-read on each page sync on the UI thread and read by task on
     * the executor thread when loading themes.
     */
    private String cThemePath;

    private ArrayList<Integer> arrangedPages = new ArrayList<Integer>();
    /**
     * One worker thread, so theme loads run one at a time in submission order.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private Future<?> future;

    /**
     * Runs on the single-thread executor, so it must not touch views; it builds a new item list and
     * posts it in message 0 so the handler swaps it into mItems and redraws on the UI thread.
     */
    private Runnable task = new Runnable() {
        @Override
        public void run() {
            // A fresh list is filled here and only handed to the UI thread once complete, so a
            // page sync never reads a list that is still being filled.
            ArrayList<Object> items = new ArrayList<Object>();

            List<Object> wallpaperList = new ArrayList<Object>();

            // The online-theme cell is always the first entry, so local themes start at index 1 of
            // mItems.
            GroupItem sGroupItem = new GroupItem(GroupItem.TYPE_ONLINE_THEME);
            wallpaperList.add(sGroupItem); // 网络主题

            List<ThemeInfo> localThemes = ThemeUtil.getInstant(mLauncher).getThemeFromSD(cThemePath);
            wallpaperList.addAll(localThemes);

            items.addAll(wallpaperList);
            handler.sendMessage(handler.obtainMessage(0, items));
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // A null obj keeps the current list but still recomputes pages and redraws.
                if (msg.obj != null) mItems = (ArrayList<Object>) msg.obj;
                updatePackages();
                // Rebuilds page data from page 0, since the new list may change the page count.
                invalidatePageData(0, false);
                // mIndicatorView must already be set through setIndicator when a load completes,
                // since refreshIndicatorIndex starts its animation on it directly.
                refreshIndicatorIndex(getCurrentPage());
                invalidate();
                requestLayout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };

    private View mIndicatorView;
    private ArrayList<Object> mItems = new ArrayList<Object>();
    private LayoutInflater mLayoutInflater = LayoutInflater.from(getContext());
    private Launcher mLauncher = LauncherAppState.getInstance().getLaunche();
    private ThemeUtil themeUtil = ThemeUtil.getInstant(mLauncher);
    private SPUtil spUtil = SPUtil.getInstant(mLauncher);
    private IconCache mIconCache = LauncherAppState.getInstance().getIconCache();

    public ThemeListPagedView(Context context) {
        this(context, null);
    }

    public ThemeListPagedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThemeListPagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Only indices 1, 4 and 5 of the WidgetListPagedView styleable are read: cell height, then
        // the horizontal and vertical gaps.
        TypedArray sTypedArray = context.obtainStyledAttributes(attrs, R.styleable.WidgetListPagedView, 0, 0);
        mCellCountX = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().numColumns;
        // One row per page, so a page holds exactly numColumns items.
        mCellCountY = 1;
        mWidthGap = sTypedArray.getDimensionPixelSize(4, 0);
        mHeightGap = sTypedArray.getDimensionPixelSize(5, 0);
        // Cells split the full screen width evenly; 1080 pixels over 4 columns gives 270 pixels
        // per cell.
        mCellWidth = (int) (getResources().getDisplayMetrics().widthPixels / mCellCountX);
        mCellHeight = sTypedArray.getDimensionPixelSize(1, 0);

        // Schedules only a delayed page-count refresh; theme data is first loaded by show or
        // updateThemeItem.
        onPackagesUpdated();
    }

    public void setIndicator(View v) {
        mIndicatorView = v;
    }

    private void setIndicatorLayoutParam() {
        if (mIndicatorView != null) {
            int widthPixels = getResources().getDisplayMetrics().widthPixels;
            // Guards against division by zero, though computePageSize never returns less than 1.
            // Example: 1080 pixels over 3 pages makes the indicator 360 pixels wide.
            if (mNumPages != 0) widthPixels = widthPixels / mNumPages;
            mIndicatorOffset = widthPixels;
            FrameLayout.LayoutParams sLayoutParams = new FrameLayout.LayoutParams(mIndicatorOffset, LayoutParams.WRAP_CONTENT);
            mIndicatorView.setLayoutParams(sLayoutParams);
        }
    }

    private void refreshIndicatorIndex(int index) {
        // Slides from the last page's offset to the new one; with a 360-pixel step, going from
        // page 0 to page 2 translates from 0 to 720. Fill-after keeps the indicator at the end
        // position, because the animation does not move the view's layout.
        Animation animation = new TranslateAnimation(mLastPageIndex * mIndicatorOffset, index * mIndicatorOffset, 0, 0);
        mLastPageIndex = index;
        animation.setFillAfter(true);
        animation.setDuration(300);
        mIndicatorView.startAnimation(animation);
    }

    /**
     * Clears every page grid and removes the pages, recomputes the page count from the current
     * mItems, jumps to the last page, then starts a background load whose result rebuilds the
     * pages through handler.
     */
    public void updateThemeItem() {
        for (int i = 0; i < getPageCount(); i++) {
            PagedViewGridLayout sPageLayout = (PagedViewGridLayout) getPageAt(i);
            sPageLayout.removeAllViews();
        }
        this.removeAllViews();
        updatePackages();
        // updatePackages has to run first so mNumPages is current when used as the page index.
        setCurrentPage(mNumPages - 1);
        refreshIndicatorIndex(mNumPages - 1);
        invalidate();
        requestLayout();
        try {
            loadLocalThemeData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        loadLocalThemeData();
    }

    /**
     * Empties mItems without rebuilding pages; the pages refill only after the next load posts a
     * new list.
     */
    public void dismiss() {
        arrangedPages.clear();
        mItems.clear();
    }

    @Override
    public void syncPages() {
        removeAllViews();
        for (int j = 0; j < mNumPages; ++j) {
            addPagedView();
        }
        setIndicatorLayoutParam();
    }

    private void addPagedView() {
        PagedViewGridLayout layout = new PagedViewGridLayout(getContext(), mCellCountX, mCellCountY);
        setupPage(layout);
        addView(layout, new PagedView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void syncPageItems(int page, boolean immediate) {
        syncCustomWidgetPageItems(page, immediate);
    }

    /**
     * Marker entry for non-theme cells; its type decides the label, icon and click action, and
     * only TYPE_ONLINE_THEME is defined.
     */
    class GroupItem {
        public static final int TYPE_ONLINE_THEME = 1;

        public int type;

        public GroupItem(int type) {
            this.type = type;
        }
    }

    @SuppressWarnings("static-access")
    @Override
    public void onClick(View v) {
        // Each cell's tag is the mItems entry it was built from, set in syncCustomWidgetPageItems.
        Object tag = v.getTag();
        if (tag instanceof GroupItem) {
            GroupItem sGroupItem = (GroupItem) tag;
            if (sGroupItem.type == GroupItem.TYPE_ONLINE_THEME) {
                android.content.Intent intent = new Intent(mLauncher, ThemeShopActivity.class);
                mLauncher.startActivity(intent);
            }
        } else if (tag instanceof ThemeInfo) {
            // Launcher设置本地主题
            ThemeInfo sLocalThemeInfo = (ThemeInfo) tag;
            StatisticsUtil.getInstance(mLauncher).addApplyThemeLog(
                    sLocalThemeInfo.id);
            // Applies a local theme by broadcasting action.changeTheme with the theme's path under
            // theme_path; the selection mark here changes only when pages are next synced from the
            // stored path.
            android.content.Intent sIntentAction = new android.content.Intent();
            sIntentAction.setAction("action.changeTheme");
            sIntentAction.putExtra("theme_path", sLocalThemeInfo.path);
            mLauncher.sendBroadcast(sIntentAction);
        }

    }

    public int getDisplayCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    protected void onPageEndMoving() {
        if (mIndicatorView != null) {
            int currentPage = getCurrentPage();
            refreshIndicatorIndex(currentPage);
        }
    }

    /**
     * Pads a new page with the base view's page paddings and measures it at most at this view's
     * current size, with the full screen width as its minimum, so the page has a size before
     * layout.
     */
    private void setupPage(PagedViewGridLayout layout) {
        layout.setPadding(mPageLayoutPaddingLeft, mPageLayoutPaddingTop, mPageLayoutPaddingRight, mPageLayoutPaddingBottom);

        // Force a measure of the page with the current dimensions
        int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);

        layout.setMinimumWidth(getPageContentWidth());
        layout.measure(widthSpec, heightSpec);
    }

    public int getPageContentWidth() {
        return (int) (getResources().getDisplayMetrics().widthPixels);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only on the first measure: marks data ready and builds the pages for the measured size.
        if (!isDataReady()) {
            setDataIsReady();
            setMeasuredDimension(width, height);
            onDataReady(width, height);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onDataReady(int width, int height) {
        int page = getCurrentPage();
        // Clamps to 0 in case no page is current yet.
        invalidatePageData(Math.max(0, page), false);
    }

    // Get the page that holds the item at the given index
    int getPageForComponent(int index) {
        if (index < 0) return 0;
        int numItemsPerPage = mCellCountX * mCellCountY;
        return (index / numItemsPerPage);
    }

    public void onPackagesUpdated() {
        // Recomputes the page count half a second later through the view's post queue.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePackages();
            }
        }, 500);
    }

    private void updatePackages() {
        mNumPages = computePageSize();
        int page = getCurrentPage();
        // Clamps the current page when the list shrinks, e.g. page 2 becomes page 1 when only 2
        // pages remain.
        if (page >= mNumPages) page = mNumPages - 1;
        invalidatePageData(Math.max(0, page), false);
    }

    private int computePageSize() {
        if (mItems.size() == 0) {
            return 1;
        }
        // Ceiling of items over items per page, never below 1. Example: 5 items with 4 columns
        // gives 5 / 4 = 1, plus 1 for the remainder, so 2 pages.
        int numPages = (int) (mItems.size() / (mCellCountX * mCellCountY));
        numPages += (mItems.size() % (mCellCountX * mCellCountY) > 0) ? 1 : 0;
        if (numPages == 0) {
            numPages = 1;
        }

        return numPages;
    }

    private void syncCustomWidgetPageItems(int page, final boolean immediate) {
        try {
            int numItemsPerPage = mCellCountX * mCellCountY;

            ArrayList<Object> items = new ArrayList<Object>();

            // Copies this page's slice; for page 1 with 4 per page and 5 items, only index 4 is
            // taken.
            for (int i = page * numItemsPerPage; i < Math.min((page + 1) * numItemsPerPage, mItems.size()); i++) {
                items.add(mItems.get(i));
            }

            // Read on every page sync, so the selection mark follows the stored path at build
            // time; task also uses this value on its next load.
            this.cThemePath = SPUtil.getInstant(mLauncher).getString(ThemeUtil.CURRENT_THEME_PATH, "");
            int numFinalItems = items.size();

            PagedViewGridLayout layout = (PagedViewGridLayout) getPageAt(page);
            layout.removeAllViews();
            layout.setColumnCount(layout.getCellCountX());

            for (int j = 0; j < numFinalItems; ++j) {
                Object itemInfo = items.get(j);
                View sView = mLayoutInflater.inflate(R.layout.editmode_translate_paged_list_item, layout, false);

                ImageView sImageView = (ImageView) sView.findViewById(R.id.iv_icon);
                TextView tvTitle = (TextView) sView.findViewById(R.id.tv_name);
                UiUtilities.setThemeImage(sView, R.id.iv_selected, R.drawable.ic_effect_transition_selected);
                if (itemInfo instanceof GroupItem) {
                    GroupItem sGroupItem = (GroupItem) itemInfo;
                    if (sGroupItem.type == GroupItem.TYPE_ONLINE_THEME) {
                        tvTitle.setText(R.string.theme_net_title);
                        UiUtilities.setThemeImage(sView, R.id.iv_icon, R.drawable.editmode_menu_theme_online_icon);
                    }
                    UiUtilities.setVisibilitySafe(sView, R.id.iv_selected, View.INVISIBLE);
                } else if (itemInfo instanceof ThemeInfo) {
                    ThemeInfo sLocalTheme = (ThemeInfo) itemInfo;
                    tvTitle.setText(sLocalTheme.title);
                    // The cover is requested only when the theme has one; otherwise the icon view
                    // stays as inflated.
                    if (!TextUtils.isEmpty(sLocalTheme.cover)) {
                        FileIconHelper.getInstance().setThemeIcon(sImageView, sLocalTheme.id, sLocalTheme.res, sLocalTheme.coverId);
                    }

                    //设置选中
                    if (cThemePath.equals(sLocalTheme.path)) {
                        UiUtilities.setVisibilitySafe(sView, R.id.iv_selected, View.VISIBLE);
                    } else if (j == 1 && cThemePath.equals("")) {
                        UiUtilities.setVisibilitySafe(sView, R.id.iv_selected, View.VISIBLE);
                    } else {
                        UiUtilities.setVisibilitySafe(sView, R.id.iv_selected, View.INVISIBLE);
                    }
                }

                sView.setTag(itemInfo);
                sView.setOnClickListener(this);

                // Row-major slot in the grid; with one row per page j stays below mCellCountX, so
                // iy is 0 and only ix varies.
                int ix = j % mCellCountX;
                int iy = j / mCellCountX;

                GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(iy, GridLayout.LEFT), GridLayout.spec(ix, GridLayout.TOP));
                lp.width = mCellWidth;
                lp.height = mCellHeight;
                // Gaps go only between cells, never before the first column or row.
                if (ix > 0) lp.leftMargin = mWidthGap;
                if (iy > 0) lp.topMargin = mHeightGap;
                layout.addView(sView, lp);
            }
        } catch (Exception e) {
        }
    }

    /** 加载本地主题数据 **/
    private void loadLocalThemeData() {
        // Cancelling interrupts a load still running, and the single-thread executor then runs the
        // new submission, so the latest request is the one that runs last.
        if (future != null) {
            future.cancel(true);
        }
        future = executorService.submit(task);
    }
}
