/*
 * Shows a form for creating a photo album: a name, sharing options for NAS users (with an
 * edit-permission choice), the public and the wall, and an optional expiry date and time. On save,
 * the trimmed name and the option flags go into an AlbumConfig. A background thread then acquires
 * a session and calls createAlbum, and posts the outcome to handlerback on the main thread.
 * handlerback either shows a failure dialog or passes the new album id and title to the host
 * activity through Callbacks. onAttach requires the activity to implement Callbacks. createAlbumId
 * and createAlbumTitle are shared between the save path and the handler.
 */
package com.zendavel.qphoto.fragment.album;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.qtshttpapi.loginmanager.Session;
import com.zendavel.common.qtshttpapi.loginmanager.SessionManager;
import com.zendavel.common.qtshttpapi.photostation.AlbumConfig;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumData;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumEntry;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.PhotoStationAPI;
import com.zendavel.qphoto.fragment.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * mCurrentServer, cancelController, mMainPhotoActivity, hasTimelineMode,
 * handlerDynamicUIComponetContorller and switchOptionMenuStatus are not declared here and come
 * from BaseFragment.
 */
@SuppressLint("NewApi")
public class AlbumAddFragment extends BaseFragment {

	private static final int DIALOG_ALBUMTNAME_ISEMPTY = 2;
	private EditText mEditTextInputName = null;
	private ImageButton mImageBtnSave = null;
	private ImageButton mImageBtnCancel = null;
	private CommandResultController mCommandResultController = null;
	private Session session = null;
	private PhotoStationAPI mPhotoStationAPI = null;
	private CheckBox mCheckBoxShareWithNASUsers = null;
	private CheckBox mCheckBoxShareWithThePublic = null;
	private CheckBox mCheckBoxShareWithTheWall = null;
		
	/**
	 * A no-op Callbacks so that mCallbacks is non-null before onAttach. onAttach replaces it with
	 * the activity and onDestroy sets it to null, which is why every later use checks mCallbacks
	 * for null first.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onAddAlbumFinish(String newAlbumID, String newAlbumTitle) {
		}
	};	
	
	private Callbacks mCallbacks = sDummyCallbacks;
	private LinearLayout mLinearLayoutPlaylistSetting2 = null;
	private LinearLayout mLinearLayoutExpirationSetting = null;	
	private DatePicker mExpireDatePicker = null;
	private TimePicker mExpireTimePicker = null;	
	private RadioButton mRadioButtonAlwaysValid = null;
	private RadioButton mRadioButtonExpireUntil = null;
	private RadioButton mRadioButtonOnlyCreatorAdmin = null;
	private RadioGroup mRadioGroupShareWithNASUsersSetting = null;
		
	private AlertDialog mAddAlbumDialog = null;
	/**
	 * Built once when the fragment is constructed and never advanced. Every call to
	 * initExpireDateAndTime therefore sets the pickers to that construction time, not to the
	 * moment a box is ticked.
	 */
	private Calendar mCalendar = new GregorianCalendar();
	/**
	 * Both start empty. The title is set on the UI thread in the save listener and the id on the
	 * worker thread, and handlerback reads both when it reports success.
	 */
	private String createAlbumId = "";
	private String createAlbumTitle = "";
	/**
	 * Set at the end of onViewCreated and cleared in onResume after the option labels are
	 * reapplied, so the labels are reset once for each newly created view.
	 */
	private boolean isCheckBoxAndRadioBoxNeedRefresh = false;
	
