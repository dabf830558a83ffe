/*
 * Builds and shows a popup that filters photos by date. The timeline counts are fetched from the
 * photo station and grouped into an expandable list. Its groups are an "All" entry followed by
 * each display year, and each year's children are year-month strings. `getTimelineListFromNAS`
 * must run first: it fills the header and child data, then posts to a main-looper handler that
 * inflates the list and creates the popup. Until that message is handled, clicks on the anchor do
 * nothing. Picking "All" or a year-month dismisses the popup and passes "" or that string to the
 * registered `OnDateFilterListener`.
 */
package com.zendavel.qphoto.uicomponent;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimeLineEntry;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimelineListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DateFilterChoice {
	
	 private Activity mActivity = null;
	 private PopupWindow mPopupWindow = null;
	 // These header and child lists for Timeline ExpandableListView
	 private ArrayList<String> listDataHeader = null;
	 /**
	  * Maps each year header to the year-month strings that contain it; the "All" header has no
	  * entry.
	  */
	 private HashMap<String, ArrayList<String>> listDataChild;
	 private ExpandableListView mTimelineExpandableListView = null;
	 private TimelineDateFilterAdapter mExpandableDrawerAdapter = null;
	 private OnDateFilterListener mDateFilterListener = null; 
	 private PhotoStationAPI mPhotoStationAPI = null;
	 /**
	  * Stays null until `getTimelineListFromNAS` runs.
	  */
	 private PhotoTimelineListData ListTimeline = null;
	 private QCL_Session mSession = null;
	 
	 private String mAlbumId = "";
	 private String mNameId = "";
	 private String mSearchAction = "";
	 private String mHomePolicy = SystemConfig.NOW_SELECT_POLICY;
	 private int mMenuType = -2;
	 private int mFileType = SystemConfig.DISPLAY_FILETYPE;
	 /**
	  * Replaced by the constructor argument; the cancel controller is then pointed at that
	  * replacement.
	  */
	 private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
	 private QtsHttpCancelController cancelController = new QtsHttpCancelController();
	 private int queryResult = 0;
	 /**
	  * Starts empty, so the size getter returns 0 before any fetch, and it keeps its old contents
	  * when a fetch returns no entries.
	  */
	 private List<PhotoTimeLineEntry> mDateFilterTimelineList = new ArrayList<PhotoTimeLineEntry>();
	 private DatePopupWindowClickListener mDatePopupListener = new DatePopupWindowClickListener();
	 
	 private View mAnchorView = null;
	 /**
	  * Subtracted from the popup's maximum height in landscape only.
	  */
	 private int mMarginButtom = 0;
	 private int mMaxWidth = 0;
	 private int mMaxHeight = 0;
     /**
      * Passed as `endPosition` to mean "measure through the last row".
      */
     private int NO_POSITION = -1;
	 /**
	  * True while the popup height wraps its content; it becomes false once the measured content
	  * reaches the maximum height, and from then on resizing uses the fixed maximum.
	  */
	 private boolean isHeightWrapContent = true;
	 
	 public DateFilterChoice(Activity activity, PhotoStationAPI photoStationAPI, 
	 		QCL_Session session, int menuType, int fileType, String searchAction,
	 		String albumId, String nameId, String homePolicy,
	 	    QBW_CommandResultController commandResultController){
		mActivity = activity;
		mSession = session; 
		mPhotoStationAPI = photoStationAPI;
		mMenuType = menuType;
		mAlbumId = albumId;
		mNameId = nameId;
		mSearchAction = searchAction;
		mFileType = fileType;
		mHomePolicy = homePolicy;
		mCommandResultController = commandResultController;
		// Links the cancel controller to the caller's result controller so the timeline request
		// can be cancelled through it.
		cancelController.setObject(mCommandResultController);
		mMarginButtom = (int)mActivity.getResources().getDimension(R.dimen.datefilter_height_margin);
	 }
	 
	 public PhotoTimelineListData getListTimeline(){
		return ListTimeline;  
	 }
	 
	 // Get the  timeline list from NAS
	 public int getTimelineListFromNAS(){
		 cancelController.setObject(mCommandResultController);
		 if(mAlbumId != null && !mAlbumId.isEmpty()){
			 ListTimeline = mPhotoStationAPI.getAlbumTimelineCountList(mMenuType,mFileType, mAlbumId, "DESC", mSearchAction, cancelController);
		 }else if (mNameId != null && !mNameId.isEmpty()) {
			 ListTimeline = mPhotoStationAPI.getAlbumTimelineCountList(mMenuType,mFileType, mNameId, "DESC", mSearchAction, cancelController);
		 }else {
			 ListTimeline = mPhotoStationAPI.getTimelineCountList(mMenuType, mFileType, "DESC", mSearchAction, cancelController);
		 }
		
		if(ListTimeline.getTimelineList().size()>0)
			mDateFilterTimelineList = ListTimeline.getTimelineList();
		
		// Fresh lists are built on every call, so a repeated fetch rebuilds the groups instead of
		// appending to them.
		listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, ArrayList<String>>();
        filterTimelineGroupData();  
        filterTimelineChildData();
        // The views are built on the main thread by the handler, so the popup exists only after
        // this message is processed.
        mHandlerDateFilterUI.sendEmptyMessage(0);
        return ListTimeline.status;
	 }
	 
	 /**
	  * Index 0 is always the "All" label, followed by distinct display years in their first-seen
	  * order. For example, entries with years A, A, B give [All, A, B].
	  */
	 private void filterTimelineGroupData(){
		 if(mDateFilterTimelineList != null){
			if (mDateFilterTimelineList.size() > 0) {
				listDataHeader.add(mActivity.getResources().getString(R.string.str_all));
				listDataHeader.add(mDateFilterTimelineList.get(0).getDisplayYear());
	            for (int i = 1; i < mDateFilterTimelineList.size(); i++) {
	                String displayYearTmp = mDateFilterTimelineList.get(i).getDisplayYear();
	                if(!listDataHeader.contains(displayYearTmp))
	                	listDataHeader.add(displayYearTmp);
	            }
			}
		 }
	 }
	 
	 /**
	  * Starts at 1 to skip "All". Every entry whose year-month text contains the header as a
	  * substring is added to that header's children, keeping the entry order.
	  */
	 private void filterTimelineChildData(){
		if (mDateFilterTimelineList != null) {
			ArrayList<String> tempChildList = null;
			PhotoTimeLineEntry tempPhotoTimeLineEntry = null;
			String tempHeader = null;
			for (int i = 1; i < listDataHeader.size(); i++) {
				tempChildList = new ArrayList<String>();
				tempHeader = listDataHeader.get(i);
				for (int j = 0; j < mDateFilterTimelineList.size(); j++) {
					tempPhotoTimeLineEntry = mDateFilterTimelineList.get(j);
					if (tempPhotoTimeLineEntry.getDisplayYearMonth().contains(tempHeader)) {
						tempChildList.add(tempPhotoTimeLineEntry.getDisplayYearMonth());
					}
				}
				listDataChild.put(listDataHeader.get(i), tempChildList);
			}
		}
	 }
	 
	 // Set DateFilterListener
	 public void setDateFilterListener(OnDateFilterListener DateFilterListener){
		 mDateFilterListener = DateFilterListener;
	 }
	 
	@SuppressWarnings("deprecation")
	private void computePopupSize(){
		int orientation = mActivity.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
			DebugLog.log("[Qphoto]---DateFilterChoice ORIENTATION_PORTRAIT");
			mMaxWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth()/2;
			mMaxHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight()/2;
			DebugLog.log("[Qphoto]---DateFilterChoice mMaxWidth:" + mMaxWidth);
			DebugLog.log("[Qphoto]---DateFilterChoice mMaxHeight:" + mMaxHeight);
		}else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			DebugLog.log("[Qphoto]---DateFilterChoice ORIENTATION_LANDSCAPE");
			mMaxHeight = mActivity.getWindowManager().getDefaultDisplay().getWidth()/2 - mMarginButtom;
			mMaxWidth = mActivity.getWindowManager().getDefaultDisplay().getHeight()/2;
			DebugLog.log("[Qphoto]---DateFilterChoice mMaxWidth:" + mMaxWidth);
			DebugLog.log("[Qphoto]---DateFilterChoice mMaxHeight:" + mMaxHeight);
		}
		
	}
	
	@SuppressWarnings("deprecation")
	public void updateWindowSize(int status)
	{
		computePopupSize();
		if(!isHeightWrapContent)
			mPopupWindow.update(mAnchorView, mMaxWidth, mMaxHeight);
	}
	 
	public DatePopupWindowClickListener getDatePopupListener(){
		return mDatePopupListener;
	}
	public int getDateFilterTimelineListSize()
	{
		return mDateFilterTimelineList.size();
	}
	
	/**
	 * Attached to the anchor view. Each click records the anchor for later resizes, then shows the
	 * popup below it.
	 */
	public class DatePopupWindowClickListener implements View.OnClickListener{
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			mAnchorView = v;
			// The popup is null until the handler posted by the fetch has run.
			if(mPopupWindow == null)
				return;
				mPopupWindow.showAsDropDown(v);
				// Measures every row from position 0 to the last with an unspecified width.
				// Because the last argument is -1, the result is either the full content height or
				// exactly `mMaxHeight`.
				int listContent = mockMeasureHeightOfChildren(0,0,-1, mMaxHeight,-1);
				DebugLog.log("[Qphoto]---DateFilterChoice listContent:" + listContent);
				// When the content reaches the limit, the popup switches to the fixed maximum size
				// so the list scrolls instead of growing.
				if(listContent >= mMaxHeight){
					isHeightWrapContent = false;
					mPopupWindow.update(v, mMaxWidth, mMaxHeight);
					
				}
		}

	 }
	    
	/**
	 * Runs on the main looper. It inflates the expandable list, wires the adapter and the three
	 * listeners, and creates the popup. The popup's width is `mMaxWidth` and its height wraps its
	 * content.
	 */
	private Handler mHandlerDateFilterUI = new Handler(Looper.getMainLooper()){
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			// construct an adapter and set to the ExpandableListView
			mTimelineExpandableListView = (ExpandableListView) LayoutInflater.from(mActivity).inflate(R.layout.timeline_expandable_list, null);
			mExpandableDrawerAdapter = new TimelineDateFilterAdapter(mActivity, listDataHeader, listDataChild);
			mTimelineExpandableListView.setAdapter(mExpandableDrawerAdapter);
			mTimelineExpandableListView.setOnGroupClickListener(new OnDrawerGroupClickListener());
			mTimelineExpandableListView.setOnChildClickListener(new OnDrawerChildClickListener());
			mTimelineExpandableListView.setOnGroupExpandListener(new OnDrawerGroupExpandListener());
			
			// Must run before `setWidth` so the width limit reflects the current orientation.
			computePopupSize();
			// PopupWindow
			mPopupWindow = new PopupWindow(mActivity);
			// An empty background, together with outside-touchable and focusable, lets the popup
			// close on outside taps.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setWidth(mMaxWidth);
			mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setContentView(mTimelineExpandableListView);
		}
	};
	
	/**
	 * Requires the list view to exist, so it must be called after the handler has run. It sums the
	 * list paddings, each row's measured height and one divider before every row after the first.
	 * For example, with zero padding, a divider of 2 and three 50-pixel rows, it returns 154 if
	 * the limit is larger. As soon as the running total reaches `maxHeight`, it returns
	 * `maxHeight`.
	 */
	final int mockMeasureHeightOfChildren(int widthMeasureSpec, int startPosition,
	            int endPosition, final int maxHeight,int disallowPartialChildPosition) {

	    final ListAdapter adapter = mTimelineExpandableListView.getAdapter();
	    final int paddingTop = mTimelineExpandableListView.getListPaddingTop();
	    final int paddingBottom = mTimelineExpandableListView.getListPaddingBottom();
	    if (adapter == null) {
	        return paddingTop + paddingBottom;
	    }
	    
	    int returnedHeight = paddingTop + paddingBottom;
	    // Dividers count only when both a positive height and a divider drawable are set.
	    final int dividerHeight = ((mTimelineExpandableListView.getDividerHeight() > 0) && (mTimelineExpandableListView.getDivider() != null)) ? mTimelineExpandableListView
	            .getDividerHeight() : 0;

	            // The previous height value that was less than maxHeight and contained
	            // no partial children
	            int prevHeightWithoutPartialChild = 0;
	            int i;

	            // endPosition is inclusive
	            if (endPosition == NO_POSITION) {
	                endPosition = adapter.getCount() - 1;
	            }

	            for (i = startPosition; i <= endPosition; ++i) {
	                // Rows come from the list's flat adapter and are requested without a view to
	                // reuse; they are used only for measuring.
	                final View child = adapter.getView(i, null, mTimelineExpandableListView);

	                mockMeasureScrapChild(child, i, widthMeasureSpec);

	                if (i > 0) {
	                    returnedHeight += dividerHeight;
	                }

	                returnedHeight += child.getMeasuredHeight();
	                if (returnedHeight >= maxHeight) {
	                    // We went over, figure out which height to return.  If returnedHeight >
	                    // maxHeight,
	                    // then the i'th position did not fit completely.
	                	if(disallowPartialChildPosition >= 0 && i > disallowPartialChildPosition 
	                			&& prevHeightWithoutPartialChild > 0 
	                			&& (returnedHeight != maxHeight) 
	                			&&  (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)){
	                		return prevHeightWithoutPartialChild;
	                	}else{
	                    return maxHeight;
	                }
	            }

	                // Totals are remembered only from the given position onward, so they mark
	                // heights where that row and those before it fit whole.
	                if (disallowPartialChildPosition >= 0 && i >= disallowPartialChildPosition) {
	                    prevHeightWithoutPartialChild = returnedHeight;
	                }
	            }

	                //  At this point, we went through the range of children, and they each
	                //  completely fit, so return the returnedHeight
	                return returnedHeight;
	}
	
	/**
	 * Measures a detached row the way a list would. Rows without layout params get match-parent
	 * width and wrap-content height. The width spec subtracts the list's horizontal padding, and
	 * the height is exact only for a positive fixed height; otherwise it is unspecified, so the
	 * row reports its natural height.
	 */
	private void mockMeasureScrapChild(View child, int position, int widthMeasureSpec) 
	{

	    AbsListView.LayoutParams p = (AbsListView.LayoutParams) child.getLayoutParams();
	    if (p == null) {
	        p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, 0);
	        child.setLayoutParams(p);
	    }

	    final int childHeightSpec;
	    int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec,mTimelineExpandableListView.getListPaddingLeft() +mTimelineExpandableListView.getListPaddingRight(), p.width);
	    if (p.height > 0) {
	        childHeightSpec = View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY);
	    } else {
	        childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	    }
	    child.measure(childWidthSpec, childHeightSpec);
	}
	
	 /**
	   * OnGroupClickListener for List
	   * 
	   */
	  class OnDrawerGroupClickListener implements ExpandableListView.OnGroupClickListener {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			// The "All" group is recognised by comparing its text with the localized label.
			// Returning false keeps the default expand and collapse behaviour for every group.
			String tempHeader = listDataHeader.get(groupPosition);
			if(tempHeader.equals(mActivity.getResources().getString(R.string.str_all))){
				mPopupWindow.dismiss();
				if(mDateFilterListener != null){
					mDateFilterListener.invokeDateFilter("");
				}	
			}
			return false;
		}
	  }
	
	 /**
	   * OnChildClickListener for List
	   * 
	   */
	  class OnDrawerChildClickListener implements ExpandableListView.OnChildClickListener{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// dismiss PopUpWindow
				mPopupWindow.dismiss();
				String tempChildText = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
				if(mDateFilterListener != null){
					mDateFilterListener.invokeDateFilter(tempChildText);
				}	
				return false;
			}
		}

		/**
		 * OnGroupExpandListener to collapse another group when a
		 * group is expanded.
		 * 
		 */
		class OnDrawerGroupExpandListener implements
				android.widget.ExpandableListView.OnGroupExpandListener {
			@Override
			public void onGroupExpand(int groupPosition) {
				for (int i = 0; i < listDataHeader.size(); i++) {
					if (groupPosition != i) {
						mTimelineExpandableListView.collapseGroup(i);
					}
				}
			}
		}
}
