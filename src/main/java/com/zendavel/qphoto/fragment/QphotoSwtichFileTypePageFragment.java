/*
 * Puts a file-type drop-down list into the support action bar and keeps the shared display file
 * type in step with it. createFileSelectDlg builds the adapter and switches the bar into list mode
 * or back to standard mode. The navigation listener reports a changed choice to the registered
 * file-type listener, then stores it in SystemConfig.DISPLAY_FILETYPE. doConfigurationChanged
 * reattaches the same adapter and reselects the stored type, and onDestroyView restores the
 * standard bar.
 */
package com.zendavel.qphoto.fragment;

import android.content.res.Configuration;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.uicomponent.MySpinnerAdapter;
import com.zendavel.qphoto.uicomponent.OnFileTypeListener;

public abstract class QphotoSwtichFileTypePageFragment extends QphotoBasePageFragment {
	/**
	 * Set only while the list is shown, so doConfigurationChanged uses it to decide whether to
	 * rebuild the list.
	 */
	protected ArrayAdapter<String> mCurrentFileTypeSpinnerAdapter = null;
	public abstract void showFileSelectDlg(boolean isShow);

	private OnFileTypeListener mFileTypeListener = null;
	protected void setFileTypeListener(OnFileTypeListener listener) {
		this.mFileTypeListener = listener;
	}
	/**
	 * Maps positions 0 to 2 to the same file type value and returns false in each case. Selecting
	 * the current type again does nothing, and any other position is ignored.
	 */
	ActionBar.OnNavigationListener mNavigationListener = new ActionBar.OnNavigationListener() {

		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			if (itemPosition == 0) {
				if(SystemConfig.DISPLAY_FILETYPE != 0){
					// The listener runs before the shared value changes, so during the call
					// SystemConfig still holds the old type.
					if(mFileTypeListener != null){
						mFileTypeListener.invokeFileTypeSelect(0);
					}
					SystemConfig.DISPLAY_FILETYPE = 0;
				}
			}
			else if (itemPosition == 1) {
				if(SystemConfig.DISPLAY_FILETYPE != 1){
					if(mFileTypeListener != null){
						mFileTypeListener.invokeFileTypeSelect(1);
					}
					SystemConfig.DISPLAY_FILETYPE = 1;
				}
			}
			else if (itemPosition == 2) {
				if(SystemConfig.DISPLAY_FILETYPE != 2){
					if(mFileTypeListener != null){
						mFileTypeListener.invokeFileTypeSelect(2);
					}
					SystemConfig.DISPLAY_FILETYPE = 2;
				}
			}
			return false;
		}
	};

	
	@Override
	protected void doConfigurationChanged(Configuration newConfig){
		
		super.doConfigurationChanged(newConfig);
		
		if(mCurrentFileTypeSpinnerAdapter != null){
			
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			
			if(activity == null) return;
			
			activity.getSupportActionBar().setListNavigationCallbacks(mCurrentFileTypeSpinnerAdapter, mNavigationListener);
			
			
			// Only types 1 and 2 are selected explicitly; type 0 gets no selection call.
			if(SystemConfig.DISPLAY_FILETYPE == 1){
				activity.getSupportActionBar().setSelectedNavigationItem(1);
			}
			else if(SystemConfig.DISPLAY_FILETYPE == 2){
				activity.getSupportActionBar().setSelectedNavigationItem(2);
			}
		}
	}
	
	protected void createFileSelectDlg(boolean isShowSpinner, String userName, boolean showCustomSpinnerAdapter) {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if(activity == null) return;
		
		// Cleared first so that hiding the spinner leaves no adapter for doConfigurationChanged to
		// reattach.
		this.mCurrentFileTypeSpinnerAdapter = null;
		
		ActionBar actionBar = activity.getSupportActionBar();
		
		if (isShowSpinner) {
			String[] filetypes = getResources().getStringArray(R.array.filetype_arrays);
			
			actionBar.setDisplayShowTitleEnabled(false);
			
			if(showCustomSpinnerAdapter){
				mCurrentFileTypeSpinnerAdapter = new MySpinnerAdapter(activity, R.layout.customspinner_item, filetypes, userName);
				
				actionBar.setListNavigationCallbacks(mCurrentFileTypeSpinnerAdapter, mNavigationListener);
				
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			}
			else{
				mCurrentFileTypeSpinnerAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item_white, filetypes);
				
				actionBar.setListNavigationCallbacks(mCurrentFileTypeSpinnerAdapter, mNavigationListener);
				
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			}
			
			// The current page's file type, when page info exists, overrides the global setting;
			// for example, global 0 with page type 2 selects item 2.
			int current_filetype = SystemConfig.DISPLAY_FILETYPE;
			
			if(getCurrentPageInfo() != null){
				current_filetype = getCurrentPageInfo(true).getFileType();
			}
			
			if(current_filetype == 1){
				actionBar.setSelectedNavigationItem(1);
			}
			else if(current_filetype == 2){
				actionBar.setSelectedNavigationItem(2);
			}
			
		} else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

			actionBar.setDisplayShowTitleEnabled(true);
			
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hides the spinner and restores the title; the user name and custom flag are not used on
		// this path.
		createFileSelectDlg(false, "", true);
	}
}
