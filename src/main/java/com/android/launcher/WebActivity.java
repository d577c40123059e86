package com.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvivio.launcher.R;

/**
 * Shows one web page (the bundled asset pages of About) under a title bar whose back arrow closes
 * the screen.
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_URL = "url";

	/**
	 * type numbers the page for the caller (1 relief, 2 user service, 3 user experience); the page
	 * itself is given by url.
	 */
	public static void actionWebActivity(Context context, int type, int titleRes, String url) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra(EXTRA_TITLE, titleRes);
		intent.putExtra(EXTRA_URL, url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, because a window feature cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_web_activity);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		// The extra is a string resource id, which setText(int) looks up.
		tvTitle.setText(getIntent().getIntExtra(EXTRA_TITLE, 0));
		findViewById(R.id.iv_back).setOnClickListener(this);
		WebView webView = (WebView) findViewById(R.id.webview);
		// Loads the url exactly as the caller gave it.
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
		}
	}
}