	public AlbumAddFragment() {
		DebugLog.log("AlbumAddFragment constructor");		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	        Bundle savedInstanceState) 
	{
		DebugLog.log("AlbumAddFragment onCreateView");		
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without attaching to the container; all view lookups and listeners are set up
		// in onViewCreated.
		return inflater.inflate(R.layout.layout_add_to_newalbum, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DebugLog.log("AlbumAddFragment onActivityCreated");
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		DebugLog.log("AlbumAddFragment onAttach");
		
		// The same controller instance is kept across attaches and reset on later ones. The save
		// thread passes it to acquireSession and to cancelController.
		if (mCommandResultController == null) {
			mCommandResultController = new CommandResultController();
		} else {
			mCommandResultController.reset();
		}
		
		// getParcelableExtra returns null when the "server" extra is absent, so mCurrentServer can
		// be null here and then reaches PhotoStationAPI and acquireSession as null.
		Intent intent = activity.getIntent();
		if (intent != null) {
			mCurrentServer = (Server) intent.getParcelableExtra("server");				
		}
		
		// Enforces the host contract early, before mCallbacks is replaced, so a wrong host fails
		// on attach rather than when an album is saved.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}		
		mCallbacks = (Callbacks) activity;
		hasTimelineMode = false;
	}
	
	@Override    
	public void onDetach() {
		super.onDetach();
		DebugLog.log("AlbumAddFragment onDetach");
	}
    
	@Override    
	public void onDestroy() {
		super.onDestroy();
		// After this, handlerback and the cancel listener skip their work because mCallbacks is
		// null. Queued results are dropped, and cancelController is told to cancel whatever the
		// save thread gave it.
		mCallbacks = null;
		if (cancelController != null) {
			cancelController.setCancel();
		}
		handlerback.removeCallbacksAndMessages(null);
	}
	
	@Override    
	public void onDestroyView() {
		super.onDestroyView();
		DebugLog.log("AlbumAddFragment onDestroyView");
	}
	
	@Override    
	public void onPause() {
		super.onPause();
		DebugLog.log("AlbumAddFragment onPause");
	}
	
	@Override    
	public void onResume() {
		
		// Registers this fragment as the activity's current fragment unless an AlbumListFragment
		// is already registered; this runs before super.onResume.
		if (!(mMainPhotoActivity.getMainActivtyFragmentInstance() instanceof AlbumListFragment)) {			
			mMainPhotoActivity.setMainActivityFragmentInstance(this);
		}
				
		super.onResume();
				
		// Reapplies every share and expiry label from string resources, looking the views up
		// through the included settings layout.
		if (isCheckBoxAndRadioBoxNeedRefresh) {
			CheckBox checkbox = (CheckBox) mLinearLayoutPlaylistSetting2.findViewById(R.id.checkBox_ShareWithNASUsers);
			checkbox.setText(R.string.share_with_nas_users);
			RadioButton radio = (RadioButton) mLinearLayoutPlaylistSetting2.findViewById(R.id.radio_Anyone);
			radio.setText(R.string.anyone_can_edit_the_album);
			radio = (RadioButton) mLinearLayoutPlaylistSetting2.findViewById(R.id.radio_OnlyCreatorAdmin);
			radio.setText(R.string.only_the_creator_and_admin_can_edit_the_album);
			checkbox = (CheckBox) mLinearLayoutPlaylistSetting2.findViewById(R.id.checkBox_ShareWithThePublic);
			checkbox.setText(R.string.share_with_the_public);
			checkbox = (CheckBox) mLinearLayoutPlaylistSetting2.findViewById(R.id.checkBox_ShareWithTheWall);
			checkbox.setText(R.string.share_with_the_wall);
			radio = (RadioButton) mLinearLayoutPlaylistSetting2.findViewById(R.id.radioButton_AlwaysValid);
			radio.setText(R.string.always_valid);
			radio = (RadioButton) mLinearLayoutPlaylistSetting2.findViewById(R.id.radioButton_ValidUntil);
			radio.setText(R.string.valid_until);
			isCheckBoxAndRadioBoxNeedRefresh = false;
		}
		
		DebugLog.log("AlbumAddFragment onResume");	
	};
	
	@Override    
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		DebugLog.log("AlbumAddFragment onViewCreated");
		
		mEditTextInputName = (EditText) view.findViewById(R.id.editText_InputName);
		mEditTextInputName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// LengthFilter caps the name at 256 characters; longer typed or pasted text is cut off at
		// input time.
		int maxLength = 256;
		mEditTextInputName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		mImageBtnSave = (ImageButton) view.findViewById(R.id.imageButton_Save);
		mImageBtnSave.setOnClickListener(new ImageBtnSaveOnClickListener());
		mImageBtnCancel = (ImageButton) view.findViewById(R.id.imageButton_Cancel);
		mImageBtnCancel.setOnClickListener(new ImageBtnCancelOnClickListener());
		
		mLinearLayoutPlaylistSetting2 = (LinearLayout) view.findViewById(R.id.include_playlist_setting2);
		mCheckBoxShareWithNASUsers = (CheckBox) view.findViewById(R.id.checkBox_ShareWithNASUsers);
		mCheckBoxShareWithNASUsers.setOnCheckedChangeListener(new CheckBoxShareWithNASUsersOnCheckedChangeListener());
		mCheckBoxShareWithThePublic = (CheckBox) view.findViewById(R.id.checkBox_ShareWithThePublic);
		mCheckBoxShareWithThePublic.setOnCheckedChangeListener(new CheckBoxShareWithThePublicOnCheckedChangeListener());
		mCheckBoxShareWithTheWall = (CheckBox) view.findViewById(R.id.checkBox_ShareWithTheWall);
		mLinearLayoutExpirationSetting = (LinearLayout) view.findViewById(R.id.linearLayout_ExpirationSetting);
		// The expiry section stays hidden until either share box is checked; the two checkbox
		// listeners manage it from then on.
		mLinearLayoutExpirationSetting.setVisibility(View.GONE);				
		mExpireDatePicker = (DatePicker) view.findViewById(R.id.datePicker_ExpireDate);
		// Excludes the pickers from the state saved and restored by their parent hierarchy, while
		// each picker still saves its own state.
		mExpireDatePicker.setSaveFromParentEnabled(false);
		mExpireDatePicker.setSaveEnabled(true);
		mExpireTimePicker = (TimePicker) view.findViewById(R.id.timePicker_ExpireTime);
		mExpireTimePicker.setSaveFromParentEnabled(false);
		mExpireTimePicker.setSaveEnabled(true);

		mRadioButtonAlwaysValid = (RadioButton) view.findViewById(R.id.radioButton_AlwaysValid);
		mRadioButtonAlwaysValid.setOnClickListener(new AlwaysValidOnClickListener());
		// The initial enabled state of both pickers follows the Always valid radio as inflated
		// from the layout.
		if (mRadioButtonAlwaysValid != null) {
			if (mRadioButtonAlwaysValid.isChecked()) {
				mExpireDatePicker.setEnabled(false);
				mExpireTimePicker.setEnabled(false);
			} else {
				mExpireDatePicker.setEnabled(true);
				mExpireTimePicker.setEnabled(true);
			}
		}
		
		mRadioButtonExpireUntil = (RadioButton) view.findViewById(R.id.radioButton_ValidUntil);
		mRadioButtonExpireUntil.setOnClickListener(new ExpireUntilOnClickListener());
		mRadioButtonOnlyCreatorAdmin = (RadioButton) view.findViewById(R.id.radio_OnlyCreatorAdmin);
		mRadioGroupShareWithNASUsersSetting = (RadioGroup) view.findViewById(R.id.radioGroup_ShareWithNASUsersSetting);
		
		// The edit-permission radios start disabled; the NAS users listener enables them only
		// while that box is checked.
		for (int i = 0; i < mRadioGroupShareWithNASUsersSetting.getChildCount(); i++) {
			RadioButton radio = (RadioButton) mRadioGroupShareWithNASUsersSetting.getChildAt(i);
			radio.setEnabled(false);
		}
				
		// Message 0 goes to the UI controller whenever work starts, here and on save. Message -1
		// is sent just before the finish callback or the failure message.
		if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing())
			handlerDynamicUIComponetContorller.sendEmptyMessage(0);
		
