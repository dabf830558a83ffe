/*
 * Runs a conditional photo search screen: a spinner picks the search field, and the value comes
 * either from the keyword box, which can suggest camera brands, or from a dialog for a date range,
 * a rating or a color label. doSearch turns that value into a query fragment, keeps it in
 * lastSearch and in the static Constants search fields, then builds a result fragment. The result
 * fragment's type comes from displayMode, or from menuType for album lists. switchContent swaps
 * each result into the search content frame and keeps only one back-stack entry for it. The
 * fragment must be created through newInstance, because onCreateView reads its settings back from
 * the arguments Bundle. initUI must run before any handler that touches the spinner or keyword
 * box.
 */
package com.zendavel.qphoto.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.PhotoStationAPI;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.BaseFragment;
import com.zendavel.qphoto.fragment.album.AlbumListFragment;
import com.zendavel.qphoto.fragment.folderview.FolderViewFragment;
import com.zendavel.qphoto.fragment.gridlist.GridListFragment;
import com.zendavel.qphoto.fragment.timelineview.TimelineViewFragment;
import com.zendavel.qphoto.uicomponent.MyCustomArrayAdapter;
import com.zendavel.qphoto.uicomponent.SpinnerTrigger;
import com.zendavel.qphoto.uicomponent.ViewModeAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ConditionSearchFragment extends BaseFragment {

	protected Server SelServer = null;
	private PhotoStationAPI mPhotoStationAPI = null;
	private CommandResultController mCommandResultController = null;
	private ProgressDialog prog = null;
	private Fragment mGridListViewContent = null;
	private Fragment mMainContent = null;
	private DrawerLayout mDrawerLayout;
	public final static String SEARCH_CHILD_FRAGMENT_TAG = "codition_search_child";
	private AutoCompleteTextView editKeyword = null;
	private Button btnClear = null;
	/**
	 * One shared listener for the clear button; its onClick tells views apart by reference.
	 */
	private ClickHandler click = null;
	private LinearLayout searchBar = null;
	private SpinnerTrigger spinner;
	/**
	 * Query fragment of the last applied search, for example "&mt=red%20car", passed to every
	 * result fragment built afterwards.
	 */
	private String lastSearch = "";
	private String albumId = "";
	private String albumName = "";
	private String nameId = "";
	private int albumProtection = 0;
	private Dialog mSearchColorLabelDialog = null;
	/**
	 * Index of the chosen color label radio button, 0 to 6; the dialog reopens with this button
	 * checked.
	 */
	private int colorSelect = 0;
	private LinearLayout mColorLabelLinearLayout = null;
	private Dialog mSearchRatingDialog = null;
	private RatingBar mRatingBar = null;
	/**
	 * Rating in the form CommonResource.convertStarToRating returns; it is converted back to stars
	 * to preset the rating bar.
	 */
	private String ratingSelect = "0";
	private Dialog mSearchDateDialog = null;
	/**
	 * Spinner position of the last search that changed lastSearch; positions 0 and 2 use it to
	 * decide whether an empty keyword box may still overwrite lastSearch.
	 */
	private int lastSelect = 0;
	private RelativeLayout mDateFromHeader = null;
	private RelativeLayout mDateToHeader = null;
	private DatePicker mDatePickerFrom = null;
	private DatePicker mDatePickerTo = null;
	private TextView mTxtDateFromHeader = null;
	private TextView mTxtDateToHeader = null;
	private boolean isAlbumList = false;
	private boolean isFolderView = false;
	/**
	 * Selects the result fragment: 2 builds a timeline, 0 and 1 a grid list, 3 a folder view. No
	 * fragment is built for any other value.
	 */
	private int displayMode = 2;
	private int fileType = Constants.DISPLAY_FILETYPE;
	private int menuType = 0;
	private boolean isInAlbum = false;
	/**
	 * Most recent camera brand fetch thread; only results from this thread reach the suggestion
	 * adapter.
	 */
	private Thread mThread = null;
	/**
	 * Suggestion adapter of the keyword box, refilled by getCameraBrandList.
	 */
	MyCustomArrayAdapter mAdapter = null;

	public ConditionSearchFragment() {
	}

	ConditionSearchFragment(int MenuType, int DisplayMode, int FileType, boolean isAlbumList, boolean isFolderView) {
		displayMode = DisplayMode;
		fileType = FileType;
		menuType = MenuType;
		this.isAlbumList = isAlbumList;
		this.isFolderView = isFolderView;
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// A controller kept from an earlier attach is reset instead of replaced, so its state
		// starts clean on each attach.
		if (mCommandResultController == null) {
			mCommandResultController = new CommandResultController();
		} else {
			mCommandResultController.reset();
		}
		Intent intent = activity.getIntent();
		if (intent != null) {
			// The server comes from the hosting activity's intent extra "server"; it stays
			// unchanged when the intent is null.
			mCurrentServer = (Server) intent.getParcelableExtra("server");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
    /**
     * Stores every setting in the arguments Bundle so that onCreateView can read it back,
     * including after the system recreates the fragment.
     */
    public static ConditionSearchFragment newInstance(int MenuType ,int DisplayMode, int FileType,boolean isAlbumList, boolean isFolderView){
    	ConditionSearchFragment f = new ConditionSearchFragment();
        Bundle args = new Bundle();
        DebugLog.log("newInstance doAction - displayMode:"+DisplayMode);
        DebugLog.log("newInstance doAction - fileType:"+FileType);
        DebugLog.log("newInstance doAction - menuType:"+MenuType);        
        DebugLog.log("newInstance doAction - isAlbumList:"+isAlbumList);
        DebugLog.log("newInstance doAction - isFolderView:"+isFolderView);
        args.putInt("displayMode", DisplayMode);
        args.putInt("fileType", FileType);
        args.putInt("menuType", MenuType); 
        args.putBoolean("isAlbumList", isAlbumList);
        args.putBoolean("isFolderView", isFolderView);
        f.setArguments(args);
        return f;
    }    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCommandResultController = new CommandResultController();
		click = new ClickHandler();
		albumId = Constants.ALBUMID;
		albumName = Constants.ALBUMNAME;
		nameId = Constants.NAMEID;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.fragment_condition_search, container, false);
		// Settings missing from the arguments fall back to 0 or false, which for displayMode means
		// the grid list.
		displayMode = getArguments().getInt("displayMode", 0);
		fileType = getArguments().getInt("fileType", 0);
		menuType = getArguments().getInt("menuType", 0);
		isAlbumList = getArguments().getBoolean("isAlbumList", false);
		isFolderView = getArguments().getBoolean("isFolderView", false);
		DebugLog.log("CoditionSearch doAction - displayMode:"+displayMode);
		DebugLog.log("CoditionSearch doAction - fileType:"+fileType);
		DebugLog.log("CoditionSearch doAction - menuType:"+menuType);
		DebugLog.log("CoditionSearch doAction - isAlbumList:"+isAlbumList);
		DebugLog.log("CoditionSearch doAction - isFolderView:"+isFolderView);
        return mRootView;
    }    

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Menu type 9 always starts in display mode 1, whatever the arguments said.
        if(menuType == 9){
        	displayMode = 1;        	
        }
        showDateFilterMode(false);
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setTitle(R.string.label04);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().setHomeButtonEnabled(true);
        getActivity().getActionBar().setIcon(R.drawable.ic_qphoto_actionbar);
        initUI();
        setRetainInstance(false);
    }
    
    private void initUI() {     	    
		spinner = (SpinnerTrigger) mRootView.findViewById(R.id.search_spinner); 
		int w = 0;
		// The spinner width is picked here for album lists and other lists, but it is never
		// applied to the view.
		if (isAlbumList) {
			w = (int) getResources().getDimension(R.dimen.search_spinner_collection_width);
		} else {
			w = (int) getResources().getDimension(R.dimen.search_spinner_video_width);
		}
        // Album lists use a different set of spinner entries and get no selection listener, so no
        // dialog or brand fetch ever opens for them.
        if(!isAlbumList){
			String fiillist[] = getResources().getStringArray(R.array.search_arrays);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,R.layout.spinner_item,fiillist);    	
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView adapterView,
						View view, int position, long id) {
					// Positions 1, 3 and 4 take their value from a dialog, so the keyword box is
					// emptied and disabled for them; any other position enables it again.
					if (position==1) {
						doSearchDate();
						clearEditKeyword();
						editKeyword.setEnabled(false);
					} else if (position==3) {
						doSearchRating();
						clearEditKeyword();
						editKeyword.setEnabled(false);
					} else if (position==4) {
						doSearchColorLabel();
						clearEditKeyword();
						editKeyword.setEnabled(false);
					} else {
						editKeyword.setEnabled(true);
						// Position 5 fetches camera brands so that the keyword box can offer them
						// as suggestions.
						if(position == 5){
							getCameraBrandList();
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView arg0) {
				}
			});
        }else{
			String fiillist[] = getResources().getStringArray(R.array.search_album_arrays);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,R.layout.spinner_item,fiillist);    	
			spinner.setAdapter(adapter);
        }
        handlerDynamicUIComponetContorller.sendEmptyMessage(-1);
		searchBar = (LinearLayout) mRootView.findViewById(R.id.searchBar);
		// The view with id btnSearch acts as the clear button and stays hidden until the box holds
		// text.
		btnClear = (Button) mRootView.findViewById(R.id.btnSearch);
		btnClear.setOnClickListener(click);
		btnClear.bringToFront();
		btnClear.setVisibility(View.GONE);
		// Sized to match the spinner height, so the button lines up with the search bar.
		btnClear.setHeight(spinner.getLayoutParams().height);
		editKeyword = (AutoCompleteTextView) mRootView.findViewById(R.id.editKeyword);				
		mAdapter = new MyCustomArrayAdapter(getActivity(), R.layout.spinner_item_white);
		editKeyword.setAdapter(mAdapter);
		// Suggestions appear as soon as one character is typed.
		editKeyword.setThreshold(1);
		editKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean arg1) {
				// Selecting all text on focus lets the user type a new keyword over the old one.
				if (v.hasFocus()) {
					((EditText) v).selectAll();
				}
			}
		});
		editKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // TYPE_NULL is 0, the same action id passed when Enter comes from a hardware
		        // keyboard, so both Enter and the IME search key start a search.
		        // A hardware Enter comes again on key up; the key down has searched already.
		        if (actionId == EditorInfo.TYPE_NULL && event != null && event.getAction() == KeyEvent.ACTION_UP) {
		        	handled = true;
		        } else if (actionId == EditorInfo.IME_ACTION_SEARCH
		        		|| actionId == EditorInfo.TYPE_NULL) {
		        	// The soft keyboard is hidden before the search, so it does not cover the
		        	// results.
		        	InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		            checkSearchInput();
		            handled = true;
		        }
		        return handled;
		    }
		});
		editKeyword.addTextChangedListener(new TextWatcher() { 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 

			public void afterTextChanged(Editable s) { 
				// The clear button is shown only while the box holds text.
				if (s.length()==0) {
					btnClear.setVisibility(View.GONE);
				} else {
					btnClear.setVisibility(View.VISIBLE);
				}
			} 
			});  
		// Starts at position 0. With the listener set above, this goes through the keyword branch
		// and enables the box.
		spinner.setSelection(0);		
		if(mPhotoStationAPI == null){
			mPhotoStationAPI = CommonResource.getPhotoStationAPI();
		}
		createFileSelectDlg(false, "", true);  
    }

	private class ClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A tap on an empty box only shows a toast, because there is nothing to clear.
			if (v == btnClear) {
				String keyWord = editKeyword.getText().toString();
				if (Utils.isStringEmpty(keyWord)) {
					Toast.makeText(mActivity, getString(R.string.msgNoInput),
							Toast.LENGTH_SHORT).show();
				} else {				    
					editKeyword.setText("");
				}
			} else if (v == editKeyword) {				
				DebugLog.log("===get input===");
			}
		}
	}
	
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the global search state on leaving, so the next search screen does not start with
        // this one's keyword or action mode.
        Constants.IN_ACTION_MODE = 0;
        Constants.ACTION_SEARCH_KEYWORD = "";
        Constants.SEARCH_KEYWORD = "";
        // Drops pending handler messages, so none of them runs against a detached fragment.
        handlerDynamicUIComponetContorller.removeCallbacksAndMessages(null);
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Records the orientation globally and recomputes the grid column count for it; other
		// orientations change nothing.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
			Utils.updateGridNumber(true);
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
			Utils.updateGridNumber(false);
		}
	}
	
	@Override
	public void setFragmentWidth(int width){
		// Passes the width on to the current result fragment, if one is shown.
		if(mMainContent!=null){
			((BaseFragment)mMainContent).setFragmentWidth(width);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {	
	}
	
    /** Swaps fragments in the search content view */
    public void switchContent(Fragment fragment, boolean busyCursor) {
		// A null fragment is ignored. This happens when displayMode or menuType matches no branch
		// in the callers.
		if (fragment != null) {
			// Only a timeline result shows the date filter.
			if(fragment instanceof TimelineViewFragment){
				CommonResource.shouldDateFilterVisible = true;
			}else{
				CommonResource.shouldDateFilterVisible = false;
			}
			DebugLog.log("ConditionSearch Fragment, current content is " + mMainContent);
			// The first result is added to the back stack under the child tag.
			if (mMainContent == null) {               
                    getFragmentManager().beginTransaction().replace(R.id.search_content_frame, fragment, SEARCH_CHILD_FRAGMENT_TAG).addToBackStack(SEARCH_CHILD_FRAGMENT_TAG).commit();
			} else {
			    // A later result first pops the previous entry at once, so Back leaves the search
			    // instead of stepping through old results.
			    getFragmentManager().popBackStackImmediate();
                getFragmentManager().beginTransaction().replace(R.id.search_content_frame, fragment, SEARCH_CHILD_FRAGMENT_TAG).addToBackStack(SEARCH_CHILD_FRAGMENT_TAG).commit();
			}
        	mMainContent = fragment;
        }
    }
    
    /**
     * True once any result has been switched in and not removed since.
     */
    public boolean isContentFragmentAttached(){    	
    	return (mMainContent != null);
    }
    
    public void removeSearchContent(){
		// Clearing mMainContent makes the next switchContent add the result as a first result
		// again, without popping.
		if (getFragmentManager() != null && mMainContent != null) {
			getFragmentManager().beginTransaction().remove(mMainContent).commit();
			mMainContent = null;
		}    	
    }
    
    /**
     * Rebuilds the current result in the new display mode, using the same lastSearch.
     */
    public void setSearchContentViewStyle(int currentDisplayMode){
		displayMode = currentDisplayMode;
		checkFragmentStatus();
    }
    
	public void checkFragmentStatus_forAlbum(){
		Fragment newContent = null;
		// Unlike checkFragmentStatus, passes no search string, and hands albumProtection to the
		// timeline instead of 0.
		if (displayMode == 2) {
		    newContent = new TimelineViewFragment(albumId, albumName, nameId, albumProtection, "", fileType);
		} else if (displayMode == 0 || displayMode == 1) {
		    mGridListViewContent = new GridListFragment(displayMode, fileType ,menuType, albumId, albumName, nameId,"", 0, "");
		    newContent = mGridListViewContent;
		}
		switchContent(newContent, true);			
    }    

	public void checkFragmentStatus(){
		Fragment newContent = null;
		// Rebuilds the result from lastSearch without changing it. Display mode 3 builds nothing
		// here, so the shown result stays as it was.
		if (displayMode == 2) {
		    newContent = new TimelineViewFragment(albumId, albumName, nameId, 0, "", fileType);
		    ((TimelineViewFragment)newContent).setSearchAction(lastSearch);
		} else if (displayMode == 0 || displayMode == 1) {
		    mGridListViewContent = new GridListFragment(displayMode, fileType, menuType, albumId, albumName, nameId, lastSearch, albumProtection, "");
		    newContent = mGridListViewContent;
		}
		switchContent(newContent, true);			
    }
	
	private void doSearchColorLabel(){
		// Any earlier dialog is dismissed first, so only one color label dialog is open at a time.
		if (mSearchColorLabelDialog!=null) {
			mSearchColorLabelDialog.dismiss();
			mSearchColorLabelDialog = null;
		}       		
		LayoutInflater factory = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View customDialogView = factory.inflate(R.layout.colorlabel_edit_dialog,null);          
		mSearchColorLabelDialog = new Dialog(mActivity);        
		mSearchColorLabelDialog.setContentView(customDialogView);
		mSearchColorLabelDialog.setTitle(R.string.edit_photo_colorlabel);  
		mSearchColorLabelDialog.setCancelable(true);           
		final RadioButton colorBtn0 = (RadioButton)mSearchColorLabelDialog.findViewById(R.id.radio_btn0);  
		final RadioButton colorBtn1 = (RadioButton)mSearchColorLabelDialog.findViewById(R.id.radio_btn1);  
		final RadioButton colorBtn2 = (RadioButton)mSearchColorLabelDialog.findViewById(R.id.radio_btn2);    
		final RadioButton colorBtn3 = (RadioButton)mSearchColorLabelDialog.findViewById(R.id.radio_btn3);   
		final RadioButton colorBtn4 = (RadioButton)mSearchColorLabelDialog.findViewById(R.id.radio_btn4);   
		final RadioButton colorBtn5 = (RadioButton)mSearchColorLabelDialog.findViewById(R.id.radio_btn5);   
		final RadioButton colorBtn6 = (RadioButton)mSearchColorLabelDialog.findViewById(R.id.radio_btn6);
		// Restores the last chosen label; a value outside 0 to 6 falls back to button 0.
		switch(colorSelect){
			case 0:
				colorBtn0.setChecked(true);
				colorSelect = 0;
				break;
			case 1:
				colorBtn1.setChecked(true);
				colorSelect = 1;
				break;
			case 2:
				colorBtn2.setChecked(true);
				colorSelect = 2;
				break;
			case 3:
				colorBtn3.setChecked(true);
				colorSelect = 3;
				break;
			case 4:
				colorBtn4.setChecked(true);
				colorSelect = 4;
				break;
			case 5:
				colorBtn5.setChecked(true);
				colorSelect = 5;
				break;
			case 6:
				colorBtn6.setChecked(true);
				colorSelect = 6;
				break;
			default:
				colorBtn0.setChecked(true);
				colorSelect = 0;
				break;						
		}
		// Each button unchecks the other six itself, so exactly one stays checked and colorSelect
		// matches it.
		colorBtn0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
            	colorSelect = 0;
				colorBtn1.setChecked(false);  
				colorBtn2.setChecked(false);  
				colorBtn3.setChecked(false);  
				colorBtn4.setChecked(false);  
				colorBtn5.setChecked(false);  
				colorBtn6.setChecked(false);  
            }
		}); 			
		colorBtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				colorSelect = 1;
				colorBtn0.setChecked(false);
				colorBtn2.setChecked(false);
				colorBtn3.setChecked(false);
				colorBtn4.setChecked(false);
				colorBtn5.setChecked(false);
				colorBtn6.setChecked(false);			
			}
		});
		colorBtn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				colorSelect = 2;
				colorBtn0.setChecked(false);
				colorBtn1.setChecked(false);
				colorBtn3.setChecked(false);
				colorBtn4.setChecked(false);
				colorBtn5.setChecked(false);
				colorBtn6.setChecked(false);			
			}
		});
		colorBtn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				colorSelect = 3;
				colorBtn0.setChecked(false);
				colorBtn1.setChecked(false);
				colorBtn2.setChecked(false);
				colorBtn4.setChecked(false);
				colorBtn5.setChecked(false);
				colorBtn6.setChecked(false);			
			}
		});	
		colorBtn4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				colorSelect = 4;
				colorBtn0.setChecked(false);
				colorBtn1.setChecked(false);
				colorBtn2.setChecked(false);
				colorBtn3.setChecked(false);
				colorBtn5.setChecked(false);
				colorBtn6.setChecked(false);			
			}
		});	
		colorBtn5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				colorSelect = 5;
				colorBtn0.setChecked(false);
				colorBtn1.setChecked(false);
				colorBtn2.setChecked(false);
				colorBtn3.setChecked(false);
				colorBtn4.setChecked(false);
				colorBtn6.setChecked(false);			
			}
		});					
		colorBtn6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				colorSelect = 6;
				colorBtn0.setChecked(false);
				colorBtn1.setChecked(false);
				colorBtn2.setChecked(false);
				colorBtn3.setChecked(false);
				colorBtn4.setChecked(false);
				colorBtn5.setChecked(false);			
			}
		});	
		Button btnOk = (Button)mSearchColorLabelDialog.findViewById(R.id.btn_OK);
		btnOk.setText(R.string.label04);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchColorLabelDialog.dismiss();
				// The label index becomes the keyword. For example, index 3 at spinner position 4
				// gives lastSearch "&l=3".
				doSearch(String.valueOf(colorSelect));
			}
		});
		Button btnCancel = (Button)mSearchColorLabelDialog.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchColorLabelDialog.dismiss();
			}
		});
		mSearchColorLabelDialog.show();			
	}	
	
	private void doSearchDate() {
		// Both headers start showing today's date in the yyyy-MM-dd form until the user edits a
		// picker.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");            
		String currentDateandTime = sdf.format(new Date());
		if (mSearchDateDialog!=null) {
			mSearchDateDialog.dismiss();
			mSearchDateDialog = null;
		}              
		LayoutInflater inflater1 = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View customDialogView1 = inflater1.inflate(R.layout.date_search_dialog, null);          

		mSearchDateDialog = new Dialog(mActivity);        
		mSearchDateDialog.setContentView(customDialogView1);
		mSearchDateDialog.setTitle(R.string.search_photo_date);
		mSearchDateDialog.setCancelable(true);
		mDatePickerFrom = (DatePicker)mSearchDateDialog.findViewById(R.id.datePicker_from);
		mDatePickerTo = (DatePicker)mSearchDateDialog.findViewById(R.id.datePicker_to);
		mTxtDateFromHeader = (TextView)mSearchDateDialog.findViewById(R.id.date_from_info);
		mTxtDateToHeader = (TextView)mSearchDateDialog.findViewById(R.id.date_to_info);
		mTxtDateFromHeader.setText(currentDateandTime);  
		mTxtDateToHeader.setText(currentDateandTime);
		mDateFromHeader = (RelativeLayout)mSearchDateDialog.findViewById(R.id.date_from_header);            
		mDateToHeader = (RelativeLayout)mSearchDateDialog.findViewById(R.id.date_to_header);
		mDateFromHeader.setOnClickListener(new View.OnClickListener(){          
			@Override
			public void onClick(View v){ 
				// Tapping a header shows or hides its picker.
				if (mDatePickerFrom.isShown()) {
					mDatePickerFrom.setVisibility(View.GONE);  
				} else {
					mDatePickerFrom.setVisibility(View.VISIBLE);
				}
			}            
		});  
		mDateToHeader.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){ 
				if (mDatePickerTo.isShown()) {
					mDatePickerTo.setVisibility(View.GONE);  
				} else {
					mDatePickerTo.setVisibility(View.VISIBLE);
				}            
			}            
		}); 

		Button btnOk = (Button)mSearchDateDialog.findViewById(R.id.btn_OK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {                    
				mSearchDateDialog.dismiss();            
				String year = String.valueOf(mDatePickerFrom.getYear());
				// DatePicker months count from 0, hence the +1. Month index 2 becomes "03" after
				// padding.
				String month = coverDate(mDatePickerFrom.getMonth() + 1);
				String day = coverDate(mDatePickerFrom.getDayOfMonth());
				String newFromDate = year + "/" + month + "/" + day;
				year = String.valueOf(mDatePickerTo.getYear());
				month = coverDate(mDatePickerTo.getMonth() + 1);
				day = coverDate(mDatePickerTo.getDayOfMonth());
				String newToDate = year + "/" + month + "/" + day;
				// Gives "from - to" with each date written yyyy/MM/dd. doSearch then URL-encodes
				// it, so "/" becomes "%2F" and each space becomes "%20".
				String searchDate = newFromDate + " - " + newToDate;
				doSearch(searchDate);
			}
		});
		Button btnCancel = (Button)mSearchDateDialog.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchDateDialog.dismiss();
			}
		});
		mSearchDateDialog.show();
	}
	
	private void doSearchRating(){
		if (mSearchRatingDialog!=null) {	
			mSearchRatingDialog.dismiss();	    
			mSearchRatingDialog = null;
		}
		LayoutInflater inflater1 = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View customDialogView1 = inflater1.inflate(R.layout.ratingbar_edit_dialog, null);          
		mSearchRatingDialog = new Dialog(mActivity);        
		mSearchRatingDialog.setContentView(customDialogView1);
		mSearchRatingDialog.setTitle(R.string.edit_photo_rating);  
		mSearchRatingDialog.setCancelable(true);
		mRatingBar = (RatingBar)mSearchRatingDialog.findViewById(R.id.dialog_ratingbar);
		// The stored rating is converted to stars to preset the bar.
		float ratingFloat = Float.parseFloat(CommonResource.convertRatingToStar(ratingSelect));
		LayerDrawable stars = (LayerDrawable) mRatingBar.getProgressDrawable();
		// Tints layer 2 of the rating bar's layered drawable with an opaque ARGB color.
		stars.getDrawable(2).setColorFilter(0xffffff00, PorterDuff.Mode.SRC_ATOP);      
		mRatingBar.setRating(ratingFloat);
		Button btnOk = (Button)mSearchRatingDialog.findViewById(R.id.btn_OK);
		btnOk.setText(R.string.label04);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchRatingDialog.dismiss();	    		
				// Fractional stars are cut off by the int cast, for example 3.5 becomes 3. The
				// result is converted back to the server form and kept, so the next dialog opens
				// at it.
				int ratingValue = (int)mRatingBar.getRating();	    		
				ratingSelect = CommonResource.convertStarToRating(String.valueOf(ratingValue));
				doSearch(ratingSelect);	
			}
		});			
		Button btnCancel = (Button)mSearchRatingDialog.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchRatingDialog.dismiss();
			}
		});	    
		mSearchRatingDialog.show();	
	}

	private void doSearch(String keyWord) {
		// Stored before any checks, so the view mode dialog can repeat the search with the same
		// keyword.
		Constants.SEARCH_KEYWORD = keyWord;
		getString(R.string.dialogLoading);
		mCommandResultController.reset();
		try {
			// The spinner position picks the query parameter added to lastSearch.
			int selectItem = spinner.getSelectedItemPosition();
			String urlString = "";
			switch (selectItem) {
				case 0:
					if (!isAlbumList) {
						// With an empty box, lastSearch is kept unless the last search also used
						// this position. This way a repeat from the view mode dialog keeps the
						// earlier query. Example: "red car" is encoded by URLEncoder as "red+car",
						// replaceBlank makes it "red%20car", and the result is "&mt=red%20car".
						if (!editKeyword.getText().toString().equals("") || lastSelect == 0) {
							urlString = replaceBlank(URLEncoder.encode(keyWord, "UTF-8"));
							lastSearch = "&mt=" + urlString;
							lastSelect = 0;
						}
					}else{
						// Album lists take the keyword as typed, with no encoding and no parameter
						// name.
						lastSearch = keyWord;
						lastSelect = 0;
					}
					break;
				case 1:    //date 
					urlString = replaceBlank(URLEncoder.encode(keyWord, "UTF-8"));
					lastSearch = "&r=" + urlString;
					lastSelect = 1;
					break;
				case 2:
					if (!editKeyword.getText().toString().equals("") || lastSelect == 2) {
						urlString = replaceBlank(URLEncoder.encode(keyWord, "UTF-8"));
						lastSearch = "&k=" + urlString;
						lastSelect = 2;
					}
					break;
				case 3:   // rating        
					// Rating and color label values go in unencoded, and the box is emptied,
					// because these positions disable it.
					lastSearch = "&m=" + keyWord;
					editKeyword.setText("");
					lastSelect = 3;
					break;
				case 4:
					lastSearch = "&l=" + keyWord;
					editKeyword.setText("");
					lastSelect = 4;
					break;
				case 5:
					// The brand is URL encoded with spaces rewritten, like positions 0 to 2.
					urlString = replaceBlank(URLEncoder.encode(keyWord, "UTF-8"));
					lastSearch = "&maker=" + urlString;
					lastSelect = 5;					
					break;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}   
		// Published globally so that other screens can see the active search query.
		Constants.ACTION_SEARCH_KEYWORD = lastSearch;
		Fragment newContent = null;
		if (!isAlbumList) {
		    // Display modes 0 to 3 pick the result type. A timeline search also updates the global
		    // album id and name.
		    if (displayMode == 2) {
		        newContent = new TimelineViewFragment(albumId, albumName, nameId, 0, "", fileType);
		        ((TimelineViewFragment)newContent).setSearchAction(lastSearch);
		        Constants.ALBUMID = albumId;
		        Constants.ALBUMNAME = albumName;
		    } else if (displayMode == 0 || displayMode == 1) {
		        mGridListViewContent = new GridListFragment(displayMode, fileType, menuType, albumId, "", nameId, lastSearch, 0, "");
		        newContent = mGridListViewContent;			
		    } else if(displayMode == 3) {
		    	newContent = new FolderViewFragment(menuType, lastSearch);
		    }
		} else{
			// For album lists, menu type 4 or 5 decides the flag passed to AlbumListFragment. Any
			// other menu type builds nothing, so the shown result stays.
			if (menuType == 4) {
				newContent = new AlbumListFragment(false);
				((AlbumListFragment)newContent).setKeyword(lastSearch);
			} else if (menuType == 5) {
				newContent = new AlbumListFragment(true);
				((AlbumListFragment)newContent).setKeyword(lastSearch);
			} 
		}
		switchContent(newContent, true);
	}
	
	private boolean checkSearchInput() {		
		String keyWord = editKeyword.getText().toString();
		// An empty box only shows a toast on the UI thread and returns false without searching.
		if (Utils.isStringEmpty(keyWord)) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity, getString(R.string.msgNoInput),
							Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		}
		doSearch(keyWord);
		return true;
	}	

	private void clearEditKeyword() {
		// Only sets the text when there is some, so the text watcher is not triggered for nothing.
		if (editKeyword.getText().length() > 0) {
			editKeyword.setText("");
		}
	}    

    public static String replaceBlank(String str) {
        // URLEncoder writes spaces as "+" and a literal plus as "%2B", so each "+" left here is a
        // space. For example, "a+b" becomes "a%20b".
        if (str.contains("+")) {
            return str.replace("+", "%20");
        }
        return str;
    }
    
	public String coverDate(int date) {
		String retData = String.valueOf(date);
		// Pads to two digits: 7 gives "07", 12 stays "12".
		if (date < 10) {
			retData = "0" + date;
		}
		return retData;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		return super.onOptionsItemSelected(item);
	}
	
	public void createViewModeDialog(){
		LayoutInflater inflaterForAlbumTitle = LayoutInflater.from(getActivity());	
		View layout = inflaterForAlbumTitle.inflate(R.layout.widget_view_mode, null);
		ViewModeAdapter adapter = new ViewModeAdapter(getActivity(), false);
		ListView viewModeList = (ListView)layout.findViewById(R.id.listItem);		
        viewModeList.setAdapter(adapter);	
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.view_mode_menu);
		dialog.setView(layout);
		final AlertDialog mAlertDialog = dialog.create();
		mAlertDialog.setCanceledOnTouchOutside(true);
		mAlertDialog.show();		
		viewModeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// List rows map to display modes: 0 to 2 (timeline), 1 to 0, 2 to 1, and 3 to 3
				// (folder view). Any other row keeps the current mode.
				if(position == 0){
    				displayMode = 2;
    			}else if(position == 1){
    				displayMode = 0;
    			}else if(position == 2){
    				displayMode = 1;
    			}else if(position == 3){
    				displayMode = 3;
    			}
				// Both global display mode settings take the choice, so it also applies elsewhere.
				Constants.NO_FOLFERVIREW_DISPLAY_MODE = displayMode;
				Constants.HAS_FOLFERVIREW_DISPLAY_MODE = displayMode;
				// Album lists only rebuild the result in the new mode. Other lists repeat the last
				// search, at the current spinner position, so the new result type is built.
				if(isAlbumList){
					checkFragmentStatus();
				}else{
					doSearch(Constants.SEARCH_KEYWORD);
				}
				mAlertDialog.dismiss();                				
			}
		});
	}
	
	/**
	 * Fetches camera brand names on a background thread and interrupts any earlier fetch thread.
	 * Only the latest run replaces the contents of the suggestion adapter.
	 */
	public void getCameraBrandList(){
		if(mThread!=null){
			mThread.interrupt();
		}
		mThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The thread keeps a reference to itself, so the posted block can check whether a
				// newer fetch has started since.
				final Thread self = Thread.currentThread();
				QtsHttpCancelController mCancelController = new QtsHttpCancelController();
				final ArrayList<String> CameraBrandList = new ArrayList<String>();
				// Runs off the UI thread, because the brand request blocks until the server
				// answers.
				mPhotoStationAPI.getCameraBrand(CameraBrandList,mCancelController);
				 // The adapter is changed on the main looper, because it backs a view.
				 Handler handler = new Handler(Looper.getMainLooper());
		            handler.post(new Runnable() {
		                @Override
		                public void run() {
		                	// Drops results of a fetch that a later call has replaced.
		                	// Interrupting a thread does not by itself stop it, so older fetches
		                	// can still finish.
		                	if (self != mThread) {
		                		return;
		                	}
		                	mAdapter.clear();
		                	mAdapter.addAll(CameraBrandList);
		    				mAdapter.notifyDataSetChanged();

		                }
		            });
			}
		});				
		mThread.start();
	}
	
}
