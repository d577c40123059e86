/*
 * Shows a card of app entries laid out in rows, filled in one of three modes: type 1 and type 2
 * from a SearchAppData list, and type 3 from local ItemInfo history. In type 2, tapping the
 * refresh text or icon runs a SearchLoadAppsUse task for the next page and spins the icon; the
 * view tags act as busy flags until the result arrives. In type 3, the open strip animates the
 * card's height between a single row and the full list, rebuilding the rows before it expands.
 * While the card is attached, a handler callback repeats every 24 hours and reloads the type 2
 * data.
 */
package com.android.launcher.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher.bean.ItemInfo;
import com.android.launcher.bean.SearchApp;
import com.android.launcher.bean.SearchAppData;
import com.android.launcher.net.HttpController;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class SearchAppView extends FrameLayout implements View.OnClickListener {

    private Context mLauncher;

    /**
     * Mode set by the three setters; timeRunnable reloads only in mode 2.
     */
    private int type;
    private int downLoadType;
    private TextView body_title;
    private TextView switch_view;
    private ImageView switch_image;
    private SearchAppData appData;
    private DisplayImageOptions options;
    private LinearLayout layout_body, layout_open;
    /**
     * Incremented before each request, so the first refresh asks for page 2.
     */
    private int pageAppUseId = 1;
    private int pageAppId = 1;
    private ArrayList<View> listView = new ArrayList<View>();
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static long RQ_TIME = 24 * 60 * 60 * 1000;
    private Handler timerHandler = new Handler();
    private TextView history_switch;
    /**
     * Height of one row of items, captured on the first expand click and reused afterwards.
     */
    private int openHeight = 0;
    private int originalHeight = 0;

    private LinearLayout layout1;
    private RotateAnimation ra;

    private List<ItemInfo> itemInfoList;

    public SearchAppView(Context context) {
        super(context);
        mLauncher = context;
        initView();
        initOptions();
    }

    /**
     * Returns the live list itself, which every rebuild clears and refills.
     */
    public ArrayList<View> getListView() {
        return listView;
    }

    private void initView() {
        View.inflate(mLauncher, R.layout.search_body_type2, this);
        body_title = (TextView) findViewById(R.id.type_name);
        switch_view = (TextView) findViewById(R.id.news_more);
        switch_image = (ImageView) findViewById(R.id.image_switch);
        layout_body = (LinearLayout) findViewById(R.id.app_body_layout);
        layout_open = (LinearLayout) findViewById(R.id.openLayout);
        history_switch = (TextView) findViewById(R.id.history_switch);
        // A true tag on both refresh views means no load is in progress; for layout_open, true
        // means the history is collapsed to one row.
        switch_view.setTag(true);
        switch_image.setTag(true);
        layout_open.setTag(true);

        switch_view.setOnClickListener(this);
        switch_image.setOnClickListener(this);
        layout_open.setOnClickListener(this);
        ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        ra.setDuration(800);
        // Spins the refresh icon about its own center, 800 ms per turn, until it is cleared in
        // onPostExecute.
        ra.setRepeatCount(Integer.MAX_VALUE);
        ra.setFillAfter(false);
    }

    private void initOptions() {
        // Caches in memory and on disk and decodes as RGB_565, which uses 2 bytes per pixel.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public void setAppData(SearchAppData appData) {
        this.type = 1;
        this.downLoadType = 10;
        this.appData = appData;
        body_title.setText(R.string.search_app_play);
        layout_open.setVisibility(View.GONE);
        // appData.searchAppList must be non-null; an empty list leaves one empty padded row.
        initBody();
    }

    public void setAppUseData(SearchAppData appData) {
        this.type = 2;
        this.downLoadType = 11;
        this.appData = appData;
        body_title.setText(R.string.search_app_use);
        layout_open.setVisibility(View.GONE);
        initBody();
    }

    public void setHistoryUseAppData(List<ItemInfo> itemInfoList) {
        this.type = 3;
        this.itemInfoList = itemInfoList;
        body_title.setText(R.string.search_history_use);
        switch_view.setText(R.string.search_history_open);
        layout_open.setVisibility(View.VISIBLE);
        switch_image.setVisibility(View.GONE);
        // Sets bottom padding only in history mode.
        layout_body.setPadding(0, 0, 0, Util.dip2px(mLauncher, 6f));
        initItemBody();
    }

    private void initBody() {
        layout_body.removeAllViews();
        listView.clear();
        LinearLayout layout1 = new LinearLayout(mLauncher);
        int padding1 = Util.dip2px(mLauncher, 6f);
        int padding2 = Util.dip2px(mLauncher, 6f);
        layout1.setPadding(padding1, padding2, padding1, padding2);
        layout_body.addView(layout1);
        // Only index 4 opens a new row, so with 10 apps the first row gets 4 and the second gets
        // 6.
        for (int i = 0; i < appData.searchAppList.size(); i++) {
            if (i == 4) {
                layout1 = new LinearLayout(mLauncher);
                layout1.setPadding(padding1, padding2, padding1, padding2);
                layout_body.addView(layout1);
            }
            SearchApp app = appData.searchAppList.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Equal weights split each row's width evenly among its entries.
            params.weight = 1.0f;
            AppView view = new AppView(mLauncher);
            view.setData(app);
            listView.add(view);
            layout1.addView(view, params);
        }
    }

    private void initItemBody() {
        layout_body.removeAllViews();
        listView.clear();
        // This field is reassigned for each new row, so after the loop it holds the last row,
        // whose height onClick measures.
        layout1 = new LinearLayout(mLauncher);
        int padding1 = Util.dip2px(mLauncher, 6f);
        int padding2 = Util.dip2px(mLauncher, 6f);
        layout1.setPadding(padding1, padding2, padding1, padding2);
        layout_body.addView(layout1);
        for (int i = 0; i < itemInfoList.size(); i++) {
            // While collapsed, only the first four entries are built.
            if ((Boolean) layout_open.getTag() && i == 4) {
                break;
            }
            // A row starts at each multiple of four: indices 0, 4 and 8 each open a new row.
            if (i % 4 == 0) {
                layout1 = new LinearLayout(mLauncher);
                layout1.setPadding(padding1, padding2, padding1, padding2);
                layout_body.addView(layout1);
            }
            ItemInfo app = itemInfoList.get(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            AppView view = new AppView(mLauncher);
            view.setItemData(app);
            listView.add(view);
            layout1.addView(view, params);
        }
    }

    private void changeState() {
        // The tag is flipped at once, so onClick can read the new state right after this call
        // returns.
        boolean flag = (Boolean) layout_open.getTag();
        ValueAnimator va;
        if (!flag) {
            layout_open.setTag(!flag);
            // Collapsing: shrinks from the current height by one row height.
            va = ValueAnimator.ofInt(originalHeight, originalHeight - openHeight);
        } else {
            layout_open.setTag(!flag);
            va = ValueAnimator.ofInt(originalHeight, originalHeight + openHeight);
        }
        final ViewGroup.LayoutParams params = SearchAppView.this.getLayoutParams();
        // Disabled until the animation ends, so repeated taps cannot start overlapping height
        // animations.
        layout_open.setEnabled(false);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                // Each frame writes the animated height into the card's layout params and
                // reapplies them to trigger a relayout.
                params.height = (Integer) va.getAnimatedValue();
                SearchAppView.this.setLayoutParams(params);
            }
        });
        va.addListener(new ValueAnimator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layout_open.setEnabled(true);
                boolean flag = (Boolean) layout_open.getTag();
                // The label follows the new state: collapsed shows the open text, expanded shows
                // the close text.
                if (flag) {
                    history_switch.setText(mLauncher.getResources().getString(R.string.search_history_open));
                } else {
                    history_switch.setText(mLauncher.getResources().getString(R.string.search_history_close));
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        va.setDuration(300);
        va.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.news_more:
            case R.id.image_switch:
                // Without a connection, a toast is shown and the busy flags are left untouched.
                if (NetworkStatus.getInstance().isConnected()) {
                    // Both flags must be true, so a tap during a load is ignored; they are set
                    // back to true in onPostExecute.
                    if ((Boolean) switch_view.getTag() && (Boolean) switch_image.getTag()) {
                        switch_view.setTag(false);
                        switch_image.setTag(false);
                        loadAppUseData();
                    }
                } else {
                    Toast.makeText(mLauncher, R.string.net_unconnect, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.openLayout:
                // Measured only the first time, while collapsed, when layout1 is the single
                // visible row.
                openHeight = openHeight == 0 ? layout1.getHeight() : openHeight;
                originalHeight = SearchAppView.this.getHeight();
                changeState();
                // When the new state is expanded, every history item is rebuilt; collapsing leaves
                // the rows in place and relies on the shrinking height to hide them.
                if (!(Boolean) layout_open.getTag()) {
                    initItemBody();
                }
                break;
        }
    }

    private class SearchLoadAppsUse extends AsyncTask<Integer, Void, SearchAppData> {

        @Override
        protected void onPreExecute() {
            switch_image.clearAnimation();
            switch_image.startAnimation(ra);
        }

        @Override
        protected SearchAppData doInBackground(Integer... params) {
            // Runs on a background thread; a null or empty result leaves the current data
            // unchanged.
            return HttpController.getInstance().getSearchAppDataUse(mLauncher, pageAppUseId);
        }

        @Override
        protected void onPostExecute(SearchAppData result) {
            switch_view.setTag(true);
            switch_image.setTag(true);
            switch_image.clearAnimation();
            // The mode switches to 2 only when the page has at least one app.
            if (result != null && result.searchAppList != null && result.searchAppList.size() > 0) {
                setAppUseData(result);
            }
        }
    }

    private void loadAppUseData() {
        if (NetworkStatus.isNetWorking(mLauncher)) {
            // Any unfinished earlier request is cancelled, so only the newest page's result is
            // applied.
            if (loadAppsUseTask != null && loadAppsUseTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadAppsUseTask.cancel(true);
                loadAppsUseTask = null;
            }
            loadAppsUseTask = new SearchLoadAppsUse();
            pageAppUseId++;
            loadAppsUseTask.execute(pageAppUseId);
        }
    }

    private SearchLoadAppsUse loadAppsUseTask;
    private Runnable timeRunnable = new Runnable() {

        @Override
        public void run() {
            if (type == 2) {
                loadAppUseData();
            }
            // Reposts itself whatever the mode, so the daily check keeps going until the view is
            // detached.
            timerHandler.postDelayed(this, RQ_TIME);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first check runs one full day after attaching, not immediately.
        timerHandler.postDelayed(timeRunnable, RQ_TIME);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callback stops the self-reposting cycle while detached.
        timerHandler.removeCallbacks(timeRunnable);
        super.onDetachedFromWindow();
    }
}
