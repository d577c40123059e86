/*
 * Shows the server's theme list in a three-column grid. onCreate starts a worker thread that asks
 * HttpController for the list and posts the result to the handler. On the main thread the handler
 * hides the loading view and shows the grid, or shows a toast when nothing came back. A tapped
 * theme opens ThemeDetailActivity with its ThemeInfo, and the mine bar opens ThemeMineActivity.
 * While the screen is open, Const.ThemeShopActivityOpen is set and the activity sits in the
 * application's themeActivityList.
 */
package com.android.launcher;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.launcher.bean.ThemeInfo;
import com.android.launcher.net.HttpController;
import com.android.launcher.util.Const;
import com.android.launcher.util.SettingInfo;
import com.android.launcher.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvivio.launcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题商店：服务器上的主题（HttpController.getSubjectMall），点击打开详情；"我的"打开本地主题。
 */
public class ThemeShopActivity extends BaseActivity {
	private GridView grid;
	private LinearLayout loading_layout;
	private List<ThemeInfo> subjectMallList = new ArrayList<ThemeInfo>();
	private int screenWidth;
	private DisplayImageOptions options;

	/** obj: the list read by the worker thread, null when the request failed */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// The handler is built on the main thread, so this runs there; on a null list the grid
			// is not made visible and the previous list stays.
			loading_layout.setVisibility(View.GONE);
			if (msg.obj == null) {
				showToast(R.string.theme_no_net);
				return;
			}
			subjectMallList = (List<ThemeInfo>) msg.obj;
			grid.setVisibility(View.VISIBLE);
			grid.setAdapter(new SubjectMallAdapter());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_subjectmall);
		Const.ThemeShopActivityOpen = true;
		// 三列，同ThemeMineActivity
		screenWidth = (Util.getScreenDisplay(this).getWidth() - Util.dip2px(this, 10) * 2
				- Util.dip2px(this, 10)) / 3;
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.theme_bg)
				.showImageOnFail(R.drawable.theme_bg)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		grid = (GridView) findViewById(R.id.subjectmall_gv);
		loading_layout = (LinearLayout) findViewById(R.id.subjectmall_gridview_loading);
		findViewById(R.id.mine_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ThemeShopActivity.this, ThemeMineActivity.class));
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ThemeShopActivity.this, ThemeDetailActivity.class);
				// putExtra with a ThemeInfo needs it to be Serializable or Parcelable; position
				// indexes the same list the adapter shows.
				intent.putExtra("subinfo", subjectMallList.get(position));
				startActivity(intent);
			}
		});

		// The runtime count is divided by AlarmManager.INTERVAL_DAY (86400000) and cut to an int,
		// so 200000000 gives 2; that whole number goes to the request.
		final int runtime = (int) (SettingInfo.getInstance(this).getRuntimeCount() / AlarmManager.INTERVAL_DAY);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request runs off the main thread; obtainMessage puts its result, null
				// included, in obj for handleMessage.
				handler.obtainMessage(0, HttpController.getInstance().getSubjectMall(runtime)).sendToTarget();
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The contains check keeps a later onResume from adding this activity twice; onDestroy
		// takes it out again.
		if (!LauncherApplication.getInstance().themeActivityList.contains(this)) {
			LauncherApplication.getInstance().themeActivityList.add(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Const.ThemeShopActivityOpen = false;
		LauncherApplication.getInstance().themeActivityList.remove(this);
	}

	private class SubjectMallAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return subjectMallList.size();
		}

		@Override
		public Object getItem(int position) {
			return subjectMallList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a newly inflated item gets its image size; a recycled convertView keeps the
			// size it was given then.
			if (convertView == null) {
				convertView = View.inflate(ThemeShopActivity.this, R.layout.subjectmall_item, null);
				ImageView iv = (ImageView) convertView.findViewById(R.id.sub_image);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
				// screenWidth is one column's image width: the screen width less two 10dp margins
				// and one more 10dp, split in three; at 1080px and 3px per dp that is
				// (1080-60-30)/3 = 330, so the image is 330 by 528.
				params.width = screenWidth;
				params.height = (int) (screenWidth * 1.6);
			}
			ThemeInfo info = subjectMallList.get(position);
			// Every field is refilled from this position's ThemeInfo, because a recycled view
			// still shows another theme; ImageLoader shows theme_bg while loading or on failure.
			ImageLoader.getInstance().displayImage(info.cover,
					(ImageView) convertView.findViewById(R.id.sub_image), options);
			((TextView) convertView.findViewById(R.id.sub_title)).setText(info.title);
			((TextView) convertView.findViewById(R.id.sub_author)).setText(info.author);
			((TextView) convertView.findViewById(R.id.sub_size)).setText(info.size);
			((TextView) convertView.findViewById(R.id.sub_time)).setText(info.time);
			return convertView;
		}
	}
}
