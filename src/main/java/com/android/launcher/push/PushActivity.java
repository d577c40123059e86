/*
 * Starts itself with the given bundle as extras and finishes right after the base class onCreate.
 */
package com.android.launcher.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.launcher.BaseActivity;

public class PushActivity extends BaseActivity {
  public static void actionPushActivity(Context context, Bundle bundle) {
    Intent sIntent = new Intent(context, PushActivity.class);
    sIntent.putExtras(bundle);
    context.startActivity(sIntent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    finish();
  }
}