		isCheckBoxAndRadioBoxNeedRefresh = true;
		
		switchOptionMenuStatus(true);
	}
	
	public interface Callbacks {
		public void onAddAlbumFinish(String newAlbumID, String newAlbumTitle);
	}
	
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the fragment, and the worker thread uses it to get back to that thread. Message 0 means
	 * success.
	 */
	private Handler handlerback = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
				handlerDynamicUIComponetContorller.sendEmptyMessage(-1);
				// Message 1 reports a failed create and leaves the form open.
				if (msg.what == 1)
					showDeleteServerConfirmAlarm(getString(R.string.str_failed) + getString(R.string.add_album_menu));
				else
					mCallbacks.onAddAlbumFinish(createAlbumId, createAlbumTitle);				
			}
		}
	};
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);	        
    }
		
	/**
	 * Shows a non-cancelable dialog with errorMessage and one confirm button that only dismisses
	 * it. It is used for both the empty-name case and the failed-create case.
	 */
	private void showDeleteServerConfirmAlarm(String errorMessage) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setCancelable(false)
		.setMessage(errorMessage)
		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
                 dialog.dismiss();
			}
		})
		.create();
			
		dialog.show();
	}
	
	/**
	 * Validates the name, builds the AlbumConfig from the current options, and starts the create
	 * call on a worker thread.
	 */
	class ImageBtnSaveOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			HelperUtil.hideSoftInput(getActivity(), mEditTextInputName.getWindowToken());
			// The name stays empty when the field is empty, and trimming turns an all-blank entry
			// such as "   " into "", so both cases show the empty-name dialog.
			String playlistName = "";
			if (mEditTextInputName != null) {
				if (String.valueOf(mEditTextInputName.getText()).length() > 0) 
					playlistName = String.valueOf(mEditTextInputName.getText()).trim();
			}
			
			if (playlistName.equals("")) {
				showDeleteServerConfirmAlarm(getActivity().getResources().getString(R.string.str_album_is_empty));
			} else {
				// hide the keyboard of the name field
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing())
					handlerDynamicUIComponetContorller.sendEmptyMessage(0);
				
				playlistName = playlistName.trim();
				final AlbumConfig albumConfig = new AlbumConfig();
				albumConfig.setAlbumName(playlistName);
				createAlbumTitle = playlistName;
				String h = "";
				String shared = "";
				String opened = "";
				String qtsWall = "";
				
				// Each option becomes "1" or "0". h is "1" when only the creator and admin may
				// edit, and it defaults to "1" if that radio is missing.
				if (mRadioButtonOnlyCreatorAdmin != null) {
					h = (mRadioButtonOnlyCreatorAdmin.isChecked()) ? "1" : "0";
				} else {
					h = "1";
				}
				
				if (mCheckBoxShareWithNASUsers != null) {
					shared = (mCheckBoxShareWithNASUsers.isChecked()) ? "1" : "0";
				} else {
					shared = "0";
				}
				
				if (mCheckBoxShareWithThePublic != null) {
					opened = (mCheckBoxShareWithThePublic.isChecked()) ? "1" : "0";
				} else {
					opened = "0";
				}
								
				if (mCheckBoxShareWithTheWall != null) {
					qtsWall = (mCheckBoxShareWithTheWall.isChecked()) ? "1" : "0";
				} else {
					qtsWall = "0";
				}	
				
				// Each flag pair is written only when its box is checked; otherwise AlbumConfig
				// keeps its own value. For example, with public checked, wall unchecked and NAS
				// users unchecked, opened is "1" and qtsWall is "0", while h and shared are never
				// set.
				if (mCheckBoxShareWithNASUsers.isChecked()) {
					albumConfig.setH(h);
					albumConfig.setShared(shared);
				}
					
				if (mCheckBoxShareWithThePublic.isChecked()) {
					albumConfig.setOpened(opened);
					albumConfig.setQtsWall(qtsWall);
				}
								
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				// The deprecated Date constructor takes the year minus 1900 and a zero-based
				// month, which is what DatePicker returns. The value is formatted in the default
				// time zone, and ":59" pins the seconds, so hour 9 and minute 5 end in "09:05:59".
				Date setupDate = new Date(mExpireDatePicker.getYear() - 1900, mExpireDatePicker.getMonth(), mExpireDatePicker.getDayOfMonth(),
						                 mExpireTimePicker.getCurrentHour(), mExpireTimePicker.getCurrentMinute());
				String expire = sdf.format(setupDate);
				expire += ":59";
				
				// The expiry string is always computed but is sent only when Valid until is
				// checked.
				if (mRadioButtonExpireUntil != null) {
					if (mRadioButtonExpireUntil.isChecked()) {
						albumConfig.setExpire(expire);
					}					
				}
				// The network call runs off the UI thread. mPhotoStationAPI is created on the
				// first save and reused by later ones.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (mPhotoStationAPI == null)
							mPhotoStationAPI = new PhotoStationAPI(getActivity(), mCurrentServer);
						
						if (mPhotoStationAPI != null) {
							// The acquired session is stored in the field. cancelController
							// receives the command controller so that onDestroy's setCancel can
							// reach this request.
							session = SessionManager.getSingletonObject().acquireSession(mCurrentServer, mCommandResultController);

							cancelController.setObject(mCommandResultController);
							
							PhotoAlbumData albumData = new PhotoAlbumData();
							// A parameter exception is only printed; albumData then has no
							// entries, so the branch below sends message 1.
							try {
								mPhotoStationAPI.createAlbum(albumData, albumConfig, cancelController);
							} catch (QtsHttpParameterInvalidException e) {
								e.printStackTrace();
							}
							
							// createAlbumId is taken from the first returned entry. If the list is
							// empty, or the create call threw, message 1 reports the failure and
							// onAddAlbumFinish is not called from this path.
							if (albumData.getAlbumList() != null && albumData.getAlbumList().size()>=1) {
								createAlbumId = ((PhotoAlbumEntry) albumData.getAlbumList().get(0)).getPhotoAlbumId();
								handlerback.sendEmptyMessage(0);
							} else
								handlerback.sendEmptyMessage(1);
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Sets both pickers to mCalendar and switches the time picker to 24-hour view. It runs each
	 * time a share box is checked, so any date or time the user already picked is overwritten.
	 * Both listeners only log.
	 */
	@SuppressWarnings("deprecation")
	private void initExpireDateAndTime() {
		if (mExpireDatePicker == null || mExpireTimePicker == null)
			return;
		
		if (mExpireDatePicker != null) {
        	mExpireDatePicker.init(
                mCalendar.get(GregorianCalendar.YEAR), 
                mCalendar.get(GregorianCalendar.MONTH), 
                mCalendar.get(GregorianCalendar.DAY_OF_MONTH), 
                new DatePicker.OnDateChangedListener() { 				
					@Override
					public void onDateChanged(DatePicker view, int year, int month, int day) {
						DebugLog.log("year: " + year + ", month: " + month + ", day: " + day);					
					}
				}); 
        }
		
        if (mExpireTimePicker != null) {        	
        	mExpireTimePicker.setIs24HourView(true);
        	mExpireTimePicker.setCurrentHour(mCalendar.get(GregorianCalendar.HOUR_OF_DAY));
        	mExpireTimePicker.setCurrentMinute(mCalendar.get(GregorianCalendar.MINUTE));
        	mExpireTimePicker.setOnTimeChangedListener(new ExpireTimeCheckerOnTimeChangedListener(mExpireDatePicker, mCalendar));
        }
	}
	
	/**
	 * Cancel goes through the same callback as a successful save, passing an empty id and title.
	 */
	class ImageBtnCancelOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing())
				mCallbacks.onAddAlbumFinish("", "");
		}
	}
	
	/**
	 * Calling setChecked with the state just reported does not fire this listener again, because a
	 * CompoundButton only notifies on a change. The expiry section is shown whenever this box is
	 * checked and hidden only when the public box is also unchecked. The permission radios are
	 * enabled exactly while this box is checked.
	 */
	class CheckBoxShareWithNASUsersOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mCheckBoxShareWithNASUsers.setChecked(true);
				mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
				initExpireDateAndTime();
			} else {
				mCheckBoxShareWithNASUsers.setChecked(false);
				if (mCheckBoxShareWithThePublic != null) {
					if (!mCheckBoxShareWithThePublic.isChecked()) {
						mLinearLayoutExpirationSetting.setVisibility(View.GONE);
					}
				}				
			}
			
			for (int i = 0; i < mRadioGroupShareWithNASUsersSetting.getChildCount(); i++) {
				RadioButton radio = (RadioButton) mRadioGroupShareWithNASUsersSetting.getChildAt(i);
				radio.setEnabled(isChecked);
			}				
		}
	}
	
	/**
	 * The wall box is enabled when public is checked but disabled only when NAS users is also
	 * unchecked. So unchecking public while NAS users stays checked leaves the wall box enabled
	 * and the expiry section visible.
	 */
	class CheckBoxShareWithThePublicOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mCheckBoxShareWithThePublic.setChecked(true);			
				mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
				mCheckBoxShareWithTheWall.setEnabled(true);
				initExpireDateAndTime();
			} else {
				mCheckBoxShareWithThePublic.setChecked(false);
				if (mCheckBoxShareWithNASUsers != null) {
					if (!mCheckBoxShareWithNASUsers.isChecked()) {
						mLinearLayoutExpirationSetting.setVisibility(View.GONE);
						mCheckBoxShareWithTheWall.setEnabled(false);
					}
				}				
			}
		}
	}
	
	/**
	 * Keeps the date picker and calendar it is given, but onTimeChanged only logs the new hour and
	 * minute.
	 */
	class ExpireTimeCheckerOnTimeChangedListener implements TimePicker.OnTimeChangedListener {
		private DatePicker expireDatePicker;
		private Calendar calendar;
		
		public ExpireTimeCheckerOnTimeChangedListener(DatePicker datePicker, Calendar calendar) {
			expireDatePicker = datePicker;
			this.calendar = calendar;
		}
		
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			DebugLog.log("hourOfDay: " + hourOfDay + ", minute: " + minute);
		}
	}
	
	/**
	 * Clears Always valid by hand and enables both pickers, so only one expiry radio appears
	 * checked.
	 */
	class ExpireUntilOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mRadioButtonAlwaysValid.setChecked(false);
			mExpireDatePicker.setEnabled(true);
			mExpireTimePicker.setEnabled(true);
		}
	}
	
	/**
	 * The reverse of the Valid until listener: it clears Valid until and disables both pickers, so
	 * no expiry is sent on save.
	 */
	class AlwaysValidOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mRadioButtonExpireUntil.setChecked(false);
			mExpireDatePicker.setEnabled(false);
			mExpireTimePicker.setEnabled(false);
		}
	}	
}
