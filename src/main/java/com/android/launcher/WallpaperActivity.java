/*
 * Shows a two-page wallpaper picker. Page 0 lists local wallpapers by category in a three-column
 * grid, and page 1 lists online wallpapers by category, with new and hot orderings, in a
 * WallpaperGridView. Loads go through WallpaperGridView, which is handed the shared handler with
 * the codes -8 and -9. The handler also takes -1, to rebuild the local grid from the themes that
 * view holds, and -3, when the online category list fetched on a worker thread is ready. Chosen
 * category ids and sub-tab state live in fields that the type list adapters read to mark the
 * chosen row. Pager scrolling moves the title bar in proportion, and a page change recolors the
 * title and starts that page's load if it has no data yet.
 */
package com.android.launcher;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.launcher.adapter.WallpaperAdapter;
import com.android.launcher.adapter.WallpaperAdapter.OnThemeApdateButtonClickListener;
import com.android.launcher.adapter.WallpaperOnLineAdapter.Item;
import com.android.launcher.bean.LocalWallpaper;
import com.android.launcher.bean.OnLineWallpaperType;
import com.android.launcher.crop.Crop;
import com.android.launcher.crop.CropImageActivity;
import com.android.launcher.net.HttpController;
import com.android.launcher.net.NetworkStatus;
import com.android.launcher.util.PackageUtil;
import com.android.launcher.util.Util;
import com.android.launcher.util.WallpaperUtil;
import com.android.launcher.view.LImageView;
import com.android.launcher.view.LImageView.OnLImageViewTouchUpListener;
import com.android.launcher.view.ViewPagerCompat;
import com.android.launcher.view.ViewPagerCompat.OnScrollListener;
import com.android.launcher.view.WallpaperGridView;
import com.android.launcher.view.WallpaperGridView.OnScrollEndListener;
import com.obvivio.launcher.R;

import java.io.File;
import java.util.ArrayList;

public class WallpaperActivity extends Activity implements OnScrollListener ,OnItemClickListener, OnPageChangeListener, AnimationListener ,OnClickListener , OnLImageViewTouchUpListener,OnThemeApdateButtonClickListener ,OnScrollEndListener{

	/**
	 * Holds the two pages built in onCreate, index 0 local and index 1 online; its scroll
	 * callbacks also drive the title bar through onScroll.
	 */
	ViewPagerCompat pager;
    /**
     * Page views in pager order; the pager adapter keeps this list and hands out the same view
     * objects on every instantiate.
     */
    ArrayList<View> views = new ArrayList<View>();
   
    LinearLayout  loading ;
    /**
     * Overlays that hold the online and local category lists; a click on the overlay itself hides
     * it.
     */
    RelativeLayout onLineWallpaperTypeGridLayout,localWallpaperTypeGridLayout;
    LinearLayout titleView , type_lay ,typeLoading;
	ViewFlipper flipper;
	ListView onLineWallpaperTypeGrid ,localWallpaperTypeGrid;
	TextView tv_icon,tv_icon1 , wallpaper_net, wallpaper_own ,typeLoadingTxt;
	ProgressBar typeLoadingBar;

	/**
	 * Scroll range that maps pager scroll onto title scroll; zero until onScroll can measure it.
	 */
	int widthSum;
	int titleWidthSum;
	/**
	 * Server id of the chosen online category, passed to every online URL request; first set when
	 * the category list arrives.
	 */
	String wallpaperTypeId;
	/**
	 * Equals the chosen category's id, which getLocalWallpaperType sets to its position, so it
	 * both marks the adapter row and parses as the number added to the load offsets.
	 */
	String localWallpaperTypeId = "0";//本地默认类型
	/**
	 * Holds the row position as a string, not the server id, so the online type adapter can
	 * compare it with each row index.
	 */
	String onLineWallpaperTypeId = "0";//网络默认类型
	/**
	 * Online page grid that also loads local lists, whose themes reach ownGridView through handler
	 * message -1.
	 */
	WallpaperGridView wallPaperGridView; 
	ArrayList<LocalWallpaper> mWallpapers ;
	WallpaperAdapter adapter ;
	LinearLayout btn_back;
	ArrayList<OnLineWallpaperType> onLineWallpaperType;
	ArrayList<OnLineWallpaperType> localWallpaperType;
	WallpaperTypeGridAdapter onLineWallpaperAdapter;
	LocalWallpaperTypeGridAdapter localWallpaperAdapter;
	Button onLineWallpaperTypeName,onLineWallpaperNew,onLineWallpaperHot,localWallpaperTypeName,localWallpaperDong,localWallpaperJing;
	LinearLayout loadingLayout;
	GridView ownGridView;
	Bitmap defaultBitmap;
	Launcher launcher;
	/**
	 * Set only when the online categories arrived non-empty; until then the online type button
	 * does nothing.
	 */
	private boolean hasGetOnlineWallpaperType = false;
	
