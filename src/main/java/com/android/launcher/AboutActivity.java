/*
 * Shows an About screen built from a preferences XML, under a custom title bar whose back arrow or
 * title text closes it. Three of its four preferences open bundled HTML pages in WebActivity, each
 * with its own code and title string. The fourth opens the app's store listing. Preference lookups
 * in onCreate must succeed before any click arrives, because onPreferenceClick tells the
 * preferences apart by comparing them with the stored fields.
 */
package com.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher.view.MPreference;
import com.android.launcher.view.Scanning;
import com.obvivio.launcher.R;

public class AboutActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, View.OnClickListener {

	private MPreference prefDiscuss;
	private MPreference prefRelief;
	private MPreference prefUserService;
	private MPreference prefUserExperience;

	/**
	 * Starts this screen from any Context. NEW_TASK lets a non-activity context start it, and
	 * CLEAR_TOP closes any activities stacked above an instance already in the task.
	 */
	public static void actionAbout(Context mContext) {
		Intent mIntentSubject = new Intent(mContext,
				AboutActivity.class);
		mIntentSubject.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(mIntentSubject);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this has to come before
		// super.onCreate, which for PreferenceActivity can install the list layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_activity_title);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.pref_title_about);
		View backView = findViewById(R.id.iv_back);
		backView.setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		// Styles the preference list: white background, no divider drawable but a 0.7dp gap, a
		// transparent selector and a transparent cache color hint.
		getListView().setBackgroundColor(getResources().getColor(R.color.white));
		getListView().setDivider(null);
		getListView().setDividerHeight(Scanning.Util.dip2px(getApplicationContext(), 0.7f));
		getListView().setHorizontalFadingEdgeEnabled(false);
		getListView().setSelector(new ColorDrawable(0));
		getListView().setCacheColorHint(getResources().getColor(R.color.none));
		addPreferencesFromResource(R.xml.pref_about);
		
		// The cast and the listener call assume pref_about declares this key as an MPreference; a
		// missing key gives null and fails on the next line.
		prefDiscuss = (MPreference) findPreference("pref_discuss");
		prefDiscuss.setOnPreferenceClickListener(this);
		
		prefRelief = (MPreference) findPreference("pref_relief");
		prefRelief.setOnPreferenceClickListener(this);
		
		prefUserService = (MPreference) findPreference("pref_user_service");
		prefUserService.setOnPreferenceClickListener(this);
		
		prefUserExperience = (MPreference) findPreference("pref_user_experience");
		prefUserExperience.setOnPreferenceClickListener(this);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Identity comparison against the fields stored in onCreate; the numbers 1 to 3 passed to
		// WebActivity tell the three HTML pages apart.
		if (preference == prefRelief) {
			int id = R.string.title_relief;
			String s = "file:///android_asset/relief.htm";
			WebActivity.actionWebActivity(this, 1, id, s);
		} else if (preference == prefUserService) {
			int id = R.string.title_user_service;
			String s = "file:///android_asset/user_service.htm";
			WebActivity.actionWebActivity(this, 2, id, s);
		} else if (preference == prefUserExperience) {
			int id = R.string.title_user_experience;
			String s = "file:///android_asset/user_experience.htm";
			WebActivity.actionWebActivity(this, 3, id, s);
		} else if (preference == prefDiscuss) {
			openAppPage();
		}
		// Returning false reports the click as not handled, so the preference's default click
		// handling can still run.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button closes the screen like the back arrow.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}
	
	/**
	 * Views the market details URI for this app's own package. If no app can handle the URI,
	 * startActivity throws; the catch shows a message with duration 0, which is
	 * Toast.LENGTH_SHORT.
	 */
	private void openAppPage(){
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id="+getPackageName()));
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, R.string.msg_no_market, 0).show();
		}
	}
}
