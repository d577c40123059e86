/*
 * Two-line search widget that rotates hot search keywords. One handler runs two loops chosen by
 * message code: -2 fetches the keyword JSON from HttpController on a new thread and parses it into
 * list, and -1 shows the next two words and schedules itself again after a minute. After each
 * parse, rotation starts at once and a refetch is scheduled for an hour later; a null fetch result
 * also retries after an hour. Tapping a word opens a Baidu search for it, and other taps open the
 * launcher's search view. Once detached, resume is false and neither loop schedules anything new.
 */
package com.android.launcher.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher.CellLayout;
import com.android.launcher.Launcher;
import com.android.launcher.bean.SearchHotKey;
import com.android.launcher.net.HttpController;
import com.android.launcher.util.Const;
import com.android.launcher.util.JsonParseUtil;
import com.android.launcher.util.Util;
import com.obvivio.launcher.R;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchWidgetViewTwoLine extends LinearLayout implements
		View.OnClickListener {
	/**
	 * Index of the next word to show; each rotation advances it by two, wrapping to 0.
	 */
	public int index = 0;
	public ArrayList<SearchHotKey> list;
	private Context context;
	private TextView tv_word1;
	private TextView tv_word2;
	private View layoutSearchWidget;
	private Launcher mLauncher;
	/**
	 * Once false, showData and flashData schedule nothing, which ends both loops.
	 */
	private boolean resume = true;

	public SearchWidgetViewTwoLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public SearchWidgetViewTwoLine(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public SearchWidgetViewTwoLine(Context context, Launcher launcher) {
		super(context);
		this.context = context;
		this.mLauncher = launcher;
		init();
	}

	public void init() {
		layoutSearchWidget = LayoutInflater.from(context).inflate(
				R.layout.widget_search_two_line, null);
		tv_word1 = (TextView) layoutSearchWidget
				.findViewById(R.id.tv_desktop_word1);

		tv_word2 = (TextView) layoutSearchWidget
				.findViewById(R.id.tv_desktop_word2);

		tv_word1.setOnClickListener(this);
		tv_word2.setOnClickListener(this);

		tv_word1.setOnLongClickListener(mLauncher);
		tv_word2.setOnLongClickListener(mLauncher);
		layoutSearchWidget.findViewById(R.id.layout_text_search)
				.setOnClickListener(this);
		layoutSearchWidget.findViewById(R.id.layout_text_search)
				.setOnLongClickListener(mLauncher);
		setOnLongClickListener(mLauncher);
		CellLayout.LayoutParams lp = new CellLayout.LayoutParams(0, 0, 4, 1);
		addView(layoutSearchWidget, lp);
		// Starts the first keyword fetch immediately, during construction.
		flashData(false);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		resume = false;
	}

	/**
	 * Reads the "hot" object and its entries keyed "1" to "20", each holding word and url. A
	 * JSONException ends the loop but keeps the entries parsed so far: if entry 7 fails, the list
	 * holds six.
	 */
	private void analyticaJson(String json, boolean delay) {
		ArrayList<SearchHotKey> listGeted = new ArrayList<SearchHotKey>();

		try {
			String hotJson = JsonParseUtil.getString(
					new JSONObject(json), "hot");
			JSONObject jasonObject2 = new JSONObject(hotJson);
			for (int i = 1; i <= 20; i++) {
				String entry = JsonParseUtil.getString(jasonObject2,
						i + "");
				JSONObject jasonObject3 = new JSONObject(entry);
				String word = JsonParseUtil.getString(jasonObject3, "word");
				String url = JsonParseUtil.getString(jasonObject3, "url");
				SearchHotKey shiShi = new SearchHotKey(word, url);
				listGeted.add(shiShi);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The list is replaced even when it is empty, and the handler then schedules a refetch
		// instead of rotating.
		list = listGeted;
		showData(false);
		flashData(true);
	}

	private void showData(boolean delay) {
		if (resume) {
			// One rotation at a time: a new one replaces the one still waiting.
			mHandler.removeMessages(-1);
			if (delay) {
				mHandler.sendEmptyMessageDelayed(-1, 60 * 1000);
			} else {
				mHandler.sendEmptyMessage(-1);
			}
		}
	}

	private void flashData(boolean delay) {
		if (resume) {
			// Only one fetch is pending at a time; the hourly delay is 3600 * 1000 ms.
			mHandler.removeMessages(-2);
			if (delay) {
				mHandler.sendEmptyMessageDelayed(-2, 3600 * 1000);
			} else {
				mHandler.sendEmptyMessage(-2);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_desktop_word1
				|| v.getId() == R.id.tv_desktop_word2) {
			String keyword = ((TextView) v).getText().toString();
			// The shown word is URL-encoded before being appended to the search URL.
			String searchUrl = Const.URL_SEARCH_BAIDU
					+ URLEncoder.encode(keyword);
			Util.openUrl(getContext(), searchUrl);
		} else {
			mLauncher.showSearchView();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				// list is set before any -1 message exists, because only analyticaJson and this
				// handler send that code.
				if (list.size() > 0) {
					// Trace with 5 words and index 4: word1 gets list[4], index becomes 5 and
					// wraps to 0, word2 gets list[0], index ends at 1. With one word, both lines
					// show the same word.
					if (index >= list.size()) {
						index = 0;
					}
					tv_word1.setText(list.get(index).getWord());
					index++;
					if (index == list.size()) {
						index = 0;
					}
					tv_word2.setText(list.get(index).getWord());
					index++;
					showData(true);
				} else {
					flashData(true);
				}
			} else if (msg.what == -2) {
				// The fetch runs on its own thread; analyticaJson, called from it, only posts
				// messages back to this handler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String result = HttpController.getInstance()
								.getSearchHotKey();
						if (result != null) {
							analyticaJson(result, false);
						} else {
							flashData(true);
						}
					}
				}).start();
			}
		}
	};
}