	/**
	 * Opens the picker with no preset page; onCreate ignores the -1 tab because it only applies
	 * values of 0 or more.
	 */
	public static void actionWallpaperActivity(Context paramContext,
			boolean paramBoolean) {
		actionWallpaperActivity(paramContext, -1, paramBoolean);
	}

	/**
	 * fromLauncher is read again in onBackPressed, and tab picks the first page, overriding the
	 * choice onCreate makes from connectivity.
	 */
	public static void actionWallpaperActivity(Context paramContext, int index,
			boolean paramBoolean) {
		Intent localIntent = new Intent(paramContext, WallpaperActivity.class);
		localIntent.putExtra("fromLauncher", paramBoolean);
		localIntent.putExtra("tab", index);
		paramContext.startActivity(localIntent);
	}

	/**
	 * Builds both pages before any view field is used. createGirdView assigns the local-page
	 * fields that later lines depend on, and the online type view gets wallPaperGridView as its
	 * last child. Local categories load at once, while online categories are fetched only once
	 * page 1 is selected.
	 */
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		launcher = LauncherAppState.getInstance().getLaunche();
		setContentView(R.layout.wallpaper_manager);
		pager = (ViewPagerCompat) findViewById(R.id.wallpaper_pager);
	 pager.setOnScrollListener(this);
	 
	 // Created first because setGridViewData and getLocalWallpaperType both need it, though it is
	 // shown only on page 1.
	 wallPaperGridView = createThemeGridView(10, 10); 
	 LinearLayout onLineTypeView = createOnLineWallpaperTypeView();
	 onLineTypeView.addView(wallPaperGridView);
	 // Added first so that index 0 is the local page and index 1 the online page, matching
	 // onPageSelected, changeColor and the title clicks.
	 views.add(createGirdView(10, 10)); 
	 views.add(onLineTypeView); 
	 
	 pager.setAdapter(new ThemePagerAdapter(views));
	 
	 onLineWallpaperTypeGridLayout = (RelativeLayout) findViewById(R.id.onLineWallpaperTypeGridLayout);
	 localWallpaperTypeGridLayout = (RelativeLayout) findViewById(R.id.localWallpaperTypeGridLayout);
	 onLineWallpaperTypeGrid = (ListView) findViewById(R.id.onLineWallpaperTypeGrid);
	 localWallpaperTypeGrid = (ListView) findViewById(R.id.localWallpaperTypeGrid);
	 typeLoading = (LinearLayout) findViewById(R.id.typeLoading);
	 typeLoadingTxt = (TextView) findViewById(R.id.typeLoadingTxt);
	 typeLoadingBar = (ProgressBar) findViewById(R.id.typeLoadingBar);
	 titleView = (LinearLayout) findViewById(R.id.wallpaper_title);
	 type_lay = (LinearLayout) findViewById(R.id.wallpaper_title_type);
	 tv_icon = (TextView) findViewById(R.id.wallpaper_title_icon);
	 tv_icon1 = (TextView) findViewById(R.id.wallpaper_title_icon1);
	 wallpaper_net = (TextView) findViewById(R.id.wallpaper_net);
	 wallpaper_own = (TextView) findViewById(R.id.wallpaper_own);
	 loading = (LinearLayout) findViewById(R.id.wallpaper_loading_more);
	 flipper = (ViewFlipper)findViewById(R.id.wallpaper_filpper);
	 btn_back = (LinearLayout)findViewById(R.id.btn_back);

	 pager.setOnPageChangeListener(this);
	 flipper.setLayoutAnimationListener(this);
	wallpaper_net.setOnClickListener(this);
	wallpaper_own.setOnClickListener(this);
	btn_back.setOnClickListener(this);
	onLineWallpaperTypeGridLayout.setOnClickListener(this);
	localWallpaperTypeGridLayout.setOnClickListener(this);
	
