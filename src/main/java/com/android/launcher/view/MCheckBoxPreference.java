/*
 * Check box preference that inflates its own row layout. When bound, it paints the row with the
 * background read from the XML attributes and shows the given icon, as drawn by the current theme
 * through ThemeUtil.
 */
package com.android.launcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.launcher.util.ThemeUtil;
import com.obvivio.launcher.R;

/**
 * Check box row in the style of MPreference: attribute index 1 is the background resource and
 * index 0 the icon resource (taken from the current theme).
 */
public class MCheckBoxPreference extends CheckBoxPreference {
	private int mBackground;
	private int icon;

	public MCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.MCheckBoxPreference);
		// Without the attribute the row gets R.color.none as its background.
		mBackground = attributes.getResourceId(R.styleable.MCheckBoxPreference_background, R.color.none);
		// 0 stands for no icon, and onBindView then leaves the icon view as the layout has it.
		icon = attributes.getResourceId(R.styleable.MCheckBoxPreference_icon, 0);
		// Both ids are read before the TypedArray is recycled; it must not be touched afterwards.
		attributes.recycle();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false because the preference framework adds the row to its list itself.
		return layoutInflater.inflate(R.layout.layout_preference_checkboxpref, parent, false);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		view.setBackgroundResource(mBackground);
		if (icon > 0) {
			ImageView sImageView = (ImageView) view.findViewById(R.id.icon);
			sImageView.setVisibility(View.VISIBLE);
			sImageView.setImageDrawable(ThemeUtil.getInstant(getContext()).getDrawable(icon));
		}
	}
}
