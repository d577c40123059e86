/*
 * Tests the all-apps letter list, the search panel and the two search widgets against a local HTTP
 * server that is started before each test and stopped after it; one extra app whose title starts
 * with digits is also installed. Helpers find views in the launcher and read a ListView's
 * AppSortEntity rows, or the panel's expandable results as "group: row, row" strings. Other
 * helpers type into the search box and wait for a group, or tap by sending a down and an up
 * through the DragLayer. Asynchronous results are awaited with waitFor, while time-driven
 * behaviour such as hot word rotation and hourly refetches is driven by advancing the main
 * looper's fake clock. A content provider class in the file returns two phone book entries under
 * the contacts authority.
 */
package com.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.launcher.bean.AppSortEntity;
import com.android.launcher.bean.SearchApp;
import com.android.launcher.bean.SearchAppData;
import com.android.launcher.bean.ShortcutInfo;
import com.android.launcher.download.DownloadService;
import com.android.launcher.download.DownloadTask;
import com.android.launcher.net.HttpController;
import com.android.launcher.util.Const;
import com.android.launcher.view.AppView;
import com.android.launcher.view.SearchAppView;
import com.android.launcher.view.SideBar;
import com.android.launcher.widget.AllAppsViewWidget;
import com.android.launcher.widget.SearchWidgetViewSingleLine;
import com.android.launcher.widget.SearchWidgetViewTwoLine;
import com.obvivio.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.LocalServer;
import stubs.SearchEndpoints;

