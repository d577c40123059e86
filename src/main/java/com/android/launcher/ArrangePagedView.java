/*
 * Holds workspace items taken aside in edit mode and shows their preview bitmaps in a paged grid
 * one row high, with numColumns cells per page and an indicator view sliding under the current
 * page. Tapping an item puts it into a free cell on the current workspace page and saves it.
 * dismiss puts every remaining item back. mItems is the source of truth: mNumPages is derived from
 * its size, and arrangedPages records, in first-seen order, the screens the items came from, which
 * dismiss tries first.
 */
package com.android.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.launcher.bean.ItemInfo;
import com.obvivio.launcher.R;

import java.util.ArrayList;

public class ArrangePagedView extends PagedViewWithDraggableItems implements View.OnClickListener{
	
	/**
	 * Page count derived from mItems by computePageSize; it is never below 1, so index mNumPages -
	 * 1 is always a real page.
	 */
	private int mNumPages = 1;
	private int mCellCountX;
	private int mCellCountY;
	private int mIndicatorOffset;
	private View mIndicatorView;
	private int mWidthGap;
	private int mHeightGap;
	private int mCellWidth;
	private int mCellHeight;
	private int mLastPageIndex = 0;
	
	/**
	 * Screen ids the held items came from, with no duplicates, in the order they were first seen.
	 */
	private ArrayList<Long>		arrangedPages = new ArrayList<Long>();
	private ArrayList<ItemInfo>	mItems = new ArrayList<ItemInfo>();
	private LayoutInflater mLayoutInflater;
	private Launcher	   mLauncher;
	
	public ArrangePagedView(Context context) {
		this(context, null);
	}

	public ArrangePagedView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArrangePagedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLayoutInflater = LayoutInflater.from(getContext());
		mLauncher = LauncherAppState.getInstance().getLaunche();

        // The attribute indices read below follow the WidgetListPagedView styleable order; cell
        // count comes from the device profile, with one row.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WidgetListPagedView, 0, 0);
        mCellCountX = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().numColumns;
        mCellCountY = 1;
        mWidthGap = a.getDimensionPixelSize(4, 0);
        mHeightGap = a.getDimensionPixelSize(5, 0);
        // Each cell takes an equal share of the screen width, e.g. 1080 px over 4 columns gives
        // 270 px.
        mCellWidth = getResources().getDisplayMetrics().widthPixels  / mCellCountX;
        mCellHeight = a.getDimensionPixelSize(1, 0);
        
