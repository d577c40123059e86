/*
 * Adapts a list of online wallpapers into grid rows that use the same layout as the local list,
 * binding each row's thumbnail from its URL through the shared ImageLoader. The adapter decides
 * nothing on click; it forwards every image and button click to one View.OnClickListener set by
 * the caller. That listener reads the clicked view's tag to get the row's Item and its public
 * theme field. clearBitmap works on the grid passed to the constructor and empties the images of
 * its currently attached rows.
 */
package com.android.launcher.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.android.launcher.bean.OnLineWallpaper;
import com.android.launcher.view.LImageView;
import com.obvivio.launcher.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class WallpaperOnLineAdapter extends BaseAdapter implements View.OnClickListener{

	private Context mContext;
	private ArrayList<OnLineWallpaper> mWallpapers;
	private LImageView.OnLImageViewTouchUpListener mListener;
	private View.OnClickListener mClickListener;

	private GridView mGridview;
	public WallpaperOnLineAdapter(Context mContext, ArrayList<OnLineWallpaper> mThemes,GridView gridview){
		this.mContext = mContext;
		this.mWallpapers = mThemes;
		this.mGridview=gridview;
		// considerExifParams makes the loader honor EXIF orientation. RGB_565 with memory and disk
		// caching keeps repeat grid scrolling cheap.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_icon_loading)
				.showImageForEmptyUri(new ColorDrawable(mContext.getResources().getColor(R.color.none)))
				.showImageOnFail(new ColorDrawable(mContext.getResources().getColor(R.color.none)))
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true)
				.build();

	}

	public int getCount() {
		return mWallpapers.size();
	}

	public Object getItem(int position) {
		return mWallpapers.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	DisplayImageOptions options;
	String tempPath;
	@SuppressLint("NewApi")
	public View getView(int position, View view, ViewGroup group) {
		// The views are looked up only when a row is inflated, and recycled rows reuse the Item
		// stored in their tag.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.wallpaper_manager_item, null);
			Item item = new Item();
			item.img = (LImageView) view.findViewById(R.id.theme_item_img);
			item.apply = (Button) view.findViewById(R.id.theme_item_apply);
			item.uninstall = (Button) view.findViewById(R.id.theme_item_uninstall);
			item.lay_uninstall = (LinearLayout) view.findViewById(R.id.theme_item_lay_uninstall);
			item.lay_apply = (LinearLayout) view.findViewById(R.id.theme_item_lay_apply);

			view.setTag(item);
		}
		Item item = (Item) view.getTag();

		// The touch-up listener is whatever was set before this row was bound, so setting it later
		// affects only rows bound afterwards.
		item.img.setOnLImageViewTouchUpListener(mListener);
		item.img.setOnClickListener(this);
		item.apply.setOnClickListener(this);
		item.uninstall.setOnClickListener(this);

		// Tagging each child with the holder lets the outside click listener find the row and its
		// wallpaper from the clicked view.
		item.img.setTag(item);
		item.apply.setTag(item);
		item.uninstall.setTag(item);


		OnLineWallpaper theme = mWallpapers.get(position);
		item.theme = theme;


		// A cached icon, if any, is shown at once. The thumbnail request below is issued
		// regardless, and its result lands in the same view.
		if (theme.icon != null) {
			item.img.setImageBitmap(theme.icon);
		}

		// The loading and progress callbacks are empty, so start, completion and failure do
		// nothing beyond what options already does: a placeholder while loading and a transparent
		// color on failure.
		ImageLoader.getInstance().displayImage(theme.thumb_url, item.img,options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			}
		}, new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {

			}
		});
		return view;
	}

	public void setOnLImageViewTouchUpListener(
			LImageView.OnLImageViewTouchUpListener listener) {
		this.mListener = listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.mClickListener = listener;
	}

	/**
	 * theme is public so outside click listeners can read the wallpaper from the view's tag.
	 */
	public class Item {
		LImageView img;
		Button apply, uninstall;
		LinearLayout lay_apply, lay_uninstall;
		public OnLineWallpaper theme;
	}

	/**
	 * Pure pass-through: with no listener set, clicks are dropped.
	 */
	@Override
	public void onClick(View v) {
		if (mClickListener != null) {
			mClickListener.onClick(v);
		}
	}

	/**
	 * Only the grid's attached children, the rows on screen, are visited, and each must contain a
	 * theme_item_img view. Setting a null bitmap drops those views' references to their
	 * thumbnails.
	 */
	public void clearBitmap(){
		for(int i=0;i<mGridview.getChildCount();i++){
			View childAt = mGridview.getChildAt(i);
			LImageView img = (LImageView) childAt.findViewById(R.id.theme_item_img);
			img.setImageBitmap(null);
		}
	}

}
