/*
 * Base class for the photo screens of MainPhotosActivity, holding the behaviour they share: action
 * bar file-type navigation, a sort dialog, per-item popup menus, write-permission checks and
 * embedded progress views. onCreate casts the host to MainPhotosActivity and opens the
 * preferences, and onActivityCreated then reads the arguments and the download service, so the
 * host must be that activity. Sort choices are written both to shared preferences and to
 * Constants.SYSTEMSETTING_INFO, and the file type is kept in Constants.DISPLAY_FILETYPE, so all
 * fragments share them. The "share now" path downloads the chosen photos on a background thread
 * with DownloadImage. That thread reports progress to handlerLoading, and once every file is local
 * handlerShareIntent opens a system share chooser.
 */
package com.zendavel.qphoto.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.qtshttpapi.loginmanager.Session;
import com.zendavel.common.qtshttpapi.loginmanager.SessionManager;
import com.zendavel.common.qtshttpapi.photostation.XMLAlbumItem;
import com.zendavel.common.structobject.MediaEntry;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.photo.CopytoAlbumActivity;
import com.zendavel.qphoto.photo.MainPhotosActivity;
import com.zendavel.qphoto.photoplay.PhotoMapFragmentActivity;
import com.zendavel.qphoto.service.DownloadService;
import com.zendavel.qphoto.sharelink.ShareLinkSettingEx;
import com.zendavel.qphoto.transferstatus.DownloadCenter;
import com.zendavel.qphoto.uicomponent.DateFilterChoice;
import com.zendavel.qphoto.uicomponent.ItemGridAdapter;
import com.zendavel.qphoto.uicomponent.MySpinnerAdapter;
import com.zendavel.qphoto.uicomponent.OnFileTypeListener;
import com.zendavel.qphoto.uicomponent.OnSortItemListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BaseFragment extends Fragment
{
	/**
	 * Action-mode event codes, numbered 0 to 5, for subclasses and callers to share.
	 */
	public static final int ACTION_MODE_COUNTER = 0;

	public static final int ACTION_MODE_COUNTER_ADD = 1;

	public static final int ACTION_MODE_COUNTER_SUBTRACT = 2;

	public static final int ACTION_MODE_SELECT_ONE = 3;

	public static final int ACTION_MODE_SELECT_ALL = 4;

	public static final int ACTION_MODE_EXIT = 5;

	/**
	 * Sort keys 1 to 9; sort_by_array holds keys 1 to 8 in the order of the dialog list, so list
	 * index i maps to key i + 1 (index 2, "dbtime", gives SORT_BY_DBTIME = 3).
	 */
	public static final int SORT_BY_NAME = 1;

	public static final int SORT_BY_MIME = 2;

	public static final int SORT_BY_DBTIME = 3;

	public static final int SORT_BY_MODIFY = 4;

	public static final int SORT_BY_TIME = 5;

	public static final int SORT_BY_FILESIZE = 6;

	public static final int SORT_BY_COLOR = 7;

	public static final int SORT_BY_RATING = 8;
	
	public static final int SORT_BY_RANDOM = 9;

	/**
	 * Direction codes; sort_direction_array[code - 1] gives the code back, so 2 maps to
	 * SORT_DIRECTION_DESC.
	 */
	public static final int SORT_DIRECTION_ASC = 1;

	public static final int SORT_DIRECTION_DESC = 2;

	/**
	 * Static, so shared by every instance; holds the list row picked while the sort dialog is
	 * open, and it is copied into mSelectedSortIndex only when a direction button is pressed.
	 */
	public static int mSelectedSortIndexTemp = 0;

	/**
	 * Index 0 to 7 into R.array.sort_items, persisted under "sort_by" by updateSortBy.
	 */
	public static int mSelectedSortIndex = 0;

	/**
	 * 0 means ascending and 1 descending; persisted under "sort_order" by updateSortDriection.
	 */
	public static int mSelectSortDirectionIndex = 0;

	protected int mActivityType;

	/**
	 * Opened in onCreate on the private "qphoto_preferences" file and used for the sort keys.
	 */
	protected SharedPreferences mSharedPreferences;

	private String[] qualityChoices;

	private Server videoServer;

	/**
	 * Set in onCreate from the host activity; mActivity points to the same object through its
	 * BaseActivity type.
	 */
	protected MainPhotosActivity mMainPhotoActivity = null;

	protected BaseActivity mActivity = null;

	protected View mRootView;

	protected RelativeLayout nofileLayoutAll = null;

	protected TextView numberofFiles = null;

	private OnSortItemListener mSortItemListener = null;

	private OnFileTypeListener mFileTypeListener = null;

	public final int sort_by_array[] =
	{
			SORT_BY_NAME, SORT_BY_MIME, SORT_BY_DBTIME, SORT_BY_MODIFY, SORT_BY_TIME, SORT_BY_FILESIZE, SORT_BY_COLOR, SORT_BY_RATING
	};

	/**
	 * Message codes for the Handler given to PrepareDownloadList: PROGRESS_DIALOG_DISMISS closes
	 * the dialog and positive values are the 1-based index of the item being queued.
	 */
	public final static int PROGRESS_DIALOG_DISMISS = -2;

	public final static int PROGRESS_DIALOG_SHOW = -1;

	public final static int PROGRESS_DIALOG_UPDATE = 3;

	public final int sort_direction_array[] =
	{
			SORT_DIRECTION_ASC, SORT_DIRECTION_DESC
	};

	public final static int OPERATION_UPLOAD = 0x01;

	public final static int OPERATION_DELETE = 0x02;

	public final static int PLAY_NOW = 0x01;

	public final static int PLAY_WITH_OTHER = 0x02;

	protected PopupMenu mPopupMenu;

	protected MediaEntry mCurrentMenuItem;

	protected XMLAlbumItem mCurrentAlbumMenuItem; // for album list

	protected String[] mSortTitleList = null;

	protected ArrayList<MediaEntry> mSelectedList = new ArrayList<MediaEntry>();

	protected PopupMenu.OnMenuItemClickListener mPopupMenuItemClickListener = null;

	private boolean mIsFromAlbumListAction = false;

	protected MyPhotoMenuItemClickListener mMyPhotoMenuItemClickListener = null;

	/**
	 * Tied to cancelController in onCreate; DownloadImage resets and reuses it for each session it
	 * acquires.
	 */
	public CommandResultController mCommandResultController = new CommandResultController();

	public QtsHttpCancelController cancelController = new QtsHttpCancelController();

	public DownloadService mDownloadService = null;

	/**
	 * The current share-now task; set by addToSharingNow, read by handlerLoading and sendMultiple,
	 * and flagged to stop in onDetach.
	 */
	private DownloadImage downloadImg = null;

	private Session mSession = null;

	public Server mCurrentServer = null;

	/**
	 * Created on message -1 to handlerLoading and set back to null on -2.
	 */
	private ProgressDialog loadingDialog = null;

	/**
	 * The container passed to onCreateView; handlerDynamicUIComponetContorller adds progress views
	 * to it and removes them from it.
	 */
	protected ViewGroup mRootViewGroup;

	protected boolean hasTimelineMode = false;

	protected boolean isInGridMode = false;

	public int mSelectItemCount = 0;

	public final int NORMAL_MODE = 0;

	public final int SELECT_MODE = 1;

	public int mMode = NORMAL_MODE;

	public static enum SelectAllMode
	{
		NOT_SELECT_ALL, SELECT_ALL
	};

	protected SelectAllMode selectAllMode = SelectAllMode.NOT_SELECT_ALL;

	private String urlVideo = "";

	private int modeVideo = PLAY_WITH_OTHER;

	/**
	 * Thread running downloadImg; it is interrupted and replaced when a new share starts or when
	 * the loading dialog is cancelled.
	 */
	private Thread mShareThread = null;

	private MediaEntry mSelectVideo = null;

	private LinkedHashMap<String, String> mQualityURLHashMap = null;

	/**
	 * Kept between calls, so each createSortingDialog run configures the same builder again before
	 * creating a new dialog.
	 */
	private AlertDialog.Builder mBuilder = null;

	private AlertDialog mSortAlertDialog = null;

	/**
	 * Records the activity type given by the caller in mActivityType.
	 */
	public void BaseFragment(int activityType)
	{
		mActivityType = activityType;
	}

	protected View progressLayoutViewCenter = null;

	protected View progressLayoutViewBottom = null;

	protected int CalcWidth = 130;

	/**
	 * Zero means no width has been set, and calcGridViewColumnWidth(int) then returns its 130
	 * default.
	 */
	protected int mFragmentWidth = 0;

	/**
	 * The cast below throws ClassCastException unless the host is a MainPhotosActivity, and
	 * switchOptionMenuStatus(false) then hides the option menu items until a subclass shows them.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mMainPhotoActivity = (MainPhotosActivity) getActivity();
		mActivity = mMainPhotoActivity;
		mSharedPreferences = mActivity.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
		// Binds the cancel controller to the shared result controller before any request uses
		// them.
		cancelController.setObject(mCommandResultController);
		switchOptionMenuStatus(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Keeps the parent container, not the returned view, as the place where the progress views
		// get attached.
		mRootViewGroup = container;
		// Without this the fragment gets no onPrepareOptionsMenu calls, so hideMenuItems would not
		// run.
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Arguments are optional; "server" replaces mCurrentServer only when present, and the
		// album-list flag defaults to false.
		if (getArguments() != null){
			if( getArguments().getParcelable("server") != null)
				mCurrentServer = (Server) getArguments().getParcelable("server");
			mIsFromAlbumListAction = getArguments().getBoolean("fromAlbumListAction", false);
		}

		if( mActivity != null){
			mSortTitleList = mActivity.getResources().getStringArray(R.array.sort_items);
			
			// The service may not exist yet, so it is started and read again; the second read can
			// still return null, which PrepareDownloadList checks before queuing.
			mDownloadService = CommonResource.getDownloadService();
			if (mDownloadService == null)
			{
				DebugLog.log("DownloadService is null, startDownloadService!");
				CommonResource.startDownloadService(mActivity);
				mDownloadService = CommonResource.getDownloadService();
				DebugLog.log("DownloadService is still null after CommonResource.startDownloadService(mActivity)");
			}
		}
	}

	@Override
	public void onResume()
	{
		DebugLog.log("[Qphoto]---BaseFragment onResume()");
		// Clears the popup target so a menu item from before the pause is not reused.
		mCurrentMenuItem = null;
		// Only a top-level fragment registers itself as the main content; a fragment nested in
		// another fragment does not.
		if (getActivity() instanceof MainPhotosActivity && getParentFragment() == null)
		{
			((MainPhotosActivity) getActivity()).setMainContentFragment(this);
		}
		super.onResume();
	}

	@Override
	public void onDetach()
	{
		// Removes every pending message from the three handlers so no warning, share chooser or
		// loading dialog appears after detach, then cancels open requests and flags the download
		// task to stop before its next item.
		super.onDetach();
		mCurrentMenuItem = null;
		mCurrentAlbumMenuItem = null;
		handlerWarning.removeCallbacksAndMessages(null);
		handlerShareIntent.removeCallbacksAndMessages(null);
		handlerLoading.removeCallbacksAndMessages(null);
		if (cancelController != null && !cancelController.isCancelled())
			cancelController.setCancel();
		if (downloadImg != null)
			downloadImg.setWantCancel(true);
		mCurrentFileTypeSpinnerAdapter = null;
	}

	/**
	 * Column width is the view width divided by the column count, minus 4: 1080 px over 4 columns
	 * gives 266. It falls back to 130 when the view is null or columnNum is not positive; the log
	 * line reads mRootView, so that must be set first.
	 */
	protected int calcGridViewColumnWidth(View CurrentView, int columnNum)
	{
		int calcWidth = 130;
		if (CurrentView != null && columnNum > 0)
		{
			calcWidth = (CurrentView.getWidth() / columnNum) - 4;
		}

		DebugLog.log("calcGridViewColumnWidth :" + calcWidth + "  mRootView.getWidth():" + mRootView.getWidth() + "  mRootView.getHeight():"
				+ mRootView.getHeight());
		return calcWidth;
	}

	/**
	 * Same formula on a given length: 720 over 3 columns gives 236, and a non-positive length or
	 * count gives 130.
	 */
	protected int calcGridViewColumnWidth(int fixedLength, int columnNum)
	{
		int calcWidth = 130;
		if (fixedLength > 0 && columnNum > 0)
		{
			calcWidth = (fixedLength / columnNum) - 4;
		}

		DebugLog.log("calcGridViewColumnWidth :" + calcWidth);
		return calcWidth;
	}
	/**
	 * Uses the width from setFragmentWidth; columnNum must be positive once a width is set, since
	 * a zero count would throw ArithmeticException.
	 */
	protected int calcGridViewColumnWidth(int columnNum)
	{
		int calcWidth = 130;
		if (mFragmentWidth != 0)
		{
			calcWidth = mFragmentWidth / columnNum - 4;
		}
		return calcWidth;
	}
	public void setFragmentWidth(int fraWidth)
	{
		mFragmentWidth = fraWidth;
	}

	public void setSortItemListener(OnSortItemListener listener)
	{
		mSortItemListener = listener;
	}

	public void setFileTypeListener(OnFileTypeListener listener)
	{
		mFileTypeListener = listener;
	}

	public void setPopupMenuItemListener(PopupMenu.OnMenuItemClickListener listener)
	{
		mPopupMenuItemClickListener = listener;
	}

	/**
	 * Adapter callback that sends the tapped view and item on to createPopupMenuForPhotoItem.
	 */
	public class MyPhotoMenuItemClickListener implements ItemGridAdapter.OnPhotoMenuItemClickListener
	{

		@Override
		public void onItemClick(View view, Object obj)
		{
			createPopupMenuForPhotoItem(view, obj);
		}
	}

	/**
	 * Shows or hides the action bar custom view, which is the date filter installed by
	 * showDateFilterModeListener.
	 */
	public void showDateFilterMode(boolean isShow)
	{
		ActionBar bar = mActivity.getSupportActionBar();
		if (!isShow)
		{
			bar.setDisplayShowCustomEnabled(false);
		}
		else
		{
			bar.setDisplayShowCustomEnabled(true);
		}
	}

	/**
	 * Inflates the filter layout with no parent, makes it the action bar custom view and routes
	 * its clicks to the listener; showDateFilterMode or hideMenuItems decide whether it is
	 * visible.
	 */
	public void showDateFilterModeListener(DateFilterChoice.DatePopupWindowClickListener listener)
	{
		RelativeLayout mFilterModuleRelative = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.date_filter_option_custom, null);
		ActionBar bar = mActivity.getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(true);
		bar.setCustomView(mFilterModuleRelative);
		if (mFilterModuleRelative != null)
		{
			mFilterModuleRelative.setOnClickListener(listener);
		}
	}

	/**
	 * Set only for the plain adapter in createFileSelectDlg; onConfigurationChanged installs it
	 * again, and onDetach clears it.
	 */
	protected ArrayAdapter<String> mCurrentFileTypeSpinnerAdapter = null;

	protected ArrayAdapter<String> mCustomFileTypeAdpater = null;
	
	protected ArrayAdapter<String> mLandScapeFileTypeAdapter = null;

	/**
	 * After a rotation this attaches the list navigation again and selects the row matching
	 * DISPLAY_FILETYPE; for 0 nothing is selected again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (mCurrentFileTypeSpinnerAdapter != null)
		{
			mActivity.getSupportActionBar().setListNavigationCallbacks(mCurrentFileTypeSpinnerAdapter, mNavigationListener);
			if (Constants.DISPLAY_FILETYPE == 1)
				mActivity.getSupportActionBar().setSelectedNavigationItem(1);
			else if (Constants.DISPLAY_FILETYPE == 2)
				mActivity.getSupportActionBar().setSelectedNavigationItem(2);
		}
	}

	/**
	 * Clears the adapter first, so in custom-UI mode it stays null and onConfigurationChanged
	 * skips the reinstall; isShow false returns the bar to standard navigation.
	 */
	public void createFileSelectDlg(boolean isShow, String main, boolean iscustomUI)
	{

		mCurrentFileTypeSpinnerAdapter = null;
		if (mActivity != null)
		{
			ActionBar bar = mActivity.getSupportActionBar();

			if (isShow)
			{
				// Rows 0, 1 and 2 of this array are the values mNavigationListener stores in
				// Constants.DISPLAY_FILETYPE.
				String[] fiillist = getResources().getStringArray(R.array.filetype_arrays);
				if (iscustomUI)
				{
					MySpinnerAdapter adapter = new MySpinnerAdapter(mActivity, R.layout.customspinner_item, fiillist, main);
					bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
					bar.setListNavigationCallbacks(adapter, mNavigationListener);
				}
				else
				{
					mCurrentFileTypeSpinnerAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item_white, fiillist);
					bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
					bar.setListNavigationCallbacks(mCurrentFileTypeSpinnerAdapter, mNavigationListener);
				}
				// If this selection calls mNavigationListener, the position already equals
				// DISPLAY_FILETYPE, so no file-type callback follows.
				if (Constants.DISPLAY_FILETYPE == 1)
					bar.setSelectedNavigationItem(1);
				else if (Constants.DISPLAY_FILETYPE == 2)
					bar.setSelectedNavigationItem(2);
			}
			else
			{
				bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}
		}

	}

	/**
	 * Reports a file type only when it differs from the stored one, and calls the listener before
	 * updating Constants.DISPLAY_FILETYPE, so during the call the global still holds the old type.
	 * Positions above 2 are ignored, and returning false leaves the event unconsumed.
	 */
	ActionBar.OnNavigationListener mNavigationListener = new ActionBar.OnNavigationListener()
	{
		@Override
		public boolean onNavigationItemSelected(int position, long itemId)
		{
			if (position == 0)
			{
				if (Constants.DISPLAY_FILETYPE != 0)
				{
					if (mFileTypeListener != null)
					{
						mFileTypeListener.invokeFileTypeSelect(0);
					}
					Constants.DISPLAY_FILETYPE = 0;
				}
			}
			else if (position == 1)
			{
				if (Constants.DISPLAY_FILETYPE != 1)
				{
					if (mFileTypeListener != null)
					{
						mFileTypeListener.invokeFileTypeSelect(1);
					}
					Constants.DISPLAY_FILETYPE = 1;

				}
			}
			else if (position == 2)
			{
				if (Constants.DISPLAY_FILETYPE != 2)
				{
					if (mFileTypeListener != null)
					{
						mFileTypeListener.invokeFileTypeSelect(2);
					}
					Constants.DISPLAY_FILETYPE = 2;
				}
			}
			return false;
		}
	};

	/**
	 * Maps the saved sort key string to its list row; an unknown key leaves mSelectedSortIndex as
	 * it was. The row is copied to the temp index so list clicks change nothing until a direction
	 * button is pressed.
	 */
	public void createSortingDialog()
	{
		String sortItem = Constants.SYSTEMSETTING_INFO.getSortBy();
		if (mBuilder == null)
		{
			mBuilder = new AlertDialog.Builder(mActivity);
		}

		if (sortItem.equals("name"))
		{
			mSelectedSortIndex = 0;
		}
		else if (sortItem.equals("type"))
		{
			mSelectedSortIndex = 1;
		}
		else if (sortItem.equals("dbtime"))
		{
			mSelectedSortIndex = 2;
		}
		else if (sortItem.equals("modify"))
		{
			mSelectedSortIndex = 3;
		}
		else if (sortItem.equals("time"))
		{
			mSelectedSortIndex = 4;
		}
		else if (sortItem.equals("size"))
		{
			mSelectedSortIndex = 5;
		}
		else if (sortItem.equals("color"))
		{
			mSelectedSortIndex = 6;
		}
		else if (sortItem.equals("rating"))
		{
			mSelectedSortIndex = 7;
		}
		mSelectedSortIndexTemp = mSelectedSortIndex;
		mBuilder.setTitle(R.string.sort_menu);
		// The list, the DESC positive button and the ASC negative button all go to
		// SortOnClickListener, which tells them apart by whichButton.
		mBuilder.setSingleChoiceItems(R.array.sort_items, mSelectedSortIndex, new SortOnClickListener()).setPositiveButton(R.string.desc_string, new SortOnClickListener()).setNegativeButton(R.string.asc_string, new SortOnClickListener());

		mSortAlertDialog = mBuilder.create();
		// Colours the button of the current direction blue when the dialog appears;
		// changeDialogButtonTextColor runs after show() because AlertDialog.getButton returns null
		// until the dialog has been shown.
		mSortAlertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				Button b1 = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				if (b1 != null)
				{
					if (mSelectSortDirectionIndex == 1)
					{
						b1.setTextColor(Color.BLUE);
					}
				}
				Button b2 = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
				if (b2 != null)
				{
					if (mSelectSortDirectionIndex == 0)
					{
						b2.setTextColor(Color.BLUE);
					}
				}

			}
		});

		mSortAlertDialog.setCanceledOnTouchOutside(true);
		mSortAlertDialog.show();
		changeDialogButtonTextColor();
	}

	/**
	 * whichButton is BUTTON_POSITIVE or BUTTON_NEGATIVE for the buttons and the row index for list
	 * picks. Picking "size" (row 5) and then DESC stores sort_by 5 and sort key "size", calls
	 * invokeSort(5, 2) and stores sort_order 1.
	 */
	private class SortOnClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int whichButton)
		{
			int sort_direction = 0;
			switch (whichButton)
			{
			case DialogInterface.BUTTON_POSITIVE:
				mSelectedSortIndex = mSelectedSortIndexTemp;
				updateSortBy();
				mSelectSortDirectionIndex = 1;
				Constants.SYSTEMSETTING_INFO.setSortOrder("DESC");
				// sort_direction_array[2 - 1] gives 2, the descending code passed to the listener.
				sort_direction = sort_direction_array[SORT_DIRECTION_DESC - 1];
				dialog.dismiss();

				if (mSortItemListener != null)
				{
					mSortItemListener.invokeSort(mSelectedSortIndex, sort_direction);
				}
				updateSortDriection();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				mSelectedSortIndex = mSelectedSortIndexTemp;
				updateSortBy();
				mSelectSortDirectionIndex = 0;
				Constants.SYSTEMSETTING_INFO.setSortOrder("ASC");
				sort_direction = sort_direction_array[SORT_DIRECTION_ASC - 1];
				dialog.cancel();
				if (mSortItemListener != null)
				{
					mSortItemListener.invokeSort(mSelectedSortIndex, sort_direction);
				}
				updateSortDriection();
				break;
			default:
				// A sort item was picked from the list.
				mSelectedSortIndexTemp = whichButton;
				break;
			}
		}
	}

	/**
	 * Gives the active direction the highlight colour and the other button black: direction 1
	 * highlights the DESC button and 0 the ASC button.
	 */
	private void changeDialogButtonTextColor()
	{
		Button b1 = mSortAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Button b2 = mSortAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (mSelectSortDirectionIndex == 1)
		{
			if (b1 != null && b2 != null)
			{
				b1.setTextColor(getResources().getColor(R.color.holo_blue_light));
				b2.setTextColor(getResources().getColor(R.color.black));
			}
		}
		else
		{
			if (b1 != null && b2 != null)
			{
				b1.setTextColor(getResources().getColor(R.color.black));
				b2.setTextColor(getResources().getColor(R.color.holo_blue_light));
			}
		}
	}

	/**
	 * Loads both indexes with default 0 (name, ascending) and pushes the sort key to the global
	 * settings; the direction reaches SYSTEMSETTING_INFO only through updateSortDriection.
	 */
	protected void initSortValue()
	{
		mSelectedSortIndex = mSharedPreferences.getInt("sort_by", 0);
		mSelectSortDirectionIndex = mSharedPreferences.getInt("sort_order", 0);
		updateSortBy();
	}

	/**
	 * Writes the direction with commit(), which saves at once, and mirrors it as "ASC" or "DESC"
	 * in the global settings.
	 */
	private void updateSortDriection()
	{
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putInt("sort_order", mSelectSortDirectionIndex).commit();
		if (mSelectSortDirectionIndex == 0)
			Constants.SYSTEMSETTING_INFO.setSortOrder("ASC");
		else
			Constants.SYSTEMSETTING_INFO.setSortOrder("DESC");
	}

	/**
	 * Persists the index, then sets the key string that createSortingDialog maps back; an index
	 * outside 0 to 7 is still saved but leaves the key unchanged.
	 */
	private void updateSortBy()
	{
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putInt("sort_by", mSelectedSortIndex).commit();
		switch (mSelectedSortIndex)
		{
		case 0:
			Constants.SYSTEMSETTING_INFO.setSortBy("name");
			break;
		case 1:
			Constants.SYSTEMSETTING_INFO.setSortBy("type");
			break;
		case 2:
			Constants.SYSTEMSETTING_INFO.setSortBy("dbtime");
			break;
		case 3:
			Constants.SYSTEMSETTING_INFO.setSortBy("modify");
			break;
		case 4:
			Constants.SYSTEMSETTING_INFO.setSortBy("time");
			break;
		case 5:
			Constants.SYSTEMSETTING_INFO.setSortBy("size");
			break;
		case 6:
			Constants.SYSTEMSETTING_INFO.setSortBy("color");
			break;
		case 7:
			Constants.SYSTEMSETTING_INFO.setSortBy("rating");
			break;
		}
	}

	/**
	 * Opens CopytoAlbumActivity with the server and the selected entries as parcelable extras,
	 * clearing any activities above an existing instance.
	 */
	protected void copyToAlbum(Server server, ArrayList<MediaEntry> mSelectedList2)
	{
		Intent intent = new Intent(mActivity, CopytoAlbumActivity.class);
		intent.putExtra("server", server);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("selectItem", mSelectedList2);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Records the target by its type, then picks the menu from Utils.getCurrentSelectMenuItem: 9
	 * gives the trash menu; otherwise photo and video entries get their own menus with variants
	 * for 5 and 6. A MediaEntry of another media type inflates nothing, so an empty popup is
	 * shown.
	 */
	public void createPopupMenuForPhotoItem(View anchor, Object item)
	{
		if (item instanceof MediaEntry)
			mCurrentMenuItem = (MediaEntry) item;
		else if (item instanceof XMLAlbumItem)
			mCurrentAlbumMenuItem = (XMLAlbumItem) item;
		mPopupMenu = new PopupMenu(mActivity, anchor);

		MenuInflater inflater = mPopupMenu.getMenuInflater();
		int tempMenu = Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE);
		if (tempMenu != 9)
		{
			if (mCurrentMenuItem != null && "photo".equals(mCurrentMenuItem.getMediaType()))
			{
				if (tempMenu == 5)
				{
					inflater.inflate(R.menu.photo_smart_album_item_menu, mPopupMenu.getMenu());
				}
				else if (tempMenu == 6)
				{
					inflater.inflate(R.menu.photo_item_menu, mPopupMenu.getMenu());
					// In menu 6 the photo menu is shown without its delete entry.
					mPopupMenu.getMenu().removeItem(R.id.delete_item);
				}
				else
					inflater.inflate(R.menu.photo_item_menu, mPopupMenu.getMenu());
			}
			else if (mCurrentMenuItem != null && "video".equals(mCurrentMenuItem.getMediaType()))
			{
				// Grid mode uses the grid video menu even when the menu is 5.
				if (isInGridMode)
				{
					inflater.inflate(R.menu.video_item_menu_grid, mPopupMenu.getMenu());
				}
				else
				{
					if (tempMenu == 5)
					{
						inflater.inflate(R.menu.video_smart_album_item_menu, mPopupMenu.getMenu());
					}
					else
					{
						inflater.inflate(R.menu.video_item_menu, mPopupMenu.getMenu());
					}
				}
			}
		}
		else
		{
			inflater.inflate(R.menu.trash_item_menu, mPopupMenu.getMenu());
		}

		// With no listener set the popup still opens, but clicks on its items do nothing.
		if (mPopupMenuItemClickListener != null)
		{
			mPopupMenu.setOnMenuItemClickListener(mPopupMenuItemClickListener);
		}
		mPopupMenu.show();
	}

	/**
	 * Rebuilds the global GPS list from the selection through Utils.addGPSData, which decides
	 * which coordinates get added; the map opens, and true is returned, only if at least one entry
	 * was added.
	 */
	protected boolean addToMapView(Server server, ArrayList<MediaEntry> chkList)
	{
		boolean showMapView = false;

		Constants.GPSINFO_LIST.clear();
		for (int i = 0; i < chkList.size(); i++)
		{
			MediaEntry item = chkList.get(i);
			Utils.addGPSData(item.getLatitude(), item.getLongitude(), false);
		}
		if (Constants.GPSINFO_LIST.size() != 0)
		{
			Intent intent = new Intent(mActivity, PhotoMapFragmentActivity.class);
			intent.putExtra("server", server);
			startActivity(intent);
			showMapView = true;
		}

		return showMapView;
	}

	/**
	 * Remembers the server and opens the share-link settings screen for the selected entries.
	 */
	protected void addToSharingLinks(Server server, ArrayList<MediaEntry> chkList)
	{
		mCurrentServer = server;
		Intent intent = ShareLinkSettingEx.createIntent(mActivity, server, chkList);
		startActivity(intent);
	}

	/**
	 * Keeps only photo entries: three photos and one video share the three photos, only videos
	 * show the photo-only warning, and twelve photos show the ten-photo limit warning.
	 */
	protected void addToSharingNow(Server server, ArrayList<MediaEntry> chkList)
	{
		mCurrentServer = server;
		ArrayList<MediaEntry> mNowShareList = new ArrayList<MediaEntry>();
		mNowShareList.clear();
		boolean videoonly = false;
		for (int i = 0; i < chkList.size(); i++)
		{
			MediaEntry item = chkList.get(i);
			if (!"photo".equals(item.getMediaType()))
			{
				videoonly = true;
			}
			else
			{
				mNowShareList.add(item);
			}
		}

		if (videoonly && mNowShareList.size() == 0)
		{
			handlerWarning.sendEmptyMessage(R.string.str_only_support_photo_type);
		}
		else if (mNowShareList.size() > 10)
		{
			handlerWarning.sendEmptyMessage(R.string.str_only_support_10_photo);
		}
		else
		{
			// An empty host on the server shows the share error instead of starting a download.
			if ((mCurrentServer.getHost().isEmpty()))
			{
				handlerWarning.sendEmptyMessage(R.string.str_share_error);
			}
			else
			{
				// Message -1 shows the loading dialog before the thread starts; an older share
				// thread is interrupted so only one runs at a time.
				handlerLoading.sendEmptyMessage(-1);
				downloadImg = new DownloadImage(true, mNowShareList);
				if (mShareThread != null)
				{
					mShareThread.interrupt();
					mShareThread = null;
				}
				mShareThread = new Thread(downloadImg);
				mShareThread.start();
			}
		}

	}

	/**
	 * Queues entries with the download service off the main thread, sending i + 1 to handlerDlg
	 * before each item and PROGRESS_DIALOG_DISMISS when it finishes or is cancelled. Cancel is
	 * checked before each item, and after queuing it starts the service and opens DownloadCenter
	 * unless cancelled. When mDownloadService is null nothing is queued and no message is sent.
	 */
	public class PrepareDownloadList implements Runnable
	{
		private ArrayList<MediaEntry> downloadList = null;

		private boolean bWantCancel = false;

		private Handler handlerDlg = null;

		public PrepareDownloadList(ArrayList<MediaEntry> list, Handler dlg)
		{
			bWantCancel = false;
			handlerDlg = dlg;
			downloadList = list;
		}

		public boolean isbWantCancel()
		{
			return bWantCancel;
		}

		public void setWantCancel(boolean bWantCancel)
		{
			this.bWantCancel = bWantCancel;
		}

		@Override
		public void run()
		{

			if (bWantCancel)
			{
				if (handlerDlg != null)
				{
					handlerDlg.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				}
			} else {
				if (mDownloadService != null)
				{
					Intent intents = new Intent(getActivity(), DownloadService.class);
					// Every entry gets the same download folder as its destination.
					String localPath = Utils.getDownloadFolder(getActivity());
					for (int i = 0; i < downloadList.size(); i++)
					{
						if (bWantCancel)
						{
							if (handlerDlg != null)
							{
								handlerDlg.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
							}
							return;
						}

						if (handlerDlg != null)
						{
							handlerDlg.sendEmptyMessage(i + 1);
						}

						MediaEntry bean = downloadList.get(i);
						FileItem fileItem = Utils.toFileItem(bean);
						fileItem.setDownloadDestPath(localPath);
						
						mDownloadService.addDownloadItem(mCurrentServer, fileItem, CommonResource.getCurrentFolderPath(),true);
					}
					if (handlerDlg != null)
					{
						handlerDlg.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
					}
					if (!bWantCancel)
					{
						mActivity.startService(intents);
						Intent intentDownloadCenter = new Intent(getActivity(), DownloadCenter.class);
						startActivity(intentDownloadCenter);
					}
				}
			}
		}
	}

	/**
	 * Runs on mShareThread. For each entry it builds a path in the download or camera folder,
	 * downloads the file only if no file exists there, and records the path for sendMultiple. It
	 * sends handlerLoading i + 1 before each item and -2 on error, cancel or finish, and after a
	 * full run also sends handlerShareIntent 0.
	 */
	private class DownloadImage implements Runnable
	{

		/**
		 * Local paths in processing order, added before the download, so files already on the
		 * device are shared too.
		 */
		private ArrayList<String> fileNameList = new ArrayList<String>();

		private boolean saveToDoadloadfolder = true;

		private ArrayList<MediaEntry> downloadList = null;

		private boolean bWantCancel = false;

		public DownloadImage(boolean isDownloadFolder, ArrayList<MediaEntry> list)
		{
			bWantCancel = false;
			saveToDoadloadfolder = isDownloadFolder;
			downloadList = list;
			fileNameList.clear();
		}

		public boolean isbWantCancel()
		{
			return bWantCancel;
		}

		public void setWantCancel(boolean bWantCancel)
		{
			this.bWantCancel = bWantCancel;
		}

		/**
		 * Returns an empty string for an index past the recorded paths.
		 */
		public String getFileName(int i)
		{
			if (fileNameList.size() <= i)
				return "";
			return fileNameList.get(i);
		}

		/**
		 * Counts paths recorded so far, whereas getShareListSize counts all entries to process and
		 * serves as the total in the progress text.
		 */
		public int getDownloadListSize()
		{
			return fileNameList.size();
		}

		public int getShareListSize()
		{
			return this.downloadList.size();
		}

		/**
		 * Compares canonical paths, adding a trailing separator to the base so "/a/b" does not
		 * accept "/a/bc/x"; a name like "../x.jpg" resolves outside the base and gives false, and
		 * an IOException also gives false.
		 */
		private boolean isInsideFolder(String folder, String path)
		{
			try
			{
				String base = new File(folder).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				if (!base.endsWith(File.separator))
					base = base + File.separator;
				return target.startsWith(base);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}

		@Override
		public void run()
		{
			DebugLog.log("size : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++)
			{
				if (bWantCancel)
				{
					handlerLoading.sendEmptyMessage(-2);
					return;
				}

				handlerLoading.sendEmptyMessage(i + 1);

				MediaEntry bean = downloadList.get(i);
				String localPath = "";
				String baseFolder = "";
				if (saveToDoadloadfolder)
				{
					baseFolder = Utils.getDownloadFolder(mActivity);
					if ("photo".equals(bean.getMediaType()))
					{
						localPath = baseFolder + bean.getFileName();
					}
					else
					{
						String fileName = Utils.changeVideoFileName(bean.getFileName());
						localPath = baseFolder + fileName;
					}
				}
				else
				{
					baseFolder = Utils.getCameraFolder(mActivity);
					localPath = baseFolder + bean.getFileName();
				}
				// A name that resolves outside the folder ends the whole task and closes the
				// dialog.
				if (!isInsideFolder(baseFolder, localPath))
				{
					handlerLoading.sendEmptyMessage(-2);
					return;
				}
				DebugLog.log("localPath: " + localPath);
				fileNameList.add(localPath);
				File tempFile = new File(localPath);
				if (tempFile == null || !tempFile.exists())
				{
					try
					{
						String http = "http";
						// Server SSL flag "1" selects https; any other value keeps http.
						if (mCurrentServer.getSSL().equals("1"))
							http = "https";
						String imageUrl = "";
						// Resets the controller so result state from the previous item does not
						// carry into this session request.
						if (mCommandResultController == null) 
						{
							mCommandResultController = new CommandResultController();
						}
						else 
						{
							mCommandResultController.reset();
						}
						mSession = SessionManager.getSingletonObject().acquireSession(
								mCurrentServer, mCommandResultController);

						// An empty host means no session was acquired, so the task stops and
						// closes the dialog.
						if (mSession.getServerHost().isEmpty())
						{
							handlerLoading.sendEmptyMessage(-2);
							return ;
						}
						else
						{
							// The URL is built only when the firmware check for "4.0.0" passes;
							// otherwise imageUrl stays empty and is still passed on.
							if (ErrorCode.validNASFWversion("4.0.0", mSession.getFirmwareVersion()))
							{
								if ("photo".equals(bean.getMediaType()))
								{
									// Photos use the download endpoint with the session id before
									// the file id; videos use the thumbnail display endpoint with
									// the file id first; both add the current policy.
									imageUrl = http
											+ String.format(
													"://%s:%s/photo/api/photo.php?a=download&sid=%s&f=%s&from=gphone&h=%s",
													mSession.getServerHost(),
													mSession.getPortInt(),
													mSession.getSid(),
													bean.getId(),
													Constants.NOW_SELECT_POLICY);

								}
								else
								{
									imageUrl = http
											+ String.format(
													"://%s:%s/photo/api/thumb.php?m=display&t=video&f=%s&sid=%s&from=gphone&h=%s",
													mSession.getServerHost(),
													mSession.getPortInt(),
													bean.getId(),
													mSession.getSid(),
													Constants.NOW_SELECT_POLICY);

								}
							}
							DebugLog.log("DownloadImage imageUrl:" + imageUrl);
							HttpURLConnection mHttpUrlConnection = Utils
									.getAndGetConnection(imageUrl, mSession);
							if( mHttpUrlConnection == null)
							{
								handlerLoading.sendEmptyMessage(-2);
								return;
							}
							InputStream stream = mHttpUrlConnection
									.getInputStream();

							if (stream == null)
							{
								handlerLoading.sendEmptyMessage(-2);
								return ;
							}
							try
							{
								BufferedOutputStream bos = new BufferedOutputStream(
										new FileOutputStream(new File(localPath)));
								try
								{
									// Copies in 8 KB chunks until read returns a value below 1,
									// which is -1 at end of stream.
									byte[] buf = new byte[8192];
									int numread;
									while ((numread = stream.read(buf)) > 0)
									{

										bos.write(buf, 0, numread);
									}

									bos.flush();
								}
								finally
								{
									// The nested finally blocks close the file first, then the
									// input stream and connection, even when copying throws.
									bos.close();
								}
							}
							finally
							{
								stream.close();
								mHttpUrlConnection.disconnect();
							}

							DebugLog.log("-----------End of Transfer------------");

						}

					}
					catch (SocketTimeoutException e)
					{
						// Each caught failure prints its trace, closes the dialog with -2 and ends
						// the task, so no share chooser opens.
						e.printStackTrace();
						handlerLoading.sendEmptyMessage(-2);
						return;
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
						handlerLoading.sendEmptyMessage(-2);
						return;
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
						handlerLoading.sendEmptyMessage(-2);
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();

						handlerLoading.sendEmptyMessage(-2);
						return;
					}

				}
				else
				{
					DebugLog.log("tempFile.exists()~~~~");
				}
			}
			// A cancel set by the dialog or by onDetach returns without sending any message, so no
			// share chooser opens.
			if (bWantCancel)
				return;
			handlerLoading.sendEmptyMessage(-2);
			handlerShareIntent.sendEmptyMessage(0);
		}

	}

	/**
	 * Built with the no-argument constructor, each handler uses the looper of the thread that
	 * creates the fragment, which lets background runnables post UI work. Here msg.what carries a
	 * string resource id shown in an alert titled with the app name.
	 */
	private Handler handlerWarning = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			Utils.showAlertDialog(mActivity, getString(R.string.app_name), getString(msg.what),
					getString(R.string.btnOK));
		}
	};

	/**
	 * Any message opens the share chooser; only DownloadImage sends one, after all files are
	 * local.
	 */
	private Handler handlerShareIntent = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Check if we are sharing multiple items
			sendMultiple();
		}
	};

	/**
	 * -2 closes and drops the dialog, -1 creates and shows it, and other values update the text:
	 * item 3 of 5 appends "( 3 / 5 )"; a value above the list size leaves the text as it is.
	 */
	private Handler handlerLoading = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case -2:
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
				// Set to null so the next -1 builds a new dialog.
				loadingDialog = null;
				break;
			case -1:
				if (loadingDialog == null)
					loadingDialog = new ProgressDialog(mActivity);
				if (loadingDialog != null)
				{
					String str = getString(R.string.dialogLoading);
					loadingDialog.setMessage(str);
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(true);
					loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// The flag stops DownloadImage before its next item, and the interrupt
							// is sent to the running thread.
							downloadImg.setWantCancel(true);
							if (mShareThread != null)
							{
								mShareThread.interrupt();
								mShareThread = null;
							}
						}
					});
					loadingDialog.show();
				}
				break;
			default:
				int nowFileIdx = msg.what;
				if (nowFileIdx <= downloadImg.getShareListSize() && nowFileIdx >= 0)
				{
					String str = getString(R.string.dialogLoading) + "( " + nowFileIdx + " / "
							+ downloadImg.getShareListSize() + " )";
					loadingDialog.setMessage(str);
				}
				break;

			}
		}
	};

	private void sendMultiple()
	{
		// Check if we are sharing multiple items
		if (downloadImg.getDownloadListSize() > 1)
		{
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/*");
			// Grab the image Uri`s
			ArrayList<Uri> list = getUriListForImages();
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_now_menu)));
		}
		else
		{
			// Otherwise share a single item
			// Grab the image Uri
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			Uri uri = Uri.fromFile(new File(downloadImg.getFileName(0)));
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_now_menu)));
		}
	}

	/**
	 * Builds file URIs in the order the paths were recorded; a path that throws is skipped.
	 */
	private ArrayList<Uri> getUriListForImages()
	{
		ArrayList<Uri> myList = new ArrayList<Uri>();
		for (int i = 0; i < downloadImg.getDownloadListSize(); i++)
		{
			try
			{
				Uri uri = Uri.fromFile(new File(downloadImg.getFileName(i)));
				myList.add(uri);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return myList;
	}

	/**
	 * Any key on the dialog clears the popup target; returning false lets the dialog still handle
	 * the key.
	 */
	public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener
	{

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			mCurrentMenuItem = null;
			return false;
		}

	}

	/**
	 * Reads the global visibility flags each time the menu is prepared; switchOptionMenuStatus
	 * invalidates the menu to start this.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		boolean isShow = CommonResource.shouldVisible;
		boolean isDateFileShow = CommonResource.shouldDateFilterVisible;
		hideMenuItems(menu, isShow, isDateFileShow);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Showing clears CHANGE_MENU_EVENT and REFRESHING_STATUS, and hiding sets REFRESHING_STATUS;
	 * shouldDateFilterVisible is left unchanged.
	 */
	protected void switchOptionMenuStatus(boolean isShowMenu)
	{
		CommonResource.shouldVisible = isShowMenu;
		if (isShowMenu)
		{// Show Menu set mode
			CommonResource.CHANGE_MENU_EVENT = false;
			CommonResource.REFRESHING_STATUS = false;
		}
		else
		{
			CommonResource.REFRESHING_STATUS = true;
		}
		mActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * Gives every menu item the same visibility; in timeline mode the date filter view shows only
	 * when both flags are true.
	 */
	protected void hideMenuItems(Menu menu, boolean visible, boolean visibleDateFilter)
	{
		DebugLog.log(">>>>>>>>hideMenuItems>>> hideMenuItems:" + visible + ",visibleDateFilter:" + visibleDateFilter);
		for (int i = 0; i < menu.size(); i++)
		{
			menu.getItem(i).setVisible(visible);
		}

		if (hasTimelineMode == true)
		{
			ActionBar bar = mActivity.getSupportActionBar();
			if (visible && visibleDateFilter)
			{
				bar.setDisplayShowCustomEnabled(true);
			}
			else
			{
				bar.setDisplayShowCustomEnabled(false);
			}
		}
	}

	/**
	 * Returns false, so a touch passed here is not consumed.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

	/**
	 * A null session counts as writable. Menus 0 and 4 are writable if the firmware passes the
	 * "4.0.7" check or the writable list contains either listed share name; menus 1 and 2 need the
	 * "4.2.0" check or "homes"; any other menu returns true.
	 */
	protected boolean checkWritableAuthority(Session session)
	{
		boolean result = true;
		if (session != null)
		{
			int currentMenu;
			DebugLog.log("checkWritableAuthority() nasWritable :" + session.getWritable());
			currentMenu = Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE);
			switch (currentMenu)
			{
			case 0:
			case 4:
				if (ErrorCode.validNASFWversion("4.0.7", session.getFirmwareVersion())
						|| session.getWritable().contains("Multimedia")
						|| session.getWritable().contains("Qmultimedia"))
				{
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			case 1:
			case 2:
				if (ErrorCode.validNASFWversion("4.2.0", session.getFirmwareVersion()))
				{
					result = true;
				}
				else
				{
					if (session.getWritable().contains("homes"))
					{
						result = true;
					}
					else
					{
						result = false;
					}
				}
				break;
			}
		}
		return result;
	}

	/**
	 * In menu 0 the root is the text before the first "/", so "Photos/Trip/a.jpg" checks "Photos";
	 * folderName must contain "/", since indexOf returns -1 otherwise and substring throws. Menus
	 * 1 and 2 need "homes", and a null session or other menu gives true.
	 */
	protected boolean checkWritableFolderAuthority(Session session, String folderName)
	{
		boolean result = true;
		int currentMenu;
		if (session != null)
		{
			currentMenu = Utils.getCurrentSelectMenuItem(Constants.SELECTMENU_TYPE);
			switch (currentMenu)
			{
			case 0:
			{
				int end = folderName.indexOf("/");
				String rootFolder = folderName.substring(0, end);
				if (!(session.getWritable().contains(rootFolder)))
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
				break;
			case 1:
			case 2:
				if (session.getWritable().contains("homes"))
				{
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Inflates both progress views with layout params from the container but does not attach them;
	 * this must run before the handler below is used, or the views stay null and its messages do
	 * nothing.
	 */
	protected void initDynamicLoadUIComponet(ViewGroup CurrentLevelViewGroupContainer)
	{
		progressLayoutViewCenter = LayoutInflater.from(getActivity()).inflate(R.layout.widget_progressbar_center_filled, CurrentLevelViewGroupContainer, false);
		progressLayoutViewCenter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Swallow clicks so they don't reach the views underneath.
			}
		});
		progressLayoutViewBottom = LayoutInflater.from(getActivity()).inflate(R.layout.widget_progressbar_bottom_filled, CurrentLevelViewGroupContainer, false);
	}

	/**
	 * Message -1 removes any attached progress view, 0 attaches the center view and 1 the bottom
	 * view; the parent checks stop a view from being added twice, which ViewGroup rejects with
	 * IllegalStateException. With no root container it only logs.
	 */
	protected Handler handlerDynamicUIComponetContorller = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			DebugLog.log("handleLayoutEmbededProgressDialog called msg:" + msg.what);
			if (mRootViewGroup == null)
			{
				DebugLog.log("handleLayoutEmbededProgressDialog RootViewGroup is null:");
			}
			else
			{
				switch (msg.what)
				{
				case -1:
					if (progressLayoutViewCenter != null && progressLayoutViewCenter.getParent() != null)
					{
						mRootViewGroup.removeView(progressLayoutViewCenter);
					}

					if (progressLayoutViewBottom != null && progressLayoutViewBottom.getParent() != null)
					{
						mRootViewGroup.removeView(progressLayoutViewBottom);
					}

					break;
				case 0:
					if (progressLayoutViewCenter != null && progressLayoutViewCenter.getParent() == null)
					{
						mRootViewGroup.addView(progressLayoutViewCenter);
						DebugLog.log("handleLayoutEmbededProgressDialog PROGRESS_BAR_POSITION_CENTER active!");
					}
					break;
				case 1:
					if (progressLayoutViewCenter != null && progressLayoutViewBottom.getParent() == null)
					{
						mRootViewGroup.addView(progressLayoutViewBottom);
						DebugLog.log("handleLayoutEmbededProgressDialog PROGRESS_BAR_POSITION_BOTTOM active!");
					}
					break;
				default:
					break;
				}
			}
		}
	};
}
