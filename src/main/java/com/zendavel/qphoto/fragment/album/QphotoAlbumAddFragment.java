/*
 * Shows a form for creating a photo album on a server, with a name field, sharing checkboxes, an
 * edit-permission radio group and an optional expiry date and time. init looks up the views and
 * wires their listeners, and the first onResume after it sets the labels of the included settings
 * layout. The two sharing checkboxes show or hide the expiry section between them. Save builds an
 * AlbumConfig from the widgets and runs PhotoStationAPI.createAlbum on a worker thread with the
 * shared cancel controller. The outcome is stored in createAlbumId and createAlbumTitle and passed
 * to the host activity's onAddAlbumFinish through handlerback, which also sends 2 to the
 * waiting-dialog handler; Cancel reports (null, null) directly.
 */
package com.zendavel.qphoto.fragment.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import android.widget.Toast;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumData;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumEntry;
import com.zendavel.qdk.qtshttpapi.photostation.AlbumConfig;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.AlbumFragmentCallback;
import com.zendavel.qphoto.fragment.QphotoBaseFragment;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Relies on the base class for the server (mServer), the content-layout inflation and the
 * init/deinit lifecycle hooks that the overrides below fill in.
 */
public class QphotoAlbumAddFragment extends QphotoBaseFragment {
    private QCL_Session mSession = null;
    private PhotoStationAPI mPhotoStationAPI = null;
    private EditText			mEditTextInputName = null;
    private ImageButton 		mImageBtnSave = null;
    private ImageButton 		mImageBtnCancel = null;

    private CheckBox			mCheckBoxShareWithNASUsers = null;
    private CheckBox			mCheckBoxShareWithThePublic = null;
    private CheckBox			mCheckBoxShareWithTheWall = null;
    private LinearLayout 		mLinearLayoutPlaylistSetting2 = null;
    private LinearLayout 		mLinearLayoutExpirationSetting = null;
    private DatePicker 			mExpireDatePicker = null;
    private TimePicker 			mExpireTimePicker = null ;
    private RadioButton 		mRadioButtonAlwaysValid = null ;
    private RadioButton 		mRadioButtonExpireUntil = null ;
    private RadioButton 		mRadioButtonOnlyCreatorAdmin = null ;
    private RadioGroup 			mRadioGroupShareWithNASUsersSetting = null;
    /**
     * Album id and title are filled by the save flow and read by handlerback; on failure both are
     * reset to null before the message is sent.
     */
    private AlertDialog 		mAddAlbumDialog = null;
    private Calendar 			mCalendar = new GregorianCalendar();
    private String 				createAlbumId = null;
    private String 				createAlbumTitle = null;
    /**
     * Set at the end of init and cleared by onResume after the labels of the included settings
     * layout are set, so the labels are written once per init.
     */
    private boolean 			isCheckBoxAndRadioBoxNeedRefresh = false;
    /**
     * The same controller is handed to createAlbum and is cancelled in onDestroy, which stops a
     * request still running when the fragment goes away.
     */
    protected QtsHttpCancelController cancelController = new QtsHttpCancelController();
    protected QBW_CommandResultController mCommandResultController = null;
    /**
     * Waiting-dialog handler: the worker thread sends 1 before the request, and handlerback sends
     * 2 when the outcome has been delivered.
     */
    private Handler mLoadingProgress = null;

    private AlbumFragmentCallback mCallbacks = null;

