/*
 * Base activity for the app's screens. It creates a UIController in onCreate and sends toasts and
 * progress dialogs through it, so those helpers need onCreate to have run. It also reports resume
 * and pause to the analytics agent, using the key and channel read through Util.
 */
package com.android.launcher;

import android.app.Activity;
import android.os.Bundle;

import com.android.launcher.util.Util;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {

	protected UIController mUiController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUiController = new UIController(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reports the resume with the key and channel that Util reads for this context.
		MobclickAgent.onResume(this, Util.getUmengKey(this),
				Util.getChannel(this));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the onResume report so the session is closed.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	protected void showToast(int stringId){
		mUiController.showToast(stringId);
	}
	
	protected void showToast(String text){
		mUiController.showToast(text);
	}

	public void showProgressDialog(boolean cancel) {
		mUiController.showProgressDialog(cancel);
	}

	public void showProgressDialog(int messageId, boolean cancel) {
		mUiController.showProgressDialog(messageId, cancel);
	}

	public void showProgressDialog(String message, boolean cancel) {
		mUiController.showProgressDialog(message, cancel);
	}

	public void dismissProgressDialog() {
		mUiController.dismissProgressDialog();
	}
}
