/*
 * A preference that inflates its own row layout and styles it from custom attributes. The
 * attribute constructors read a background resource and an icon resource. onCreateView inflates
 * the assigned layout, or a default one. onBindView applies the background, a themed icon and, for
 * the about layout, the app version text.
 */
package com.android.launcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher.LauncherApplication;
import com.android.launcher.util.ThemeUtil;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;

public class MPreference extends Preference {
	private int mBackground;
	private int icon;
	private ThemeUtil themeUtil;

	public MPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.MPreference);
		// Attribute index 1 gives the background, defaulting to R.color.none. Index 0 gives the
		// icon, defaulting to 0, which onBindView treats as no icon.
		mBackground = attributes.getResourceId(1, R.color.none);
		icon = attributes.getResourceId(0, 0);
	}

	public MPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.MPreference);
		mBackground = attributes.getResourceId(1, R.color.none);
		icon = attributes.getResourceId(0, 0);
	}

	/**
	 * This constructor reads no attributes, so mBackground and icon stay 0.
	 */
	public MPreference(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		int layoutId = getLayoutResource();
		if (layoutId == 0) {
			layoutId = R.layout.layout_preference_normalpref;
		}
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(layoutId, parent, false);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		//初始化主题
		themeUtil = ThemeUtil.getInstant(getContext());
		view.setBackgroundResource(mBackground);
		// The icon is fetched through ThemeUtil, so the current theme decides the drawable. Rows
		// without an icon view are skipped.
		if (icon > 0) {
			View sView = view.findViewById(R.id.icon);
			if (sView != null) {
				ImageView sImageView = (ImageView) sView;
				sImageView.setVisibility(View.VISIBLE);
				Drawable d = themeUtil.getDrawable(icon);
				sImageView.setImageDrawable(d);
			}
		}
		if (getLayoutResource() == R.layout.layout_preference_about) {
			TextView versionText = (TextView) view
					.findViewById(R.id.app_version_info);
			versionText.setText(LauncherApplication.getInstance().getResources()
					.getString(R.string.app_version, Util.getAppVersion(getContext())));
		}
	}
}
