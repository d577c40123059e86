/*
 * Backs a list of locally stored wallpapers. getView inflates or recycles a row and keeps its
 * views in an Item holder stored as the row's tag. It also tags each button with that same holder,
 * so onClick can recover the wallpaper and its panels from the clicked view alone. A thumbnail
 * comes from a ready bitmap when the wallpaper has one, and otherwise from its file path through
 * the shared ImageLoader. Button clicks are reported to one OnThemeApdateButtonClickListener as
 * apply or uninstall.
 */
package com.android.launcher.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.launcher.anim.AnimUtil;
import com.android.launcher.bean.LocalWallpaper;
import com.android.launcher.view.LImageView;
import com.obvivio.launcher.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class WallpaperAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private ArrayList<LocalWallpaper> mThemes;
	private LImageView.OnLImageViewTouchUpListener mListener;
	private OnThemeApdateButtonClickListener mClickListener;

	public WallpaperAdapter(Context mContext, ArrayList<LocalWallpaper> mThemes){
		this.mContext = mContext;
		this.mThemes = mThemes;
		// Built once per adapter and reused for every row: a loading placeholder, a transparent
		// color for empty or failed URIs, RGB_565 with in-sample scaling to cut bitmap memory, and
		// caching in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_icon_loading)
				.showImageForEmptyUri(new ColorDrawable(mContext.getResources().getColor(R.color.none)))
				.showImageOnFail(new ColorDrawable(mContext.getResources().getColor(R.color.none)))
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true)
				.build();
	}

	public int getCount() {
		return mThemes.size();
	}

	public Object getItem(int position) {
		return mThemes.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	DisplayImageOptions options;
	public View getView(int position, View view, ViewGroup group) {
		// Holder pattern: findViewById runs only when a fresh row is inflated, and recycled rows
		// reuse the Item kept in their tag.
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
		// Listeners are reassigned on every call because a recycled row may have been bound to
		// another position before.
		item.apply.setOnClickListener(this);
		item.uninstall.setOnClickListener(this);

		// Every clickable child carries the holder, so onClick can reach the row's wallpaper and
		// both panels from the view it receives.
		item.img.setTag(item);
		item.apply.setTag(item);
		item.uninstall.setTag(item);

		LocalWallpaper theme = mThemes.get(position);
		item.theme = theme;
		// A preloaded low-resolution bitmap wins. Only when it is null is the path handed to the
		// ImageLoader, which fills the view asynchronously using options.
		if (theme.wallpaperImageLow != null) {
			item.img.setImageBitmap(theme.wallpaperImageLow);
		} else {
			ImageLoader.getInstance().displayImage(theme.wallpaperImageLowPath, item.img, options);
		}
		// System wallpapers get no uninstall panel.
		if (item.theme.systemWallpaper) {
			item.lay_uninstall.setVisibility(View.GONE);
		}

		return view;
	}

	public void setOnLImageViewTouchUpListener(
			LImageView.OnLImageViewTouchUpListener listener) {
		this.mListener = listener;
	}

	/**
	 * Per-row view holder. theme is rebound on each getView so that click handling sees the
	 * wallpaper currently shown in the row.
	 */
	public class Item {
		LImageView img;
		Button apply;
		Button uninstall;
		LinearLayout lay_apply, lay_uninstall;
		LocalWallpaper theme;
	}

	public void setOnThemeApdateButtonClickListener(OnThemeApdateButtonClickListener listener) {
		this.mClickListener = listener;
	}

	/**
	 * install is true for the apply button and false for the uninstall button.
	 */
	public interface OnThemeApdateButtonClickListener {
		public void onClick(LocalWallpaper theme, boolean install);
	}

	@Override
	public void onClick(View v) {
		// The tag set in getView is the row's holder, so every view routed here must carry one.
		Item item = (Item) v.getTag();
		switch (v.getId()) {
		case R.id.theme_item_img:
			// Toggle: while the action panels show, they are hidden, with apply sliding down and
			// uninstall sliding up by their own height over 150 ms. Otherwise the panels slide
			// back into place from those offsets.
			if (item.lay_apply.getVisibility() == View.VISIBLE) {
				item.lay_apply.setVisibility(View.GONE);
				item.lay_uninstall.setVisibility(View.GONE);
				item.lay_apply.startAnimation(AnimUtil.getInstant(mContext).getTranAnimForTheme(0, 0, 0, 1, 150));
				item.lay_uninstall.startAnimation(AnimUtil.getInstant(mContext).getTranAnimForTheme(0, 0, 0, -1, 150));
			}else{
				// The uninstall panel is revealed only for non-system wallpapers, matching the
				// hiding done in getView.
				if (!item.theme.systemWallpaper) {
					item.lay_uninstall.setVisibility(View.VISIBLE);
				}
				item.lay_apply.setVisibility(View.VISIBLE);
				item.lay_apply.startAnimation(AnimUtil.getInstant(mContext).getTranAnimForTheme(0, 0, 1, 0, 150));
				item.lay_uninstall.startAnimation(AnimUtil.getInstant(mContext).getTranAnimForTheme(0, 0, -1, 0, 150));
			}
			break;
		default: {
			// any click other than the apply button is reported as uninstall
			boolean apply = false;
			if (v.getId() == R.id.theme_item_apply) {
				apply = true;
			}
			if (mClickListener != null) {
				mClickListener.onClick(item.theme, apply);
			}
			break;
		}
		}
	}

}
