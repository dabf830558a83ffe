/*
 * Builds and drives the app's settings screen from the setting_v2 XML, backed by the
 * qphoto_preferences store. onCreatePreferences inflates that XML, removes entries the device or
 * server cannot use, and adds the share-target, video-quality, side-menu and QID account entries
 * in code. Edits on the screen reach the rest of the app through onSharedPreferenceChanged, which
 * copies values into SystemConfig and Constants and starts the download-folder size check. Taps on
 * some keys open dialogs, pickers or account pages, and their results come back through
 * onActivityResult. Size scans, cache deletion and QID sign-out run off the UI thread and post
 * their results back with runOnUiThread.
 */
package com.zendavel.qphoto.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.CacheParse;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.mediaplayback.VideoPlayBackUtilV2;
import com.zendavel.qphoto.servermanager.ServerControlManager;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.uploadfile.PickServerFolderPathActivity;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.activity.preference.QBU_PreferenceFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidDetailActivity;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_NotificationHelper;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;
import com.lanmetro.debugtools.LogReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The fragment listens to its own preference store only between onResume and onPause. The server
 * read in onAttach must be in place before onCreatePreferences, because it decides whether the
 * camera entry stays.
 */
public class QphotoSettingFragment extends QBU_PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Opened in onCreatePreferences on the same file the preference manager writes to. onResume,
     * onPause and every change callback dereference it, so it has to be set before any of them
     * run.
     */
    private SharedPreferences mSharedPreferences = null;
    /**
     * Handles looked up in handleDynamicCreatePreference. Each is null if the XML has no such key.
     * Background tasks write their summaries from posted UI runnables.
     */
    private Preference mBtnLocalFolderUsed;
    /**
     * The server passed in the host activity's intent under "server". It stays null when the extra
     * is absent, and then the camera setting is removed.
     */
    private QCL_Server mServer = null;
    private Preference mCacheSizePreference;
    private ListPreference mLocalFolderSizePreference;
    private CheckBoxPreference mNotificationShowStatus;

    /**
     * Worker whose handler takes the cache scan, the download-folder scan and the cache deletion,
     * which keeps those file walks off the UI thread.
     */
    private QCL_EasyHandlerThread mBackgroundThread = new QCL_EasyHandlerThread();
    /**
     * This holds the list index captured when local_folder_size is tapped, before a new entry is
     * chosen, or in onStart. The out-of-space rollback restores this index, so it must be recorded
     * on every tap.
     */
    private int prevSelectIndex = 0;
    /**
     * Set by createQidSignoutDialog. closeQidSignoutDialog dismisses it and sets it back to null,
     * so a second close does nothing.
     */
    private AlertDialog mQidSignoutDialog = null;
    private Thread mSignoutQidThread = null;
    /**
     * Waiting-dialog handler created in onViewCreated. Sign-out sends message 1 to show the dialog
     * and message 2 to close it. While this is null, signoutQidAccount starts no thread.
     */
    private Handler mProgressHandler = null;
    /**
     * Built lazily on the sign-out thread and reused by later sign-outs.
     */
    private VlinkController1_1 mVlinkController = null;
    private QBW_ServerController mServerController;
    /**
     * Cancelled when the back key is released while the waiting dialog is up.
     */
    protected QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    /**
     * The icon task last started. Each call to updateQidAccountList cancels it before starting a
     * new one.
     */
    private AsyncGetQidIconTask mQidTask = null;
    /**
     * Maps each QID to its account row, in cursor order. The linked map keeps that order when the
     * category is rebuilt and when the icon task walks its copy.
     */
    private HashMap<String, Preference> qidAccountListMap = new LinkedHashMap<>();

    /**
     * Set by onPause and read by onViewCreated, so only a view recreated after leaving the page
     * redoes the region summary and the pruning.
     */
    private boolean needRefreshPreference = false;

    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them, so they
     * must stay distinct from one another.
     */
    public static final int REQUEST_CODE_QID_LOGIN = 1;
    public static final int REQUEST_CODE_QID_LOGOUT = 2;
    /**
     * Extras key under which each account row stores its QID. Every account row shares one
     * preference key, so this extra is what tells the rows apart.
     */
    public static final String QID_ACCOUNT = "QID_ACCOUNT";

    public static final int REQUEST_GET_SERVER_AND_PATH = 100;

    /**
     * Runs before onCreatePreferences, so mServer is already read when
     * handleDynamicCreatePreference checks it. It also fetches the shared server controller that
     * sign-out uses.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();

        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                mServer = intent.getParcelableExtra("server");
            }
        }
        mServerController = ServerControlManager.getInstance(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The key listener returns true for every key, so no key ever reaches the waiting dialog
        // itself. Releasing back only cancels the pending command of mCommandResultController.
        mProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), "", false, new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mCommandResultController != null) {
                        mCommandResultController.cancel();
                    }
                }
                return true;
            }
        });

        // True only after an earlier onPause. The region may be read differently now, so its
        // summary is rebuilt, and the XML-based removals run again on the current screen.
        if (needRefreshPreference) {
            Preference regionSetting = findPreference("region_setting");

            if (regionSetting != null) {
                regionSetting.setSummary(QCL_RegionUtil.isInChina(getContext()) ? getResources().getString(R.string.qbu_region_china) : getResources().getString(R.string.qbu_region_global));
            }

            modifyPreferenceByCondition();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
        // arg1 is the key of the changed setting
        SystemConfig.AUTO_LOGIN = mSharedPreferences.getBoolean("auto_login", false);
        // A new limit is published to SystemConfig and then checked against free space. The index
        // passed on belongs to the new value: picking the third entry gives 2, and a value not
        // among the entry values gives -1.
        if (arg1.equals("local_folder_size")) {
            String limitSize = mSharedPreferences.getString("local_folder_size", "0");
            DebugLog.log("[Qphoto]---limitSize:" + limitSize);
            SystemConfig.SETTING_LOCALFOLDER_SIZE = limitSize;

            int indexOfLimitedSize = mLocalFolderSizePreference.findIndexOfValue(limitSize);
            DebugLog.log("[Qphoto]---localFolderSize list index:" + indexOfLimitedSize);

            startGetDownloadFolderUsedSizeThread(indexOfLimitedSize);
        }
        if (arg1.equals("BGMOrder")) {
            // The default "seq" applies only when the key is missing from the store.
            String bgmOrder = mSharedPreferences.getString("BGMOrder", "seq");
            Constants.SYSTEMSETTING_INFO.setBgmOrder(bgmOrder);
        }

        if (arg1.equals("slideshow_timer")) {
            // Only raises a flag; whoever reads CommonResource later picks up the new duration.
            CommonResource.isSettingSlideShowDurationChanged = true;
        }

        if (arg1.equals("video_playback_resolution")) {
            // updateVideoQualitySetting reloads the value first, so the comparison below sees the
            // new choice. Choosing "128" also writes false to remember_video_playback_resolution.
            SystemConfig.updateVideoQualitySetting(getActivity());

            if (SystemConfig.VIDEO_PLAYBACK_RESOLUTION_VALUE.equals("128")) {
                SharedPreferences sp = getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("remember_video_playback_resolution", false);
                // commit writes synchronously, so the flag is stored before this callback returns.
                editor.commit();
            }

            DebugLog.log("[Qphoto]---onSharedPreferenceChanged VIDEO_PLAYBACK_RESOLUTION_VALUE:" + SystemConfig.VIDEO_PLAYBACK_RESOLUTION_VALUE);
        }

        if (arg1.equals("PREFERENCE_CAMERA2LIB_VIDEO_RECORD_QUALITY")) {
            String value = mSharedPreferences.getString("PREFERENCE_CAMERA2LIB_VIDEO_RECORD_QUALITY", "0");
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The store name must be set before inflating, so the XML's defaults and saved values bind
        // to qphoto_preferences, the same file mSharedPreferences opens below.
        this.getPreferenceManager().setSharedPreferencesName("qphoto_preferences");
        setPreferencesFromResource(R.xml.setting_v2, "qphoto_preferences");
        mSharedPreferences = getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);

        // Pruning runs before the dynamic entries are added. handleDynamicCreatePreference also
        // captures the handles that onStart, onResume and the change listener use.
        modifyPreferenceByCondition();
        handleDynamicCreatePreference();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        switch (preference.getKey()) {
            case "qid_signin": {
                Intent intent = new Intent();
                intent.setClass(getActivity(), QBW_QidLogin.class);
                startActivityForResult(intent, REQUEST_CODE_QID_LOGIN);
                return true;
            }

            case "qid_account_list": {
                String tag = preference.getExtras().getString(QID_ACCOUNT);
                Intent intent = new Intent();
                intent.putExtra("ACCOUNT_INFO", tag);
                intent.setClass(getActivity(), QBW_QidDetailActivity.class);
                startActivityForResult(intent, REQUEST_CODE_QID_LOGOUT);
                return true;
            }

            case "cacheSetting": {
                createCacheSettingDialog();
                return true;
            }

            case "show_transfer_status_notification_system": {
                // On Android 13 and later without notification permission, it asks for it. If the
                // permission is granted but the QPHOTO_NOTIFICATION channel is off, the box is
                // unticked and the system page opens. If it is denied, the box is just unticked.
                // In every other case the system page opens, and onResume later syncs the box from
                // the channel state.
                if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                    if (!CommonResource.hasPushNotifyPermission(getActivity())) {
                        CommonResource.checkPushNotifyPermission(getActivity(), false, isGranted -> {
                            if (isGranted) {
                                if (!QCL_NotificationHelper.isNotificationChannelEnabled(getActivity(), "QPHOTO_NOTIFICATION")) {
                                    mNotificationShowStatus.setChecked(false);
                                    QCL_NotificationHelper.gotoNotificationSettingPage(getActivity());
                                }
                            } else {
                                mNotificationShowStatus.setChecked(false);
                            }
                        });
                    } else {
                        QCL_NotificationHelper.gotoNotificationSettingPage(getActivity());
                    }
                } else {
                    QCL_NotificationHelper.gotoNotificationSettingPage(getActivity());
                }

                return true;
            }

            case "wifi_only": {
                // By the time the tree click arrives, the checkbox has already toggled and saved
                // itself, so the stored value is the new state. That new state is what the dialog
                // applies.
                boolean isChecked = mSharedPreferences.getBoolean(preference.getKey(), false);
                showDialogWifiOnlyRuleChange(isChecked);
                return true;
            }

            case "local_folder_size": {
                // At this point the stored value is still the old one, because a list saves only
                // after an entry is picked. The instanceof guard leaves prevSelectIndex untouched
                // for any other preference type.
                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    String selected_entryValue = listPreference.getValue();
                    prevSelectIndex = listPreference.findIndexOfValue(selected_entryValue);
                }
                return true;
            }
        }

        return super.onPreferenceTreeClick(preference);
    }

    public void modifyDevelopPreference() {
        // The whole application_category is removed unless LogReporter reports that the log-report
        // UI is shown for this activity.
        PreferenceCategory developCategory = (PreferenceCategory) getPreferenceManager().findPreference("application_category");
        if (developCategory != null && !LogReporter.isShowLogReportUI(getActivity())) {
            getPreferenceScreen().removePreference(developCategory);
        }
    }

    /**
     * Called from onCreatePreferences and again from onViewCreated after a pause. The wifi_only
     * and 360 entries are looked up fresh each time before being removed.
     */
    public void modifyPreferenceByCondition() {
        // On TAS devices, wifi_only gets a default of false and is taken out of
        // policy_upload_download.
        if (QCL_BoxServerUtil.isTASDevice()) {
            PreferenceCategory policy_upload_download = (PreferenceCategory) findPreference("policy_upload_download");
            CheckBoxPreference wifiOnlyPreference = (CheckBoxPreference) findPreference("wifi_only");
            if (wifiOnlyPreference != null) {
                wifiOnlyPreference.setDefaultValue(false);
            }

            if (policy_upload_download != null) {
                policy_upload_download.removePreference(wifiOnlyPreference);
            }
        }

        modifyDevelopPreference();

        PreferenceCategory generalCategory = (PreferenceCategory) findPreference("general_setting");
        Preference always_show_360_icon = generalCategory.findPreference("always_show_360_icon");
        // The 360-icon option stays only when QCL_AndroidDevice reports support for the 360
        // viewer.
        if (always_show_360_icon != null && !QCL_AndroidDevice.isDeviceSupport360Viewer()) {
            generalCategory.removePreference(always_show_360_icon);
        }
    }

    private void handleDynamicCreatePreference() {
        // The camera entry survives only if three things hold: mServer exists, it reports support
        // for 1L, and the OS is Lollipop or newer. Any single failure removes camera_setting from
        // general_setting.
        boolean isSupportCamera = true;
        if (mServer == null || !mServer.isSupport(1L)) {
            isSupportCamera = false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            isSupportCamera = false;
        }

        PreferenceCategory generalCategory = (PreferenceCategory) findPreference("general_setting");

        if (!isSupportCamera) {
            Preference cameraSettingPreference = generalCategory.findPreference("camera_setting");

            if (cameraSettingPreference != null) {
                generalCategory.removePreference(cameraSettingPreference);
            }
        }

        Preference ResetPreference = findPreference("reset_all_warning");
        // OK runs resetWarnimgMessage and Cancel does nothing. The click returns false, so the
        // preference's normal click handling continues after the dialog is shown.
        ResetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                QBU_DialogManagerV2.showMessageDialog2(getActivity(),
                        getResources().getString(R.string.reset_all_warning_messages),
                        null,
                        false,
                        null,
                        null,
                        getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetWarnimgMessage();
                            }
                        },
                        getResources().getString(R.string.cancel), null);

                return false;
            }
        });

        // These casts require the XML entries to be a ListPreference and a CheckBoxPreference
        // respectively.
        mLocalFolderSizePreference = (ListPreference) findPreference("local_folder_size");
        mNotificationShowStatus = (CheckBoxPreference) findPreference("show_transfer_status_notification_system");
        mBtnLocalFolderUsed = getPreferenceManager().findPreference("local_folder_size_used");
        mCacheSizePreference = getPreferenceManager().findPreference("cacheSetting");

        // Needs mCacheSizePreference from the line above, because the posted result writes its
        // summary.
        startGetCacheSizeThread();

        Preference regionSetting = findPreference("region_setting");
        if (regionSetting != null) {
            regionSetting.setSummary(QCL_RegionUtil.isInChina(getContext()) ? getResources().getString(R.string.qbu_region_china) : getResources().getString(R.string.qbu_region_global));
        }

        // The share section, video list, side-menu box and account rows are added after the
        // handles are captured; none of them depends on those handles.
        prepareShareFileToNasPreference();
        createVideoQualityPreference();
        createSideMenuCheckBoxPrference();
        updateQidAccountList();
    }

    private void prepareShareFileToNasPreference() {
        // Rebuilds share_file_setting from nothing on every call, including after a pick returns.
        // With no saved servers, the whole category leaves the screen. With an unknown server or
        // an empty path, it shows the picker entry. Otherwise it shows a card with the server name
        // and path.
        PreferenceCategory shareFilePreference = (PreferenceCategory) findPreference("share_file_setting");
        shareFilePreference.removeAll();

        if (null != mSharedPreferences) {
            // A fresh controller on the application context reads the saved server list.
            QBW_ServerController serverController = new QBW_ServerController(getActivity().getApplicationContext());
            if (serverController.getServerList().size() == 0) {
                getPreferenceScreen().removePreference(shareFilePreference);
                return;
            }

            String serverName;
            String uploadPath;

            // A stored id that matches no server gives null. The name then becomes empty, which
            // counts as unset and brings up the picker entry.
            QCL_Server server = serverController.getServer(mSharedPreferences.getString("action_send_target_nas", ""));
            serverName = server == null ? "" : server.getName();
            uploadPath = mSharedPreferences.getString("action_send_target_path", "");

            if (serverName.isEmpty() || uploadPath.isEmpty()) {
                shareFilePreference.addPreference(getShareFileSettingInitPreference());
            } else {
                // Kept final because the reset dialog's title uses it from inside the anonymous
                // class.
                final String nasName = serverName;

                // Despite the variable name, this is a custom preference added to the category.
                // Change reopens the picker, and Reset asks for confirmation before clearing.
                PreferenceShareFileToNasAndPathV2 fragment = new PreferenceShareFileToNasAndPathV2(getActivity()) {
                    @Override
                    public void onChangeCLick() {
                        PickServerFolderPathActivity.startForResult(getActivity(), QphotoSettingFragment.this, REQUEST_GET_SERVER_AND_PATH);
                    }

                    @Override
                    public void onResetCLick() {
                        QBU_DialogManagerV2.showMessageDialog2(getActivity(),
                                nasName,
                                getActivity().getString(R.string.str_are_you_sure_to_remove_this_setting),
                                false,
                                "",
                                null,
                                getActivity().getResources().getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both keys are cleared together so the pair never
                                        // half-survives. The card is then swapped for the picker
                                        // entry in place, without a full rebuild.
                                        mSharedPreferences.edit()
                                                .putString("action_send_target_nas", "")
                                                .putString("action_send_target_path", "")
                                                .commit();

                                        shareFilePreference.removeAll();
                                        Preference preference = getShareFileSettingInitPreference();
                                        shareFilePreference.addPreference(preference);
                                    }
                                },
                                getActivity().getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    }
                };

                fragment.setNasNameAndPath(serverName, uploadPath);
                shareFilePreference.addPreference(fragment);
            }
        }
    }

    private Preference getShareFileSettingInitPreference() {
        // An entry titled NAS whose click starts PickServerFolderPathActivity with
        // REQUEST_GET_SERVER_AND_PATH. Passing this fragment routes the result to onActivityResult
        // here.
        Preference preference = new Preference(getActivity());
        preference.setTitle("NAS");
        preference.setLayoutResource(R.layout.custom_preference_pick_nas);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PickServerFolderPathActivity.startForResult(getActivity(), QphotoSettingFragment.this, REQUEST_GET_SERVER_AND_PATH);
                return true;
            }
        });
        return preference;
    }

    private void startGetCacheSizeThread() {
        // Measures the cache on the worker and formats the size there. It posts the text as the
        // cacheSetting summary only if the activity still exists and is not finishing.
        mBackgroundThread.useHandler().post(new Runnable() {
            @Override
            public void run() {
                long cacheSizeLongValue = getCacheSize();
                String cacheSize = QCL_FileSizeConvert.convertToStringRepresentation(getActivity(), cacheSizeLongValue);

                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCacheSizePreference.setSummary(cacheSize);
                        }
                    });
                }
            }
        });
    }

    /**
     * This sums only the first level of the internal and external cache directories. Plain files
     * count by their length. Among the subdirectories, only extra_thumb_cache is counted, by what
     * it holds. A missing context gives 0.
     */
    private long getCacheSize() {
        long size = 0;
        Context context = getContext();
        if (context != null) {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                File[] files = cacheDir.listFiles();
                // For example, a 2 MB file plus an extra_thumb_cache folder holding 3 MB totals 5
                // MB. Any other folder adds nothing.
                for (File file : files) {
                    if (file.isDirectory()) {
                        if (file.getName().equals("extra_thumb_cache")) {
                            size += QCL_FileSizeConvert.getFileListSize(file);
                        }
                    } else {
                        size += file.length();
                    }
                }
            }

            // The external cache adds to the same total. A null external directory is simply
            // skipped.
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                File[] externalFiles = externalCacheDir.listFiles();
                for (File file : externalFiles) {
                    if (file.isDirectory()) {
                        if (file.getName().equals("extra_thumb_cache")) {
                            size += QCL_FileSizeConvert.getFileListSize(file);
                        }
                    } else {
                        size += file.length();
                    }
                }
            }
        }

        return size;
    }

    public void checkPermission(QBU_DynamicPermissionCallback callback) {
        // Acts only when the host activity is a QBU_Toolbar. It installs a new permission helper
        // holding the callback, then asks with code 240 on Android 13 and later and 200 before.
        // With any other host the callback is never handed on, so nothing after it runs.
        if (getActivity() instanceof QBU_Toolbar) {
            QBU_Toolbar qbuToolbar = (QBU_Toolbar) getActivity();
            qbuToolbar.setQbuDynamicPermission(new QBU_DynamicPermission(getActivity(), callback));
            if (QCL_AndroidVersion.isTiramisuOrLatter())
                qbuToolbar.getQbuDynamicPermission().checkPermission(240, "", null, null);
            else
                qbuToolbar.getQbuDynamicPermission().checkPermission(200, "", null, null);
        }
    }

    private void startGetDownloadFolderUsedSizeThread(final int indexOfLimitedSize) {
        // Called from onStart and on each limit change. After permission is granted, the worker
        // measures the download folder and shows the size on local_folder_size_used. It then asks
        // CommonResource whether the folder has room, and on out of space shows a dialog whose
        // button rolls the limit back.
        checkPermission(new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                mBackgroundThread.useHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            QCL_File file = new QCL_File(activity, Utils.getDownloadFolder(activity));

                            // A missing folder, or an exception during the walk, leaves the
                            // summary at 0KB.
                            String fileSizeString = "0KB";
                            if (file.exists()) {
                                try {

                                    long size = QCL_FileSizeConvert.getFileListSize(file);

                                    fileSizeString = QCL_FileSizeConvert.convertToStringRepresentation(getActivity(), size);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The activity is fetched again after the walk, since the page may
                            // have been left while the folder was being measured.
                            Activity currentActivity = getActivity();

                            if (currentActivity != null && !currentActivity.isFinishing()) {
                                final String sizeString = fileSizeString;

                                currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBtnLocalFolderUsed.setSummary(sizeString);
                                    }
                                });

                                int checkCondition = CommonResource.checkDownloadFolderAvailableSize(activity, 0L);
                                // 1: the download folder is out of space
                                if (checkCondition == 1) {
                                    currentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            QBU_MessageDialog.show(currentActivity, R.string.warning, R.string.str_out_of_space, R.string.confirm,
                                                    new OutOfSpaceClickPositiveButtonListener(indexOfLimitedSize));
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> typeArray) {
                // Only a toast is shown on denial; the summary and the limit stay as they were.
                Toast.makeText(getActivity(), getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Positive button of the out-of-space dialog. It restores the list to the field
     * prevSelectIndex. setValueIndex saves that value, so onSharedPreferenceChanged fires again
     * and reruns the size check for the restored limit.
     */
    class OutOfSpaceClickPositiveButtonListener implements QBU_MessageDialog.onClickPositiveButtonListener {
        int mPreviousSelection;

        public OutOfSpaceClickPositiveButtonListener(int previousSelection) {
            mPreviousSelection = previousSelection;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Roll back the setting
            if (mLocalFolderSizePreference != null) {
                mLocalFolderSizePreference.setValueIndex(prevSelectIndex);
            }
        }
    }

    void resetWarnimgMessage() {
        // Writes 1 to the four show_* keys and commits synchronously. On Lollipop and newer, the
        // camera library's own warnings are reset as well.
        SharedPreferences sp = getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt("show_realtime_transcode_warning_message", 1);
        editor.putInt("show_open_video_message", 1);
        editor.putInt("show_slideshow_timer_message", 1);
        editor.putInt("show_video_hd_quality_message", 1);

        editor.commit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraPreference.resetWarningMessage(getActivity());
        }
    }

    // Creates the video quality list
    void createVideoQualityPreference() {
        // On TAS devices the whole resolution_category leaves the screen. Otherwise, when the XML
        // lacks video_playback_resolution, a list is built from VideoPlayBackUtilV2 with default
        // "128". Its summary "%s" makes ListPreference show the chosen entry's label.
        PreferenceCategory preCategory = (PreferenceCategory) findPreference("resolution_category");
        ListPreference videoQualityPreference = (ListPreference) preCategory.findPreference("video_playback_resolution");
        if (QCL_BoxServerUtil.isTASDevice()) {
            if (preCategory == null) return;
            getPreferenceScreen().removePreference((PreferenceGroup) findPreference("resolution_category"));
        } else if (videoQualityPreference == null) {
            videoQualityPreference = new ListPreference(getActivity());
            CharSequence[] qualityEntries = VideoPlayBackUtilV2.getVideoQualityEntries(getActivity());
            CharSequence[] qualityEntryValue = VideoPlayBackUtilV2.getVideoQualityEntriesValue();
            videoQualityPreference.setEntries(qualityEntries);
            videoQualityPreference.setEntryValues(qualityEntryValue);
            videoQualityPreference.setDefaultValue("128");
            videoQualityPreference.setKey("video_playback_resolution");
            videoQualityPreference.setTitle(getResources().getString(R.string.str_playback_resolution_title));
            videoQualityPreference.setDialogTitle(R.string.str_playback_resolution_title);
            videoQualityPreference.setLayoutResource(R.layout.qphoto_preference);
            videoQualityPreference.setSummary("%s");
            // The key matches the listener branch, so picking a quality saves it and updates
            // SystemConfig.
            videoQualityPreference.setPersistent(true);
            preCategory.addPreference(videoQualityPreference);
        }

    }

    void createSideMenuCheckBoxPrference() {
        // Adds the show_left_panel_large box to general_setting in code, with the shared
        // qphoto_preference layout. It is created again on each onCreatePreferences.
        CheckBoxPreference sideMenuCheckBoxPrference = new CheckBoxPreference(getActivity());

        if (getResources().getBoolean(R.bool.qbu_large_screen))
            sideMenuCheckBoxPrference.setDefaultValue(false);
        else
            sideMenuCheckBoxPrference.setDefaultValue(true);

        sideMenuCheckBoxPrference.setDefaultValue(true);
        sideMenuCheckBoxPrference.setTitle(getResources().getString(R.string.pin_the_left_panel_in_landscape_mode));
        sideMenuCheckBoxPrference.setKey("show_left_panel_large");
        sideMenuCheckBoxPrference.setPersistent(true);
        sideMenuCheckBoxPrference.setLayoutResource(R.layout.qphoto_preference);

        PreferenceCategory generalCategory = (PreferenceCategory) findPreference("general_setting");
        generalCategory.addPreference(sideMenuCheckBoxPrference);
    }

    public void updateQidAccountList() {
        // Reads every QID row from qhoto_db and builds one row per account. Each title is the
        // nickname, or the QID when there is none. It then either patches the existing rows in
        // place or rebuilds the category, and finally starts a network icon fetch.
        PreferenceCategory qidCategory = (PreferenceCategory) findPreference("qid_manage");

        Cursor threadData = null;
        QCL_QidInfoDatabaseManager db = new QCL_QidInfoDatabaseManager(getActivity(), "qhoto_db", null, 4);
        try {
            threadData = db.query();
            // The map is cleared before reading, so it mirrors only the rows currently stored.
            qidAccountListMap.clear();
            if (threadData != null) {
                // moveToNext runs before the put, and the loop ends once the cursor passes the
                // last row. For example, 2 rows give exactly 2 passes.
                threadData.moveToFirst();
                if (threadData.getCount() > 0) {
                    do {
                        String qid = threadData.getString(threadData.getColumnIndex("qid"));
                        String nick = QCL_CloudUtil.getNickInfo(getActivity(), qid);
                        if (nick == null || nick.isEmpty())
                            nick = qid;
                        Preference preference = new Preference(getActivity());
                        preference.setTitle(nick);
                        preference.setKey("qid_account_list");
                        preference.setLayoutResource(R.layout.qphoto_preference_qid_account_item);

                        Drawable qidIconDrawable = QCL_CloudUtil.getQIDIconDrawable(getActivity(), qid, false);
                        // With no cached icon, the row gets the placeholder icon and the name's
                        // first character as summary, so a nickname "Ann" gives "A".
                        if (qidIconDrawable == null) {
                            String character = String.valueOf(new StringBuffer(nick).charAt(0));
                            preference.setSummary(character);
                            preference.setIcon(R.drawable.qbu_qid_usericon);
                        } else
                            preference.setIcon(qidIconDrawable);
                        preference.getExtras().putString(QID_ACCOUNT, qid);
                        threadData.moveToNext();
                        // A duplicate QID replaces the earlier row, but the linked map keeps that
                        // key in its first position.
                        qidAccountListMap.put(qid, preference);
                    } while (!threadData.isAfterLast());
                }
                threadData.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (threadData != null)
                threadData.close();
        }

        // The category holds one preference per account plus the sign-in entry
        boolean needReset = ((qidCategory.getPreferenceCount() - 1) != qidAccountListMap.size());
        // When the counts match, each row on screen must match, through its QID extra, a freshly
        // built row. The sign-in row has no extra and is passed over. Any other unmatched row
        // forces a rebuild.
        if (!needReset) {
            HashMap<Preference, Preference> tempMap = new HashMap<>();
            for (int index = 0; index < qidCategory.getPreferenceCount(); index++) {
                Preference categoryPref = qidCategory.getPreference(index);
                String key = categoryPref.getExtras().getString(QID_ACCOUNT);
                Preference newPreference = qidAccountListMap.get(key);

                if (newPreference != null)
                    tempMap.put(categoryPref, newPreference);
                else if (!categoryPref.getKey().equals("qid_signin")) {
                    needReset = true;
                    break;
                }
            }

            // For example, 2 accounts shown in 3 rows with both matched gives tempMap size 2. No
            // rebuild happens, and only titles and summaries are copied onto the rows already on
            // screen.
            if (tempMap.size() != (qidCategory.getPreferenceCount() - 1))
                needReset = true;
            else {
                for (Preference key : tempMap.keySet()) {
                    Preference newPreference = tempMap.get(key);
                    key.setTitle(newPreference.getTitle());
                    key.setSummary(newPreference.getSummary());
                }
            }
        }

        if (needReset) {
            // A rebuild adds the accounts in map order and then appends a fresh sign-in entry
            // last, which the count check above depends on.
            qidCategory.removeAll();

            for (Preference preference : qidAccountListMap.values())
                qidCategory.addPreference(preference);

            Preference signin = new Preference(getActivity());
            signin.setKey("qid_signin");
            signin.setTitle(R.string.qid_signin);
            signin.setIcon(R.drawable.qbu_setting_myqnapcloud);
            signin.setLayoutResource(R.layout.qphoto_preference_signin_qid_item);
            qidCategory.addPreference(signin);
        }

        // Cancelling the old task keeps a slower, earlier fetch from setting icons after this
        // refresh.
        if (mQidTask != null) {
            mQidTask.cancel(true);
        }

        // The task walks its own copy, as the next refresh clears and refills the map here.
        if (qidAccountListMap.size() > 0) {
            mQidTask = new AsyncGetQidIconTask();
            mQidTask.execute(new LinkedHashMap<>(qidAccountListMap));
        }
    }

    public ContentValues queryQidInfoFromDB(Context context, String qid) {
        // Returns access_token and refresh_token from the first row for qid. It returns null when
        // the cursor has no row or the query throws. Sign-out uses it only to check whether the
        // account has stored tokens.
        ContentValues token = new ContentValues();
        Cursor threadData = null;
        QCL_QidInfoDatabaseManager db = new QCL_QidInfoDatabaseManager(context, "qhoto_db", null, 4);
        try {
            threadData = db.query(qid);

            if (threadData != null && threadData.moveToFirst()) {
                token.put("access_token", threadData.getString(threadData.getColumnIndex("access_token")));
                token.put("refresh_token", threadData.getString(threadData.getColumnIndex("refresh_token")));
                return token;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (threadData != null)
                threadData.close();
        }
        db.close();
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mLocalFolderSizePreference != null) {
            String limitSize = mLocalFolderSizePreference.getValue();

            int indexOfLimitedSize = mLocalFolderSizePreference.findIndexOfValue(limitSize);
            prevSelectIndex = indexOfLimitedSize;

            startGetDownloadFolderUsedSizeThread(indexOfLimitedSize);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        if (mNotificationShowStatus != null) {
            mNotificationShowStatus.setChecked(QCL_NotificationHelper.isNotificationChannelEnabled(getActivity(), "QPHOTO_NOTIFICATION"));
        }
    }

    @Override
    public void onPause() {
        // Unregister the listener whenever a key changes
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
        needRefreshPreference = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_QID_LOGIN: {
                updateQidAccountList();
                if (resultCode == Activity.RESULT_OK) {
                    DebugToast.show(getActivity(), "QID Login Success!", Toast.LENGTH_LONG);
                    SystemConfig.UPDATE_SERVERLIST = true;
                } else {
                    DebugToast.show(getActivity(), "QID Login Failed!", Toast.LENGTH_LONG);
                }

                break;
            }

            case REQUEST_CODE_QID_LOGOUT: {
                // On RESULT_OK, the detail page returns the account and KEEP_LOGOUT_DEVICE.
                // Without data, the account stays null, so signoutQidAccount does nothing. Any
                // other result only refreshes the list and marks the server list.
                if (resultCode == Activity.RESULT_OK) {
                    String account = null;
                    boolean keepDevice = true;

                    if (data != null) {
                        account = data.getStringExtra("ACCOUNT_INFO");
                        keepDevice = data.getBooleanExtra("KEEP_LOGOUT_DEVICE", true);
                    }

                    signoutQidAccount(account, keepDevice);
                } else {
                    updateQidAccountList();
                    SystemConfig.UPDATE_SERVERLIST = true;
                }
            }

            break;

            case REQUEST_GET_SERVER_AND_PATH: {
                // On RESULT_OK, saves the chosen server id and path synchronously, then rebuilds
                // the share section from them.
                if (resultCode == Activity.RESULT_OK) {
                    String server_id = data.getStringExtra("Select_Sever_Id");
                    String folder_path = data.getStringExtra("Upload Path");
                    mSharedPreferences.edit()
                            .putString("action_send_target_nas", server_id)
                            .putString("action_send_target_path", folder_path)
                            .commit();
                    prepareShareFileToNasPreference();
                }
                break;
            }
        }
    }

    private void showDialogWifiOnlyRuleChange(boolean isOn) {

        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
            @Override
            public void OnServiceAvailable(TransferServiceV2 service) {
                service.doAsyncWith(TransferServiceV2.Upload).stopAllUncompletedTask();
                service.doAsyncWith(TransferServiceV2.Download).stopAllUncompletedTask();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.str_wifi_only_rule_change_message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 service) {
                                // 1: Wi-Fi only, 0: any network
                                int policy = isOn ? 1 : 0;

                                service.doAsyncWith(TransferServiceV2.Upload).changeUncompletedNetworkPolicy(policy);
                                service.doAsyncWith(TransferServiceV2.Upload).retryAllUncompletedTask();

                                service.doAsyncWith(TransferServiceV2.Download).changeUncompletedNetworkPolicy(policy);
                                service.doAsyncWith(TransferServiceV2.Download).retryAllUncompletedTask();
                            }
                        });

                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void createQidSignoutDialog(final Preference preference) {
        // The account is taken from the row title. Every button closes the dialog first. Delete
        // signs out without keeping devices, Keep signs out keeping them, and Cancel or a back
        // release only closes.
        final String account = preference.getTitle().toString();

        View view = View.inflate(getActivity(), R.layout.qbu_qid_logout_dialog, null);
        TextView textView_Title = (TextView) view.findViewById(R.id.textView_Qid_Account);
        textView_Title.setText(String.format(getResources().getString(R.string.qid_signout_title), account));
        mQidSignoutDialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        mQidSignoutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    closeQidSignoutDialog();
                    return true;
                }
                return false;
            }
        });

        Button button_DeleteDevice = (Button) view.findViewById(R.id.button_DeleteDevice);
        button_DeleteDevice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeQidSignoutDialog();
                signoutQidAccount(account, false);
            }
        });

        Button button_KeepDevice = (Button) view.findViewById(R.id.button_KeepDevice);
        button_KeepDevice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeQidSignoutDialog();
                signoutQidAccount(account, true);
            }
        });

        Button button_Cancel = (Button) view.findViewById(R.id.button_Cancel);
        button_Cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeQidSignoutDialog();
            }
        });

        mQidSignoutDialog.show();
    }

    private void signoutQidAccount(final String account, final boolean keepDevice) {
        // A null or empty account does nothing, and with no network only a toast is shown.
        // UPDATE_SERVERLIST is set as soon as the thread starts, not when it finishes.
        if (account != null && !account.equals("")) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(getActivity(), R.string.noNetwork, Toast.LENGTH_LONG).show();
                return;
            }

            if (mProgressHandler != null) {
                // 1: show the waiting dialog
                mProgressHandler.sendEmptyMessage(1);
                // The thread runs on when the page is left, so it keeps the page's activity.
                final Activity activity = getActivity();
                // keepDevice false deletes the account's servers, along with their transfers and
                // local settings. keepDevice true only strips QID info from them. Either way the
                // thread signs out when tokens exist, deletes the cloud device list, and then
                // refreshes the list on the UI thread.
                mSignoutQidThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (mVlinkController == null)
                            mVlinkController = new VlinkController1_1(activity);

                        if (!keepDevice) {
                            // Each server's upload and download queues are purged asynchronously,
                            // and its local settings row is removed. An exception inside the loop
                            // ends it silently, and the database is still closed.
                            ArrayList<QCL_Server> serverList = mServerController.getServerList(account);
                            ServerLocalSettingDatabase db = new ServerLocalSettingDatabase(activity);
                            try {
                                for (QCL_Server server : serverList) {
                                    QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                                        @Override
                                        public void OnServiceAvailable(TransferServiceV2 service) {
                                            service.doAsyncWith(TransferServiceV2.Upload).removeAllWithServer(server.getUniqueID());
                                            service.doAsyncWith(TransferServiceV2.Download).removeAllWithServer(server.getUniqueID());
                                        }
                                    });

                                    db.deleteServer(server.getUniqueID());
                                }
                            } catch (Exception e) {
                            } finally {
                                db.close();
                            }

                            // Removes the account's servers from the controller once their
                            // transfers and settings are gone.
                            mServerController.deleteServerByQid(account);
                        } else {
                            clearCloudDeviceBelongType(account);
                        }

                        // Signs out only when tokens are stored for the account.
                        if (queryQidInfoFromDB(activity, account) != null) {
                            QCL_CloudInfo info = new QCL_CloudInfo("", account, "");
                            mVlinkController.signOutQid(info, true);
                        }
                        QCL_CloudUtil.deleteCloudDeviceListFromDB(activity, account);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A page left meanwhile has neither the list nor the dialog.
                                if (!isAdded())
                                    return;
                                updateQidAccountList();
                                // 2: close the waiting dialog
                                if (mProgressHandler != null)
                                    mProgressHandler.sendEmptyMessage(2);
                            }
                        });
                    }
                };
                mSignoutQidThread.start();
            }

            SystemConfig.UPDATE_SERVERLIST = true;
        }
    }

    /**
     * Fetches icons over the network for a snapshot of the account map and sets them on the UI
     * thread. It stops at the first check that finds no network and keeps the icons already
     * fetched. A cancelled AsyncTask skips onPostExecute, so a superseded run sets no icons.
     */
    private class AsyncGetQidIconTask extends AsyncTask<HashMap<String, Preference>, Void, HashMap<Preference, Drawable>> {
        @SuppressWarnings("unchecked")
        @Override
        protected HashMap<Preference, Drawable> doInBackground(HashMap<String, Preference>... mapList) {
            HashMap<Preference, Drawable> drawables = new HashMap<>();
            HashMap<String, Preference> map = mapList[0];
            for (String qid : map.keySet()) {
                Preference preference = map.get(qid);
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity()))
                    break;
                Drawable qidIconDrawable = QCL_CloudUtil.getQIDIconDrawable(getActivity(), qid, true);

                if (qidIconDrawable != null)
                    drawables.put(preference, qidIconDrawable);
            }
            return drawables;
        }

        @Override
        protected void onPostExecute(HashMap<Preference, Drawable> result) {
            for (Preference preference : result.keySet())
                preference.setIcon(result.get(preference));
        }
    }

    private void closeQidSignoutDialog() {
        if (mQidSignoutDialog != null && mQidSignoutDialog.isShowing()) {
            mQidSignoutDialog.dismiss();
            mQidSignoutDialog = null;
        }
    }

    private void clearCloudDeviceBelongType(String account) {
        // Resets QID info on each of the account's servers and writes each one back without
        // changing the server order.
        ArrayList<QCL_Server> list = mServerController.getServerList(account);
        for (int index = 0; index < list.size(); index++) {
            list.get(index).resetQIDInfo();
            mServerController.updateServerNoChangeOrderToDB(list.get(index).getUniqueID(), list.get(index));
        }
    }

    private void createCacheSettingDialog() {
        // Confirm posts a deletion through CacheParse and then a rescan to the worker, so the
        // summary shows the size left afterwards. Cancel does nothing, and the dialog cannot be
        // dismissed any other way.
        Preference cacheSettingPreference = findPreference("cacheSetting");
        if (cacheSettingPreference != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.confirm_to_delete_cache)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            mBackgroundThread.useHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    CacheParse.deleteCacheIngoreFirstLevelFolder(getContext().getApplicationContext());
                                    long cacheSizeLongValue = getCacheSize();
                                    String cacheSize = QCL_FileSizeConvert.convertToStringRepresentation(getActivity(), cacheSizeLongValue);

                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                findPreference("cacheSetting").setSummary(cacheSize);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public DialogFragment onDisplayCustomPreferenceDialogFragment(Preference preference) {
        return null;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String permission) {
        boolean showRequestPermissionSec = super.shouldShowRequestPermissionRationale(permission);
        Log.i("Hk 0716", "shouldShowRequestPermissionRationale : " + showRequestPermissionSec);

        return showRequestPermissionSec;
    }
}
