package com.android.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One row of the all-apps list: up to three app icons side by side, each in a third of the
 * width, so the columns line up from row to row.
 */
public class ThreeView extends LinearLayout {

	public ThreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// A weight sum of 3 with a weight of 1 per child keeps each icon at a third of the width,
		// so a short last row stays in the same columns.
		setWeightSum(3);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// a child added without params takes one column
		return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
	}
}
