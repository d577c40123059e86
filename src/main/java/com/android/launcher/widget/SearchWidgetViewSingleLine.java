/*
 * One-line search bar widget that opens the launcher's search view when tapped anywhere. It
 * inflates its layout, then takes its text colour, icon and background from ThemeUtil. While
 * attached, a receiver listens for the theme-update broadcast and re-applies those resources, so
 * the widget follows theme changes without being rebuilt.
 */
package com.android.launcher.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher.CellLayout;
import com.android.launcher.Launcher;
import com.android.launcher.util.ThemeUtil;
import com.obvivio.launcher.R;

public class SearchWidgetViewSingleLine extends LinearLayout implements
		View.OnClickListener {
	public int index = 0;

	private Context context;
	private View layoutSearchWidget;
	private TextView search_title;
	private ImageView search_icon;
	private ViewGroup search_bg;
	private Launcher mLauncher;
	private UpdateThemeBroadcast receiver;

	private ThemeUtil themeUtil;

	public SearchWidgetViewSingleLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public SearchWidgetViewSingleLine(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	/**
	 * Only this constructor sets mLauncher, which init uses as the long-click listener and onClick
	 * calls.
	 */
	public SearchWidgetViewSingleLine(Context context, Launcher launcher) {
		super(context);
		this.context = context;
		this.mLauncher = launcher;
		init();
	}

	public void init() {
		layoutSearchWidget = LayoutInflater.from(context).inflate(
				R.layout.widget_search_single_line, null);
		search_bg = (ViewGroup) layoutSearchWidget.findViewById(R.id.search_bg);
		search_icon = (ImageView) layoutSearchWidget
				.findViewById(R.id.search_icon);
		search_title = (TextView) layoutSearchWidget
				.findViewById(R.id.search_title);
		// The listeners are set on this view itself, so the click covers the whole widget rather
		// than one child.
		setOnClickListener(this);
		setOnLongClickListener(mLauncher);
		initTheme();
		// The inflated layout is added as the single child, after the theme resources are applied.
		CellLayout.LayoutParams lp = new CellLayout.LayoutParams(0, 0, 4, 1);
		addView(layoutSearchWidget, lp);
	}

	/*
	 * 初始化主题
	 */
	private void initTheme() {
		themeUtil = ThemeUtil.getInstant(getContext());
		search_title.setTextColor(themeUtil
				.getColor(R.color.widget_search_title));
		search_icon.setImageDrawable(themeUtil
				.getDrawable(R.drawable.widget_search_x1_ic_search));
		search_bg.setBackgroundDrawable(themeUtil
				.getDrawable(R.drawable.bg_widget_search_x1));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		register();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregisters the receiver created by the latest attach, since register makes a new one on
		// every attach.
		getContext().unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		mLauncher.showSearchView();
	}

	private class UpdateThemeBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ThemeUtil.ACTION_UPDATE_THEME)) {
				updateTheme();
			}
		}

	}

	/**
	 * A fresh receiver is created on each attach and registered on the view's context for the
	 * theme-update action only.
	 */
	private void register() {
		receiver = new UpdateThemeBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ThemeUtil.ACTION_UPDATE_THEME);
		getContext().registerReceiver(receiver, filter);
	}

	/*
	 * 更新主题
	 */
	private void updateTheme() {
		// Re-runs the same ThemeUtil lookups on the existing views; invalidate then asks for a
		// redraw.
		initTheme();
		invalidate();
	}

}
