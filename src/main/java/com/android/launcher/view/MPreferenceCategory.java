/*
 * A preference for category headers that reads the same MPreference attributes and always inflates
 * the category layout. On bind it applies the background and, when one is set, the icon resource
 * directly rather than through the theme.
 */
package com.android.launcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvivio.launcher.R;

public class MPreferenceCategory extends Preference{
	
	private int mBackground;
	private int icon;

	public MPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.MPreference);
		// Index 1 is the background, defaulting to R.color.none; index 0 is the icon, defaulting
		// to 0.
		mBackground = attributes.getResourceId(1, R.color.none);
		icon = attributes.getResourceId(0, 0);
	}

	public MPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.MPreference);
		mBackground = attributes.getResourceId(1, R.color.none);
		icon = attributes.getResourceId(0, 0);
	}

	/**
	 * Without attributes, the background and icon stay 0, so no icon is shown.
	 */
	public MPreferenceCategory(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		int layoutId = getLayoutResource();
		// Whatever layout resource is set, the category layout replaces it.
		layoutId = R.layout.layout_preference_category;
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(layoutId, parent, false);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		view.setBackgroundResource(mBackground);
		if (icon > 0) {
			View sView = view.findViewById(R.id.icon);
			if (sView != null) {
				ImageView sImageView = (ImageView) sView;
				sImageView.setVisibility(View.VISIBLE);
				sImageView.setImageResource(icon);
			}
		}
	}
	
	
}
