/*
 * Shows the launcher's app list as lettered sections of icon rows, with a pinned section header, a
 * letter side bar and a search entry. setApps, addApps, updateApps and removeApps all run on one
 * single-thread executor. There the apps are grouped by the upper-cased first letter of their
 * pinyin name, the sections are ordered, and each section is cut into rows of up to three icons.
 * The finished rows are stored in mWorkerList and posted through MyHandler, which replaces the
 * adapter's contents on the handler's thread, so the adapter is changed only there. Because the
 * executor runs one task at a time in submission order, each job starts from the rows the previous
 * job left. open and close animate the view in and out.
 */
package com.android.launcher;

import android.animation.Animator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.launcher.bean.AppInfo;
import com.android.launcher.bean.AppSortEntity;
import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.download.DownloadTaskManager;
import com.android.launcher.util.HanziUtils;
import com.android.launcher.util.PinyinComparator;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.view.HeadLetterListView;
import com.android.launcher.view.SideBar;
import com.android.launcher.view.ThreeView;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its list's scroll listener, which keeps the side bar's highlighted letters in step, and
 * as the provider of the pinned section header.
 */
public class AllAppsListView extends FrameLayout implements AbsListView.OnScrollListener, HeadLetterListView.OnHeaderUpdateListener {
    private MyHandler mHandler;
    /**
     * A single worker thread, so list jobs never overlap and each one sees the rows written by the
     * one before it.
     */
    private ExecutorService mThreadPool;
    private boolean mLoading;
    private IconCache mIconCache;
    private View mainView;
    private HeadLetterListView mListView;
    private SideBar sb;
    private RelativeLayout layout_search;
    private Launcher mLauncher;
    private View mHeaderView = null;
    private TextView mHeaderName;
    private CommonListAdapter mCommonListAdapter;
    // Rows as last built by the worker thread; only read and replaced on that thread.
    private ArrayList<AppSortEntity> mWorkerList = new ArrayList<AppSortEntity>();
    /**
     * Duration shared by the open and close animations, taken from the folder animation resource.
     */
    private int mExpandDuration;
    private ThemeUtil themeUtil;

    public AllAppsListView(Context context) {
        this(context, null);
    }

