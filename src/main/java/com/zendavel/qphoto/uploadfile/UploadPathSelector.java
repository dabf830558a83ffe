/*
 * Shows a dialog for choosing an upload destination folder on a server and reports the choice to a
 * Handler supplied by the caller. A worker thread reads the default upload path, from preferences
 * when the network is unavailable or from the server session otherwise, and then posts the UI work
 * to the main looper. That work builds a manual path-picker fragment. Unless no default path
 * results, it also builds an AlertDialog offering the default folder or a manual pick. Either
 * choice sends MSG_SELECT_PATH_SUCCESS with the path string as obj, while the back key sends
 * MSG_DISMISS.
 */
package com.zendavel.qphoto.uploadfile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.qdk.qtshttp.photostation.PhotoLoginInfo;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.pathselector.PathContainer;
import com.zendavel.qphoto.fragment.pathselector.PathSelectorFragment;
import com.zendavel.qphoto.fragment.pathselector.QphotoPathProvider;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

public class UploadPathSelector {
    /**
     * Sent as an empty message to the result handler when the dialog is closed with the back key.
     */
    public static final int MSG_DISMISS = -1;
    /**
     * The message `what` for a chosen folder; obj then holds the real path string.
     */
    public static final int MSG_SELECT_PATH_SUCCESS = 1;
    static Thread mParentThread;
    static Thread mChildThread;
    /**
     * Static, so only the most recently built dialog is reachable here. Both the default-folder
     * click and the manual picker callback dismiss it through this field.
     */
    private static AlertDialog alertDialog;
    /**
     * Passes Integer.MIN_VALUE as the title extra so no suffix is added to the title, and allows
     * cancelling.
     */
    public static void showUploadPathSelector (final FragmentActivity activity, final QCL_Server server, final Handler resultHandler, final int openMenu){
        showUploadPathSelector(activity,Integer.MIN_VALUE,server, resultHandler,openMenu,true);
    }

