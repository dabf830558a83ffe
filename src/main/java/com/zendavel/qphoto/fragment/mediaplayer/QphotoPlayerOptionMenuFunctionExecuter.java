/*
 * Runs the photo player's option-menu actions for one media entry on a single shared instance:
 * mail, share, map display, download to a local folder, and copy to the NAS. doAciotn stores the
 * action type, activity, server and entry in fields. It then either acts at once or starts a
 * worker thread, and the workers report back through Handlers that read the same fields to finish
 * the job. For mail and share, handSave builds the intent from a file found locally or from the
 * file DownloadImage fetched into a temp folder. Downloads and NAS copies become transfer-service
 * tasks, after which the background task screen opens. releaseResource drops the singleton, so the
 * next getInstance builds a fresh one.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.backgroundtask.QphotoBackgroundTaskActivityV2;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.GlideApp;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.controller.FileUploadController;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.photoplay.PhotoMapFragmentActivity;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.LocalAlbumUploadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.PhotoDownloadTask;
import com.zendavel.qphoto.uploadfile.UploadPathSelector;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.utility.QBW_NetworkUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class QphotoPlayerOptionMenuFunctionExecuter {
    /**
     * Action codes passed to doAciotn and kept in CurrentActionType; handSave switches on the same
     * values once a file is ready, so each code must stay distinct.
     */
    public static final int ACTION_MAIL = 1;
    public static final int ACTION_COPY_CLIPBOARD = 2;
    public static final int ACTION_TWITTER = 3;
    public static final int ACTION_SHARE = 4;
    public static final int ACTION_MAP = 5;
    public static final int ACTION_DOWNLOAD_TO_DOWNLOAD_FOLDER = 6;
    public static final int ACTION_DOWNLOPAD_TO_DCIM = 7;
    public static final int ACTION_COPY_TO_NAS = 8;
    /**
     * Created lazily by getInstance and set back to null by releaseResource.
     */
    private static QphotoPlayerOptionMenuFunctionExecuter instance = null;
    /**
     * The entry of the latest doAciotn call; handlers and worker threads read this field when they
     * run, so a later call changes the entry an unfinished action works on.
     */
    private QCL_MediaEntry currentPhotoItem = null;
    /**
     * The server of the latest doAciotn call, used to build download URLs, acquire sessions and
     * tag transfer tasks.
     */
    QCL_Server SelServer = null;
    /**
     * Overwritten by each worker that acquires a session for SelServer.
     */
    QCL_Session session = null;
    Activity mActivity = null;
    private QBW_CommandResultController mCommandResultController = null;
    /**
     * Stays -1 until the first doAciotn call; handSave branches on it, so it decides what happens
     * when a download finishes.
     */
    int CurrentActionType = -1;
    /**
     * File found for the current entry without a download: Glide's cached file for http paths,
     * otherwise the entry's own path; null when Glide fails.
     */
    private File mShareFile;

    /**
     * The most recently started download; handSave and doTwitter take its file name when
     * mShareFile is missing.
     */
    private DownloadImage downloadImg = null;
    private LoadExif loadExif = null;
    /**
     * Loading dialog shown before a worker thread starts; the handlers and DownloadImage's finally
     * block dismiss it.
     */
    private ProgressDialog prog = null;

    private boolean isFacebookWorking = false;
    private boolean mDeleteFBPhotoFile = false;
    private boolean mIsXiaomiDevice = false;
    /**
     * Written as true when mail or share finds an existing file or the map action starts, and as
     * false when a download is needed.
     */
    private boolean useImageLoader = false;

    /**
     * msg.what carries a string resource id that becomes the alert body, for example
     * R.string.str_only_support_photo_type. A Handler built with no arguments is bound to the
     * looper of the thread that creates this instance, so posting here reaches that thread.
     */
    private Handler handlerWarning = new Handler() {
        public void handleMessage(Message msg) {
            Utils.showAlertDialog(mActivity, mActivity.getString(R.string.app_name), mActivity.getString(msg.what), mActivity.getString(R.string.btnOK));
        }
    };
    /**
     * Finishes mail, clipboard, posting and share actions once a file is available; doAciotn sends
     * to it directly when the file exists, and DownloadImage sends to it after a complete
     * download.
     */
    private Handler handSave = new Handler() {

        public void handleMessage(Message msg) {

            // Dismissed before any chooser or mail screen opens, so the dialog does not stay on
            // top of it.
            if (prog != null)
                prog.dismiss();
            switch (CurrentActionType) {
                case ACTION_MAIL:
                    try {
                        Intent it = new Intent(Intent.ACTION_SEND);
                        it.putExtra(Intent.EXTRA_TEXT, mActivity.getResources().getString(R.string.txtMailTitle));
                        it.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.txtMailTitle));
                        // The locally found file wins; otherwise the path DownloadImage wrote is
                        // attached.
                        if (mShareFile != null && mShareFile.exists())
                            it.putExtra(Intent.EXTRA_STREAM, QCL_Uri.fromFile(mShareFile, mActivity, it));
                        else
                            it.putExtra(Intent.EXTRA_STREAM, QCL_Uri.fromFile(new File(downloadImg.getFileName()), mActivity, it));
                        it.setType("image/*");
                        mActivity.startActivity(it);
                    } catch (ActivityNotFoundException ex) {
                        // A missing mail app only shows a toast; no exception leaves the handler.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(mActivity, R.string.txtMailWarning, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                case ACTION_COPY_CLIPBOARD:
                    // On API 11 and later the clipboard holds a file URI; on older versions only
                    // the bare file name can be stored as text.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        DebugLog.log("Android 3.0 or above");
                        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newUri(mActivity.getContentResolver(), "URI",  Uri.fromFile(new File(downloadImg.getFileName())));

                        clipboard.setPrimaryClip(clip);
                    }
                    else {
                        DebugLog.log("Android 2.3.x or below");
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(new File(downloadImg.getFileName()).getName());
                    }
                    break;
                case ACTION_TWITTER:
                    doTwitter();
                    break;
                case ACTION_SHARE:

                    try {
                        Intent it = new Intent(Intent.ACTION_SEND);
                        String fileName = null, extensionMime = null;
                        if (mShareFile != null && mShareFile.exists()) {
                            // The local file is copied into the cache directory under the entry's
                            // file name, and that copy is what gets shared. For an entry named
                            // a.jpg and a cache dir /c, the copy is /c/a.jpg. An old copy is
                            // deleted first; if that delete fails, the share is abandoned with no
                            // message.
                            File downloadFile = new File(getAvailableCacheDir(), currentPhotoItem.getFileName());
                            if (downloadFile.exists()) {
                                boolean result = downloadFile.delete();
                                if (!result) {
                                    return;
                                }
                            }
                            copyFileUsingFileStreams(mShareFile, downloadFile);
                            File file = new File(downloadFile.getAbsolutePath());
                            Uri fileUri = QCL_Uri.fromFile(file, mActivity, it);
                            fileName = file.getName();
                            it.putExtra(Intent.EXTRA_STREAM, fileUri);
                        } else {
                            final File file = new File(downloadImg.getFileName());
                            Uri fileUri = QCL_Uri.fromFile(file, mActivity, it);
                            fileName = file.getName();
                            it.putExtra(Intent.EXTRA_STREAM, fileUri);
                            // Read permission is added only for the downloaded file, not for the
                            // cache copy.
                            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        if (currentPhotoItem != null && !currentPhotoItem.getMime().isEmpty()) {
                            extensionMime = currentPhotoItem.getMime();
                        }
                        if (extensionMime == null && fileName != null) {
                            extensionMime = MimeHelper.getMimeType(fileName);
                            if (extensionMime.isEmpty()) {
                                extensionMime = "image/*";
                            }
                        }
                        it.setType(extensionMime);
                        mActivity.startActivity(Intent.createChooser(it, mActivity.getResources().getString(R.string.str_share_file)));
                    } catch (Exception e) {
                        DebugLog.log(e);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(mActivity, R.string.str_message_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs after LoadExif and reads only the first entry of Constants.GPSINFO_LIST. An empty
     * latitude or longitude shows the no-location toast; otherwise the map screen opens with
     * SelServer.
     */
    private Handler handMap = new Handler() {
        public void handleMessage(Message msg) {
            if (prog != null)
                prog.dismiss();
            // With an empty list a new blank entry is checked instead, so the result then depends
            // on that entry's default coordinates.
            QCL_MediaEntry gpsInfo = new QCL_MediaEntry();
            if (Constants.GPSINFO_LIST.size() > 0)
                gpsInfo = Constants.GPSINFO_LIST.get(0);

            if (gpsInfo.getLatitude().equals("") || gpsInfo.getLongitude().equals("")) {
                Toast.makeText(mActivity, mActivity.getString(R.string.txtNoLocation), Toast.LENGTH_SHORT).show();
            }
            else {
                // The map launch is posted 10 ms later on a new Handler instead of starting inside
                // this message.
                Handler handAction = new Handler();
                handAction.postDelayed(new Runnable() {
                    public void run() {
                        Intent it = new Intent(mActivity, PhotoMapFragmentActivity.class);
                        it.putExtra("server", SelServer);
                        mActivity.startActivity(it);
                        mActivity.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out_over);
                    }
                }, 10);
            }
        }
    };

    /**
     * Sent by startUpload's thread; opens the background task screen with page type 2, whereas
     * downloads open page type 1.
     */
    private Handler handRefreshAfterUpload = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (prog != null)
                prog.dismiss();
            Intent intent = new Intent(mActivity, QphotoBackgroundTaskActivityV2.class);
            // CLEAR_TOP brings an existing task screen forward and removes activities above it
            // instead of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("bg_task_page_type", 2);
            mActivity.startActivity(intent);
        }
    };

    /**
     * Private, so getInstance is the only way to get an instance; each instance gets its own
     * command result controller for session acquisition.
     */
    private QphotoPlayerOptionMenuFunctionExecuter() {
        mCommandResultController = new QBW_CommandResultController();
    }

    /**
     * Returns the cached instance, creating one on the first call and again after releaseResource
     * has cleared it.
     */
    public static QphotoPlayerOptionMenuFunctionExecuter getInstance() {
        if(instance == null) {
            instance = new QphotoPlayerOptionMenuFunctionExecuter();
        }
        return instance;
    }

    /**
     * Drops the static reference along with the controller, session and activity; the next
     * getInstance therefore starts with a new controller and no activity until doAciotn sets one.
     */
    public void releaseResource() {
        instance = null;
        mCommandResultController = null;
        session = null;
        mActivity = null;
    }

    /**
     * Synchronized, so two calls on one instance cannot interleave their field writes. All four
     * inputs are stored before the switch because handlers and threads read the fields later.
     * Codes not handled here, such as clipboard and posting, fall to default and do nothing.
     */
    public synchronized void doAciotn(int actionType, Activity activity, QCL_Server selectServer, QCL_MediaEntry curPhotoItem) {
        currentPhotoItem = curPhotoItem;
        CurrentActionType = actionType;
        mActivity = activity;
        SelServer = selectServer;
        switch (actionType) {
            case ACTION_MAIL:
            case ACTION_SHARE:
                // Mail checks the download state before the media type, share after it
                if (actionType == ACTION_MAIL && !Utils.checkDownloadStatus(mActivity, true))
                    return;
                // Non-photo entries get the warning alert and stop here.
                if (!"photo".equals(currentPhotoItem.getMediaType())) {
                    handlerWarning.sendEmptyMessage(R.string.str_only_support_photo_type);
                    break;
                }
                if (actionType == ACTION_SHARE && !Utils.checkDownloadStatus(mActivity, true))
                    return;
                // For http paths, Glide's submit().get() blocks the calling thread until the file
                // is in Glide's cache or loading fails; failure leaves mShareFile null, which
                // forces the download path below.
                if (currentPhotoItem.getPath().startsWith("http")) {
                    try {
                        mShareFile = GlideApp.with(mActivity).asFile().load(currentPhotoItem.getPath()).submit().get();
                    } catch (Exception e) {
                        DebugLog.log(e);
                        mShareFile = null;
                    }
                } else {
                    mShareFile = new File(currentPhotoItem.getPath());
                }
                // An existing file goes straight to handSave with no dialog. Otherwise the dialog
                // is shown and DownloadImage fetches into the temp folder, and handSave runs only
                // if that download completes.
                if (mShareFile != null && mShareFile.exists()) {
                    useImageLoader = true;
                    handSave.sendEmptyMessage(0);
                } else {
                    useImageLoader = false;
                    String loadStr = mActivity.getString(R.string.dialogLoading);
                    prog = ProgressDialog.show(mActivity, "", loadStr, false);
                    downloadImg = new DownloadImage(true);
                    new Thread(downloadImg).start();
                }
                break;
            case ACTION_MAP:
                // Only photos are mapped, and only with a network connection; LoadExif then runs
                // off this thread and ends by sending to handMap.
                if ("photo".equals(currentPhotoItem.getMediaType())) {
                    if (!QCL_NetworkCheck.networkIsAvailable(mActivity.getApplicationContext())) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        useImageLoader = true;
                        String loadStr = mActivity.getString(R.string.dialogLoading);
                        prog = ProgressDialog.show(mActivity, "", loadStr, false);
                        loadExif = new LoadExif();
                        new Thread(loadExif).start();
                    }
                } else {
                    handlerWarning.sendEmptyMessage(R.string.str_only_support_photo_type);
                }
                break;
            case ACTION_DOWNLOAD_TO_DOWNLOAD_FOLDER:
                // doDownloadItem appends the file name directly to this path.
                doDownloadItem(Utils.getDownloadFolder(mActivity), currentPhotoItem);
                break;
            case ACTION_DOWNLOPAD_TO_DCIM:
                // A separator is appended because doDownloadItem concatenates the path and the
                // file name directly.
                doDownloadItem(Utils.getCameraFolder(mActivity) + File.separator, currentPhotoItem);
                break;
            case ACTION_COPY_TO_NAS:
                // Photos must pass SystemConfig.canPhotoUpload on their width and height, which
                // are parsed as ints, so non-numeric values throw NumberFormatException. Other
                // media types skip this check.
                if (curPhotoItem.getMediaType().equals("photo") && !SystemConfig.canPhotoUpload(Integer.parseInt(currentPhotoItem.getWidth()), Integer.parseInt(currentPhotoItem.getHeight()))) {
                    Toast.makeText(activity, QPhotoManager.getInstance().getNasInfoHelper().getUploadRestrictString(activity), Toast.LENGTH_SHORT).show();
                    return;
                }
                doCopyItemToNAS(currentPhotoItem);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the current entry from the NAS into a local file, records that path for handSave and
     * doTwitter, and sends to handSave only when the copy completes.
     */
    private class DownloadImage implements Runnable {
        private boolean saveToDownloadTempfolder = true;
        private String fileName = "";

        public DownloadImage(boolean saveToDownloadTempfolder) {
            super();
            this.saveToDownloadTempfolder = saveToDownloadTempfolder;

        }

        public String getFileName() {
            return fileName;
        }

        /**
         * With the temp-folder flag, photos go to the download temp folder under their own name,
         * and other media go to the download folder under the name from Utils.changeVideoFileName.
         * Without the flag, the file goes to the camera folder. doAciotn always passes true.
         */
        public void run() {
            QCL_MediaEntry photoItem = currentPhotoItem;
            String localPath = "";
            if (saveToDownloadTempfolder) {
                if ("photo".equals(photoItem.getMediaType())) {
                    localPath = Utils.getDownloadTempFolder(mActivity) + photoItem.getFileName();
                }
                else {
                    String newImgFileName = Utils.changeVideoFileName(photoItem.getFileName());
                    localPath = Utils.getDownloadFolder(mActivity) + newImgFileName;
                }
            }
            else {
                localPath = Utils.getCameraFolder(mActivity) + photoItem.getFileName();
            }
            DebugLog.log("localPath: " + localPath);
            // The path is recorded before the transfer, so readers see it even if the download
            // later fails.
            fileName = localPath;

            try {
                String protocolStr = "http";
                // An SSL value of "1" selects https; any other value keeps http.
                if (SelServer.getSSL().equals("1")) {
                    protocolStr = "https";
                }
                session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                String imgURL = "";
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    if ("photo".equals(photoItem.getMediaType())) {
                        imgURL = protocolStr + String.format("://%s:%s/photo/api/photo.php?a=download&sid=%s&f=%s&from=gphone&h=%s", session.getServerHost(), session.getPortInt(), session.getSid(), photoItem.getId(), SystemConfig.NOW_SELECT_POLICY);
                    }
                    else {
                        imgURL = protocolStr + String.format("://%s:%s/photo/api/thumb.php?m=display&t=video&f=%s&sid=%s&from=gphone&h=%s", session.getServerHost(), session.getPortInt(), photoItem.getId(), session.getSid(), SystemConfig.NOW_SELECT_POLICY);
                    }
                }
                DebugLog.log("DownloadImage imageUrl ready");
                HttpURLConnection hc = Utils.getAndGetConnection(imgURL, session);
                // A null connection returns without handSave; the outer finally still dismisses
                // the dialog.
                if (hc == null) {
                    return;
                }

                // The nested finally blocks close the file, then the input stream, then
                // disconnect, in reverse order of opening, even when the copy throws.
                try {
                    InputStream is = hc.getInputStream();
                    if (is == null) {
                        return;
                    }

                    try {
                        BufferedOutputStream dataOut = new BufferedOutputStream(new FileOutputStream(new File(localPath)));
                        try {
                            byte[] buffer = new byte[8192];
                            int length;
                            // read returns -1 at end of stream; with a non-empty buffer it never
                            // returns 0, so the loop ends only at end of stream.
                            while ((length = is.read(buffer)) > 0) {
                                dataOut.write(buffer, 0, length);
                            }
                            dataOut.flush();
                        } finally {
                            dataOut.close();
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    hc.disconnect();
                }

                DebugLog.log("-----------End of Transfer------------");


                // Reached only after a full copy; any exception below is just printed, so the user
                // sees the dialog close and nothing else.
                handSave.sendEmptyMessage(0);

            }
            catch (SocketTimeoutException e) {
                e.printStackTrace();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }finally {
                if (prog != null)
                    prog.dismiss();
            }
        }
    }

    /**
     * Acquires a session and, when the session is null or its firmware passes the 4.1.0 check,
     * passes the entry's coordinates to Utils.addGPSData. It sends to handMap in every case, and
     * handMap then reads Constants.GPSINFO_LIST.
     */
    private class LoadExif implements Runnable {

        public void run() {
            DebugLog.log("LoadExif");
            session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
            if (session == null || QCL_FirmwareParserUtil.validNASFWversion("4.1.0", session.getFirmwareVersion())) {
                Utils.addGPSData(currentPhotoItem.getLatitude(), currentPhotoItem.getLongitude(), true);
            }
            handMap.sendEmptyMessage(0);
        }
    }

    /**
     * Downloads the current entry into the FB folder under its own name, using thumb.php display
     * URLs for photos and video alike. Unlike DownloadImage, it never touches the dialog.
     */
    private class FaceBookDownloadImage implements Runnable {
        private String fileName = "";
        private boolean saveToDoadloadfolder = true;

        public FaceBookDownloadImage() {
            super();
        }

        public String getFileName() {
            return fileName;
        }

        public void run() {
            QCL_MediaEntry photoItem = currentPhotoItem;
            String localPath = "";
            localPath = Utils.getFBFolder(mActivity) + photoItem.getFileName();

            DebugLog.log("FB foder localPath: " + localPath);
            fileName = localPath;
            File file = new File(localPath);
            // An existing file goes straight to handSave without a network call.
            if (file.exists()) {
                DebugLog.log("The photo is exist, no need to download again!");
                handSave.sendEmptyMessage(0);
                return;
            }
            try {
                String protocolStr = "http";
                if (SelServer.getSSL().equals("1")) {
                    protocolStr = "https";
                }
                session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                String imgURL = "";
                // As in DownloadImage, the URL stays empty unless the firmware passes the 4.0.0
                // check.
                if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                    if ("photo".equals(photoItem.getMediaType())) {
                        imgURL = protocolStr + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&from=gphone&h=%s", session.getServerHost(), session.getPortInt(), photoItem.getId(), session.getSid(), SystemConfig.NOW_SELECT_POLICY);
                    }
                    else {
                        imgURL = protocolStr + String.format("://%s:%s/photo/api/thumb.php?m=display&t=video&f=%s&sid=%s&from=gphone&h=%s", session.getServerHost(), session.getPortInt(), photoItem.getId(), session.getSid(), SystemConfig.NOW_SELECT_POLICY);
                    }
                }
                DebugLog.log("FaceBookDownloadImage imageUrl ready");
                HttpURLConnection hc = Utils.getAndGetConnection(imgURL, session);
                if (hc == null) {
                    return;
                }
                InputStream is = hc.getInputStream();
                if (is == null) {
                    return;
                }

                BufferedOutputStream dataOut = new BufferedOutputStream(new FileOutputStream(new File(localPath)));
                byte[] buffer = new byte[8192];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    dataOut.write(buffer, 0, length);
                }
                dataOut.flush();

                DebugLog.log("-----------End of Transfer------------");


                // Reached only after the whole body has been written; exceptions below are printed
                // and handSave is not called.
                handSave.sendEmptyMessage(0);
            }
            catch (SocketTimeoutException e) {
                e.printStackTrace();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies source to dest through a 1 KB buffer, overwriting dest, and closes the input and then
     * the output in the finally block. An IOException from opening or reading reaches the caller.
     */
    private static void copyFileUsingFileStreams(File source, File dest) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            if (input != null)
                input.close();
            if (output != null)
                output.close();
        }
    }

    /**
     * External cache is preferred; getExternalCacheDir returns null when shared storage is
     * unavailable, and then the internal cache directory is used.
     */
    public File getAvailableCacheDir() {
        final File externalCacheDir = mActivity.getExternalCacheDir();
        if (externalCacheDir != null) {
            return externalCacheDir;
        }

        return mActivity.getCacheDir();
    }


    /**
     * Looks for an activity accepting ACTION_SEND with image/jpeg whose package or class name,
     * lowercased, contains "twi"; a package named com.example.twinote would match. The loop stops
     * at the first match, so the chooser gets that one intent and an empty initial-intents array.
     * Without a match a toast says the app is not installed.
     */
    private void doTwitter() {
        List<Intent> socialMediaIntents = new ArrayList<Intent>();
        final Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("image/jpeg");
        final List<ResolveInfo> activities = mActivity.getPackageManager().queryIntentActivities(it, 0);

        // When no app handles the send intent at all, the method returns without a toast.
        if (activities.isEmpty())
            return;

        boolean isExist = false;
        for (ResolveInfo ai : activities)
        {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");

            if (ai.activityInfo.packageName.toLowerCase().contains("twi") || ai.activityInfo.name.toLowerCase().contains("twi"))
            {
                isExist = true;
                intent.putExtra(Intent.EXTRA_TEXT,currentPhotoItem.getFileName());
                // The attached file is always DownloadImage's path, never mShareFile.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(downloadImg.getFileName())));
                intent.setPackage(ai.activityInfo.packageName);
                socialMediaIntents.add(intent);
                break;
            }
        }
        final String strTwitter = mActivity.getString(R.string.str_twitter);
        if (isExist)
        {
            // remove(0) takes the only collected intent as the chooser target, leaving the list
            // empty for EXTRA_INITIAL_INTENTS.
            Intent chooserIntent = Intent.createChooser(socialMediaIntents.remove(0),
                    mActivity.getString(R.string.txtPostToAP, strTwitter));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, socialMediaIntents.toArray(new Parcelable[] {}));
            mActivity.startActivity(chooserIntent);
        }
        else{
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mActivity, mActivity.getString(R.string.txtNoInstallAP, strTwitter), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Checks the network only when QBW_NetworkUtil.needCheckNetwork says SelServer needs it. It
     * then shows the NAS path picker, and a chosen path starts the upload with no album. mActivity
     * must be a FragmentActivity or the cast throws.
     */
    private void doCopyItemToNAS(final QCL_MediaEntry mediaEntry) {
        try {
            if (QBW_NetworkUtil.needCheckNetwork(SelServer)) {
                if (!QCL_NetworkCheck.networkIsAvailable(mActivity)) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            UploadPathSelector.showUploadPathSelector((FragmentActivity) mActivity, SelServer, new Handler() {
                public void handleMessage(Message msg) {
                    // A target path was selected
                    if (msg.what == 1) {
                        String targetPath = (String)msg.obj;
                        startUpload(targetPath, mediaEntry, null);
                    }
                }
            }, -1);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog, then on a new thread builds a FileItem from the entry's local path and
     * queues an upload task. handRefreshAfterUpload is sent as soon as the service is requested,
     * without waiting for OnServiceAvailable to add the task.
     */
    private void startUpload(String targetPath, final QCL_MediaEntry mediaEntry, final String albumId) {
        String loadStr = mActivity.getString(R.string.dialogLoading);
        prog = ProgressDialog.show(mActivity, "", loadStr, false);
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A null entry skips the task and only opens the task screen.
                if(mediaEntry != null) {
                    FileItem uploadFileItem = FileUploadController.getGalleryMediaFileItem(mediaEntry.getPath());
                    // Null or empty album ids leave the item's album unset; startUpload's only
                    // caller passes null.
                    if (albumId != null && !albumId.isEmpty()) {
                        uploadFileItem.setAlbumId(albumId);
                    }
                    uploadFileItem.setUserPolicy(SystemConfig.NOW_SELECT_POLICY);
                    uploadFileItem.setTargetPath(targetPath);
                    QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {

                        @Override
                        public void OnServiceAvailable(TransferServiceV2 service) {
                            // The network policy is read when the service becomes available, not
                            // when the upload was requested.
                            int networkPolicy = TransferHelper.getNetworkPolicy(mActivity);
                            LocalAlbumUploadTask localAlbumUploadTask = new LocalAlbumUploadTask.Builder().setName(uploadFileItem.getName())
                                    .setServerID(SelServer.getUniqueID())
                                    .setLocalFilePath(uploadFileItem.getPath())
                                    .setRemoteFilePath(targetPath)
                                    .setAlbumId(albumId)
                                    .setBucketId(mediaEntry.getBucketId())
                                    .setNetworkPolicy(networkPolicy)
                                    .Build();
                            service.doAsyncWith(TransferServiceV2.Upload).addTask(localAlbumUploadTask);
                        }
                    });

                }

                handRefreshAfterUpload.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Queues a download of one entry into downloadPath after CommonResource accepts a one-entry
     * list for that path and Utils.checkDownloadStatus passes; either check failing returns
     * silently here. The resolution comes from the stored preference, default "64", and videos
     * always use "32". Both branches build the same task, with the file size from Long.parseLong,
     * so a non-numeric size throws.
     */
    private void doDownloadItem(final String downloadPath, final QCL_MediaEntry mediaEntry) {
        boolean isVideo = mediaEntry.getMediaType().equals("video");
        ArrayList<QCL_MediaEntry> downloadAllList = new ArrayList<>();
        downloadAllList.add(mediaEntry);
        if (!CommonResource.checkMediaFileListDownlodAvailable(mActivity, downloadAllList, downloadPath)) {

            return;
        }
        if (!Utils.checkDownloadStatus(mActivity, true))
            return;

        useImageLoader = false;
        final FileItem fileItem = Utils.toFileItem(mediaEntry);
        fileItem.setDownloadDestPath(downloadPath);
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        String downloadResolutionValue = sharedPreferences.getString("download_resolution_for_image", "64");
        // Forcing "32" for videos also keeps them out of the resolution dialog below: a video with
        // the preference at "64" takes the else branch.
        if (isVideo)
            downloadResolutionValue = "32";

        // The dialog's which index selects from this array, so its item order must match the order
        // of this array: picking the second item sends valueList[1].
        final String[] valueList = mActivity.getResources().getStringArray(R.array.image_download_resolution_value_set);

        // "64" lets the user pick the resolution for each photo download
        if (downloadResolutionValue.equals("64") && !isVideo) {
            PhotoDisplayUtil.showDownloadImageResolutionDialog(mActivity, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The value chosen here is used only for this task and is not saved back to
                    // preferences.
                    String selectedDownloadResolutionValuse = valueList[which];
                    int networkPolicy = TransferHelper.getNetworkPolicy(mActivity);

                    PhotoDownloadTask downloadTask = new PhotoDownloadTask.Builder().setName(fileItem.getName())
                                                                    .setServerID(SelServer.getUniqueID())
                                                                    .setAction(2)
                                                                    .setLocalFilePath(downloadPath + fileItem.getName())
                                                                    .setRemoteFilePath(fileItem.getPath())
                                                                    .setFileId(fileItem.getFileId())
                                                                    .setFileSize(Long.parseLong(fileItem.getSize()))
                                                                    .setImgDLResolution(selectedDownloadResolutionValuse)
                                                                    .setNetworkPolicy(networkPolicy)
                                                                    .setCode(mediaEntry.getCode())
                                                                    .Build();

                    QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {

                        @Override
                        public void OnServiceAvailable(TransferServiceV2 service) {
                            // After queuing, the background task screen opens on page type 1.
                            service.doAsyncWith(TransferServiceV2.Download).addTask(downloadTask);
                            Intent intent = new Intent(mActivity, QphotoBackgroundTaskActivityV2.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("bg_task_page_type", 1);
                            mActivity.startActivity(intent);
                        }
                    });

                }
            });
        } else {
            // Without the dialog, the stored preference value (or "32" for videos) becomes the
            // task's resolution directly.
            int networkPolicy = TransferHelper.getNetworkPolicy(mActivity);

            PhotoDownloadTask downloadTask = new PhotoDownloadTask.Builder().setName(fileItem.getName())
                                                            .setServerID(SelServer.getUniqueID())
                                                            .setAction(2)
                                                            .setLocalFilePath(downloadPath + fileItem.getName())
                                                            .setRemoteFilePath(fileItem.getPath())
                                                            .setFileId(fileItem.getFileId())
                                                            .setFileSize(Long.parseLong(fileItem.getSize()))
                                                            .setImgDLResolution(downloadResolutionValue)
                                                            .setNetworkPolicy(networkPolicy)
                                                            .setCode(mediaEntry.getCode())
                                                            .Build();

            QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {

                @Override
                public void OnServiceAvailable(TransferServiceV2 service) {
                    service.doAsyncWith(TransferServiceV2.Download).addTask(downloadTask);
                    Intent intent = new Intent(mActivity, QphotoBackgroundTaskActivityV2.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("bg_task_page_type", 1);
                    mActivity.startActivity(intent);
                }
            });

        }
    }
}