    /**
     * Fails fast with IllegalStateException if the host activity does not implement
     * AlbumFragmentCallback, because Save, Cancel and handlerback all report through mCallbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof AlbumFragmentCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (AlbumFragmentCallback) activity;
    }

    /**
     * Clearing mCallbacks here makes the later null checks in Cancel and handlerback skip the
     * report once the fragment has left its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = null;
    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {

        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {

        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected int getIdFragmentContentLayout() {

        return R.layout.layout_add_to_newalbum;
    }

    /**
     * Returns false without touching any view when the base init fails; otherwise finds every
     * widget, puts the form into its starting state and returns true.
     */
    @Override
    protected boolean init(ViewGroup rootview) {
        if( super.init(rootview) == false ) {
            return false;
        }
        mCommandResultController = new QBW_CommandResultController();
        // -----------------------------------------------------------------------------------
        // Step1. Initialize main feature here.
        mEditTextInputName = (EditText) rootview.findViewById(R.id.editText_InputName);
        // The keyboard shows a Done action, and the length filter caps the album name at 256
        // characters as it is typed or pasted.
        mEditTextInputName.setImeOptions(EditorInfo.IME_ACTION_DONE); // soft-key
        mEditTextInputName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(256)});
        mImageBtnSave = (ImageButton) rootview.findViewById(R.id.imageButton_Save);
        mImageBtnSave.setOnClickListener(new ImageBtnSaveOnClickListener());
        mImageBtnCancel = (ImageButton) rootview.findViewById(R.id.imageButton_Cancel);
        mImageBtnCancel.setOnClickListener(new ImageBtnCancelOnClickListener());
        mLinearLayoutPlaylistSetting2 = (LinearLayout) rootview.findViewById(R.id.include_playlist_setting2);
        mCheckBoxShareWithNASUsers = (CheckBox) rootview.findViewById(R.id.checkBox_ShareWithNASUsers);
        mCheckBoxShareWithNASUsers.setOnCheckedChangeListener(new CheckBoxShareWithNASUsersOnCheckedChangeListener());
        mCheckBoxShareWithThePublic = (CheckBox) rootview.findViewById(R.id.checkBox_ShareWithThePublic);
        mCheckBoxShareWithThePublic.setOnCheckedChangeListener(new CheckBoxShareWithThePublicOnCheckedChangeListener());
        mCheckBoxShareWithTheWall = (CheckBox) rootview.findViewById(R.id.checkBox_ShareWithTheWall);
        mLinearLayoutExpirationSetting = (LinearLayout) rootview.findViewById(R.id.linearLayout_ExpirationSetting);
        // The expiry section starts hidden and appears only once one of the sharing checkboxes is
        // checked.
        mLinearLayoutExpirationSetting.setVisibility(View.GONE);
        mExpireDatePicker = (DatePicker) rootview.findViewById(R.id.datePicker_ExpireDate);
        // The pickers are left out of the state their parent saves and restores, while their own
        // save flag stays on.
        mExpireDatePicker.setSaveFromParentEnabled(false);
        mExpireDatePicker.setSaveEnabled(true);
        mExpireTimePicker = (TimePicker) rootview.findViewById(R.id.timePicker_ExpireTime);
        mExpireTimePicker.setSaveFromParentEnabled(false);
        mExpireTimePicker.setSaveEnabled(true);
        mRadioButtonAlwaysValid = (RadioButton) rootview.findViewById(R.id.radioButton_AlwaysValid);
        mRadioButtonAlwaysValid.setOnClickListener(new AlwaysValidOnClickListener());
        // Whichever radio button the layout checks first decides whether the pickers start
        // enabled; AlwaysValid checked means the date and time cannot be edited.
        if (mRadioButtonAlwaysValid != null) {
            if (mRadioButtonAlwaysValid.isChecked()) {
                mExpireDatePicker.setEnabled(false);
                mExpireTimePicker.setEnabled(false);
            } else {
                mExpireDatePicker.setEnabled(true);
                mExpireTimePicker.setEnabled(true);
            }
        }
        mRadioButtonExpireUntil = (RadioButton) rootview.findViewById(R.id.radioButton_ValidUntil);
        mRadioButtonExpireUntil.setOnClickListener(new ExpireUntilOnClickListener());
        mRadioButtonOnlyCreatorAdmin = (RadioButton) rootview.findViewById(R.id.radio_OnlyCreatorAdmin);
        mRadioGroupShareWithNASUsersSetting = (RadioGroup) rootview.findViewById(R.id.radioGroup_ShareWithNASUsersSetting);
        // The edit-permission choices stay disabled until Share with NAS users is checked, whose
        // listener enables or disables every child of the group.
        for (int i = 0; i < mRadioGroupShareWithNASUsersSetting.getChildCount(); i++) {
            RadioButton rb = (RadioButton)mRadioGroupShareWithNASUsersSetting.getChildAt(i);
            rb.setEnabled(false);
        }
        // Asks the next onResume to set the labels of the settings layout.
        isCheckBoxAndRadioBoxNeedRefresh = true;
        mLoadingProgress = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), "", false, null);
        // -----------------------------------------------------------------------------------

        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    public boolean processBackPressed() {

        return false;
    }

    /**
     * Views are found inside the included settings layout and given their string resources; the
     * flag limits this to the first resume after init.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isCheckBoxAndRadioBoxNeedRefresh) {
            CheckBox cb = (CheckBox) mLinearLayoutPlaylistSetting2.findViewById(R.id.checkBox_ShareWithNASUsers);
            cb.setText(R.string.share_with_nas_users);
            RadioButton rb = (RadioButton) mLinearLayoutPlaylistSetting2.findViewById(R.id.radio_Anyone);
            rb.setText(R.string.anyone_can_edit_the_album);
            rb = (RadioButton) mLinearLayoutPlaylistSetting2.findViewById(R.id.radio_OnlyCreatorAdmin);
            rb.setText(R.string.only_the_creator_and_admin_can_edit_the_album);
            cb = (CheckBox) mLinearLayoutPlaylistSetting2.findViewById(R.id.checkBox_ShareWithThePublic);
            cb.setText(R.string.share_with_the_public);
            cb = (CheckBox) mLinearLayoutPlaylistSetting2.findViewById(R.id.checkBox_ShareWithTheWall);
            cb.setText(R.string.share_with_the_wall);
            rb = (RadioButton) mLinearLayoutPlaylistSetting2.findViewById(R.id.radioButton_AlwaysValid);
            rb.setText(R.string.always_valid);
            rb = (RadioButton) mLinearLayoutPlaylistSetting2.findViewById(R.id.radioButton_ValidUntil);
            rb.setText(R.string.valid_until);

            isCheckBoxAndRadioBoxNeedRefresh = false;
        }
        DebugLog.log("AlbumAddFragment onResume");
    }

    /**
     * Cancels any running createAlbum and removes pending handlerback messages, so no result is
     * delivered after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mCallbacks = null;
        if (cancelController != null) {
            cancelController.setCancel();
        }
        handlerback.removeCallbacksAndMessages(null);
    }

    /**
     * Reads the form, checks the name, builds an AlbumConfig and starts the create request off the
     * main thread.
     */
    class ImageBtnSaveOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            String inputString = "";
            QCL_ScreenUtil.hideSoftInput(getActivity(), mEditTextInputName.getWindowToken());
            // The name is trimmed, so a name of only spaces, such as three spaces, becomes empty
            // and shows the empty-album dialog instead of sending a request.
            if (mEditTextInputName != null && String.valueOf(mEditTextInputName.getText()).length() > 0) {
                inputString = String.valueOf(mEditTextInputName.getText()).trim();
            }
            if (inputString.equals("")) {
                showDeleteServerConfirmAlarm(getActivity().getResources().getString(R.string.str_album_is_empty));
            } else {
                // Hides the keyboard a second time, this time through the clicked view's window
                // token.
                InputMethodManager mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                String albumName = inputString.trim();
                final AlbumConfig config = new AlbumConfig();
                config.setAlbumName(albumName);
                createAlbumTitle = albumName;

                // "1" when only the creator and admin can edit the album
                String iH = "1";
                // Each flag starts at a default and is switched only when its widget exists, so a
                // missing widget leaves the default in place.
                if (mRadioButtonOnlyCreatorAdmin != null) {
                    if (!mRadioButtonOnlyCreatorAdmin.isChecked()) {
                        iH = "0";
                    }
                }
                String iShared = "0";
                if (mCheckBoxShareWithNASUsers != null) {
                    if (mCheckBoxShareWithNASUsers.isChecked()) {
                        iShared = "1";
                    }
                }
                String iOpened = "0";
                if (mCheckBoxShareWithThePublic != null) {
                    if (mCheckBoxShareWithThePublic.isChecked()) {
                        iOpened = "1";
                    }
                }
                String iQtsWall = "1";
                if (mCheckBoxShareWithTheWall != null) {
                    if (!mCheckBoxShareWithTheWall.isChecked()) {
                        iQtsWall = "0";
                    }
                }
                // Permission and shared flags are put into the config only when Share with NAS
                // users is checked, so Shared is always "1" when sent; for example, NAS checked
                // with Anyone selected sends H "0" and Shared "1".
                if (mCheckBoxShareWithNASUsers.isChecked()) {
                    config.setH(iH);
                    config.setShared(iShared);
                }
                // Likewise Opened is sent only as "1", together with the wall flag, which is "1"
                // unless the wall box is unchecked.
                if (mCheckBoxShareWithThePublic.isChecked()) {
                    config.setOpened(iOpened);
                    config.setQtsWall(iQtsWall);
                }
                // The Date constructor counts years from 1900 and months from zero, so the picker
                // year minus 1900 and the picker month pass straight through; hour 9 and minute 5
                // give "09:05", and ":59" adds the seconds.
                final String localTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(mExpireDatePicker.getYear() - 1900, mExpireDatePicker.getMonth(), mExpireDatePicker.getDayOfMonth(),
                        mExpireTimePicker.getCurrentHour(), mExpireTimePicker.getCurrentMinute())) + ":59";

                // The expiry is added only when Valid until is selected; with Always valid the
                // config carries no expiry.
                if (mRadioButtonExpireUntil != null) {
                    if (mRadioButtonExpireUntil.isChecked()) {
                        config.setExpire(localTimeStamp);
                    }
                }
                // The network call runs on a new thread; its success path sends to handlerback
                // directly, and its failure path posts back to the main looper first.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        if (mPhotoStationAPI == null)  {
                            mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
                        }
                        if( mPhotoStationAPI != null)
                        {
                            // The waiting dialog is requested, a session is acquired for mServer
                            // and the result controller is attached to the cancel controller
                            // before the request starts.
                            mLoadingProgress.sendEmptyMessage(1);
                            mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer,mCommandResultController);
                            cancelController.setObject(mCommandResultController);
                            PhotoAlbumData data = new PhotoAlbumData();
                            int result = 0;
                            // A parameter exception is only printed; result stays 0, but success
                            // still needs a non-empty album list.
                            try {
                                result = mPhotoStationAPI.createAlbum(data,config,cancelController);
                            } catch (QtsHttpParameterInvalidException e) {
                                e.printStackTrace();
                            }
                            // Success needs both a non-empty album list and result 0; the id of
                            // the first returned entry becomes createAlbumId, while the title
                            // keeps the trimmed name.
                            if (data.getAlbumList() != null && data.getAlbumList().size() > 0 && result == 0) {
                                PhotoAlbumEntry photoSubAlbum = data.getAlbumList().get(0);
                                createAlbumId = photoSubAlbum.getPhotoAlbumId();
                                handlerback.sendEmptyMessage(0);
                            } else {
                                // Toast and getString need the main thread, so the failure
                                // handling is posted there. The toast is skipped once the user has
                                // left the screen (onDestroy cancels the request, so it fails).
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded()) {
                                            String strResult = getString(R.string.str_failed) + getString(R.string.add_album_menu);
                                            Toast toast = Toast.makeText(getActivity(), strResult, Toast.LENGTH_SHORT);
                                            toast.show();
                                        }
                                        // Clearing the id and title makes handlerback report
                                        // (null, null), the same as Cancel.
                                        createAlbumId = null;
                                        createAlbumTitle = null;
                                        handlerback.sendEmptyMessage(0);
                                    }
                                });
                            }
                        }

                    } // end of run()
                }).start();
            }
        }
    };


    /**
     * Shows a non-cancelable message dialog whose one confirm button only dismisses it; Save uses
     * it for the empty-name message.
     */
    private void showDeleteServerConfirmAlarm(String message) {
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Reports (null, null) at once, but only while the callback is attached and the activity is
     * not finishing.
     */
    class ImageBtnCancelOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
                mCallbacks.onAddAlbumFinish(null, null);
            }
        }
    };

    /**
     * Checking enables the edit-permission choices and shows the expiry section; unchecking
     * disables them and hides the section only when the public box is also off.
     */
    class CheckBoxShareWithNASUsersOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                // Setting the box to the state it already has causes no further change event, so
                // this call does not re-enter the listener.
                mCheckBoxShareWithNASUsers.setChecked(true);
                mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
                // When the box opens the expiration section (the public box is off), the pickers
                // reset to mCalendar. mCalendar holds the time the fragment was constructed and is
                // never advanced. An expiry already chosen under the public box is kept.
                if (!mCheckBoxShareWithThePublic.isChecked())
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
                RadioButton rb = (RadioButton)mRadioGroupShareWithNASUsersSetting.getChildAt(i);
                rb.setEnabled(isChecked);
            }
        }
    }

    /**
     * Checking shows the expiry section, enables the wall box and resets the pickers if the NAS
     * box is off; unchecking hides the section and disables the wall box only when the NAS box is
     * also off.
     */
    class CheckBoxShareWithThePublicOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                mCheckBoxShareWithThePublic.setChecked(true);
                mLinearLayoutExpirationSetting.setVisibility(View.VISIBLE);
                mCheckBoxShareWithTheWall.setEnabled(true);
                if (!mCheckBoxShareWithNASUsers.isChecked())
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
     * Unchecks Valid until by hand and disables both pickers, so the two buttons act as one
     * choice.
     */
    class AlwaysValidOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mRadioButtonExpireUntil.setChecked(false);
            mExpireDatePicker.setEnabled(false);
            mExpireTimePicker.setEnabled(false);
        }
    };
    /**
     * The reverse of AlwaysValid: unchecks Always valid and lets the user edit the expiry date and
     * time.
     */
    class ExpireUntilOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mRadioButtonAlwaysValid.setChecked(false);
            mExpireDatePicker.setEnabled(true);
            mExpireTimePicker.setEnabled(true);
        }
    };

    /**
     * Listener installed on the time picker by initExpireDateAndTime; each change is only written
     * to the debug log.
     */
    class ExpireTimeCheckerOnTimeChangedListener implements TimePicker.OnTimeChangedListener {
        private DatePicker expireDatePicker;
        private Calendar calendar;
        public ExpireTimeCheckerOnTimeChangedListener(DatePicker expireDatePicker, Calendar calendar) {
            this.expireDatePicker = expireDatePicker;
            this.calendar = calendar;
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            DebugLog.log("hourOfDay: " + hourOfDay + ", minute: " + minute);
        }
    }
    /**
     * Returns early when either picker is missing; otherwise moves both pickers to mCalendar's
     * date, hour and minute and installs listeners that log each change.
     */
    private void initExpireDateAndTime(){
        if (mExpireDatePicker == null || mExpireTimePicker == null) {
            return;
        }
        if (mExpireDatePicker != null) {
            mExpireDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH),
                    new DatePicker.OnDateChangedListener() {
                        public void onDateChanged(DatePicker view, int year, int month, int day) {
                            DebugLog.log("year: " + year + ", month: " + month + ", day: " + day);
                        }
                    });
        }
        if (mExpireTimePicker != null) {
            // The 24-hour view matches HOUR_OF_DAY (0 to 23), which is passed to setCurrentHour
            // below.
            mExpireTimePicker.setIs24HourView(true);
            mExpireTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
            mExpireTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
            mExpireTimePicker.setOnTimeChangedListener(new ExpireTimeCheckerOnTimeChangedListener(mExpireDatePicker, mCalendar));
        }
    }

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates the fragment; the message's what is not read, and any message delivers
     * createAlbumId and createAlbumTitle.
     */
    private Handler handlerback = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The report is skipped when the callback is gone or the activity is finishing, but
            // the waiting dialog is still sent its dismiss message.
            if (mCallbacks != null && getActivity() != null && !getActivity().isFinishing()) {
                mCallbacks.onAddAlbumFinish(createAlbumId, createAlbumTitle);
            }
            if (mLoadingProgress != null) {
                // 2 dismisses the waiting dialog
                mLoadingProgress.sendEmptyMessage(2);
            }
        }
    };
}
