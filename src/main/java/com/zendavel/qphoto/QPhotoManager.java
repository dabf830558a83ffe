/*
 * Keeps one app-wide coordinator that links the camera library, the transfer service and the list
 * and session screens. It records the current NAS server and page, registers a capture listener
 * and a state-check callback with the camera library, and turns each finished capture into an
 * upload task queued on the bound transfer service. The service is started and bound on demand;
 * callers that ask for it before it connects wait in a pending list, and a 15-second window limits
 * repeat attempts. init must run before getInstance(), and release() undoes the camera
 * registration and the service binding.
 */
package com.zendavel.qphoto;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.preference.fix.PreferenceFragmentCompat;

import com.zendavel.qphoto.camera.showcase.InstantUploadShowCaseHelper;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.fragment.IOnListItemListener;
import com.zendavel.qphoto.fragment.QPhotoOperationManager;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.InstantUploadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.setting.camera.CameraSettingFragment;
import com.zendavel.qphoto.wrapper.stationapi.PSLoginNasInfoHelper;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.QphotoSessionUpdateListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.camera2lib.recorder.CaptureEvent;
import com.lanmetro.camera2lib.recorder.CaptureListener;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.FutureTask;

/**
 * Implements ServiceConnection itself, so bindToTransferServiceV3(mContext, this) delivers connect
 * and disconnect events straight to this singleton.
 */
public class QPhotoManager implements ServiceConnection {
    private static final String TAG = "QPhotoManager";

    /**
     * Created once by init() from the application context; getInstance() throws until then.
     */
    private static QPhotoManager sInstance;

    /**
     * Always the application context, because the constructor is only reached through init(),
     * which passes getApplicationContext(); it is used for toasts, preferences, the database and
     * binding.
     */
    private Context mContext = null;

    /**
     * Set by updateCurrentPageInfo and read only in OnCaptureFinish to pick the album id and
     * remote folder; when null, both stay empty strings.
     */
    private PSPageWrapperEntry currentPage = null;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; both writes happen under
     * mServiceUpdateLock.
     */
    private TransferServiceV2 transferService = null;

    private PSLoginNasInfoHelper loginServerInfo = null;

    /**
     * Guards transferService and mPendingWaitingServiceList across onServiceConnected,
     * onServiceDisconnected and acquireTransferService, which can run on different threads.
     */
    private Object mServiceUpdateLock = new Object();

    /**
     * True from the first initTransferService call until the service connects or the 15-second
     * message fires; while true, later calls do not start or bind again.
     */
    private boolean mWaitingServiceStartAndBind = false;

    private FutureTask<TransferServiceV2> mCheckTask = null;

    /**
     * Listeners queued by acquireTransferService while no service is bound; each is called once
     * when the service connects during a wait, then the list is cleared. A disconnect also clears
     * it without calling them.
     */
    private ArrayList<TransferServiceAvailableListener> mPendingWaitingServiceList = new ArrayList<>();

    /**
     * Holds the handler whose delayed message ends the waiting window; onServiceConnected removes
     * that message and drops the handler.
     */
    private Handler mServiceCheckHandler = null;

    private static QBW_ServerController mServerController = null;

    /**
     * Lazily creates one controller from the first caller's application context; later calls
     * ignore their argument and return the same object.
     */
    public static QBW_ServerController getServerController(Context context) {
        if (mServerController == null) {
            mServerController = new QBW_ServerController(context.getApplicationContext());
        }
        return mServerController;
    }

    /**
     * Keeps session-update listeners in registration order with no duplicates. Register, remove
     * and notify all lock listModifyLock, so the list cannot change on another thread while a
     * notification loops over it.
     */
    public static class SessionUpdateNotifyManager {
        private ArrayList<QphotoSessionUpdateListener> listeners = new ArrayList<>();
        private Object listModifyLock = new Object();

        public void registerListener(QphotoSessionUpdateListener listener) {
            synchronized (listModifyLock) {
                // The contains check keeps one entry per listener, so registering twice still
                // gives one callback per update.
                if (listeners.contains(listener) == false) {
                    listeners.add(listener);
                }
            }
        }

