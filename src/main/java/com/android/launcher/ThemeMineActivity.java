/*
 * Lists the locally stored themes in a three-column grid, with an extra first cell that leads to
 * the online theme shop. loadData hides the grid, shows a loading layout and runs task on a
 * single-thread executor; task replaces subjectMineList through ThemeUtil, and handler then shows
 * the grid with a new adapter. Adapter position p above 0 maps to list index p - 1, both when
 * drawing and on clicks, which open a detail screen. The activity keeps itself in the
 * application's themeActivityList while alive, and its back key finishes or returns to the
 * launcher depending on shared state.
 */
package com.android.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher.bean.ThemeInfo;
import com.android.launcher.imagecache.FileIconHelper;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.util.Const;
import com.android.launcher.util.SPUtil;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThemeMineActivity extends BaseActivity {
    private LinearLayout loading_layout;
    private List<ThemeInfo> subjectMineList = new ArrayList<ThemeInfo>();
    private GridView grid;
    private SubjectMineAdapter mAdapter;
    /**
     * Theme bound by the latest getView call; reassigned for each row.
     */
    private ThemeInfo mThemeInfo;
    /**
     * Width of one grid cell in pixels, not of the screen: the screen width minus three 10 dp
     * margins, divided by three. If each dip2px(this, 10) gives 30 and the screen is 1080 wide,
     * (1080 - 60 - 30) / 3 = 330.
     */
    private int screenWidth;
    /**
     * Stored current theme path, read on create and on each new intent; used both to load themes
     * and to mark the selected one.
     */
    private String cThemePath;
    private ThemeUtil themeUtil;
    private Future<?> future;
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Runs on the UI thread after task posts message 0; a new adapter makes the grid read the
     * replaced list from the start.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loading_layout.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            grid.setAdapter(new SubjectMineAdapter());
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_subjectmine);

        themeUtil = ThemeUtil.getInstant(this);
        screenWidth = (Util.getScreenDisplay(this).getWidth() - Util.dip2px(this, 10) * 2
                - Util.dip2px(this, 10)) / 3;

        cThemePath = SPUtil.getInstant(this).getString(ThemeUtil.CURRENT_THEME_PATH, "");

        initView();
        loadData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-reads the stored path before reloading so the load and the selection mark use its
        // current value.
        cThemePath = SPUtil.getInstant(this).getString(ThemeUtil.CURRENT_THEME_PATH, "");
        loadData();
    }

    private ExecutorService executor = Executors.newFixedThreadPool(10 * 2 - 1);

    private void initView() {
        grid = (GridView) findViewById(R.id.subjectmall_gv);
        loading_layout = (LinearLayout) findViewById(R.id.subjectmall_gridview_loading);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the extra shop cell, not a theme.
                if (position == 0) {
                    if (NetworkStatus.getInstance().isConnected()) {
                        List<Activity> themeActivityList = LauncherApplication.getInstance().themeActivityList;
                        // Every registered ThemeShopActivity is finished before a new shop screen
                        // is started and this screen closes.
                        for (Activity activity : themeActivityList) {
                            if (activity.getComponentName().getClassName().equals("com.android.launcher.ThemeShopActivity")) {
                                activity.finish();
                            }
                        }
                        Intent intent = new Intent(ThemeMineActivity.this, ThemeShopActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(ThemeMineActivity.this, getResources().getString(R.string.net_unconnect_reset), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Positions are shifted by one for the shop cell, so position 1 is list index
                    // 0.
                    ThemeInfo themeInfo = subjectMineList.get(position - 1);
                    Intent intent = new Intent(ThemeMineActivity.this, ThemeDetailActivity.class);
                    // ThemeInfo travels as an intent extra, so it has to be Parcelable or
                    // Serializable.
                    intent.putExtra("subinfo", themeInfo);
                    intent.putExtra("from", "ThemeMine");
                    startActivity(intent);
                }
            }
        });
    }

    private class SubjectMineAdapter extends BaseAdapter {
        private SubjectHolder holder;
        private View view;

        @Override
        public int getCount() {
            // One more than the list size for the leading shop cell.
            return subjectMineList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 第一个条目设置为下载更多主题
            if (position == 0) {
                // The shop cell is inflated and sized once, kept in the adapter field and returned
                // for every later position-0 call; a 330-pixel cell gets 528 pixels of height.
                if (view == null) {
                    view = View.inflate(ThemeMineActivity.this,
                            R.layout.subjectmine_downmore, null);
                    RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                    layoutParams.width = screenWidth;
                    layoutParams.height = (int) (screenWidth * 1.6);
                }

                return view;
            }

            // 剩余的条目设置为本地主题
            if (convertView == null || convertView instanceof RelativeLayout) {
                holder = new SubjectHolder();
                convertView = View.inflate(ThemeMineActivity.this,
                        R.layout.subjectmall_item, null);
                holder.iv = (ImageView) convertView.findViewById(R.id.sub_image);
                holder.iv_corner = (ImageView) convertView.findViewById(R.id.sub_image_corner);
                holder.iv_selected = (ImageView) convertView.findViewById(R.id.selected);
                holder.tv_title = (TextView) convertView.findViewById(R.id.sub_title);
                holder.tv_author = (TextView) convertView.findViewById(R.id.sub_author);
                holder.tv_size = (TextView) convertView.findViewById(R.id.sub_size);
                holder.tv_time = (TextView) convertView.findViewById(R.id.sub_time);

                RelativeLayout.LayoutParams iv_params = (RelativeLayout.LayoutParams) holder.iv.getLayoutParams();
                // Cover images use a 1.6 height-to-width ratio; a 330-pixel cell gives 528 pixels.
                iv_params.height = (int) (screenWidth * 1.6);
                iv_params.width = screenWidth;

                RelativeLayout.LayoutParams iv_params1 = (RelativeLayout.LayoutParams) holder.iv_corner.getLayoutParams();
                iv_params1.height = (int) (screenWidth * 1.6);
                iv_params1.width = screenWidth;

                convertView.setTag(holder);
            } else {
                holder = (SubjectHolder) convertView.getTag();

                // A reused row is reset first, since the row it last showed may have hidden texts,
                // shown the mark or set another cover.
                holder.iv_selected.setVisibility(View.GONE);
                holder.tv_author.setVisibility(View.VISIBLE);
                holder.tv_size.setVisibility(View.VISIBLE);
                holder.tv_time.setVisibility(View.VISIBLE);
                holder.iv.setImageResource(R.drawable.theme_bg);
            }

            holder.iv.setTag(position);
            mThemeInfo = subjectMineList.get(position - 1);
            // The first theme, list index 0, shows only its title and is also marked when the
            // stored path is empty.
            if (position == 1) {
                holder.tv_author.setVisibility(View.INVISIBLE);
                holder.tv_size.setVisibility(View.INVISIBLE);
                holder.tv_time.setVisibility(View.INVISIBLE);
                holder.tv_title.setText(mThemeInfo.title);

                FileIconHelper.getInstance().setThemeIcon(holder.iv,
                        mThemeInfo.id, mThemeInfo.res, mThemeInfo.coverId);

                if (cThemePath.equals("") || cThemePath.equals(mThemeInfo.path)) {
                    holder.iv_selected.setVisibility(View.VISIBLE);
                }
            } else {

                FileIconHelper.getInstance().setThemeIcon(holder.iv,
                        mThemeInfo.id, mThemeInfo.res, mThemeInfo.coverId);
                holder.tv_title.setText(mThemeInfo.title);
                holder.tv_author.setText(mThemeInfo.author);
                holder.tv_size.setText(mThemeInfo.size);
                holder.tv_time.setText(mThemeInfo.time);
                // Other themes are marked only when their path equals the stored one.
                if (cThemePath.equals(mThemeInfo.path)) {
                    holder.iv_selected.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        public class SubjectHolder {
            public ImageView iv;
            public ImageView iv_selected;
            public ImageView iv_corner;
            public TextView tv_title;
            public TextView tv_author;
            public TextView tv_size;
            public TextView tv_time;
        }
    }

    /**
     * Cancels a pending or running load before submitting a new one; the loading layout stays up
     * until handler runs.
     */
    private void loadData() {
        if (future != null) {
            future.cancel(true);
        }

        grid.setVisibility(View.GONE);
        loading_layout.setVisibility(View.VISIBLE);
        future = executorService.submit(task);
    }

    private Runnable task = new Runnable() {
        @Override
        public void run() {
            // Runs on the executor thread and replaces the list reference rather than filling the
            // existing list.
            subjectMineList = themeUtil.getThemeFromSD(cThemePath);
            handler.sendEmptyMessage(0);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume when not already present, and removed only on destroy.
        if (!LauncherApplication.getInstance().themeActivityList.contains(this)) {
            LauncherApplication.getInstance().themeActivityList.add(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LauncherApplication.getInstance().themeActivityList.remove(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes this screen when the shop flag is set; otherwise, if the launcher is
            // not running as a task, it starts the launcher and finishes. In every other case
            // default back handling applies.
            if (Const.ThemeShopActivityOpen) {
                finish();
                return true;
            } else {
                boolean isRunning = Util
                        .isLauncherOnRunningTask(ThemeMineActivity.this);
                if (!isRunning) {
                    Launcher.actionLauncher(ThemeMineActivity.this);
                    finish();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