/**
 * The all-apps list, the search panel and the search widgets, with the local
 * server's recommended apps (stubs/data/apps/catalogue.json, 8 a page) and hot words
 * (stubs/data/search/hotwords.json).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private LocalServer mServer;

	@Before
	public void setUp() throws Exception {
		// The server starts before the launcher is created; tearDown stops it, and a test may stop
		// and restart it, reassigning mServer.
		mServer = LocalServer.start();
		LauncherTestSupport.newProcess();
		LauncherTestSupport.installApps();
		// This title begins with digits, which gives the list its "#" row.
		LauncherTestSupport.installApp("com.example.safe", "com.example.safe.Main", "360卫士");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static <T extends View> T find(Launcher launcher, Class<T> type) {
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			if (type.isInstance(v)) {
				return type.cast(v);
			}
		}
		// Throwing names the missing type at once instead of returning null.
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static SearchView searchView(Launcher launcher) {
		ViewGroup layer = launcher.getDragLayer();
		for (int i = 0; i < layer.getChildCount(); i++) {
			// The search panel is a direct child of the DragLayer; the method returns null when
			// none has been added.
			if (layer.getChildAt(i) instanceof SearchView) {
				return (SearchView) layer.getChildAt(i);
			}
		}
		return null;
	}

	private static List<AppSortEntity> rows(ListView list) {
		ArrayList<AppSortEntity> rows = new ArrayList<AppSortEntity>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is one display row of up to three apps under a letter, not a
			// single app.
			rows.add((AppSortEntity) adapter.getItem(i));
		}
		return rows;
	}

	private static int rowOf(List<AppSortEntity> rows, String letter) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).name.equals(letter)) {
				return i;
			}
		}
		// -1 means no row has that letter, which tests use to check that a letter has gone.
		return -1;
	}

	private static String titles(AppSortEntity row) {
		StringBuilder b = new StringBuilder();
		for (ShortcutInfo info : row.mDatas) {
			// Titles are joined with commas and nothing before the first, so two apps give "A,B".
			b.append(b.length() == 0 ? "" : ",").append(info.title);
		}
		return b.toString();
	}

	/** The results as the panel shows them: "group: row, row" per group. */
	private static List<String> results(SearchView panel) {
		ExpandableListView list = (ExpandableListView) panel.findViewById(R.id.appList);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		ArrayList<String> groups = new ArrayList<String>();
		// A null adapter, as before any search, yields an empty list.
		for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
			StringBuilder b = new StringBuilder(String.valueOf(adapter.getGroup(g))).append(":");
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// Child rows are built from the adapter with no convertView, so every child is
				// read whether or not the list has laid it out.
				View row = adapter.getChildView(g, c, false, null, list);
				// The first child follows the colon with a space and the rest with ", ", as in
				// "group: Calculator, Calendar".
				b.append(c == 0 ? " " : ", ").append(((TextView) row.findViewById(R.id.name)).getText());
			}
			groups.add(b.toString());
		}
		return groups;
	}

	private static void type(SearchView panel, String text, String expectedGroup) {
		((EditText) panel.findViewById(R.id.et_content)).setText(text);
		// The search finishes asynchronously, so this waits until a group starting with
		// expectedGroup appears and avoids reading stale results.
		LauncherTestSupport.waitFor(() -> results(panel).stream().anyMatch(g -> g.startsWith(expectedGroup)));
	}

	private static void clickFlat(SearchView panel, long packedPosition) {
		ExpandableListView list = (ExpandableListView) panel.findViewById(R.id.appList);
		// The packed position, which holds the group and child in one long, becomes the flat row
		// index that performItemClick expects.
		list.performItemClick(null, list.getFlatListPosition(packedPosition), 0);
	}

	/** A finger's tap at the middle of a view on the home screen. */
	private static void tap(Launcher launcher, View v) {
		int[] at = new int[2];
		launcher.getDragLayer().getLocationInDragLayer(v, at);
		// Float halves keep the touch at the exact centre even for odd widths.
		float x = at[0] + v.getWidth() / 2f;
		float y = at[1] + v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		launcher.getDragLayer().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		launcher.getDragLayer().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling runs the work the touch handling posts before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The icon of an app in the rows on screen. */
	private static View appIn(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each visible child is a row whose R.id.body holds one icon per app, tagged with its
			// ShortcutInfo.
			ViewGroup body = (ViewGroup) list.getChildAt(i).findViewById(R.id.body);
			for (int j = 0; j < body.getChildCount(); j++) {
				if (title.equals(String.valueOf(((ShortcutInfo) body.getChildAt(j).getTag()).title))) {
					return body.getChildAt(j);
				}
			}
		}
		throw new AssertionError("no " + title + " on screen");
	}

	/** The next service started of a class. */
	private static Intent startedService(Class<?> service) {
		Intent intent;
		// Started-service intents are consumed in order until one names the class; others are
		// discarded, so a second call sees only later starts.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError("not started: " + service.getSimpleName());
	}

	@Test
	public void allAppsWidgetOpensTheLetterListWhoseSideBarJumpsAndWhoseAppsLaunch() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		tap(launcher, find(launcher, AllAppsViewWidget.class));
		final ListView list = (ListView) launcher.findViewById(R.id.listview);
		LauncherTestSupport.waitFor(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
		// Three levels up from the list is the all-apps container whose visibility is checked.
		View allApps = (View) list.getParent().getParent().getParent();
		assertEquals(View.VISIBLE, allApps.getVisibility());

		// A-Z by pinyin, "#" first; 微信 (weixin) under W, 360卫士 under #
		List<AppSortEntity> rows = rows(list);
		assertEquals("#", rows.get(0).name);
		assertEquals("360卫士", titles(rows.get(0)));
		assertEquals("微信", titles(rows.get(rowOf(rows, "W"))));
		assertEquals("Browser", titles(rows.get(rowOf(rows, "B"))));
		// the five C apps take two rows of at most three, the letter shown on the first only
		AppSortEntity c1 = rows.get(rowOf(rows, "C"));
		AppSortEntity c2 = rows.get(rowOf(rows, "C") + 1);
		assertEquals(3, c1.mDatas.size());
		assertEquals("C", c2.name);
		assertEquals(2, c2.mDatas.size());
		assertTrue(c1.isFirst);
		assertFalse(c2.isFirst);

		// the side bar's "C" brings the first C row to the top
		SideBar sideBar = (SideBar) launcher.findViewById(R.id.sb);
		// 3.5 / 27 of the height is the middle of the fourth of 27 equal bands, the band expected
		// to hold "C" with "#" first.
		float y = sideBar.getHeight() * (3 + 0.5f) / 27;
		long now = SystemClock.uptimeMillis();
		sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The jump makes the first C row the first visible position.
		assertEquals(rowOf(rows, "C"), list.getFirstVisiblePosition());

		// a tap on an app in the list launches it
		shadowOf(launcher).clearNextStartedActivities();
		appIn(list, "Clock").performClick();
		assertEquals("com.android.deskclock.DeskClock",
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		// its search bar opens the search panel
		launcher.findViewById(R.id.layout_search).performClick();
		assertEquals(View.VISIBLE, searchView(launcher).getVisibility());
	}

	@Test
	public void theListFollowsAppsInstalledAndRemoved() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		final ListView list = (ListView) launcher.findViewById(R.id.listview);
		LauncherTestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
		LauncherTestSupport.installApp("com.example.zhifubao", "com.example.zhifubao.Main", "支付宝");
		// The new app is announced with PACKAGE_ADDED carrying its package: uri, and the rows are
		// polled until a Z row exists.
		launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.zhifubao")));
		LauncherTestSupport.waitFor(() -> rowOf(rows(list), "Z") >= 0);
		assertEquals("支付宝", titles(rows(list).get(rowOf(rows(list), "Z"))));

		LauncherTestSupport.uninstallApp("com.android.browser", "com.android.browser.BrowserActivity");
		launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.browser")));
		// Browser is the only B app, so removing it leaves no B row at all.
		LauncherTestSupport.waitFor(() -> rowOf(rows(list), "B") < 0);
	}

	@Test
	public void typingListsAppsByTitlePinyinAndInitialsAndTheWebRowSearchesTheBrowser() throws Exception {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		find(launcher, SearchWidgetViewSingleLine.class).performClick();
		SearchView panel = searchView(launcher);
		String web = launcher.getString(R.string.search_in_web);
		String apps = launcher.getString(R.string.search_type_app);

		type(panel, "wx", apps);
		// For "wx", matched by the title's initials, the web group comes first with no child rows,
		// followed by the apps group.
		assertEquals("[" + web + ":, " + apps + ": 微信]", results(panel).toString());
		type(panel, "weixin", apps);
		assertEquals(apps + ": 微信", results(panel).get(1));
		type(panel, "微", apps);
		assertEquals(apps + ": 微信", results(panel).get(1));
		type(panel, "cal", apps);
		// Both apps whose titles start with "cal" match, in this order.
		assertEquals(apps + ": Calculator, Calendar", results(panel).get(1));

		// a tap on an app row starts the app
		shadowOf(launcher).clearNextStartedActivities();
		// Packed child (1, 1) is the second row of the apps group, Calendar.
		clickFlat(panel, ExpandableListView.getPackedPositionForChild(1, 1));
		assertEquals("com.android.calendar.AllInOneActivity",
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		// the web row opens the browser at the search url with the word
		clickFlat(panel, ExpandableListView.getPackedPositionForGroup(0));
		Intent browse = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Const.URL_SEARCH_BAIDU + "cal", browse.getDataString());

		// an empty box shows no result rows, and cancel closes the panel
		((EditText) panel.findViewById(R.id.et_content)).setText("");
		// An empty box hides the result list as INVISIBLE and shows the prompt layout instead.
		assertEquals(View.INVISIBLE, panel.findViewById(R.id.appList).getVisibility());
		assertEquals(View.VISIBLE, panel.findViewById(R.id.layout_prompt).getVisibility());
		panel.findViewById(R.id.button).performClick();
		// After the cancel button the panel is GONE, not INVISIBLE.
		assertEquals(View.GONE, panel.getVisibility());
	}

	/** Two phone book entries, as the contacts provider gives them. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor takes the caller's projection, so each row's four values must line up
			// with the columns the launcher asks for; selection and sort are not used, so every
			// query returns both entries.
			MatrixCursor c = new MatrixCursor(projection);
			// The number is stored with spaces, and the search results show it with the spaces
			// removed.
			c.addRow(new Object[] { 1L, "王小明", "138 0013 8000", 0L });
			c.addRow(new Object[] { 2L, "Anna", "10086", 0L });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactsMatchByNamePinyinInitialsAndNumberAndATapDials() {
		// The provider is registered before startLauncher, so the launcher's contact queries reach
		// it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		launcher.showSearchView();
		SearchView panel = searchView(launcher);
		String contacts = launcher.getString(R.string.search_type_contacts);

		type(panel, "wxm", contacts);
		// The same contact is found by initials, by the pinyin of the given name and by a digit
		// run inside the number; the result row joins name and number with three spaces.
		assertTrue(results(panel).contains(contacts + ": 王小明   13800138000"));
		type(panel, "xiaoming", contacts);
		assertTrue(results(panel).contains(contacts + ": 王小明   13800138000"));
		type(panel, "0013", contacts);
		assertTrue(results(panel).contains(contacts + ": 王小明   13800138000"));
		type(panel, "ann", contacts);
		assertTrue(results(panel).contains(contacts + ": Anna   10086"));

		shadowOf(launcher).clearNextStartedActivities();
		// Child (1, 0) is the first contact of group 1, Anna after "ann", and a tap places an
		// ACTION_CALL to tel:10086.
		clickFlat(panel, ExpandableListView.getPackedPositionForChild(1, 0));
		Intent dial = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
	}

	@Test
	public void recentlyUsedAndRecommendedAppsShowAndANotInstalledOneDownloads() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		View camera = null;
		for (View v : LauncherTestSupport.itemViews(launcher)) {
			if (v.getTag() instanceof ShortcutInfo && "Camera".equals(String.valueOf(((ShortcutInfo) v.getTag()).title))) {
				camera = v;
			}
		}
		// Camera is launched from its home screen icon so that it appears as recently used.
		camera.performClick();
		launcher.showSearchView();
		SearchView panel = searchView(launcher);
		LinearLayout body = (LinearLayout) panel.findViewById(R.id.layout_body);
		// Two blocks are awaited: recently used first, then recommended.
		LauncherTestSupport.waitFor(() -> body.getChildCount() == 2);

		SearchAppView history = (SearchAppView) body.getChildAt(0);
		assertEquals(launcher.getString(R.string.search_history_use), text(history, R.id.type_name));
		assertEquals("Camera", text(history.getListView().get(0), R.id.app_name));
		SearchAppView recommended = (SearchAppView) body.getChildAt(1);
		assertEquals(launcher.getString(R.string.search_app_use), text(recommended, R.id.type_name));
		// One page of the catalogue gives 8 recommended apps.
		assertEquals(8, recommended.getListView().size());
		AppView first = (AppView) recommended.getListView().get(0);
		assertEquals("Block Puzzle", text(first, R.id.app_name));
		// A visible download badge marks a recommended app that is not installed.
		assertEquals(View.VISIBLE, first.findViewById(R.id.app_download).getVisibility());

		// a tap on a recommended app that is not installed starts its download
		int[] at = new int[2];
		first.getLocationOnScreen(at);
		long now = System.currentTimeMillis();
		// Touches go to the body layout at 5 px inside the app view's top-left corner, not to the
		// AppView itself.
		body.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		body.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
		Intent download = startedService(DownloadService.class);
		// The service gets its work as a "task" parcelable list, whose first entry carries the
		// package and the apk URL.
		ArrayList<DownloadTask> tasks = download.getParcelableArrayListExtra("task");
		assertEquals("com.example.blockpuzzle", tasks.get(0).pkg);
		assertEquals("http://dl.launcher-service.example/apk/com.example.blockpuzzle.apk", tasks.get(0).downloadUrl);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void recommendedAppsArePagedAndInstalledOnesAreRefilledFromTheNextPage() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		SearchAppData page1 = HttpController.getInstance().getSearchAppDataUse(launcher, 1);
		SearchAppData page2 = HttpController.getInstance().getSearchAppDataUse(launcher, 2);
		assertEquals(8, page1.searchAppList.size());
		// Page 1 is full at 8 and page 2 is short at 7, with no overlap between them.
		assertEquals(7, page2.searchAppList.size());
		assertFalse(page1.searchAppList.contains(page2.searchAppList.get(0)));
		// Past the last page the list is null, not empty.
		assertEquals(null, HttpController.getInstance().getSearchAppDataUse(launcher, 3).searchAppList);

		// an installed app is left out and the first of the next page takes its place
		LauncherTestSupport.installApp("com.example.speedracer", "com.example.speedracer.Main", "Speed Racer");
		SearchAppData refilled = HttpController.getInstance().getSearchAppDataUse(launcher, 1);
		assertEquals(8, refilled.searchAppList.size());
		assertFalse(refilled.searchAppList.contains(page1.searchAppList.get(1)));
		// The installed app, page 1's second entry, is dropped, and page 2's first entry fills the
		// gap at index 7, keeping 8.
		assertEquals(page2.searchAppList.get(0).pkgname, refilled.searchAppList.get(7).pkgname);

		// "another batch" on the panel's block shows the next page
		launcher.showSearchView();
		LinearLayout body = (LinearLayout) searchView(launcher).findViewById(R.id.layout_body);
		LauncherTestSupport.waitFor(() -> body.getChildCount() > 0);
		// The recommended block is the last child of the body.
		SearchAppView recommended = (SearchAppView) body.getChildAt(body.getChildCount() - 1);
		recommended.findViewById(R.id.news_more).performClick();
		LauncherTestSupport.waitFor(() -> ((SearchApp) recommended.getListView().get(0).getTag()).pkgname
				.equals(page2.searchAppList.get(0).pkgname));
	}

	@Test
	public void searchWidgetsOpenThePanelAndTheTwoLineOneShowsAndSearchesHotWords() throws Exception {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		find(launcher, SearchWidgetViewSingleLine.class).performClick();
		assertEquals(View.VISIBLE, searchView(launcher).getVisibility());
		searchView(launcher).findViewById(R.id.button).performClick();

		SearchWidgetViewTwoLine widget = find(launcher, SearchWidgetViewTwoLine.class);
		TextView word1 = (TextView) widget.findViewById(R.id.tv_desktop_word1);
		TextView word2 = (TextView) widget.findViewById(R.id.tv_desktop_word2);
		LauncherTestSupport.waitFor(() -> word1.getText().length() > 0);
		assertEquals("春运火车票", word1.getText().toString());
		assertEquals("天气预报", word2.getText().toString());
		// The widget shows two words at a time from a 20-word list, starting with the first pair.
		assertEquals(20, widget.list.size());
		// a minute later the next two words show
		shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
		// After 60 s of looper time the pair moves on by two, so word1 shows the third word.
		assertEquals("世界杯赛程", word1.getText().toString());

		shadowOf(launcher).clearNextStartedActivities();
		word1.performClick();
		Intent browse = shadowOf(launcher).getNextStartedActivity();
		// The word is URL-encoded as UTF-8 and appended to the search URL constant.
		assertEquals(Const.URL_SEARCH_BAIDU + URLEncoder.encode("世界杯赛程", "UTF-8"), browse.getDataString());
		widget.findViewById(R.id.layout_text_search).performClick();
		assertEquals(View.VISIBLE, searchView(launcher).getVisibility());

		// after hourly refetches the words still move on one pair a minute
		for (int i = 0; i < 2; i++) {
			Object before = widget.list;
			// Each pass advances an hour so the widget refetches, and the list reference changes
			// when the fetch lands.
			shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.MINUTES);
			LauncherTestSupport.waitFor(() -> widget.list != before);
			// The fetch runs on its own thread, hence a real sleep before idling the looper to
			// deliver its result.
			Thread.sleep(100); // the fetch's thread ends
			shadowOf(Looper.getMainLooper()).idle();
		}
		int shown = 0;
		while (!widget.list.get(shown).getWord().equals(word1.getText().toString())) {
			shown++;
		}
		shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
		// shown is word1's index in the current list; a minute later word1 is two further on,
		// wrapping at 20, so shown 18 gives index 0.
		assertEquals(widget.list.get((shown + 2) % 20).getWord(), word1.getText().toString());
	}

	@Test
	public void theTwoLineWidgetStartedOfflineShowsHotWordsAfterTheNetworkIsBack() throws Exception {
		// Stopping the server before the launcher starts makes the widget's first fetch fail.
		mServer.stop();
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		TextView word1 = (TextView) find(launcher, SearchWidgetViewTwoLine.class).findViewById(R.id.tv_desktop_word1);
		// its first fetch has failed
		LauncherTestSupport.waitFor(() -> ShadowLog.getLogsForTag("MyHttpClient").stream()
				.anyMatch(log -> log.msg.contains(SearchEndpoints.HOT_HOST)));
		// Until a fetch succeeds, the word view stays empty.
		assertEquals("", word1.getText().toString());

		// back on line, the hourly fetch fills the widget
		mServer = LocalServer.start();
		// An hour of looper time triggers the next scheduled fetch, which now reaches the
		// restarted server.
		shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.MINUTES);
		LauncherTestSupport.waitFor(() -> word1.getText().length() > 0);
		assertEquals("春运火车票", word1.getText().toString());
	}

	@Test
	public void theTwoLineWidgetShowsAShorterHotWordListFetchedLater() {
		Launcher launcher = LauncherTestSupport.startLauncher().get();
		SearchWidgetViewTwoLine widget = find(launcher, SearchWidgetViewTwoLine.class);
		TextView word1 = (TextView) widget.findViewById(R.id.tv_desktop_word1);
		TextView word2 = (TextView) widget.findViewById(R.id.tv_desktop_word2);
		LauncherTestSupport.waitFor(() -> word1.getText().length() > 0);
		// an hour on, the refetched list goes on from the words shown
		shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.MINUTES);
		// The refetched list continues from the pair already shown, so word1 becomes the third
		// word instead of starting again at the first.
		LauncherTestSupport.waitFor(() -> "世界杯赛程".equals(word1.getText().toString()));

		// then the host has three hot words: the next hourly fetch shows them
		List<String> three = Arrays.asList("元宵灯会", "春季招聘", "植树节");
		// A handler registered for the hot-word host's root answers with three words keyed "1" to
		// "3".
		mServer.register(SearchEndpoints.HOT_HOST, "/", request -> request.sendJson("{\"hot\":{"
				+ "\"1\":{\"word\":\"元宵灯会\"},\"2\":{\"word\":\"春季招聘\"},\"3\":{\"word\":\"植树节\"}}}"));
		shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.MINUTES);
		LauncherTestSupport.waitFor(() -> three.contains(word1.getText().toString()));
		assertTrue(three.contains(word2.getText().toString()));
		// Both shown words come from the new list, and the widget's list holds exactly those 3.
		assertEquals(3, widget.list.size());
	}
}