        public void removeListener(QphotoSessionUpdateListener listener) {
            synchronized (listModifyLock) {
                listeners.remove(listener);
            }
        }

        public void clear() {
            listeners.clear();
        }

        /**
         * Calls each listener on the caller's thread while holding the lock. A listener must not
         * register or remove listeners from inside updateSession, because the ArrayList is
         * iterated directly.
         */
        public void notifySessionUpdate(QCL_Session session) {
            synchronized (listModifyLock) {
                for (QphotoSessionUpdateListener listener : listeners) {
                    listener.updateSession(session);
                }
            }
        }
    }

    /**
     * Keyed by a caller-chosen string, so each screen replaces or removes its own listener without
     * touching the others.
     */
    private HashMap<String, IOnListItemListener> mIOnListItemListenerSet = new HashMap<>();

    /**
     * Composite listener handed out by getOnNasFileListItemListener; every event is forwarded to
     * each listener in the map, in HashMap order.
     */
    private IOnListItemListener mIOnListItemListener = new IOnListItemListener() {
        @Override
        public void onListSubThumbnailChanged(String uuid, int position) {
            for (IOnListItemListener iOnListItemListener : mIOnListItemListenerSet.values()) {
                if (iOnListItemListener != null)
                    iOnListItemListener.onListSubThumbnailChanged(uuid, position);
            }
        }

        @Override
        public void onItemProgress(String uuid, int progress) {
            for (IOnListItemListener iOnListItemListener : mIOnListItemListenerSet.values()) {
                if (iOnListItemListener != null)
                    iOnListItemListener.onItemProgress(uuid, progress);
            }
        }

        @Override
        public void onListRefresh(boolean refreshAll) {
            for (IOnListItemListener iOnListItemListener : mIOnListItemListenerSet.values()) {
                if (iOnListItemListener != null)
                    iOnListItemListener.onListRefresh(refreshAll);
            }
        }

        @Override
        public void onItemRemove(FileItem item) {
            for (IOnListItemListener iOnListItemListener : mIOnListItemListenerSet.values()) {
                if (iOnListItemListener != null)
                    iOnListItemListener.onItemRemove(item);
            }
        }
    };

