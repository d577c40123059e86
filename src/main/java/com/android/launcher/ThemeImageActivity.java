/*
 * Shows theme preview images full screen in a ViewPager, opening at the position passed by the
 * detail screen, and closes when any page is tapped. The "type" extra picks the source: shop
 * previews are URLs loaded by ImageLoader, and owned-theme previews are resource ids read from the
 * theme APK at the "path" extra.
 */
package com.android.launcher;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.launcher.imagecache.FileIconHelper;
import com.android.launcher.util.PackageUtil;
import com.obvivio.launcher.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ThemeImageActivity extends BaseActivity {
	private ViewPager mViewPager;

	private List<String> imageUrlList;
	private List<Integer> imagerResidList;
	private int screenWidth;
	private int screenHeight;
	private int position;
	private String type;
	private String themePath;
	private Resources res;
	private int themeid;
	/**
	 * The values the detail screen sends in the "type" extra.
	 */
	public static final String TYPE_THEMEMINE="thememine";
	public static final String TYPE_THEMESHOP="themeshop";
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_themeimage);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);

		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		// An unknown or missing type leaves both lists null; getCount then returns 0, so no page
		// reads them.
		if (TYPE_THEMESHOP.equals(type)) {
			imageUrlList = intent.getStringArrayListExtra("imagelist");
		} else if (TYPE_THEMEMINE.equals(type)) {
			imagerResidList = intent.getIntegerArrayListExtra("imagelist");
		}
		themePath = intent.getStringExtra("path");
		position = intent.getIntExtra("position", 0);
		themeid = intent.getIntExtra("themeid", 0);

		// Only owned themes pass a path; without one, res stays null.
		if (themePath != null) {
			res = PackageUtil.getUninstalledApkResources(this, themePath);
		}
		screenWidth = LauncherAppState.getInstance().getScreenWidth();
		screenHeight = LauncherAppState.getInstance().getScreenHeight();

		initOptions();

		mViewPager.setAdapter(new ImageViewPager());
		mViewPager.setCurrentItem(position);
	}

	private void initOptions() {
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	private class ImageViewPager extends PagerAdapter {

		@Override
		public int getCount() {
			return TYPE_THEMESHOP.equals(type) ? imageUrlList.size() : TYPE_THEMEMINE
					.equals(type) ? imagerResidList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView view = new ImageView(ThemeImageActivity.this);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			// A placeholder is set first, and the loaders below replace it with the preview.
			view.setImageResource(R.drawable.theme_detail_bg);
			ViewPager.LayoutParams params = new ViewPager.LayoutParams();
			// Every page takes the full screen size from LauncherAppState, and FIT_XY stretches
			// the image to fill it.
			params.width = screenWidth;
			params.height = screenHeight;
			view.setLayoutParams(params);
			if (TYPE_THEMESHOP.equals(type)) {
				ImageLoader.getInstance().displayImage(
						imageUrlList.get(position), view, options);
			} else if (TYPE_THEMEMINE.equals(type)) {
				FileIconHelper.getInstance().setThemeIcon(view, themeid, res,
						imagerResidList.get(position));
			}
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// The page view is its own key, which isViewFromObject compares by identity and
			// destroyItem removes.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}
}