	// Before the first layout pass getWidth returns zero, so this is normally zero and onScroll
	// measures the real range later.
	widthSum = pager.getWidth() * pager.getChildCount();
	defaultBitmap = BitmapFactory.decodeResource(getResources(),  R.drawable.bg_icon);
	// Registers the handler and its codes before any load starts; the handler's -8 case installs
	// the grid adapter and its -9 case only refreshes it.
	setGridViewData(wallPaperGridView,-8,-9);
	ownGridView.setOnItemClickListener(this);
	
	// With a data connection the online page is shown first and its title marker is swapped in.
	if(Util.isDataConnected(this)){
		 tv_icon.setVisibility(View.INVISIBLE);
		 tv_icon1.setVisibility(View.VISIBLE);
		pager.setCurrentItem(1);
	}else{
		tv_icon.setVisibility(View.VISIBLE);
		tv_icon1.setVisibility(View.INVISIBLE);
	}
	
	// Applied after the connectivity check so an explicit tab wins; tab 1 shows the online marker
	// and any other non-negative value shows the local one.
	int tab = getIntent().getIntExtra("tab", -1);
	if (tab >= 0) {
		pager.setCurrentItem(tab);
		if (tab == 1) {
			 tv_icon.setVisibility(View.INVISIBLE);
			 tv_icon1.setVisibility(View.VISIBLE);
			} else {
			tv_icon.setVisibility(View.VISIBLE);
			 tv_icon1.setVisibility(View.INVISIBLE);
		}
	}
	
	// Both pages reuse the ids type, neww and hot, so each button is looked up inside its own page
	// view rather than through the activity.
	onLineWallpaperTypeName = (Button)onLineTypeView.findViewById(R.id.type);
	onLineWallpaperNew = (Button)onLineTypeView.findViewById(R.id.neww);
	onLineWallpaperHot = (Button)onLineTypeView.findViewById(R.id.hot);
	
	// localWallpaperDong is the local page's neww button and localWallpaperJing its hot button;
	// only their labels are set here.
	localWallpaperDong.setText(R.string.wallpaper_type_dong);
	localWallpaperJing.setText(R.string.wallpaper_type_jing);
	
	// Needs localWallpaperTypeGrid, localWallpaperTypeName and wallPaperGridView, all of which are
	// assigned above.
	getLocalWallpaperType();
	