    /**
     * Passed to the camera library in the constructor; the library asks it for the network type,
     * the Wi-Fi-only setting, the free space, whether to show the showcase, the close toast, the
     * login method and the settings screen.
     */
    QCamera2.CameraStateCheckCallback cameraOpenStateCheckCallback = new QCamera2.CameraStateCheckCallback() {
        @Override
        public int getCurrentNetworkType() {
            return QCL_NetworkCheck.getConnectiveType(mContext);
        }

        @Override
        public boolean isWifiOnly() {
            // Reads the "wifi_only" flag from the "qphoto_preferences" file; when it has never
            // been saved, the value is false.
            return Utils.getSharedPreferenceBoolean(mContext, "qphoto_preferences", "wifi_only", false);
        }

        @Override
        public long getCameraAvailableFreeSpace() {
            return QCL_StorageHelper.getFreeSDSize(mContext, true);
        }

        @Override
        public boolean checkShouldShowShowCase(Activity activity, int cameraType, View instantUploadView) {
            // Camera type 0 counts as the bottom-bar camera. The showcase chain is shown, and true
            // returned, only when the helper reports that level 2 should still be displayed.
            boolean isBottomBarCamera = (cameraType == 0);
            if (InstantUploadShowCaseHelper.shouldDisplayShowcase(activity, 2)) {
                //show instant upload showcase
                InstantUploadShowCaseHelper.showCameraShowcaseChain(activity, isBottomBarCamera, instantUploadView);
                return true;
            }
            return false;
        }

        @Override
        public void notifyCameraActivityClose(boolean needShowNorifiation, boolean isRecording) {
            // The toast appears only when both flags are true and a bound service still reports
            // more than zero unfinished uploads; with no service bound, nothing is shown.
            if (needShowNorifiation) {
                if (isRecording) {
                    if (transferService != null && transferService.doWith(TransferServiceV2.Upload).getUncompletedCount() > 0) {
                        Toast.makeText(mContext, R.string.str_instant_upload_not_yet_complete_notification, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        @Override
        public void checkLoginType(final LoginMethodCallback callback) {
            // With no current server, the callback gets -1 at once on the caller's thread.
            // Otherwise the session lookup runs on a new thread, and the callback fires on that
            // thread.
            final QCL_Server mServer = getCurrentServer();
            if (mServer == null) {
                callback.OnGetLoginMethod(-1);
                return;
            }
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    QBW_CommandResultController resultController = new QBW_CommandResultController();
                    QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, resultController);
                    // A null session or an empty session id also yields -1, so the callback always
                    // receives exactly one value.
                    if (session != null && !session.getSid().isEmpty()) {
                        int loginMethod = session.getLoginMethod();
                        callback.OnGetLoginMethod(loginMethod);
                    } else {
                        callback.OnGetLoginMethod(-1);
                    }
                }
            });
            mThread.start();
        }

        @Override
        public PreferenceFragmentCompat getSettingFragment() {
            return new CameraSettingFragment();
        }
    };

    /**
     * Maps each CaptureEvent to an upload task. It first derives the album id and the remote
     * folder from the current page, then handles dummy end-of-sequence events, which have no local
     * file, separately from real captured files.
     */
    private CaptureListener mCaptureListener = new CaptureListener() {
        @Override
        public void OnCaptureFinish(CaptureEvent info) {
            String albumId = "";
            String remoteFilePath = "";
            if (currentPage != null) {
                // Menu type 4 supplies the album id. Menu type 3 uploads into the folder being
                // browsed; every other type, type 4 included, uses the per-server instant-upload
                // path from the database. Example: type 4 gives the album's id plus the database
                // path.
                if (currentPage.getMenuType() == 4)
                    albumId = currentPage.getAlbumContent().getAlbumId();
                if (currentPage.getMenuType() == 3) {
                    remoteFilePath = currentPage.getPathInfo().getfullPathFromList();
                } else {
                    ServerLocalSettingDatabase mDatabase = new ServerLocalSettingDatabase(mContext);
                    // getCurrentServer() must be non-null here, and wherever a task is built
                    // below; transferService must also be bound, because every branch calls it
                    // directly.
                    remoteFilePath = mDatabase.getInstantUploadPath(getCurrentServer().getUniqueID());
                    mDatabase.close();
                }
            }
            int networkPolicy = TransferHelper.getNetworkPolicy(mContext);
            // The notification channel is set up before any task is queued, so upload progress
            // notifications have a channel to post to.
            CommonResource.initNotificationChannel(mContext);
            // A dummy event carries no file: an empty local path and isEndOfSequence(true) mark
            // the end of a capture group on the upload side.
            if (info.isDummyEvent) {
                String input;
                switch (info.type) {
                    case 1:
                        // The task name is the event path with the "DUMMY_END_TASK:" prefix
                        // removed, e.g. "DUMMY_END_TASK:clip.mp4" becomes "clip.mp4".
                        input = info.filePath.replace("DUMMY_END_TASK:", "");
                        InstantUploadTask.Builder task = new InstantUploadTask.Builder()
                                .setName(input)
                                .setNetworkPolicy(networkPolicy)
                                .setAction(4)
                                .setServerID(getCurrentServer().getUniqueID())
                                .setLocalFilePath("")
                                .setRemoteFilePath(remoteFilePath)
                                .setAlbumId(albumId)
                                .setGroupId(info.captureGroup)
                                .setPartIndex(info.partIndex)
                                .isEndOfSequence(true);
                        transferService.doAsyncWith(TransferServiceV2.Upload).addTask(task.Build());
                        break;
                    // Same action rule as the real type-3 capture below: 9 when the path contains
                    // the public DCIM folder, otherwise 7.
                    case 3:
                        input = info.filePath.replace("DUMMY_END_TASK:", "");
                        InstantUploadTask.Builder dummy_instant_upload_task = new InstantUploadTask.Builder()
                                .setName(input)
                                .setNetworkPolicy(networkPolicy)
                                .setServerID(getCurrentServer().getUniqueID())
                                .setLocalFilePath("")
                                .setRemoteFilePath(remoteFilePath)
                                .setAlbumId(albumId)
                                .setGroupId(info.captureGroup)
                                .setPartIndex(info.partIndex)
                                .isEndOfSequence(true);
                        String cameraDCIMFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
                        if (info.filePath.contains(cameraDCIMFolder)) {
                            dummy_instant_upload_task.setAction(9);
                        } else {
                            dummy_instant_upload_task.setAction(7);
                        }
                        transferService.doAsyncWith(TransferServiceV2.Upload).addTask(dummy_instant_upload_task.Build());
                        break;
                    // Uses info.fileName rather than the path. Interval and duration are divided
                    // by 1000 with integer division, so 5000 gives 5 and 1500 gives 1. Unlike the
                    // real timelapse branch, no video speed is set.
                    case 4:
                        InstantUploadTask.Builder timelapse_instant_upload_task = new InstantUploadTask.Builder()
                                .setName(info.fileName)
                                .setNetworkPolicy(networkPolicy)
                                .setServerID(getCurrentServer().getUniqueID())
                                .setLocalFilePath("")
                                .setRemoteFilePath(remoteFilePath)
                                .setAlbumId(albumId)
                                .setGroupId(info.captureGroup)
                                .setPartIndex(info.partIndex)
                                .isEndOfSequence(true)
                                .setInterval(info.interval / 1000L)
                                .setDuration(info.duration / 1000L)
                                .setResolution(info.resolution)
                                .setShowHiddenResource(info.showSource);
                        // A path containing "timelapse_offline" selects action 10; any other path
                        // selects 8.
                        if (info.filePath.contains("timelapse_offline")) {
                            timelapse_instant_upload_task.setAction(10);
                        } else {
                            timelapse_instant_upload_task.setAction(8);
                        }
                        transferService.doAsyncWith(TransferServiceV2.Upload).addTask(timelapse_instant_upload_task.Build());
                        break;
                    default:
                        break;
                }
                // Returning here keeps dummy events out of the real-file switch below; dummy types
                // other than 1, 3 and 4 queue nothing.
                return;
            }
            // For real captures, the task name is the last path segment of info.filePath.
            File capturedFile = new File(info.filePath);
            switch (info.type) {
                case 0:
                    // Type 0 is the only branch using a plain TransferTask. The action 3 set here
                    // is always replaced just below: 1 for a path inside DCIM, 3 otherwise.
                    TransferTask.Builder task = new TransferTask.Builder()
                            .setName(capturedFile.getName())
                            .setNetworkPolicy(networkPolicy)
                            .setAction(3)
                            .setServerID(getCurrentServer().getUniqueID())
                            .setLocalFilePath(info.filePath)
                            .setRemoteFilePath(remoteFilePath)
                            .setAlbumId(albumId)
                            .setGroupId(info.captureGroup);
                    String cameraDCIMFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
                    // A substring test, so any path containing the DCIM folder path counts as
                    // inside it.
                    if (info.filePath.contains(cameraDCIMFolder)) {
                        task.setAction(1);
                    } else {
                        task.setAction(3);
                    }
                    transferService.doAsyncWith(TransferServiceV2.Upload).addTask(task.Build());
                    break;
                case 2:
                    // Posted to the main looper because this listener may be called off the UI
                    // thread, and a Toast needs a looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, R.string.str_record_video_success_store_to_device, Toast.LENGTH_SHORT).show();
                        }
                    });
                    //check if exist first
                    if (capturedFile.exists()) {
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        scanIntent.setData(QCL_Uri.fromFile(capturedFile, mContext, scanIntent));
                        mContext.sendBroadcast(scanIntent);
                    }
                    // Type 2 uses action 5 and sets no remote file path, unlike the other
                    // branches.
                    TransferTask.Builder task2 = new TransferTask.Builder()
                            .setName(capturedFile.getName())
                            .setNetworkPolicy(networkPolicy)
                            .setAction(5)
                            .setServerID(getCurrentServer().getUniqueID())
                            .setLocalFilePath(info.filePath)
                            .setAlbumId(albumId)
                            .setGroupId(info.captureGroup);
                    transferService.doAsyncWith(TransferServiceV2.Upload).addTask(task2.Build());
                    break;
                case 1:
                    // Type 1 uses action 4. Only sequenceType 3 marks the last part, e.g.
                    // sequenceType 1 gives isEndOfSequence(false).
                    InstantUploadTask.Builder task2_2 = new InstantUploadTask.Builder()
                            .setName(capturedFile.getName())
                            .setNetworkPolicy(networkPolicy)
                            .setAction(4)
                            .setServerID(getCurrentServer().getUniqueID())
                            .setLocalFilePath(info.filePath)
                            .setRemoteFilePath(remoteFilePath)
                            .setAlbumId(albumId)
                            .setGroupId(info.captureGroup)
                            .setPartIndex(info.partIndex)
                            .isEndOfSequence((info.sequenceType == 3));
                    transferService.doAsyncWith(TransferServiceV2.Upload).addTask(task2_2.Build());
                    break;
                case 3:
                    InstantUploadTask.Builder task3 = new InstantUploadTask.Builder()
                            .setName(capturedFile.getName())
                            .setNetworkPolicy(networkPolicy)
                            .setServerID(getCurrentServer().getUniqueID())
                            .setLocalFilePath(info.filePath)
                            .setRemoteFilePath(remoteFilePath)
                            .setAlbumId(albumId)
                            .setGroupId(info.captureGroup)
                            .setPartIndex(info.partIndex)
                            .isEndOfSequence((info.sequenceType == 3));
                    String DCIMFolder2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
                    // Same DCIM rule as the dummy type-3 branch: action 9 inside DCIM, otherwise
                    // 7.
                    if (info.filePath.contains(DCIMFolder2)) {
                        task3.setAction(9);
                    } else {
                        task3.setAction(7);
                    }
                    transferService.doAsyncWith(TransferServiceV2.Upload).addTask(task3.Build());
                    break;
                case 4:
                    // Like the dummy timelapse branch, but named from the file, with the end flag
                    // taken from sequenceType and the video speed added.
                    InstantUploadTask.Builder timelapse_task = new InstantUploadTask.Builder()
                            .setName(capturedFile.getName())
                            .setNetworkPolicy(networkPolicy)
                            .setServerID(getCurrentServer().getUniqueID())
                            .setLocalFilePath(info.filePath)
                            .setRemoteFilePath(remoteFilePath)
                            .setAlbumId(albumId)
                            .setGroupId(info.captureGroup)
                            .setPartIndex(info.partIndex)
                            .isEndOfSequence((info.sequenceType == 3))
                            .setInterval(info.interval / 1000L)
                            .setDuration(info.duration / 1000L)
                            .setResolution(info.resolution)
                            .setShowHiddenResource(info.showSource)
                            .setVideoSpeed(info.timelapseVideoSpeed);
                    if (info.filePath.contains("timelapse_offline")) {
                        timelapse_task.setAction(10);
                    } else {
                        timelapse_task.setAction(8);
                    }
                    transferService.doAsyncWith(TransferServiceV2.Upload).addTask(timelapse_task.Build());
                    // Capture types other than 0 to 4 fall through without queuing a task.
                    break;
            }
        }
    };

    /**
     * One notifier per manager; the register, unregister and notify methods below delegate to it.
     */
    SessionUpdateNotifyManager sessionUpdateNotifyManager = new SessionUpdateNotifyManager();


    /**
     * Registers this manager's capture listener and state-check callback with the camera
     * singleton, and initialises the display and operation helpers. release() clears the two
     * camera registrations.
     */
    private QPhotoManager(Context context) {
        mContext = context;
        loginServerInfo = new PSLoginNasInfoHelper();
        QCamera2.getInstance(mContext).setCaptureListener(mCaptureListener);
        QCamera2.getInstance(mContext).setStateCheckCallback(cameraOpenStateCheckCallback);
        PhotoDisplayUtil.init(mContext);
        QPhotoOperationManager.getInstance(mContext);
    }



    /**
     * Synchronized so concurrent first calls create only one instance; contexts passed after the
     * first are ignored.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new QPhotoManager(context.getApplicationContext());
        }
    }

    public static synchronized QPhotoManager getInstance() {
        if (sInstance == null) {
            // Thrown on every call made before init(), rather than handing back null.
            throw new AssertionError("Not yet initialized, call Init() first!!");
        }
        return sInstance;
    }

    /** Like getInstance(), but first runs init with the given context when that has not run. */
    public static synchronized QPhotoManager getInstance(Context context) {
        init(context);
        return sInstance;
    }

    /**
     * Runs start and bind at most once per waiting window. It must be called on a thread with a
     * Looper, since new Handler(Callback) binds to the current thread's looper and throws without
     * one.
     */
    public void initTransferService() {
        Log.i(TAG, "initTransferService mWaitingServiceStartAndBind:" + mWaitingServiceStartAndBind);
        if (mWaitingServiceStartAndBind == false) {
            mWaitingServiceStartAndBind = true;
            mServiceCheckHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Timeout path: after 15000 ms with no connection, the flag is cleared so a
                    // later call can retry; queued listeners stay in the pending list.
                    mServiceCheckHandler = null;
                    mWaitingServiceStartAndBind = false;
                    return true;
                }
            });
            mServiceCheckHandler.sendEmptyMessageDelayed(0, 15000L);
            // Start comes before bind because binding uses flags 0, without BIND_AUTO_CREATE, so
            // it connects only to a service that is already running.
            startTransferServiceV3(mContext);
            bindToTransferServiceV3(mContext, this);
        }
    }

    public TransferServiceV2 getTransferTest() {
        // Null until the service connects and again after a disconnect.
        return transferService;
    }

    public void updateCurrentPageInfo(PSPageWrapperEntry info) {
        currentPage = info;
    }

    public PSLoginNasInfoHelper getNasInfoHelper() {
        return loginServerInfo;
    }

    public void updateLoginServer(QCL_Server server) {
        loginServerInfo.updateMainPageServer(server);
    }

    public QCL_Server getCurrentServer() {
        return loginServerInfo.getMainPageServer();
    }

    public void clearLoginServer() {
        loginServerInfo.clearMainPageServer();
    }


    public boolean isLoginPSVersion5() {
        // True when the parser's comparison of "5.0.0" with the stored app version returns zero or
        // more.
        return (QCL_FirmwareParserUtil.validAPPversion("5.0.0", loginServerInfo.getAppVersion()) >= 0);
    }

    public void notifyNetworkChange(int modeDetail) {
        // Network changes that arrive while no service is bound are dropped, not queued.
        if (transferService != null) {
            transferService.notifyNetworkChange(modeDetail);
        }
    }


    public IOnListItemListener getOnNasFileListItemListener() {
        return mIOnListItemListener;
    }

    public void setOnNasFileListItemListener(String key, IOnListItemListener listener) {
        // A null listener removes the key; a non-null one replaces any listener already stored
        // under the same key.
        if (listener == null) {
            mIOnListItemListenerSet.remove(key);
        } else {
            mIOnListItemListenerSet.put(key, listener);
        }
    }


    public void startTransferServiceV3(Context context) {
        Log.i(TAG, "startTransferServiceV3");
        ContextWrapper mWrapper = new ContextWrapper(context);
        Intent mIntent = new Intent(mWrapper, TransferServiceV2.class);
        // Exceptions from startService, such as Android refusing a background start, are caught
        // and printed, so the caller still goes on to bind.
        try {
            mWrapper.startService(mIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopTransferServiceV3(Context context) {
        ContextWrapper mWrapper = new ContextWrapper(context);
        Intent mIntent = new Intent(mWrapper, TransferServiceV2.class);
        mWrapper.stopService(mIntent);
    }

    public void bindToTransferServiceV3(Context context, ServiceConnection conn) {
        Log.i(TAG, "bindToTransferServiceV3");
        ContextWrapper mWrapper = new ContextWrapper(context);
        // Flags 0 means this bind does not create the service; it connects once the service
        // started above is running.
        mWrapper.bindService(new Intent().setClass(mWrapper, TransferServiceV2.class), conn, 0);
    }

    public void unBindTransferServiceV3(Context context, ServiceConnection conn) {
        ContextWrapper mWrapper = new ContextWrapper(context);
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // this needs a prior bind with the same conn.
        mWrapper.unbindService(conn);
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "OnServiceConnected name:" + name.getClassName());
        // Matches by class-name suffix, so connections for any other component are ignored.
        if (name.getClassName().endsWith(TransferServiceV2.class.getName())) {
            Log.i(TAG, "Get Service :" + TransferServiceV2.class.getName());
            TransferServiceV2.Binder binder = (TransferServiceV2.Binder) service;
            synchronized (mServiceUpdateLock) {
                transferService = binder.getService();
                // Pending listeners are flushed only while the waiting flag is set; the timeout
                // message is cancelled first, so the flag cannot be cleared mid-delivery.
                if (mWaitingServiceStartAndBind) {
                    if (mServiceCheckHandler != null) {
                        mServiceCheckHandler.removeMessages(0);
                        mServiceCheckHandler = null;
                    }
                    for (TransferServiceAvailableListener listener : mPendingWaitingServiceList) {
                        listener.OnServiceAvailable(transferService);
                    }
                    mPendingWaitingServiceList.clear();
                    mWaitingServiceStartAndBind = false;
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "onServiceDisconnected name:" + name.getClassName());
        if (name.getClassName().endsWith(TransferServiceV2.class.getName())) {
            synchronized (mServiceUpdateLock) {
                // Queued listeners are dropped without a call, and the null service makes the next
                // acquireTransferService start and bind again.
                mPendingWaitingServiceList.clear();
                transferService = null;
            }
        }
    }


    /**
     * Clears the camera registrations, then unbinds and stops the service. sInstance is kept, so
     * getInstance() still returns this object afterwards.
     */
    public void release() {
        QCamera2.getInstance(mContext).setCaptureListener(null);
        QCamera2.getInstance(mContext).setStateCheckCallback(null);
        unBindTransferServiceV3(mContext, this);
        stopTransferServiceV3(mContext);
    }


    public void registerSessionUpdateNotifyListener(QphotoSessionUpdateListener listener) {
        sessionUpdateNotifyManager.registerListener(listener);
    }

    public void unregisterSessionUpdateNotifyListener(QphotoSessionUpdateListener listener) {
        sessionUpdateNotifyManager.removeListener(listener);
    }

    public void notifyNewSession(QCL_Session session) {
        sessionUpdateNotifyManager.notifySessionUpdate(session);
    }

    public void acquireTransferService(TransferServiceAvailableListener listener) {
        // Runs under the service lock: a bound service is handed over at once on the caller's
        // thread; otherwise the listener is queued once, and start and bind are triggered.
        synchronized (mServiceUpdateLock) {
            if (transferService != null) {
                Log.i(TAG, "acquireTransferService :" + transferService);
                listener.OnServiceAvailable(transferService);
            } else {
                Log.i(TAG, "acquireTransferService :" + transferService);
                if (mPendingWaitingServiceList.contains(listener) == false)
                    mPendingWaitingServiceList.add(listener);
                initTransferService();
            }
        }
    }

}
