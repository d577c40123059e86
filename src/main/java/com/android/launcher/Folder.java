/*
 * fromXml inflates a layout whose views onFinishInflate looks up; bind then fills it, sizing a
 * three-column grid to the folder's app count and placing one icon per app in reading order.
 */
package com.android.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher.bean.FolderInfo;
import com.android.launcher.bean.ShortcutInfo;
import com.obvivio.launcher.R;

/**
 * An open folder: its name over a grid of its apps, shown in the DragLayer.
 */
public class Folder extends LinearLayout {
	private static final int COLUMNS = 3;

	public FolderIcon mFolderIcon;
	private FolderInfo mInfo;
	private CellLayout mContent;
	private TextView mFolderName;

	public Folder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static Folder fromXml(Context context) {
		return (Folder) LayoutInflater.from(context).inflate(R.layout.user_folder, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mContent = (CellLayout) findViewById(R.id.folder_content);
		mFolderName = (TextView) findViewById(R.id.folder_name);
	}

	/** Fills the grid with icons of the folder's apps, in their order. */
	void bind(Launcher launcher, FolderInfo info, int cellWidth, int cellHeight) {
		mInfo = info;
		mFolderName.setText(info.title);
		// Rows are rounded up: 7 apps give (7 + 2) / 3 = 3 rows, and an empty folder still gets 1.
		int rows = Math.max(1, (info.contents.size() + COLUMNS - 1) / COLUMNS);
		mContent.removeAllViews();
		mContent.setGridSize(COLUMNS, rows);
		mContent.setCellDimensions(cellWidth, cellHeight);
		// The grid is exactly columns times cell width by rows times cell height.
		mContent.setFixedSize(COLUMNS * cellWidth, rows * cellHeight);
		for (int i = 0; i < info.contents.size(); i++) {
			ShortcutInfo item = info.contents.get(i);
			View icon = launcher.createShortcut(item);
			// App i goes to column i % 3, row i / 3, so app 4 lands at (1, 1).
			mContent.addViewToCellLayout(icon, -1, View.NO_ID,
					new CellLayout.LayoutParams(i % COLUMNS, i / COLUMNS, 1, 1), true);
		}
	}
}
