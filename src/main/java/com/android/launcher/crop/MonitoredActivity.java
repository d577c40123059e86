package com.android.launcher.crop;

import com.android.launcher.BaseActivity;

/**
 * Base of the crop screen. Its progress dialog (showProgressDialog / dismissProgressDialog) is the
 * one BaseActivity shows through UIController, which may be asked from any thread.
 */
public class MonitoredActivity extends BaseActivity {
}