    public AllAppsListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllAppsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be a Launcher; any other context fails this cast when the view is
        // built.
        mLauncher = (Launcher) context;
        // A no-argument Handler binds to the looper of the thread running this constructor, so
        // finished lists are applied on that thread.
        mHandler = new MyHandler();
        themeUtil = ThemeUtil.getInstant(mLauncher);
        init();
    }

    private void init() {
        mExpandDuration = getResources().getInteger(R.integer.config_folderAnimDuration);
        // Passing this as the root attaches the inflated layout as a child of this FrameLayout.
        mainView = View.inflate(getContext(),R.layout.layout_allappslist, this);
        mThreadPool = Executors.newSingleThreadExecutor();
        mIconCache = LauncherAppState.getInstance().getIconCache();
        layout_search = (RelativeLayout) mainView.findViewById(R.id.layout_search);
        mListView = (HeadLetterListView) mainView.findViewById(R.id.listview);
        sb = (SideBar) mainView.findViewById(R.id.sb);
        mListView.setOnScrollListener(this);
        mListView.setOnHeaderUpdateListener(this);
        layout_search.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mLauncher.showSearchView();
            }
        });
        mListView.setVerticalScrollBarEnabled(false);
        mCommonListAdapter = new CommonListAdapter(getContext());
        mListView.setAdapter(mCommonListAdapter);

        // In full screen the content is pushed down by the status bar height so it is not drawn
        // under the bar.
        if(mLauncher.isFullScreen()) {
            mainView.setPadding(0,mLauncher.getStatusBarHeight(),0,0);
        }
        sb.setOnTouchingLetterChangedListener(
                new SideBar.OnTouchingLetterChangedListener() {

                    @Override
                    public void onTouchingLetterChanged(String s) {
                        if (mCommonListAdapter != null) {
                            // Only the first character of the touched label is used; the adapter
                            // maps it to a row index, and setSelection scrolls that row to the
                            // top.
                            int count = mCommonListAdapter.getPositionForSection(s.charAt(0));
                            mListView.setSelection(count);
                        }
                    }
                });
    }

    @Override
    public View getPinnedHeader() {
        if (mHeaderView == null) {
            mHeaderView = View.inflate(mLauncher, R.layout.allappslist_head, null);
            mHeaderName = (TextView) mHeaderView.findViewById(R.id.name);
            mHeaderView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        }
        return mHeaderView;
    }

    @Override
    public void updatePinnedHeader(View headerView, int firstVisiblePosition) {
        // The header shows the section name of the first visible row; getItem returns null past
        // the end of the list, and then the text is left as it was.
        if(mCommonListAdapter != null) {
            ShortcutInfo info = mCommonListAdapter.getItem(firstVisiblePosition);
            if (info != null) {
                mHeaderName.setText(((AppSortEntity)info).name);
            }
        }
    }

    public void onTrimMemory() {}

    /**
     * Carries finished row lists from the worker thread to the adapter.
     */
    private class MyHandler extends Handler {
        public static final int MSG_ADD_LIST = 5;
        public static final int MSG_REFRESH_LIST = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case MSG_ADD_LIST:
                ArrayList<AppSortEntity> list = (ArrayList<AppSortEntity>)msg.obj;
                // A null or empty list leaves the rows already shown in place; only a non-empty
                // list clears and refills the adapter.
                if (list != null && list.size() > 0) {
                    mCommonListAdapter.removeAllItems();
                    mCommonListAdapter.addAll(list);
                }
                mLoading = false;
                break;

            default:
                break;
            }
        }

        public void addList(ArrayList<AppSortEntity> list) {
            // Pending lists are dropped before posting, because each list is complete; when
            // several arrive before the handler runs, only the newest is applied.
            removeMessages(MSG_ADD_LIST);
            Message sMessage = obtainMessage(MSG_ADD_LIST);
            sMessage.obj = list;
            sendMessage(sMessage);
        }
    }

    /**
     * Views of one list row, stored on the row view under R.id.tag_viewholder.
     */
    class ListViewHolder {
        public ThreeView mLayout;
        public TextView name;
    }

    /**
     * Merges new apps into the rows of the last completed job and rebuilds the whole list from the
     * merged sections.
     */
    public void addApps(final ArrayList<AppInfo> addedApps) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<AppSortEntity> mSortList = new ArrayList<AppSortEntity>();
                ArrayList<AppSortEntity> mTmpSortList = new ArrayList<AppSortEntity>();
                HashMap<String, ArrayList<ShortcutInfo>> map = new HashMap<>();
                //添加已经排序的列表
                for (AppSortEntity as : mWorkerList) {
                    // Rows split from one section share its name, so this folds them back into a
                    // single list per letter before new apps are added.
                    ArrayList<ShortcutInfo> arrayList = map.get(as.name.toString());
                    if (arrayList == null) {
                        arrayList = new ArrayList<ShortcutInfo>();
                        map.put(as.name.toString(), arrayList);
                    }
                    arrayList.addAll(as.mDatas);
                }
                for (AppInfo appInfo : addedApps) {
                    if(!TextUtils.isEmpty(appInfo.title)) {
                        // The character class strips non-breaking spaces, '|' and plain spaces
                        // from the title before the pinyin name is taken.
                        String itemTitle = HanziUtils.getNamePinyin(mLauncher, appInfo.title.toString().replaceAll("[\\u00A0| ]", ""));
                        String itemPin = itemTitle.substring(0, 1).toUpperCase();
                        // Any first character that is not A–Z after upper-casing is filed under
                        // the '#' section.
                        if (itemPin.matches("[A-Z]")) {
                        } else {
                            itemPin = "#";
                        }
                        // The duplicate check compares package names only against apps already in
                        // the same letter's list.
                        if (map.containsKey(itemPin)) {
                            ArrayList<ShortcutInfo> arrayList = map.get(itemPin);
                            //判断该软件是否已经存在，如存在不再添加
                            boolean isContainApp = false;
                            for (ShortcutInfo item : arrayList) {
                                if (item.packName.equals(appInfo.componentName.getPackageName())) {
                                    isContainApp = true;
                                    break;
                                }
                            }
                            if (!isContainApp) {
                                arrayList.add(appInfo.makeShortcut());
                            }
                        } else {
                            ArrayList<ShortcutInfo> arrayList = new ArrayList<ShortcutInfo>();
                            arrayList.add(appInfo.makeShortcut());
                            map.put(itemPin, arrayList);
                        }
                    }
                }
                Set<String> keySet = map.keySet();
                Iterator<String> it = keySet.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    ArrayList<ShortcutInfo> arrayList = map.get(key);

                    // Each map entry becomes one unsplit section entity holding all of that
                    // letter's apps.
                    AppSortEntity entity = new AppSortEntity();
                    entity.name = key;
                    // NetComparator orders by itemType only; equal types keep their order.
                    Collections.sort(arrayList, new NetComparator());
                    entity.mDatas = arrayList;
                    mTmpSortList.add(entity);
                }
                // Sections are put in the order PinyinComparator gives before being cut into rows.
                Collections.sort(mTmpSortList, new PinyinComparator());
                //整理将可以放置下一列的分类分三行放置
                int row = 3;
                for (AppSortEntity as : mTmpSortList) {
                    if (as.mDatas.size() > row) {
                        // The loop runs size / 3 + 1 times. For 7 apps that is 3 rows, [0,3),
                        // [3,6) and [6,7). For 6 apps it is also 3 passes, but the third has j
                        // from 6 to 6, so it stays empty and the size check below drops it.
                        for (int i = 0; i < as.mDatas.size() / row + 1; i++) {
                            AppSortEntity entity = new AppSortEntity();
                            entity.name = as.name;
                            if (i == 0) {
                                // Only the first row of a section is flagged; getView shows the
                                // letter label on flagged rows only.
                                entity.isFirst = true;
                            }
                            int length;
                            if ((i + 1) * row < as.mDatas.size()) {
                                length = (i + 1) * row;
                            } else {
                                length = as.mDatas.size();
                            }
                            for (int j = (i) * row; j < length; j++) {
                                entity.mDatas.add(as.mDatas.get(j));
                            }
                            if (entity.mDatas.size() > 0) {
                                mSortList.add(entity);
                            }
                        }
                    } else {
                        // A section of three or fewer apps is kept as one row and reused as is.
                        as.isFirst = true;
                        mSortList.add(as);
                    }
                }
                // Stored before posting so the next queued job builds on this result even if the
                // handler drops this message.
                mWorkerList = mSortList;
                mHandler.addList(mSortList);
            }
        });
    }

    /**
     * Builds the list from scratch from the given apps, discarding the rows of earlier jobs.
     */
    public void setApps(final ArrayList<AppInfo> apps) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The shallow clone is taken when the task runs, so the grouping loop walks a
                // snapshot rather than the caller's list.
                ArrayList<AppInfo> tempApps = (ArrayList<AppInfo>)apps.clone();
                ArrayList<AppSortEntity> mSortList = new ArrayList<AppSortEntity>();
                ArrayList<AppSortEntity> mTmpSortList = new ArrayList<AppSortEntity>();
                HashMap<String, ArrayList<ShortcutInfo>> map = new HashMap<>();
                // Same grouping as in addApps, but the map starts empty, so the result holds only
                // these apps.
                for (AppInfo appInfo : tempApps) {
                    if(!TextUtils.isEmpty(appInfo.title)) {
                        String itemTitle = HanziUtils.getNamePinyin(mLauncher, appInfo.title.toString().replaceAll("[\\u00A0| ]", ""));
                        String itemPin = itemTitle.substring(0, 1).toUpperCase();
                        if (itemPin.matches("[A-Z]")) {
                        } else {
                            itemPin = "#";
                        }
                        if (map.containsKey(itemPin)) {
                            ArrayList<ShortcutInfo> arrayList = map.get(itemPin);
                            //判断该软件是否已经存在，如存在不再添加
                            boolean isContainApp = false;
                            for (ShortcutInfo item : arrayList) {
                                if (item.packName.equals(appInfo.componentName.getPackageName())) {
                                    isContainApp = true;
                                    break;
                                }
                            }
                            if (!isContainApp) {
                                arrayList.add(appInfo.makeShortcut());
                            }
                        } else {
                            ArrayList<ShortcutInfo> arrayList = new ArrayList<ShortcutInfo>();
                            arrayList.add(appInfo.makeShortcut());
                            map.put(itemPin, arrayList);
                        }
                    }
                }
                Set<String> keySet = map.keySet();
                Iterator<String> it = keySet.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    ArrayList<ShortcutInfo> arrayList = map.get(key);

                    AppSortEntity entity = new AppSortEntity();
                    entity.name = key;
                    Collections.sort(arrayList, new NetComparator());
                    entity.mDatas = arrayList;
                    mTmpSortList.add(entity);
                }
                Collections.sort(mTmpSortList, new PinyinComparator());
                //整理将可以放置下一列的分类分三行放置
                int row = 3;
                // Same cut into rows of three as in addApps; a 4-app section gives rows of 3 and
                // 1.
                for (AppSortEntity as : mTmpSortList) {
                    if (as.mDatas.size() > row) {
                        for (int i = 0; i < as.mDatas.size() / row + 1; i++) {
                            AppSortEntity entity = new AppSortEntity();
                            entity.name = as.name;
                            if (i == 0) {
                                entity.isFirst = true;
                            }
                            int length;
                            if ((i + 1) * row < as.mDatas.size()) {
                                length = (i + 1) * row;
                            } else {
                                length = as.mDatas.size();
                            }
                            for (int j = (i) * row; j < length; j++) {
                                entity.mDatas.add(as.mDatas.get(j));
                            }
                            if (entity.mDatas.size() > 0) {
                                mSortList.add(entity);
                            }
                        }
                    } else {
                        as.isFirst = true;
                        mSortList.add(as);
                    }
                }
                mWorkerList = mSortList;
                mHandler.addList(mSortList);
            }
        });
    }

    /**
     * Swaps in fresh shortcuts for apps whose package is already listed, keeping every row,
     * section and position as it was.
     */
    public void updateApps(final ArrayList<AppInfo> apps) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<AppSortEntity> mAppList = new ArrayList<AppSortEntity>();
                // The worker's list is copied, so the update is made off the UI thread and
                // the copy is then swapped in through the handler. Each row entity is a new
                // object, so the rows the adapter holds are not changed.
                for (AppSortEntity entity : mWorkerList) {
                    mAppList.add(copyRow(entity));
                }
                for (AppInfo appInfo : apps) {
                    for (AppSortEntity entity : mAppList) {
                        // Matching is by package name against the individual apps stored in
                        // mDatas.
                        for (int i = 0; i < entity.mDatas.size(); i++) {
                            if (appInfo.componentName.getPackageName().equals(entity.mDatas.get(i).packName)) {
                                // There is no break, so every entry with this package in any row
                                // is replaced at the same index; a changed title does not move the
                                // app to another section.
                                entity.mDatas.set(i, appInfo.makeShortcut());
                            }
                        }
                    }
                }
                mWorkerList = mAppList;
                mHandler.addList(mAppList);
            }
        });
    }

    /**
     * Copies a row into a new entity whose mDatas list holds the same ShortcutInfo objects. Edits
     * to the copy's list leave the adapter's rows untouched. It relies on a new AppSortEntity
     * already having an empty mDatas list.
     */
    private AppSortEntity copyRow(AppSortEntity row) {
        AppSortEntity entity = new AppSortEntity();
        entity.name = row.name;
        entity.isFirst = row.isFirst;
        entity.mDatas.addAll(row.mDatas);
        return entity;
    }

    public void onPackagesUpdated(ArrayList<Object> widgetsAndShortcuts) {

    }

    /**
     * Removes every shortcut whose package matches one of the given apps, then drops rows that end
     * up empty; the remaining rows are not regrouped, so a section can keep rows shorter than
     * three.
     */
    public void removeApps(final ArrayList<AppInfo> apps) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<AppSortEntity> mAppList = new ArrayList<AppSortEntity>();
                for (AppSortEntity entity : mWorkerList) {
                    mAppList.add(copyRow(entity));
                }
                ArrayList<AppSortEntity> removedApps = new ArrayList<AppSortEntity>();
                for (AppInfo appInfo : apps) {
                    for (AppSortEntity entity : mAppList) {
                        Iterator<ShortcutInfo> items = entity.mDatas.iterator();
                        while (items.hasNext()) {
                            // The iterator's remove is used because removing from mDatas directly
                            // while looping over it would throw a ConcurrentModificationException.
                            if (appInfo.componentName.getPackageName().equals(items.next().packName)) {
                                items.remove();
                            }
                        }
                    }
                }
                for (int i = 0; i < mAppList.size(); i++) {
                    AppSortEntity entity = mAppList.get(i);
                    if (entity.mDatas.isEmpty()) {
                        removedApps.add(entity);
                        // When an emptied row carried the section label, the flag moves to the
                        // next row of the same section. If a section has rows [a,b,c] and [d] and
                        // a, b and c are removed, row 1 becomes first and shows the letter. If
                        // that row is also empty, the check repeats at the next index and passes
                        // the flag on again.
                        if (entity.isFirst && i + 1 < mAppList.size() && entity.name.equals(mAppList.get(i + 1).name)) {
                            mAppList.get(i + 1).isFirst = true;
                        }
                    }
                }
                // Empty rows are removed only after the scan, so the neighbour lookups above use
                // indices that have not shifted.
                for (AppSortEntity entity : removedApps) {
                    mAppList.remove(entity);
                }
                mWorkerList = mAppList;
                mHandler.addList(mAppList);
            }
        });
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Tells the side bar the section names of the first and last visible rows so it can mark the
     * letters on screen.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (mCommonListAdapter != null && mCommonListAdapter.getItem(firstVisibleItem) != null) {
            sb.setSelection(mCommonListAdapter.getItem(firstVisibleItem).name, mCommonListAdapter
                    .getItem(firstVisibleItem + visibleItemCount - 1).name);
        }
    }

    /**
     * Holds the rows shown by the list on the handler's thread; each list item is one
     * AppSortEntity of up to three apps.
     */
    private class CommonListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private int iconSize;
        private ArrayList<AppSortEntity> mList;

        public CommonListAdapter(Context ctx) {
            mContext = ctx;
            mLayoutInflater = LayoutInflater.from(mContext);
            iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.icon_normal_size);
            mList = new ArrayList<AppSortEntity>();
        }

        /**
         * The first pass looks for a row whose name starts with the touched letter. Failing that,
         * '#' is treated as 'A' and the first row whose letter is at or after it is chosen, else
         * 0. With rows "A" and "C", touching B returns the index of the C row, and touching a
         * letter after every section returns 0.
         */
        public int getPositionForSection(char section) {
            for (int i = 0; i < getCount(); i++) {
                String sortStr = mList.get(i).name.toString();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            if (section == '#') {
                section = 'A';
            }
            for (int i = 0; i < getCount(); i++) {
                String sortStr = mList.get(i).name.toString();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (section <= firstChar) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Appends to the current rows; the handler clears them first, so each posted list replaces
         * the previous one.
         */
        public void addAll(ArrayList<AppSortEntity> list) {
            if (mList != null) {
                mList.addAll(list);
            }
            notifyDataSetChanged();
        }

        public ArrayList<AppSortEntity> getAll() {
            return mList;
        }

        public void removeAllItems() {

            if (mList != null) {
                mList.clear();
                notifyDataSetChanged();
            }
        }
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public AppSortEntity getItem(int position) {
            return mList != null && getCount() > 0 && position < mList.size() ? mList
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            ShortcutInfo sBaseEntity = getItem(position);
            return sBaseEntity == null ? 0 : sBaseEntity.id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppSortEntity subjectInfo = getItem(position);
            ListViewHolder subjectView;
            if (convertView == null) {
                subjectView = new ListViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.list_item_widget_app, null);
                subjectView.name = (TextView)convertView.findViewById(R.id.name);
                subjectView.mLayout = (ThreeView) convertView.findViewById(R.id.body);
                convertView.setTag(R.id.tag_viewholder, subjectView);
            } else {
                subjectView = (ListViewHolder) convertView.getTag(R.id.tag_viewholder);
            }
            // Other rows use INVISIBLE rather than GONE, so the hidden label still takes its space
            // and the icons line up with labelled rows.
            if (subjectInfo.isFirst) {
                subjectView.name.setVisibility(VISIBLE);
                convertView.setTag(R.id.tag_is_first, true);
            } else {
                subjectView.name.setVisibility(INVISIBLE);
                convertView.setTag(R.id.tag_is_first, false);
            }
            int size = subjectInfo.mDatas.size();
            subjectView.mLayout.removeAllViews();
            int childCount = subjectView.mLayout.getChildCount();
            for (int i = 0; i < size; i++) {
                if (i < childCount) {
                    BubbleTextView view = (BubbleTextView) subjectView.mLayout.getChildAt(i);
                    view.setVisibility(View.VISIBLE);
                    view.fromShortcutInfo(subjectInfo.mDatas.get(i), mIconCache);
                } else {
                    // New icons take the launcher as their click listener, so taps are handled by
                    // the Launcher.
                    BubbleTextView view = (BubbleTextView) mLayoutInflater.inflate(R.layout.application, null);
                    view.fromShortcutInfo(subjectInfo.mDatas.get(i), mIconCache);
                    view.setOnClickListener(mLauncher);
                    subjectView.mLayout.addView(view);
                }
            }

            // Surplus icons lose their drawable, tag and download listener and are hidden, so a
            // row with fewer apps shows no stale icons.
            for (int i = size; i < childCount; i++) {
                BubbleTextView view = (BubbleTextView) subjectView.mLayout.getChildAt(i);
                view.setCompoundDrawablesWithIntrinsicBounds(null);
                view.setTag(null);
                view.setVisibility(View.GONE);
                DownloadTaskManager.getInstance().removeListener(view);
            }
            // The name is set even on rows whose label is hidden, and the tag_is_first tag set
            // above records which case applies.
            subjectView.name.setText(subjectInfo.name);
            return convertView;
        }
    }

    /**
     * Used by the worker threads to order each section's apps with lower itemType values first.
     */
    public class NetComparator implements Comparator<ShortcutInfo> {

        @Override
        public int compare(ShortcutInfo lhs, ShortcutInfo rhs) {
            return (lhs.itemType > rhs.itemType) ? 1 : (lhs.itemType < rhs.itemType ? -1 : 0);
        }
    }

    /**
     * Removes the child views of this frame, including the inflated list layout.
     */
    public void removeAll() {
        removeAllViews();
    }

    /**
     * Makes the view visible over a blurred copy of the wallpaper sized to the screen, sets a
     * starting scale from the display size, then animates alpha and scale to 1 and requests focus
     * once the animation ends.
     */
    public void open() {
        setVisibility(VISIBLE);
        LauncherAppState app = LauncherAppState.getInstance();
        Bitmap bluredBitmap = BitmapUtil.getBluredWallpaperImage(mLauncher, app.getScreenWidth(), app.getScreenHeight());
        setBackgroundDrawable(new BitmapDrawable(getResources(), bluredBitmap));
        setScaleX(60/getResources().getDisplayMetrics().widthPixels);
        setScaleY(60/getResources().getDisplayMetrics().heightPixels);
        animate().setDuration(mExpandDuration).alpha(1).scaleX(1).scaleY(1).setListener(
                new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        AllAppsListView.this.requestFocus();
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {

                    }
                }).start();

    }


    /**
     * Runs only while the view's parent is a DragLayer; otherwise the call does nothing.
     */
    public void close() {
        if (getParent() instanceof DragLayer) {
            animate().setDuration(mExpandDuration).alpha(0)
                    .scaleX(60/getResources().getDisplayMetrics().widthPixels).scaleY(60/getResources().getDisplayMetrics().heightPixels)
                    .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator arg0) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {

                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            // Both the end and the cancel callbacks hide the view, so an
                            // interrupted close still leaves it gone.
                            animateClosedComplete();
                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {
                            animateClosedComplete();
                        }
                    }).start();
        }
    }

    /**
     * Synchronized on this view; any exception from setVisibility is printed and not rethrown, so
     * the animation callback does not fail.
     */
    synchronized private void animateClosedComplete() {
        try {
            setVisibility(GONE);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
