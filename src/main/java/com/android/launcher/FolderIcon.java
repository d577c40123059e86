package com.android.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher.bean.FolderInfo;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.view.FastBitmapDrawable;
import com.obvivio.launcher.R;

/**
 * A folder on the workspace: a preview of its first four apps, its name, and the sum of its apps'
 * message counts as a badge.
 */
public class FolderIcon extends FrameLayout {
	/**
	 * Bound once by fromXml; every method here reads it and expects it set.
	 */
	private FolderInfo mInfo;
	private IconCache mIconCache;
	private ImageView mPreview;
	private TextView mFolderName;
	private TextView mBadge;

	public FolderIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static FolderIcon fromXml(int resId, Launcher launcher, ViewGroup group, FolderInfo folderInfo,
			IconCache iconCache) {
		FolderIcon icon = (FolderIcon) LayoutInflater.from(launcher).inflate(resId, group, false);
		icon.mInfo = folderInfo;
		icon.mIconCache = iconCache;
		icon.mPreview = (ImageView) icon.findViewById(R.id.preview_background);
		icon.mFolderName = (TextView) icon.findViewById(R.id.folder_icon_name);
		icon.mBadge = (TextView) icon.findViewById(R.id.tip);
		icon.mFolderName.setText(folderInfo.title);
		icon.setTag(folderInfo);
		icon.setOnClickListener(launcher);
		icon.updatePreview();
		return icon;
	}

	public FolderInfo getFolderInfo() {
		return mInfo;
	}

	public void addItem(ShortcutInfo item) {
		mInfo.contents.add(item);
		updatePreview();
	}

	void removeItem(ShortcutInfo item) {
		// Runs from the end so a removal never shifts an entry not yet checked. Every entry with
		// the item's id goes, duplicates included.
		for (int i = mInfo.contents.size() - 1; i >= 0; i--) {
			if (mInfo.contents.get(i).id == item.id) {
				mInfo.contents.remove(i);
			}
		}
		updatePreview();
	}

	/** Gives an app of the folder its themed icon and redraws the preview. */
	public void updateThemeIconAsync(ShortcutInfo item, IconCache iconCache, FastBitmapDrawable icon) {
		item.themeBitmap = icon;
		// The themed bitmap is stored at once. The redraw goes through post so it runs on the
		// view's thread.
		post(new Runnable() {
			public void run() {
				updatePreview();
			}
		});
	}

	/** Shows the sum of the message counts of the folder's apps; none hides the badge. */
	public void refreshMessageCount() {
		int count = 0;
		for (ShortcutInfo item : mInfo.contents) {
			count += item.messageCount;
		}
		mBadge.setText(String.valueOf(count));
		// A total of zero or less hides the badge. The text is still set.
		mBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/** Draws the first four apps' icons two by two. */
	void updatePreview() {
		// A new square bitmap the size of one icon on every call. Apps past the fourth are not
		// drawn.
		int size = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().iconSizePx;
		Bitmap preview = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(preview);
		int half = size / 2;
		for (int i = 0; i < Math.min(4, mInfo.contents.size()); i++) {
			ShortcutInfo item = mInfo.contents.get(i);
			// A themed bitmap wins over the cached icon. With neither, the quadrant stays
			// transparent.
			Bitmap b = item.themeBitmap != null ? item.themeBitmap.getBitmap() : item.getIcon(mIconCache);
			if (b != null) {
				// Index 0..3 picks the quadrant. With size 96 (half 48), i = 3 gives left 48, top
				// 48 and a rect of (50,50)-(94,94): each icon is inset 2 px.
				int left = (i % 2) * half;
				int top = (i / 2) * half;
				canvas.drawBitmap(b, null, new Rect(left + 2, top + 2, left + half - 2, top + half - 2), null);
			}
		}
		mPreview.setImageBitmap(preview);
		// Every preview redraw also recounts the badge, so adding or removing an app keeps both in
		// step.
		refreshMessageCount();
	}
}
