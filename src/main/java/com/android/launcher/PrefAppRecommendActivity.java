package com.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obvivio.launcher.R;

/**
 * The app recommendation switches (folder and search recommendations). Their keys are the ones
 * SettingInfo reads, so the check boxes write SettingInfo's preferences file directly.
 */
public class PrefAppRecommendActivity extends PreferenceActivity {

	public static void actionPrefAppRecommend(Context context) {
		context.startActivity(new Intent(context, PrefAppRecommendActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SettingInfo's preferences file
		getPreferenceManager().setSharedPreferencesName("setting_info");
		// Must come after the file name is set, so the check boxes load and save in SettingInfo's
		// file.
		addPreferencesFromResource(R.xml.pref_app_recommend);
	}
}
