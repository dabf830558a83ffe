/*
 * Camera settings screen backed by the CAMERA2_LIB_CONFIG shared-preferences file. onAttach takes
 * a server from the activity intent, and onCreatePreferences then runs updateDynamicPreference.
 * That step fills summaries, drops burst and time-lapse groups the server version can't support,
 * and wires the time-lapse speed list to the frame interval. Clicking the upload path acquires a
 * session on a background thread, then shows a path selector whose choice is saved per server.
 * Five taps on a hidden trigger turn on a debug flag and re-add a debug category, and a listener
 * active between onResume and onPause refreshes the root screen when that flag turns off.
 */
package com.zendavel.qphoto.setting.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.uploadfile.UploadPathSelector;
import com.lanmetro.base.ui.activity.preference.QBU_PreferenceActivity;
import com.lanmetro.base.ui.activity.preference.QBU_PreferenceFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.HashSet;
import java.util.Set;

public class CameraSettingFragment extends QBU_PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * When null, all server-dependent setup is skipped and upload-path clicks do nothing.
     */
    private QCL_Server mServer = null;
    /**
     * Created in onViewCreated; the upload thread sends it message 1 before and message 2 after
     * session acquisition.
     */
    private Handler mProgressHandler = null;
    /**
     * Shared with session acquisition so the back key on the waiting dialog can cancel it.
     */
    protected QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    private final String UPLOAD_PATH_KEY = "camera_instant_upload_path";
    private int debugTriggerCount = 0;
    /**
     * Kept even while removed from the screen, so the fifth trigger tap can add the same category
     * back.
     */
    private PreferenceCategory mDebugCategory = null;

    public CameraSettingFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must precede inflation so the preferences read and write this file. The second argument
        // below is a root key, so the hierarchy is rooted at the screen with that key in the XML.
        getPreferenceManager().setSharedPreferencesName("CAMERA2_LIB_CONFIG");
        setPreferencesFromResource(R.xml.camera_setting, "CAMERA2_LIB_CONFIG");
        // Fragment lifecycle calls onAttach before onCreatePreferences, so mServer is already set
        // here.
        updateDynamicPreference();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.i("CameraSettingFragment", "Key :" + key);
        // Only switching the flag off reacts here. Turning it on is done by the tap counter, which
        // re-adds the category itself.
        if (key.equals("DEBUG_PREFERENCE_SHOW_HIDE")) {
            if (sharedPreferences.getBoolean(key, false) == false) {
                if (getActivity() instanceof QBU_PreferenceActivity) {
                    QBU_PreferenceActivity preferenceActivity = (QBU_PreferenceActivity) getActivity();
                    preferenceActivity.refreshRootFragment();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                mServer = intent.getParcelableExtra("CURRENT_SERVER");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), "", false, new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Back on key-up cancels the pending command. Returning true for every key keeps
                // the dialog from handling keys itself.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_BACK) {
                    if (mCommandResultController != null) {
                        mCommandResultController.cancel();
                    }
                }
                return true;
            }
        });
    }

    private void updateDynamicPreference() {
        Preference uploadPathPreference = findPreference(UPLOAD_PATH_KEY);
        if (mServer != null) {
            ServerLocalSettingDatabase localSettingDatabase = new ServerLocalSettingDatabase(getContext());
            String uploadPath = localSettingDatabase.getInstantUploadPath(mServer.getUniqueID());
            localSettingDatabase.close();
            // A null or empty stored path keeps the summary from the XML.
            if (uploadPath != null && !uploadPath.isEmpty()) {
                uploadPathPreference.setSummary(uploadPath);
            }

            // For older server versions, the burst and time-lapse groups and the time-lapse
            // capture size are removed from the screen.
            if (!CameraPreference.isSupportBurstAndTimelapse(mServer.getPhotoStationAppVersion())) {
                PreferenceCategory burstCategory = (PreferenceCategory) findPreference("burst_group");
                getPreferenceScreen().removePreference(burstCategory);
                PreferenceCategory timeLapseCategory = (PreferenceCategory) findPreference("timelapse_group");
                getPreferenceScreen().removePreference(timeLapseCategory);

                PreferenceCategory resolutionGroup = (PreferenceCategory) findPreference("resolution_group");
                resolutionGroup.removePreference(resolutionGroup.findPreference("TIMELAPSE_PREF_CAPTURE_SIZE"));
            }

            final MultiSelectListPreference timelapseVideoSpeed = (MultiSelectListPreference) findPreference("TIMELAPSE_PREF_VIDEO_SPEED");
            timelapseVideoSpeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The listener runs before the new set is saved, so the summary is built from
                    // the incoming value. Returning true accepts it.
                    String summary = CameraPreference.TimeLapse.getPrefVideoSpeedSummary((Set<String>) o);
                    preference.setSummary(summary);
                    return true;
                }
            });
            timelapseVideoSpeed.setSummary(CameraPreference.TimeLapse.getPrefVideoSpeedSummary(timelapseVideoSpeed.getValues()));

            ListPreference timelapseFrameInterval = (ListPreference) findPreference("TIMELAPSE_PREF_FRAME_INTERVAL");
            timelapseFrameInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    String value = (String) o;
                    // A new interval keeps only that interval's default speed, because
                    // includeHigher is false.
                    updateTimeLapseEntry(timelapseVideoSpeed, value, true, false);
                    return true;
                }
            });
            // Initial build for the saved interval, keeping saved speeds at or after the
            // interval's position.
            updateTimeLapseEntry(timelapseVideoSpeed, timelapseFrameInterval.getValue(), true, true);
        }

        // Only the display entries get the seconds suffix; stored values stay raw, so
        // updateTimeLapseEntry still receives plain interval strings.
        String secText = " " + getString(R.string.qbu_sec);
        ListPreference burstInterval = (ListPreference) findPreference("PHOTO_PREF_BURST_INTERVAL");
        if (burstInterval != null) {
            CharSequence[] entries = burstInterval.getEntries();
            for (int i = 0; i < entries.length; i++) {
                entries[i] = entries[i].toString() + secText;
            }
            burstInterval.setEntries(entries);
        }

        ListPreference timeLapseInterval = (ListPreference) findPreference("TIMELAPSE_PREF_FRAME_INTERVAL");
        if (timeLapseInterval != null) {
            CharSequence[] entries = timeLapseInterval.getEntries();
            for (int i = 0; i < entries.length; i++) {
                entries[i] = entries[i].toString() + secText;
            }
            timeLapseInterval.setEntries(entries);
        }

        Preference debugTriggerPreference = findPreference("DEBUG_TRIGGER_EMPTY_PREFERENCE");
        mDebugCategory = (PreferenceCategory) findPreference("CAMERA_DEBUG_CATEGORY");
        boolean showDebug = CameraPreference.getPreferences(getContext()).getBoolean("DEBUG_PREFERENCE_SHOW_HIDE", false);
        // With the flag on, the trigger is removed and the category shows the device manufacturer
        // and model. With it off, the category is removed until five taps bring it back.
        if (showDebug) {
            getPreferenceScreen().removePreference(debugTriggerPreference);
        }
        if (showDebug) {
            Preference debugInfoPreference = mDebugCategory.findPreference("CAMERA_DEVICE_INFO");
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            StringBuilder builder = new StringBuilder();
            builder.append("Manufacturer:").append(manufacturer).append(System.lineSeparator()).append("Model:").append(model);
            debugInfoPreference.setSummary(builder.toString());
        } else {
            getPreferenceScreen().removePreference(mDebugCategory);
        }
    }

    /**
     * Rebuilds the speed choices for an interval. Interval and speed arrays pair by position: if
     * the intervals were ["1","2","5"] and seconds "2", index is 1, includeDefault adds
     * speedValues[1], and includeHigher also keeps any saved speeds from speedValues[1] onward.
     */
    private void updateTimeLapseEntry(MultiSelectListPreference pref, String seconds, boolean includeDefault, boolean includeHigher) {
        CharSequence entries[] = CameraPreference.TimeLapse.getPrefVideoSpeedEntries(getActivity(), seconds);
        CharSequence values[] = CameraPreference.TimeLapse.getPrefVideoSpeedEntryValues(getActivity(), seconds);
        String speedValues[] = getResources().getStringArray(R.array.time_lapse_speed_value_set);
        String intervalValues[] = getResources().getStringArray(R.array.time_lapse_interval_value);
        Set<String> savedValues = pref.getValues();
        Set<String> updateValues = new HashSet<String>();
        int index = 0;
        // Linear search; index ends at the position of the first interval equal to seconds.
        for (String item : intervalValues) {
            if (item.equals(seconds)) {
                break;
            }
            index++;
        }
        if (includeDefault) {
            updateValues.add(speedValues[index]);
        }
        if (includeHigher) {
            for (int i = index; i < speedValues.length; i++) {
                if (savedValues.contains(speedValues[i])) {
                    updateValues.add(speedValues[i].toString());
                }
            }
        }
        // Values are replaced before entries, and the summary is built from the new set rather
        // than read back from the preference.
        pref.setValues(updateValues);
        pref.setEntryValues(values);
        pref.setEntries(entries);
        pref.setSummary(CameraPreference.TimeLapse.getPrefVideoSpeedSummary(updateValues));
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so flag changes are seen only
        // while this screen is visible.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public DialogFragment onDisplayCustomPreferenceDialogFragment(Preference preference) {
        return null;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference != null && preference.getKey() != null) {
            switch (preference.getKey()) {
                // Returning true marks these two clicks as handled; other keys go to the
                // superclass.
                case UPLOAD_PATH_KEY:
                    prepareUploadPathSelector(preference);
                    return true;
                case "DEBUG_TRIGGER_EMPTY_PREFERENCE":
                    debugTriggerCount++;
                    int DEBUG_TRIGGER_TIMES = 5;
                    // On the fifth tap the counter restarts and commit writes the flag at once,
                    // before the category is re-added.
                    if (debugTriggerCount == DEBUG_TRIGGER_TIMES) {
                        debugTriggerCount = 0;
                        CameraPreference.getPreferences(getContext()).edit().putBoolean("DEBUG_PREFERENCE_SHOW_HIDE", true).commit();
                        getPreferenceScreen().addPreference(mDebugCategory);
                    }
                    return true;
            }
        }
        return super.onPreferenceTreeClick(preference);
    }

    private void prepareUploadPathSelector(final Preference preference) {
        // The catch covers only building and starting the thread. Exceptions inside run occur on
        // the new thread.
        try {
            if (mServer != null) {
                final QCL_Server server = mServer;
                Thread initThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Both messages are sent whether or not acquisition succeeds.
                        mProgressHandler.sendEmptyMessage(1);
                        QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(server, mCommandResultController);
                        mProgressHandler.sendEmptyMessage(2);
                        final FragmentActivity activity = getActivity();
                        // The selector opens only with a non-null session, a non-empty sid and a
                        // still-attached activity.
                        if (session != null && !session.getSid().isEmpty() && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This Handler is created inside runOnUiThread, so it is bound
                                    // to the main looper.
                                    UploadPathSelector.showUploadPathSelector(activity, server, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            // Message 1 carries the chosen path. An empty path is
                                            // ignored; otherwise it is stored under the server's
                                            // unique ID and shown as the summary.
                                            if (msg.what == 1) {
                                                String selectedPath = (String) msg.obj;
                                                if (!selectedPath.isEmpty()) {
                                                    ServerLocalSettingDatabase database = new ServerLocalSettingDatabase(getActivity());
                                                    database.setInstantUploadPath(server.getUniqueID(), selectedPath);
                                                    database.close();
                                                    if (preference != null) {
                                                        preference.setSummary(selectedPath);
                                                    }
                                                }
                                            }
                                        }
                                    }, -1);
                                }
                            });
                        }
                    }
                });
                initThread.start();
            }
        } catch (Exception ex) {
        }
    }
}