	onLineWallpaperTypeGrid.setOnItemClickListener(new OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			// Keeps the server id for requests and the row position for the check mark, then
			// reloads with ordering 2 and resets the sub-tab to new.
			wallpaperTypeId = onLineWallpaperType.get(arg2).id;
	   	 setGridViewData(wallPaperGridView,-8,-9);
		 wallPaperGridView.loading(HttpController.getInstance().getWallpaperUrl(WallpaperActivity.this,wallpaperTypeId,"2"), 1);
		 onLineWallpaperTypeGridLayout.setVisibility(View.GONE);
		 onLineWallpaperTypeName.setText(onLineWallpaperType.get(arg2).name);
		 onLineWallpaperTypeId = arg2+"";
		 onLineWallpaperAdapter.notifyDataSetChanged();
		 setOnlineNewSelect();
		}
		
	});
	
	
	localWallpaperTypeGrid.setOnItemClickListener(new OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Hides the old local grid and shows the spinner until handler message -1 swaps in the
			// new list.
			loadingLayout.setVisibility(View.VISIBLE);
			ownGridView.setVisibility(View.GONE);
			localWallpaperTypeId = localWallpaperType.get(arg2).id;
		 // Local loads use the category position plus 2, the same offset the hot sub-tab uses; for
		 // example, position 1 loads 3.
		 wallPaperGridView.setLoadLocalTheme(arg2+2, -1);
		 wallPaperGridView.loading("", 2);
		 localWallpaperTypeName.setText(localWallpaperType.get(arg2).name);
		 localWallpaperAdapter.notifyDataSetChanged();
		 localWallpaperTypeGridLayout.setVisibility(View.GONE);
		 setLocalNormalSelect();
		}
		
	});
	
	// Online sub-tab buttons go to the activity's onClick and local ones to localTypeClick,
	// because the ids are shared and one switch could not tell the pages apart.
	onLineWallpaperTypeName.setOnClickListener(this);
	onLineWallpaperNew.setOnClickListener(this);
	onLineWallpaperHot.setOnClickListener(this);
	localWallpaperTypeName.setOnClickListener(new localTypeClick());
	localWallpaperJing.setOnClickListener(new localTypeClick());
	localWallpaperDong.setOnClickListener(new localTypeClick());
	
	}

	
	

	private void setLocalNormalSelect() {
		localWallpaperJing.setBackgroundResource(R.drawable.wallpaper_second_left_title_bg_select);
		localWallpaperDong.setBackgroundResource(R.drawable.wallpaper_second_right_title_bg_unselect);
	}
	
	private void setLocalDynamicSelect() {	
		localWallpaperJing.setBackgroundResource(R.drawable.wallpaper_second_left_title_bg_unselect);
		localWallpaperDong.setBackgroundResource(R.drawable.wallpaper_second_right_title_bg_select);
	}
	
	private void setOnlineNewSelect() {
		onLineWallpaperNew.setBackgroundResource(R.drawable.wallpaper_second_left_title_bg_select);
		onLineWallpaperHot.setBackgroundResource(R.drawable.wallpaper_second_right_title_bg_unselect);
	}
	
	private void setOnlineHotSelect() {
		onLineWallpaperNew.setBackgroundResource(R.drawable.wallpaper_second_left_title_bg_unselect);
		onLineWallpaperHot.setBackgroundResource(R.drawable.wallpaper_second_right_title_bg_select);
	}
	
	/**
	 * Runs the category request on a worker thread. The list is assigned before message -3 is
	 * sent, so the handler reads the finished result, and views are touched only from the handler.
	 */
	private void getOnLineWallpaperType() {
		new Thread(new Runnable(){
			public void run(){
				onLineWallpaperType = HttpController.getInstance().getWallpaperType(WallpaperActivity.this);
				Message msg = new Message();
				msg.what = -3;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	
	/**
	 * Builds local categories from a string array, giving each the id of its position, so ids 0,
	 * 1, 2 line up with row indexes. It then shows the first name, resets the sub-tab to hot and
	 * loads category 0 with offset 2. An empty array throws at get(0).
	 */
	private void getLocalWallpaperType() {
		ArrayList<OnLineWallpaperType> arr = new ArrayList<OnLineWallpaperType>();
		String[] types = getResources().getStringArray(R.array.wallpaper_type_list);	
		for(int i = 0;i<types.length;i++){
			OnLineWallpaperType t = new OnLineWallpaperType();
			t.id = i+"";
			t.name = types[i];
			arr.add(t);
		}
		localWallpaperType = arr;
		localWallpaperAdapter = new LocalWallpaperTypeGridAdapter(arr);
		localWallpaperTypeGrid.setAdapter(localWallpaperAdapter);
		localWallpaperTypeName.setText(arr.get(0).name);  
		setLocalNormalSelect();
		wallPaperGridView.setLoadLocalTheme(2, -1);
		wallPaperGridView.loading("", 2);
	}

/**
 * Called before each online load to rebind the placeholder bitmap, the scroll-end callback and the
 * handler; i and j are -8 and -9 at every call site, matching the handler's cases.
 */
public void setGridViewData(WallpaperGridView wallPaperGridView, int i, int j)
{
	wallPaperGridView.setDefaultBitmap(defaultBitmap);
	wallPaperGridView.setOnScrollEndListener(this);
    wallPaperGridView.setHandlerDate(handler, i, j);

  }

	private WallpaperGridView createThemeGridView(int spacev, int spaceh) 
	{
		WallpaperGridView gridView = new WallpaperGridView(this);
		gridView.setHorizontalSpacing(spaceh);
		return gridView;
	}
		
	private LinearLayout createOnLineWallpaperTypeView() 
	{
		LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.wallpaper_manager_type, null);
		return v;
	}
	
	private LinearLayout createLoadingLayout() 
	{
		LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.wallpaper_loading, null);
		return v;
	}
		
	/**
	 * Inflates the local page and, as a side effect, assigns its buttons, spinner and grid fields;
	 * onCreate depends on these before it touches them.
	 */
	private RelativeLayout createGirdView(int spaceX, int spaceY) 
	{
		RelativeLayout v = (RelativeLayout) getLayoutInflater().inflate(R.layout.wallpaper_local_view, null);
		localWallpaperTypeName = (Button)v.findViewById(R.id.type);
		localWallpaperDong = (Button)v.findViewById(R.id.neww);
		localWallpaperJing = (Button)v.findViewById(R.id.hot);
		loadingLayout = (LinearLayout) v.findViewById(R.id.loadingLayout);
		
		ownGridView = (GridView) v.findViewById(R.id.localWallpaperGrid);
		ownGridView.setHorizontalSpacing(spaceY);
		// A fully transparent selector, so taps draw no highlight behind the cells.
		ownGridView.setSelector(new ColorDrawable(0));
		ownGridView.setNumColumns(3);
 		return v;
	}

	/**
	 * Created during construction on the UI thread, so messages are handled there; unknown codes
	 * return without effect.
	 */
	private Handler handler = new Handler()
	  {
	    public void dispatchMessage(Message paramMessage)
	    {
	      switch (paramMessage.what)
	      {
	      default:
	        return;
	      case -1:
	        System.out.println("wallPaperGridView.shouldRefresh() : " + wallPaperGridView.shouldRefresh());
	        // Rebuilds the local adapter only when the grid view reports a pending refresh, and
	        // acknowledges it with setRefreshDone in both the filled and the empty branch.
	        if (wallPaperGridView.shouldRefresh()) {
	        	mWallpapers = wallPaperGridView.getThemes();
	          if (mWallpapers!= null && mWallpapers.size() > 0) {
	        	  // A new adapter on each refresh, wired to the activity for touch-up and
	        	  // update-button callbacks.
	        	  adapter = new WallpaperAdapter(WallpaperActivity.this, mWallpapers); 
	        	  adapter.setOnLImageViewTouchUpListener(WallpaperActivity.this);
	        	  adapter.setOnThemeApdateButtonClickListener(WallpaperActivity.this);
	        	  ownGridView.setAdapter(adapter);
	    		  adapter.notifyDataSetChanged();
	    		  ownGridView.setVisibility(View.VISIBLE);
	    		  loadingLayout.setVisibility(View.GONE);
	          } else {
	        	  // With no themes, both the grid and the spinner are hidden, so the page is left
	        	  // blank instead of loading forever.
	        	  ownGridView.setVisibility(View.GONE);
	        	  loadingLayout.setVisibility(View.GONE);
	          }
	          wallPaperGridView.setRefreshDone();
	        }
	        return;
	      // Passes the activity for both listener arguments, then hides the footer spinner that
	      // onScrollEnd showed.
	      case -8:
	    	  wallPaperGridView.setAdapter(WallpaperActivity.this,WallpaperActivity.this);
	    	  wallPaperGridView.notifyDataSetChanged();
	    	  hiddenLoading();
	    	  return;
	      case -9:
	    	  wallPaperGridView.notifyDataSetChanged();
	    	  hiddenLoading();
	    	  return;
	    	  // On a non-empty list it enables the type list, shows the first category and loads
	    	  // it with ordering 2, as the neww button does. On null or empty it hides the list,
	    	  // shows the no-result text and stops the progress bar, and the flag stays false.
	    	  case -3:
	    		  if(onLineWallpaperType!=null && onLineWallpaperType.size()>0){
	    			  hasGetOnlineWallpaperType = true;
	    		  onLineWallpaperTypeGrid.setVisibility(View.VISIBLE); 
	    		  onLineWallpaperAdapter = new WallpaperTypeGridAdapter(onLineWallpaperType);
	    		  onLineWallpaperTypeGrid.setAdapter(onLineWallpaperAdapter);
	    		  onLineWallpaperTypeName.setText(onLineWallpaperType.get(0).name);  
	    		  typeLoading.setVisibility(View.GONE);
	    		  
	    		  setGridViewData(wallPaperGridView,-8,-9);
	    		  wallpaperTypeId = onLineWallpaperType.get(0).id;
	    		  wallPaperGridView.loading(HttpController.getInstance().getWallpaperUrl(WallpaperActivity.this,wallpaperTypeId,"2"), 1);
	    		  }else{
	    			  onLineWallpaperTypeGrid.setVisibility(View.GONE); 
	    			  typeLoadingTxt.setText(R.string.theme_search_no_result);
	    			  typeLoadingBar.setVisibility(View.GONE);
	    		  }
	        	  return;
	      }
	    }
	  };
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	/**
	 * Recolors the title first, then loads the chosen page only if it has no data. Page 1 fetches
	 * categories; page 0 reloads local types, or replays its result through -1 if it already has
	 * local data.
	 */
	@Override
	public void onPageSelected(int index) {
		changeColor(index);
		if(index == 1){
			if(!wallPaperGridView.hasData()){
				loadingLayout.setVisibility(View.VISIBLE);
				ownGridView.setVisibility(View.GONE);
				wallPaperGridView.setLoadLocalTheme(1, -2);
		    	getOnLineWallpaperType();
			}
		}else if(index == 0){
			if(!wallPaperGridView.hasLocalData()){
		    	getLocalWallpaperType();
			}else{
				// Local data is already loaded, so the local grid is shown again and any pending
				// result goes through the same -1 path a finished load uses.
				ownGridView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				handler.sendEmptyMessage(-1);
			}
		}
	}

	@Override
	public void onScroll(int scroll, int cell) {
		// Measured on the first scroll, once layout has run, as pager width times one less than
		// the title's child count. If either width is still zero the move is skipped and the
		// measure is retried on the next scroll.
		if(widthSum == 0){
			widthSum = pager.getWidth() * (type_lay.getChildCount()-1);
			titleWidthSum = titleView.getWidth();
		}
		int i = 0;
		// The float cast avoids integer division. With a 1080 px pager, three title children and a
		// 540 px title, widthSum is 2160, and a scroll of 1080 gives -(540 × 0.5) = -270.
		if (widthSum != 0 && titleWidthSum != 0) {
			// move the title bar in step with the pager
			i = (int) -(titleWidthSum * ((float) scroll / widthSum));
			titleView.scrollTo(i, cell);
		}
	}
	
	/**
	 * Highlights child 0 for page 0 or child 2 for page 1 and dims the other; child 1 is untouched
	 * and any other index changes nothing.
	 */
	private void changeColor(int index){
		if(index == 0){ 
			int c = getResources().getColor(R.color.wallpaper_title_text_selected);
			TextView v = ((TextView) type_lay.getChildAt(0));
			v.setTextColor(c);
			int d = getResources().getColor(R.color.wallpaper_title_text_normal);
			TextView w = ((TextView) type_lay.getChildAt(2));
			w.setTextColor(d);
		}
		if (index == 1) {
		    int c = getResources().getColor(R.color.wallpaper_title_text_normal);
		    TextView v = ((TextView) type_lay.getChildAt(0));
		    v.setTextColor(c);
		    int d = getResources().getColor(R.color.wallpaper_title_text_selected);
		    TextView w = ((TextView) type_lay.getChildAt(2));
		    w.setTextColor(d);
		}	
	}
	
	/**
	 * Recycles convertView and shows the check image only on the row whose index, as a string,
	 * equals localWallpaperTypeId.
	 */
	class LocalWallpaperTypeGridAdapter extends BaseAdapter { 
		ArrayList<OnLineWallpaperType> localWallpaperType = new ArrayList<OnLineWallpaperType>();

		public LocalWallpaperTypeGridAdapter(ArrayList<OnLineWallpaperType> onLineWallpaperType) {
			this.localWallpaperType = onLineWallpaperType;
		}

		@Override
		public int getCount() {
			return localWallpaperType.size();
		}

		@Override
		public Object getItem(int arg0) {
			return localWallpaperType.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int index, View arg1, ViewGroup arg2) {
			View view = arg1;
			if(view == null){
				view = LayoutInflater.from(WallpaperActivity.this).inflate(R.layout.wallpaper_manager_type_item, null);
			}
			TextView tt = (TextView)view.findViewById(R.id.text);
			ImageView img = (ImageView)view.findViewById(R.id.image);
			tt.setText(localWallpaperType.get(index).name);
			if(localWallpaperTypeId.equals(index+"")){
				img.setVisibility(View.VISIBLE);
			}else{
				img.setVisibility(View.GONE);
			}
			return view;
		}
		
	}
	
	/**
	 * Same row layout for online categories, checked against onLineWallpaperTypeId, which holds a
	 * position rather than the server id.
	 */
	class WallpaperTypeGridAdapter extends BaseAdapter { 
		ArrayList<OnLineWallpaperType> onLineWallpaperType = new ArrayList<OnLineWallpaperType>();

		public WallpaperTypeGridAdapter(ArrayList<OnLineWallpaperType> onLineWallpaperType) {
			this.onLineWallpaperType = onLineWallpaperType;
		}

		@Override
		public int getCount() {
			return onLineWallpaperType.size();
		}

		@Override
		public Object getItem(int arg0) {
			return onLineWallpaperType.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int index, View arg1, ViewGroup arg2) {
			View view = arg1;
			if(view == null){
				view = LayoutInflater.from(WallpaperActivity.this).inflate(R.layout.wallpaper_manager_type_item, null);
			}
			TextView tt = (TextView)view.findViewById(R.id.text);
			ImageView img = (ImageView)view.findViewById(R.id.image);
			tt.setText(onLineWallpaperType.get(index).name);
			if(onLineWallpaperTypeId.equals(index+"")){
				img.setVisibility(View.VISIBLE);
			}else{
				img.setVisibility(View.GONE);
			}
			return view;
		}
		
	}

	/**
	 * Serves the pre-built page views. Each view is its own key, so isViewFromObject is an
	 * identity check, and destroyItem only detaches the view, leaving it in the list for the next
	 * instantiateItem.
	 */
	class ThemePagerAdapter extends PagerAdapter {
		
		private ArrayList<View> mListViews;

		public ThemePagerAdapter(ArrayList<View> mListViews) {
			this.mListViews = mListViews;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		switch(flipper.getDisplayedChild()) {
			case 0:
				break;
			case 1:
			    break;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * The type, hot and neww cases reach this switch only from the online page, because the local
	 * buttons with the same ids use localTypeClick.
	 */
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.type:
			// The list opens only after the categories arrived, so an empty list is never shown.
			if(hasGetOnlineWallpaperType){
			onLineWallpaperTypeGridLayout.setVisibility(View.VISIBLE);
			}
			break;
		// Hot requests ordering 1 and neww ordering 2 for the current category; both clear the
		// footer spinner and rebind the grid before loading.
		case R.id.hot:
			hiddenLoading();
			setOnlineHotSelect();
			setGridViewData(wallPaperGridView,-8,-9);
			wallPaperGridView.loading(HttpController.getInstance().getWallpaperUrl(WallpaperActivity.this,wallpaperTypeId,"1"),1);
			break;
		case R.id.neww:
			hiddenLoading();
			setOnlineNewSelect();
			setGridViewData(wallPaperGridView,-8,-9);
			wallPaperGridView.loading(HttpController.getInstance().getWallpaperUrl(WallpaperActivity.this,wallpaperTypeId,"2"), 1);
			break;
		case R.id.wallpaper_own:
			pager.setCurrentItem(0);
			break;
		case R.id.wallpaper_net:
			pager.setCurrentItem(1);
			break;
		case R.id.onLineWallpaperTypeGridLayout:
			onLineWallpaperTypeGridLayout.setVisibility(View.GONE);
			break;
		case R.id.localWallpaperTypeGridLayout:
			localWallpaperTypeGridLayout.setVisibility(View.GONE);
			break;
		case R.id.theme_item_img:
			// Online thumbnails need a connection; the tag must be an Item whose theme supplies
			// the three URLs passed to the detail screen.
			if (!NetworkStatus.getInstance().isConnected()) {
				Toast.makeText(this, R.string.theme_no_net,Toast.LENGTH_SHORT).show();
				return;
			}
			Item item = (Item) arg0.getTag();
			Intent intent = new Intent(this,WallpaperDetailActivity.class);
			intent.putExtra("thumbUri", item.theme.thumb_url);
			intent.putExtra("rvUri", item.theme.rv_url);
			intent.putExtra("dlUri", item.theme.dl_url);
			intent.putExtra("image", "onLine");
			startActivity(intent);
			break;
		}
	}
	
	private void setAnim(int arg0,int arg1){
		Animation in  = AnimationUtils.loadAnimation(this,arg0);
		Animation out  = AnimationUtils.loadAnimation(this,arg1);
		in.setAnimationListener(this);
		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
	}

	/**
	 * Remembers the touched image so that the next ACTION_UP can clear its background.
	 */
	@Override
	public void onTouch(LImageView arg0) {
		tempImg = arg0;
	}
	private LImageView tempImg;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		if(ev.getAction() == MotionEvent.ACTION_UP && tempImg != null){
			tempImg.clearBG();
			tempImg = null;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(LocalWallpaper theme, boolean isDown) {
		
	}

	/**
	 * Shows the footer spinner when the grid reaches its end; the handler's -8 and -9 cases hide
	 * it again.
	 */
	@Override
	public void onScrollEnd() {
		showLoading();
	}

	/**
	 * Only switches VISIBLE to GONE; an INVISIBLE footer is left as it is, and showLoading
	 * likewise only switches GONE to VISIBLE.
	 */
	private void hiddenLoading() {
		if(loading.getVisibility() == View.VISIBLE){
			loading.setVisibility(View.GONE);
		}
		
	}

	private void showLoading() {
		if(loading.getVisibility() == View.GONE){
			loading.setVisibility(View.VISIBLE);
		}
		
	}
	
	private static final int REQUEST_CROP = 1;
	private static final int PICK_FROM_FILE = 3;
	private Uri mImageCaptureUri;
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		GridView g = (GridView)arg0;
		LocalWallpaper w = (LocalWallpaper) g.getItemAtPosition(position);
		
		if(w.wallpaperName.equals(getResources().getString(R.string.wallpaper_default))){
			Intent defaultIntent = new Intent(this,CropImageActivity.class);
			defaultIntent.putExtra("image", "default");
			// Every crop launch names the same cache file, so each crop overwrites the previous
			// output.
			Uri defaultuUri = Uri.fromFile(new File(getCacheDir(),"cropped"));
			defaultIntent.putExtra("output", defaultuUri);
			startActivity(defaultIntent);
		}else if(w.wallpaperName.equals(getResources().getString(R.string.wallpaper_photo_title))){
			try {
				// Any exception from the chooser is printed and the tap is ignored.
				startActivityForResult(Intent.createChooser(
						new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
								"Complete action using"), PICK_FROM_FILE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(w.wallpaperName.equals(getResources().getString(R.string.wallpaper_live_title))){
			try{
				Intent	intents = new Intent();
				intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intents.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				startActivity(intents); 
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(w.wallpaperName.equals(getResources().getString(R.string.wallpaper_download))){
			Intent defaultIntent = new Intent(this,CropImageActivity.class);
			// The entry's path goes in the url extra for the crop screen.
			defaultIntent.putExtra("url", w.wallpaperPath);
			defaultIntent.putExtra("image", "download");
			Uri defaultuUri = Uri.fromFile(new File(getCacheDir(),"cropped"));
			defaultIntent.putExtra("output", defaultuUri);
			startActivity(defaultIntent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A successful gallery pick is forwarded to the crop screen with the picked URI and the
	    // shared cache output; any other result falls through to the 6709 branch.
	    if (requestCode == PICK_FROM_FILE && resultCode == Activity.RESULT_OK) {
			Intent photoIntent = new Intent(this,CropImageActivity.class);
			photoIntent.setData(data.getData());
			photoIntent.putExtra("image", "photo");
			Uri photoUri = Uri.fromFile(new File(getCacheDir(),"cropped"));
			photoIntent.putExtra("output", photoUri);
			startActivity(photoIntent);
		}else{
			// result of the crop screen
			if(requestCode == 6709 && data != null){
				try{
					boolean type = data.getBooleanExtra("type", false);
					WallpaperUtil.setWallPaper(this, MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(data)),type);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Local-page counterpart of onClick for the shared ids. Hot loads category plus 2 with local
	 * type 1, and neww loads category plus 5 with type 2, so category 1 gives 3 or 6. Both set the
	 * refresh flag so message -1 rebuilds the grid.
	 */
	class localTypeClick implements OnClickListener{
		public void onClick(View arg0) {
			switch(arg0.getId()){
			case R.id.type:
				localWallpaperTypeGridLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.hot:
				loadingLayout.setVisibility(View.VISIBLE);
				wallPaperGridView.setShouldRefresh(true);
				setLocalNormalSelect();
				// parseInt succeeds because local ids are always position strings set in
				// getLocalWallpaperType.
				wallPaperGridView.setLoadLocalTheme(Integer.parseInt(localWallpaperTypeId)+2, -1);
				wallPaperGridView.setLacolWallpaperType(1);
				wallPaperGridView.loading("", 2);
				break;
			case R.id.neww:
				loadingLayout.setVisibility(View.VISIBLE);
				wallPaperGridView.setShouldRefresh(true);
				setLocalDynamicSelect();
				wallPaperGridView.setLacolWallpaperType(2);
				wallPaperGridView.setLoadLocalTheme(Integer.parseInt(localWallpaperTypeId)+2+3, -1);
				wallPaperGridView.loading("", 2);
				break;
			case R.id.localWallpaperTypeGridLayout:
				localWallpaperTypeGridLayout.setVisibility(View.GONE);
				break;
			}
			
		}
		
	}

	/**
	 * When the activity was not started from the launcher and this package is not the top running
	 * app, it starts this package's app first; it finishes in every case.
	 */
	public void onBackPressed()
	  {
		boolean fromlancher = getIntent().getBooleanExtra(
				"fromLauncher", false);
	    String runningtop = PackageUtil.getRunningTopApp(this);
	    String pkg = Util.getPackageInfo(this);
	    if ((!runningtop.equals(pkg)) && (!fromlancher)) {
	    	PackageUtil.startApp(Util.getPackageInfo(this));
	    }
	    finish();
	  }
}