    /**
     * Returns at once; the dialog appears later, after the background path lookup. A positive
     * titleExtraResId appends that string to the title. openMenu 1 and 2 choose the home and Qsync
     * defaults, and any other value uses the path provider's default folder. canBeCancel feeds the
     * outside-touch setting and the cancel listener.
     */
    public static void showUploadPathSelector(final FragmentActivity activity, final int titleExtraResId, final QCL_Server server, final Handler resultHandler, final int openMenu, final boolean canBeCancel) {
        if (activity != null) {
            // This block only covers creating and starting the thread; anything thrown later
            // inside run() happens on the worker thread.
            try {
                new Thread(new Runnable() {
                    // The session lookup runs on this worker thread, and every view and dialog
                    // step is posted to the main looper afterwards.
                    public void run() {
                        SharedPreferences pref = activity.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
                        final String DEFAULT_UPLOAD_FOLDER_PATH = "default_upload_folder";
                        String defaultUploadPath = "";
                        String uploadPath;
                        //Get upload path
                        if (!QCL_NetworkCheck.networkIsAvailable(activity)) {
                            // Offline, the path saved under "default_upload_folder" is used, or ""
                            // if none was stored.
                            uploadPath = pref.getString(DEFAULT_UPLOAD_FOLDER_PATH, "");
                        } else {
                            // Online, the server session supplies its default upload path; the
                            // stored preference is not updated here.
                            uploadPath = QBW_SessionManager.acquireSingletonObject().acquireSession(server, new QBW_CommandResultController()).getDefaultUploadPath();
                        }
                        String PathWords = activity.getString(R.string.edit_photo_path);
                        // These copies exist only so the posted Runnable can capture a final
                        // value.
                        defaultUploadPath = uploadPath;
                        final String finalDefaultUploadPath = defaultUploadPath;

                        // Bound to the activity's main looper, so the fragment, inflated views and
                        // dialog are all created on the UI thread.
                        final Handler receiveHandler = new Handler(activity.getMainLooper());
                        receiveHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final PathSelectorFragment mManualSelectFragment;
                                // Form upload path variable.
                                QphotoPathProvider.UploadPathProvider mPathProvider = new QphotoPathProvider.UploadPathProvider(
                                        activity, openMenu, server, finalDefaultUploadPath);
                                // Created inside the posted Runnable, so it uses the main looper.
                                // It relays the picker's msg.obj as MSG_SELECT_PATH_SUCCESS and
                                // first dismisses the default-folder dialog if one exists.
                                Handler mManualSelect = new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        Message okMsg = Message.obtain();
                                        okMsg.what = MSG_SELECT_PATH_SUCCESS;
                                        okMsg.obj = msg.obj;
                                        if (alertDialog != null) {
                                            alertDialog.dismiss();
                                        }
                                        resultHandler.sendMessage(okMsg);
                                    }
                                };
                                mManualSelectFragment = new PathSelectorFragment(0, mPathProvider, mManualSelect);
                                View DefaultfolderPath = View.inflate(activity, R.layout.widget_upload_folder_selecter, null);

                                // Only a positive resource id adds a suffix. For example, a title
                                // "Upload" with an extra string "Photos" becomes "Upload(Photos)".
                                if (titleExtraResId > 0) {
                                    TextView titleTextView = DefaultfolderPath.findViewById(R.id.upload_title);
                                    titleTextView.setText(String.format("%s(%s)", titleTextView.getText().toString(), activity.getString(titleExtraResId)));
                                }

                                // Login info for this server may be absent; userHomePath then
                                // stays "" and the username-based fallbacks below apply.
                                PhotoLoginInfo info = QPhotoManager.getInstance().getNasInfoHelper().getInfo(server.getUniqueID());

                                String userHomePath = "";
                                if (info != null) {
                                    userHomePath = info.getUserHomePath();
                                }

                                String defaultpath = "";
                                String displayedPath = "";

                                // Mode 1 always displays "home/". With no stored home path and
                                // username "guest", defaultpath becomes "homes/guest/"; otherwise
                                // it is userHomePath plus "/".
                                if (openMenu == 1) {
                                    if (userHomePath == null || userHomePath.isEmpty()) {
                                        displayedPath = "home/";
                                        defaultpath = "homes/" + server.getUsername() + "/";
                                    } else {
                                        defaultpath = userHomePath + "/";
                                        displayedPath = "home/";
                                    }
                                } else if (openMenu == 2) {
                                    displayedPath = "Qsync/";
                                    if (userHomePath == null || userHomePath.isEmpty()) {
                                        defaultpath = "homes/" + server.getUsername() + "/.Qsync/";
                                    } else {
                                        defaultpath = userHomePath + "/.Qsync/";
                                    }
                                } else {
                                    // Other modes join each provider segment's display and real
                                    // parts in order, so an empty list leaves both strings "".
                                    for (PathContainer item : mPathProvider.getDefaultFolderPath()) {
                                        displayedPath += item.displayPath;
                                        defaultpath += item.realPath;
                                    }
                                }

                                // With no default path there is nothing to offer, so the manual
                                // picker opens directly and no AlertDialog is built or shown.
                                if (defaultpath.equals("")) {
                                    mManualSelectFragment.resetPathInfo();
                                    mManualSelectFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "UploadPathDialog");
                                    return;
                                }

                                final String defaultPath = defaultpath;
                                RelativeLayout defaultPathRegion = DefaultfolderPath.findViewById(R.id.defaultPathRegion);
                                // Tapping the default region sends the real path, not the
                                // displayed label, and then dismisses the dialog.
                                defaultPathRegion.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Message msg = Message.obtain();
                                        msg.what = MSG_SELECT_PATH_SUCCESS;
                                        msg.obj = defaultPath;
                                        resultHandler.sendMessage(msg);
                                        if (alertDialog != null) {
                                            alertDialog.dismiss();
                                        }
                                    }
                                });
                                ((TextView) DefaultfolderPath.findViewById(R.id.upload_folder_name)).setText(displayedPath);
                                ((TextView) DefaultfolderPath.findViewById(R.id.upload_folder_realpath)).setText("(" + PathWords + " : " + defaultpath + ")");
                                ((TextView) DefaultfolderPath.findViewById(R.id.manually_select_folder_path)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Clears earlier navigation state before each showing. The
                                        // default-folder dialog stays open until the picker
                                        // reports a choice through mManualSelect.
                                        mManualSelectFragment.resetPathInfo();
                                        mManualSelectFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "UploadPathDialog");
                                    }
                                });

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                // The back key reports MSG_DISMISS and closes the dialog whatever
                                // canBeCancel says. Returning false lets the key event continue to
                                // default handling.
                                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                        switch (keyCode) {
                                            case KeyEvent.KEYCODE_BACK: {
                                                resultHandler.sendEmptyMessage(MSG_DISMISS);
                                                dialogInterface.dismiss();
                                                break;
                                            }
                                        }
                                        return false;
                                    }
                                });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (canBeCancel) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                                alertDialog = builder.setView(DefaultfolderPath).create();
                                alertDialog.setCanceledOnTouchOutside(canBeCancel);
                                alertDialog.setCancelable(false);
                                // Skips showing when the activity is finishing or, on API 17 and
                                // later where isDestroyed exists, already destroyed, since such a
                                // window cannot host the dialog.
                                if (!activity.isFinishing()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        if (activity.isDestroyed()) {
                                            return;
                                        }
                                    }
                                    alertDialog.show();
                                }
                            }
                        });
                    }
                }).start();
            }catch (Exception e){
                DebugLog.log(e);
            }
        }
    }


    /**
     * Maps the display labels "home/" and "Qsync/" to real paths under homes/<username>, and
     * returns any other input unchanged. For example, "Qsync/" with username "guest" gives
     * "homes/guest/.Qsync/". path must be non-null, because equals is called on it.
     */
    static String resolveRealPath(String path, QCL_Server server) {
        String realPath = path;
        if (path.equals("home/")) {
            realPath = "homes/" + server.getUsername() + "/";
        } else if (path.equals("Qsync/")) {
            realPath = "homes/" + server.getUsername() + "/.Qsync/";
        }
        return realPath;
    }
}
