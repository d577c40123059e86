/*
 * Shows the result of a memory clean and a row of recommended apps fetched from the server.
 * onCreate reads the cleaned amount and the speed from the launching intent, fills the header,
 * then calls loadData, which runs LoadDataAsync when online. The loading label also works as a
 * retry button: its Boolean tag is true only after a failed or skipped load, and onClick reloads
 * only in that state. Each fetched app becomes an AppView that opens the app if it is installed,
 * or starts its download otherwise.
 */
package com.android.launcher;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher.bean.SearchApp;
import com.android.launcher.bean.SearchAppData;
import com.android.launcher.log.StatisticsUtil;
import com.android.launcher.net.HttpController;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.view.AppView;
import com.obvivio.launcher.R;

import java.util.ArrayList;

public class CleanActivity extends BaseActivity implements
        OnClickListener {

    private ImageView btn_more;
    private TextView clean_memory,clean_number,loading;
    /**
     * Current fetch, kept so that a new load can cancel one still running.
     */
    private LoadDataAsync task;
    private String cleanMemory,speed;
    private LinearLayout apps_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_clean);
        StatisticsUtil.getInstance(this).addIntoCleanActivityLog();
        // Extras are read before initView because it displays cleanMemory and speed; initView must
        // run before loadData, which uses the loading view.
        Intent intent = getIntent();
        cleanMemory = intent.getStringExtra("memory");
        speed = intent.getStringExtra("speed");
        
        initView();
        loadData();
    }

    private void initView() {
        btn_more = (ImageView) findViewById(R.id.btn_more);
        clean_memory = (TextView) findViewById(R.id.clean_memory);
        clean_number = (TextView) findViewById(R.id.clean_number);
        apps_layout = (LinearLayout) findViewById(R.id.apps_layout);
        loading = ((TextView) findViewById(R.id.loading));
        // A missing or empty memory extra is shown as "0", so the tip text is followed by 0.
        if (TextUtils.isEmpty(cleanMemory)) {
            cleanMemory = "0";
        }
        clean_memory.setText(getResources().getString(R.string.clean_memory_tip)+cleanMemory);
        clean_number.setText(speed);
        findViewById(R.id.complete_btn).setOnClickListener(this);
        btn_more.setOnClickListener(this);
        loading.setOnClickListener(this);
        // Retry stays disabled until a load fails or is skipped.
        loading.setTag(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loading: {
                // Taps reload only while the tag is true; during a fetch or after a successful one
                // they are ignored.
                if ((Boolean) v.getTag()) {
                    if (NetworkStatus.getInstance().isConnected()) {
                        loadData();
                    } else {
                        showToast(R.string.net_unconnect);
                        return;
                    }
                }
            }
                break;
            case R.id.complete_btn: {
                finish();
            }
                break;
        }
    }

    private void loadData() {
        if (NetworkStatus.getInstance().isConnected()) {
            // An unfinished earlier task is cancelled so that only one fetch fills the list.
            if(task != null && task.getStatus() != Status.FINISHED){
                task.cancel(true);
                task = null;
            }
            task = new LoadDataAsync();
            task.execute();
        } else {
            // When offline, no fetch is started; the label shows the reload prompt and retry is
            // enabled.
            loading.setVisibility(View.VISIBLE);
            loading.setText(R.string.clean_reload);
            loading.setTag(true);
        }
    }

    private class LoadDataAsync extends
            AsyncTask<Void, Void, ArrayList<SearchApp>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.setText(R.string.pull_to_refresh_footer_refreshing_label);
            loading.setVisibility(View.VISIBLE);
            // Retry is disabled while this fetch runs, so repeated taps do not start another.
            loading.setTag(false);
        }

        @Override
        protected ArrayList<SearchApp> doInBackground(Void... params) {
           // The recommended apps of the server's first page, or null when it cannot be read.
           SearchAppData data = HttpController.getInstance().getSearchAppDataUse(CleanActivity.this, 1);
           return data == null ? null : data.searchAppList;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchApp> result) {
            super.onPostExecute(result);
            // A null result (server unreadable) and an empty list are handled alike: the label
            // stays visible as a reload prompt and retry is enabled.
            if (result == null || result.size() <= 0) {
                loading.setText(R.string.clean_reload);
                loading.setTag(true);
                return;
            }
            // Old entries are removed so that a reload replaces the row instead of appending to
            // it.
            apps_layout.removeAllViews();
            loading.setVisibility(View.GONE);
            for(final SearchApp app : result){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Equal weights share the row's spare space evenly between the app views.
                params.weight = 1.0f;
                final AppView view = new AppView(CleanActivity.this);
                view.setData(app);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // An installed app is launched by package name; otherwise its download
                        // needs a connection, and a toast is shown without one.
                        if (PackageUtil.isInstalledApk(CleanActivity.this, app.pkgname)) {
                            PackageUtil.startApp(app.pkgname);
                        } else {
                            if (NetworkStatus.getInstance().isConnected()) {
                                 view.startDownload();
                            } else {
                                Toast.makeText(CleanActivity.this, R.string.net_unconnect, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                apps_layout.addView(view, params);
            }
        }
    }

}
