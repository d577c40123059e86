/*
 * Shows a single launcher-style icon, labelled with the all-apps title and centered in this
 * layout, that opens the launcher's all-apps view when tapped.
 */
package com.android.launcher.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.launcher.BubbleTextView;
import com.android.launcher.Launcher;
import com.obvivio.launcher.R;

public class AllAppsViewWidget extends RelativeLayout implements View.OnClickListener {

    private Launcher mLauncher;
    private BubbleTextView view;
    protected final LayoutInflater mInflater;

    public AllAppsViewWidget(Context context) {
        super(context);
        // The cast needs the widget to be built with the Launcher activity as its context; any
        // other context throws ClassCastException here.
        mLauncher = (Launcher) context;
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        view = (BubbleTextView) mInflater.inflate(R.layout.application, null, false);
        view.setCompoundDrawablesWithIntrinsicBoundsWithAllApp(
                getResources().getDrawable(R.drawable.all_apps));
        view.setText(R.string.allapps_title);
        // The listener is set on this container, not on the inflated icon, so a tap anywhere in
        // the widget's bounds opens all apps.
        setOnClickListener(this);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(view, lp);
    }

    @Override
    public void onClick(View v) {
        mLauncher.showAllApps(true);
    }
}
