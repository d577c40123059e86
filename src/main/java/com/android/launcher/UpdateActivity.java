/*
 * Hosts the update screen: a custom title bar with feedback and settings buttons plus an initially
 * hidden label, above a content frame. The frame starts with UpdateFragment, given the
 * "updateinfo" bundle, when the launching intent has "hasupdate" true, and otherwise with
 * CheckUpdateFragment. The settings button swaps in one lazily created UpdateSettingFragment on
 * the back stack, while the label, shown through setNotNotificationLabelVisibility, turns off
 * update reminders and closes the screen. currentFragment records what was last put in the frame
 * so a repeated settings tap adds nothing, and a back press clears it.
 */
package com.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.android.launcher.fragment.BaseFragment;
import com.android.launcher.fragment.CheckUpdateFragment;
import com.android.launcher.fragment.UpdateFragment;
import com.android.launcher.fragment.UpdateSettingFragment;
import com.android.launcher.util.SettingInfo;
import com.obvivio.launcher.R;

public class UpdateActivity extends FragmentActivity implements OnClickListener {

	private Fragment currentFragment;
	private Fragment updateSettingFragment;
	private FragmentTransaction fragmentTransaction;
	private FragmentManager fragmentManager;

	public static Intent actionUpdateActivity(Context context) {
		Intent sIntent = new Intent(context, UpdateActivity.class);
		return sIntent;
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, and setFeatureInt can only
		// apply the custom title layout after setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_update);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_activity_update_title);

		((TextView) findViewById(R.id.tv_title)).setText(R.string.pref_title_update);

		TextView tvDesc = (TextView) findViewById(R.id.tv_desc);
		((TextView) findViewById(R.id.tv_desc)).setText(R.string.pref_title_remaindless);
		// INVISIBLE keeps the label's space in the title bar while hidden.
		tvDesc.setVisibility(View.INVISIBLE);
		tvDesc.setOnClickListener(this);
		
		View ivFeedback = findViewById(R.id.iv_feedback);
		View ivSetting = findViewById(R.id.iv_setting);
		ivFeedback.setOnClickListener(this);
		ivSetting.setOnClickListener(this);
		
		fragmentManager = this.getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		// show the known update if one was passed in, otherwise check for one
		Intent intent = getIntent();
		boolean hasUpdate = intent.getBooleanExtra("hasupdate", false);
		if(hasUpdate) {
			Bundle updateInfoBundle = intent.getBundleExtra("updateinfo");
			Fragment updateFragment = new UpdateFragment();
			updateFragment.setArguments(updateInfoBundle);
			// The first fragment is not added to the back stack, so back from it leaves the
			// activity; commitAllowingStateLoss avoids an exception if state was already saved.
			fragmentTransaction.replace(R.id.fl_content, updateFragment).commitAllowingStateLoss();
			currentFragment = updateFragment;
		} else {
			Fragment checkUpdateFragment = new CheckUpdateFragment();
			fragmentTransaction.replace(R.id.fl_content, checkUpdateFragment).commitAllowingStateLoss();
			currentFragment = checkUpdateFragment;
		}
	}
	
	public void setNotNotificationLabelVisibility(int visibility) {
		TextView tvDesc = (TextView) findViewById(R.id.tv_desc);
		tvDesc.setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_feedback:
			FeedbackActivity.actionFeedbackActivity(this);
			break;
		case R.id.iv_setting:
			// One settings fragment instance is kept and reused on every tap.
			if (updateSettingFragment == null) {
				updateSettingFragment = new UpdateSettingFragment();
			} 
			showFragment(updateSettingFragment);
			currentFragment = updateSettingFragment;
			break;
		case R.id.tv_desc:
			SettingInfo.getInstance(this).setUpdateRemind(false);//设置不在提示版本更新消息
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		BaseFragment.initState();
		super.onDestroy();
	}

	private void showFragment(Fragment fragment) {
		// Compares by identity: a second settings tap while it is showing adds nothing, but after
		// a back press clears currentFragment it is added again.
		if (currentFragment != fragment) {
			fragmentManager.beginTransaction().replace(R.id.fl_content, fragment).addToBackStack("").commitAllowingStateLoss();
		}
	}

	@Override
	public void onBackPressed() {
		// Clearing it lets the next settings tap re-add the fragment the back press just popped.
		currentFragment = null;
		super.onBackPressed();
	}
}