        // Schedules a page refresh 500 ms later, after the view is attached and measured.
        onPackagesUpdated();
	}
	
	public void setIndicator(View view){
		mIndicatorView = view;
	}
	
	private void setIndicatorLayoutParam(){
		if(mIndicatorView != null){
			int widthPixels = getResources().getDisplayMetrics().widthPixels;
			// The indicator is one page's share of the screen width, e.g. 1080 px over 3 pages
			// gives 360 px; the zero guard avoids dividing by zero.
			mIndicatorOffset = widthPixels / (mNumPages == 0 ? 1 : mNumPages);
			FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(mIndicatorOffset,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			mIndicatorView.setLayoutParams(ll);
		}
	}
	
	private void refreshIndicatorIndex(int index){
		// Slides the indicator from the last page's offset to the new page's, e.g. from page 0 to
		// page 2 at 360 px it moves from 0 to 720. Fill-after keeps it at the end position.
		Animation translateAnimation = new TranslateAnimation(mLastPageIndex * mIndicatorOffset, mIndicatorOffset * index, 0, 0);
		mLastPageIndex = index;
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(300);
		mIndicatorView.startAnimation(translateAnimation);
	}
	
	/**
	 * Adds a held item, grows the pager by one page when the new count needs it, then jumps the
	 * pager and indicator to the last page, where the new item is shown.
	 */
	public void addItem(ItemInfo itemInfo){
		mItems.add(itemInfo);
		
		if(!arrangedPages.contains(itemInfo.screenId))
			arrangedPages.add(itemInfo.screenId);
		
		if(computePageSize() > getPageCount()){
			addPagedView();
		}
		updatePackages();
		setCurrentPage(mNumPages - 1);
		refreshIndicatorIndex(mNumPages - 1);
	}
	
	/**
	 * Drops every held item from the given screen; i-- keeps the element that shifts into slot i
	 * from being skipped.
	 */
	public void updateItemOnRemovePage(int screenId){
		for(int i = 0; i < mItems.size(); i++){
			ItemInfo info = mItems.get(i);
			if(info != null && info.screenId == screenId){
				mItems.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * True only when no held item belongs to the screen, so a page is never offered for deletion
	 * while items from it are still held.
	 */
	private boolean canDelPage(int screenId){
		for(int i=0; i < mItems.size(); i++){
			ItemInfo info = mItems.get(i);
			if(info != null && info.screenId == screenId){
				return false;
			}
		}
	
		return true;
	}
	
	public void show(){
		
		updatePackages();
		invalidatePageData(0, false);
		refreshIndicatorIndex(getCurrentPage());
		invalidate();
		requestLayout();
	}
	
	/**
	 * Returns every held item to the workspace and then clears all held state. Items whose
	 * original cells are still empty are rebound at once, without a database write. Others are
	 * placed in the first vacant cell of a recorded source page, then of any page but the last.
	 * Failing both, a new page is added and the item goes to its cell (0,0). vacantCells is reused
	 * as the out-parameter of each search.
	 */
	public void dismiss(){
		int[] vacantCells = new int[2];
		Workspace workspace = mLauncher.getWorkspace();
		
		ArrayList<ItemInfo> itemInfos = new ArrayList<ItemInfo>();
		
		for(ItemInfo itemInfo : mItems){
			
			// Checks whether the item's own original span is still free, so it can return to
			// exactly where it was.
			boolean isOnlyEmptyCell = mLauncher.getWorkspace().isEmptyCell(itemInfo.screenId, itemInfo.cellX, itemInfo.cellY, itemInfo.spanX, itemInfo.spanY);
			if(isOnlyEmptyCell){
				mLauncher.bindItem(itemInfo);
				continue;
			}
			
			itemInfos.add(itemInfo);
		}
		
		for(ItemInfo itemInfo : itemInfos){
			boolean isAdded = false;
		
			for(long screenId:arrangedPages){
				CellLayout cellLayout = workspace.getScreenWithId(screenId);
				boolean findCell = false;
				if(cellLayout!=null)
					findCell = cellLayout.getVacantCell(vacantCells, itemInfo.spanX, itemInfo.spanY);
				
				if(findCell){
					itemInfo.screenId = screenId;
					itemInfo.cellX = vacantCells[0];
					itemInfo.cellY = vacantCells[1];
					mLauncher.bindItem(itemInfo);
					LauncherModel.addOrMoveItemInDatabase(mLauncher, itemInfo,
								itemInfo.container, itemInfo.screenId, itemInfo.cellX, itemInfo.cellY);
					isAdded = true;
					break;
				}
			}
			// Read inside the loop, so a page added for an earlier item is counted for the next
			// one.
			int childCount = mLauncher.getWorkspace().getChildCount();
			if(!isAdded){
				// Then any page except the last child.
				for(int i = 0; i<childCount - 1 ; i++){
					CellLayout cellLayout = (CellLayout) workspace.getChildAt(i);
					boolean findCell = false;
					if(cellLayout!=null)
						findCell = cellLayout.getVacantCell(vacantCells, itemInfo.spanX, itemInfo.spanY);
					
					if(findCell){
						itemInfo.screenId = workspace.getScreenIdForPageIndex(i);
						itemInfo.cellX = vacantCells[0];
						itemInfo.cellY = vacantCells[1];
						mLauncher.bindItem(itemInfo);
						LauncherModel.addOrMoveItemInDatabase(mLauncher, itemInfo,
									itemInfo.container, itemInfo.screenId, itemInfo.cellX, itemInfo.cellY);
						isAdded = true;
						break;
					}
				}
			}
			
			if(!isAdded){
				// Inserts a new page at index childCount - 1, before the last page, and takes that
				// new page's id; a fresh page has (0,0) free.
				mLauncher.addWorkspaceCellLayout(childCount-1);
				itemInfo.screenId = workspace.getScreenIdForPageIndex(childCount-1);
				itemInfo.cellX = 0;
				itemInfo.cellY = 0;
				mLauncher.bindItem(itemInfo);
				LauncherModel.addOrMoveItemInDatabase(mLauncher, itemInfo,
						itemInfo.container, itemInfo.screenId, itemInfo.cellX, itemInfo.cellY);
			}
		}
		arrangedPages.clear();
		mItems.clear();
	}
	
	/**
	 * Rebuilds mNumPages empty grid pages and resizes the indicator to match; the items are filled
	 * in later by syncPageItems.
	 */
	@Override
	public void syncPages() {
		removeAllViews();
		for (int j = 0; j < mNumPages; ++j) {
		    addPagedView();
		}
		setIndicatorLayoutParam();
	}
	
	private void addPagedView(){

		PagedViewGridLayout layout = new PagedViewGridLayout(getContext(),
				mCellCountX, mCellCountY);
		setupPage(layout);
		addView(layout, new PagedView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	public void syncPageItems(int page, boolean immediate) {
		syncCustomWidgetPageItems(page, immediate);
	}
	
	/**
	 * A tapped item is moved onto the workspace's current page. On success it is saved, removed
	 * from this pager, and the page count, indicator and empty-page delete buttons are refreshed.
	 * If there is no room, a toast is shown and nothing changes.
	 */
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag != null) {
			// Unless the current workspace page is the last one, editModeRemoveDelPage is called
			// on it before an item is placed there.
			if(mLauncher.getCurrentWorkspaceScreen() != mLauncher.getWorkspace().getChildCount()-1){
				mLauncher.editModeRemoveDelPage(mLauncher.getCurrentWorkspaceScreen());
			}
			
			ItemInfo itemInfo = (ItemInfo) tag;
			Workspace workspace = mLauncher.getWorkspace();
			int currentScreen = workspace.getCurrentPage();
			int[] vacantCells = new int[2];
			
			CellLayout cellLayout = (CellLayout) workspace.getChildAt(currentScreen);
			// Fills vacantCells with the top-left cell of a free span of the item's size, when one
			// exists.
			boolean findCell = cellLayout.getVacantCell(vacantCells, itemInfo.spanX, itemInfo.spanY);
			if(findCell){
				itemInfo.screenId = mLauncher.getWorkspace().getScreenIdForPageIndex(currentScreen);
				itemInfo.cellX = vacantCells[0];
				itemInfo.cellY = vacantCells[1];
				
				mLauncher.bindItem(itemInfo);
				LauncherModel.addOrMoveItemInDatabase(mLauncher, itemInfo, itemInfo.container, itemInfo.screenId, itemInfo.cellX, itemInfo.cellY);
				removeItem(v);
				updatePackages();
				setIndicatorLayoutParam();
				// Clamps the indicator to the last page when removing an item shrank the pager,
				// e.g. current page 2 with 2 pages left gives index 1.
				refreshIndicatorIndex(mCurrentPage > mNumPages-1 ? (mNumPages-1) :mCurrentPage);
				refreshNullPage();
				
			}else{
				
				Toast.makeText(mLauncher, R.string.out_of_space, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Offers a full-grid delete button on every workspace page except the last that has no
	 * children and no held items.
	 */
	private void refreshNullPage(){
		int spanX = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().numColumns;
		int spanY = LauncherAppState.getInstance().getDynamicGrid().getDeviceProfile().numRows;
		for (int i = 0; i < mLauncher.getWorkspace().getChildCount()-1; i++) {
			if (((CellLayout) mLauncher.getWorkspace().getChildAt(i))
					.getShortcutsAndWidgets().getChildCount() == 0 && canDelPage((int) mLauncher.getWorkspace().getScreenIdForPageIndex(i))) {
				mLauncher.editModeAddDelBtnToScreen(i, spanX, spanY);
			}
		}
				
	}
	
	public int getDisplayCount(){
		
		return mItems == null ? 0 : mItems.size();
	}
	
	private void removeItem(View v){
		ItemInfo tag = (ItemInfo) v.getTag();
		ViewGroup parent = (ViewGroup) v.getParent();
		parent.removeView(v);
		removeListItem(tag);
	}
	
	/**
	 * Matches by id and removes only the first match; the break also stops the for-each right
	 * after the list is modified, which would otherwise throw ConcurrentModificationException.
	 */
	private void removeListItem(ItemInfo info){
		for(ItemInfo itemInfo : mItems){
			if(itemInfo.id == info.id){
				mItems.remove(itemInfo);
				break;
			}
		}
		
	}
	
	@Override
	protected void onPageEndMoving() {
		// Moves the indicator once a swipe settles; it is skipped when no indicator was given.
		if(mIndicatorView != null){
			int index = getCurrentPage();
			refreshIndicatorIndex(index);
		}
	}
	
	private void setupPage(PagedViewGridLayout layout) {
		
		layout.setPadding(mPageLayoutPaddingLeft, mPageLayoutPaddingTop,
				mPageLayoutPaddingRight, mPageLayoutPaddingBottom);
		// Measures the page with at most this view's own size and at least the full screen width.
		int childWidthMode = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST);
		int childHeightHodr = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
		layout.setMinimumWidth(getPageContentWidth());
		layout.measure(childWidthMode, childHeightHodr);
		
	}
	
	public int getPageContentWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// On the first measure the data is marked ready and loaded, so the pages exist before
		// super.onMeasure measures children.
		if (!isDataReady()) {
			setDataIsReady();
			setMeasuredDimension(widthSize, heightSize);
			onDataReady(widthSize, heightSize);
		}
		// We must do the measure after onDataReady is called, as it might
		// change the child count
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	protected void onDataReady(int width, int height) {
		// init page data now
		int page = getCurrentPage();
		invalidatePageData(Math.max(0, page), false);
	}

	/**
	 * Maps an item index to its page, e.g. with 4 columns and 1 row index 9 is on page 2; negative
	 * indices map to page 0.
	 */
	int getPageForComponent(int index) {
		if (index < 0)
			return 0;
		int nCols = mCellCountX;
		int nRows = mCellCountY;
		return (index / (nCols * nRows));
	}

	public void onPackagesUpdated() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				updatePackages();
			}
		}, 500);
	}

	/**
	 * Recomputes the page count and reloads the current page.
	 */
	private void updatePackages() {
		// Clamps the current page into range when the page count shrinks before reloading it.
		mNumPages = computePageSize();

		int currPage = getCurrentPage();
		if (currPage >= mNumPages) {
			currPage = mNumPages - 1;
		}
		invalidatePageData(Math.max(0, currPage), false);
	}

	/**
	 * Ceiling of item count over cells per page, e.g. 9 items at 4 per page gives 2 + 1 = 3; an
	 * empty list still gives one page.
	 */
	private int computePageSize() {
		if (mItems.size() == 0) {
			return 1;
		}

		int pageSize = mItems.size() / (mCellCountX * mCellCountY)
				+ (mItems.size() % (mCellCountX * mCellCountY) > 0 ? 1 : 0);
		return pageSize == 0 ? 1 : pageSize;
	}

	private void syncCustomWidgetPageItems(int page, boolean immediate) {
		int numItemsPerPage = mCellCountX * mCellCountY;

		ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		// Takes the page's slice [page*n, min(page*n + n, size)), e.g. page 2 with n = 4 and 9
		// items holds only index 8.
		for (int i = page * numItemsPerPage; i < Math.min(page
				* numItemsPerPage + numItemsPerPage, mItems.size()); i++) {
			items.add(mItems.get(i));
		}

		final PagedViewGridLayout layout = (PagedViewGridLayout) getPageAt(page);
		layout.setColumnCount(layout.getCellCountX());
		layout.removeAllViews();
		for(int i=0; i<items.size(); i++){
			final ItemInfo itemInfo = items.get(i);
			View widget = mLayoutInflater.inflate(R.layout.editmode_arrange_paged_list_item, layout, false);
			ImageView iv_icon = (ImageView) widget.findViewById(R.id.iv_icon);
			iv_icon.setImageBitmap(itemInfo.mPreviewImage);
			widget.setTag(itemInfo);
			widget.setOnClickListener(this);
			
			// Row-major cell position within the page; gap margins go only between cells, never
			// before the first column or row.
			int cellX = i % mCellCountX;
			int cellY = i / mCellCountX;
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(cellY, GridLayout.LEFT),
					GridLayout.spec(cellX, GridLayout.TOP));
			lp.width = mCellWidth;
			lp.height = mCellHeight;
			if(cellX > 0)
				lp.leftMargin = mWidthGap;
			if(cellY > 0)
				lp.topMargin = mHeightGap;
			layout.addView(widget, lp);
		}
		
	}
}
