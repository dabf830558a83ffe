/*
 * Base class for page fragments that list remote media entries and act on a selection of them.
 * `init` inflates embedded progress bars and wraps them in a handler, and may add a floating
 * camera button with its showcase hints. Action mode is tracked in `mActionMode` and cleared by a
 * wrapping callback. Sharing runs `DownloadImage` on a worker to fetch photos into a temp folder,
 * then reaches a system chooser through `handlerShareIntent`. Downloading checks folder access and
 * storage permission, then queues transfer tasks from another worker. Tag, rating and colour label
 * edits call the API on worker threads and refresh the page, while state such as
 * `mCommandResultController` and the loading dialog handler is shared across these threads.
 */
package com.zendavel.qphoto.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttp.photostation.PhotoLoginInfo;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.backgroundtask.QphotoBackgroundTaskActivityV2;
import com.zendavel.qphoto.camera.showcase.InstantUploadShowCaseHelper;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.PermissionCallback;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.component.FileItem;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.fragment.detail.QphotoDetailFragmentMenuItemClickCallback;
import com.zendavel.qphoto.fragment.detail.QphotoInfoIconClickInterface;
import com.zendavel.qphoto.fragment.localfolder.QphotoDownloadFolderFragmentV2;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.photo.CopytoAlbumActivity;
import com.zendavel.qphoto.photoplay.PhotoMapFragmentActivity;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceAvailableListener;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.service.transfer_v2.componet.PhotoDownloadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.sharelink.ShareLinkSettingEx;
import com.zendavel.qphoto.uploadfile.UploadPathSelector;
import com.zendavel.qphoto.widget.dialog.inputdata.QphotoDataInputDialogFragment;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.ColorLabelSelectDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.RatingCompareDialogItem;
import com.zendavel.qphoto.widget.dialog.inputdata.componet.TagChangeDialogItem;
import com.zendavel.qphoto.widget.floatingactionbutton.QphotoCameraFloatingActionButtonHelper;
import com.zendavel.qphoto.widget.instantuploadrefresh.InstantUploadRefreshHelper;
import com.zendavel.qphoto.widget.viewholder.InstantUploadCompleteRefreshHolder;
import com.zendavel.qphoto.wrapper.stationapi.PSAlbumWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PSAuthorityHelper;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.PSQueryStringHelper;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_DrawerWithRight;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.listener.QBU_OnSingleClickListener;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.camera2lib.QCamera2;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply `initUI`, `deInitUI` and the page content interface methods. Most features
 * here depend on `init` having run, because `init` creates `handlerDynamicUIComponentController`,
 * `cancelController` and the camera button, and reads `mActionBar`.
 */
public abstract class QphotoBasePageFragment extends QphotoBaseFragment implements PageContentControlInterface, QphotoDetailFragmentMenuItemClickCallback {
    protected boolean hasTimelineMode = false;
    protected SharedPreferences mSharedPreferences = null;
    protected ViewGroup mRootViewGroup = null;
    protected View progressLayoutViewCenter = null;
    protected View progressLayoutViewBottom = null;
    /**
     * Built in `init` around the two inflated progress layouts, so it stays null until `init` has
     * run; subclasses send it message codes to show or remove those layouts.
     */
    protected Handler handlerDynamicUIComponentController = null;
    protected QphotoInfoIconClickInterface mInfoItemCallBack = null;
    /**
     * Non-null only while a support action mode started by `startActionMode` is alive.
     * `ActionCallbackWrapper` sets it back to null when the mode is destroyed, and
     * `startActionMode` will not start a second mode while it is set.
     */
    private ActionMode mActionMode = null;

    public static final int NORMAL_MODE = 0;
    public static final int SELECT_MODE = 1;

    /**
     * Starts as `NORMAL_MODE`; this class only reads it through `getCurrentMode`, so switching to
     * `SELECT_MODE` is left to subclasses.
     */
    protected int mMode = NORMAL_MODE;

    protected int mSelectItemCount = 0;

    /**
     * Worker thread running `DownloadImage` for the share flow. A new share or a cancel of the
     * loading dialog interrupts the previous worker and drops the reference.
     */
    protected Thread mShareThread = null;

    /**
     * Loads the private `qphoto_preferences` store. The activity is kept as the info-icon callback
     * only when it implements that interface; otherwise `mInfoItemCallBack` stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mSharedPreferences = activity.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        if (activity instanceof QphotoInfoIconClickInterface) {
            mInfoItemCallBack = (QphotoInfoIconClickInterface) activity;
        }
    }

    /**
     * Clears the activity callback so the detached fragment holds no reference to the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Finishing the mode runs `ActionCallbackWrapper.onDestroyActionMode`, which resets
        // `mActionMode` to null before the fragment loses its activity.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        mInfoItemCallBack = null;
    }

    /**
     * Returns false when the parent `init` fails or when the host is not an `AppCompatActivity`.
     * In the second case the progress handler, camera button and showcase anchor are already set
     * up, but `mActionBar` and `cancelController` are not assigned.
     */
    @Override
    protected boolean init(ViewGroup rootViewGroup) {
        if (!super.init(rootViewGroup))
            return false;
        mRootViewGroup = rootViewGroup;
        // Inflation must come first, because the handler built on the next line captures exactly
        // these two progress views.
        initDynamicLoadUIComponet(mRootViewGroup);

        handlerDynamicUIComponentController = new pageContentLoadingProgressHandler(mRootViewGroup, progressLayoutViewCenter, progressLayoutViewBottom);
        // The camera and video buttons need both the server feature tested with `isSupport(1L)`
        // and Lollipop or later. If either is missing, the else branch may instead show a one-time
        // notice about matching app and firmware versions.
        if (mServer != null) {
            boolean supportCameraUpload = mServer.isSupport(1L);
            if (supportCameraUpload && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Pages the helper rejects get no buttons, so `cameraBtnViewGroup` stays null and
                // the showcase block below is skipped for them.
                if (QphotoCameraFloatingActionButtonHelper.isPageSupportCameraUpload(getCurrentPageInfo())) {
                    cameraBtnViewGroup = QphotoCameraFloatingActionButtonHelper.addFloatingCameraButtonToParentView(QphotoBasePageFragment.this.getActivity(), rootViewGroup,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    launchPhoto();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    launchVideoRecord();
                                }
                            });

                    // The refresh bar reloads the page with `refreshContents(0)`. Its listener is
                    // wrapped in `QBU_OnSingleClickListener`, and the returned holder is kept in
                    // `mInstantUploadCompleteRefreshHolder`.
                    mInstantUploadCompleteRefreshHolder = InstantUploadRefreshHelper.addLayoutToParentView(getContext(), mRootViewGroup, new QBU_OnSingleClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(QphotoBasePageFragment.this instanceof PageContentControlInterface)
                            {
                                PageContentControlInterface pageInf = (PageContentControlInterface) QphotoBasePageFragment.this;
                                pageInf.refreshContents(0);
                            }
                        }
                    }));
                }
            } else {
                // Reads, per server unique id, whether the notice was already acknowledged; the
                // database is closed right after the single read.
                ServerLocalSettingDatabase database = new ServerLocalSettingDatabase(getActivity());
                boolean showInstantUploadNotificationAgain = !database.isFW4_3PS_5_4InstantUploadUpgradeNotificationShowed(mServer.getUniqueID());
                database.close();
                if (showInstantUploadNotificationAgain) {
                    // The notice is posted on the main looper 500 ms later, so the dialog is not
                    // built while `init` is still running.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QBU_DialogManagerV2.showMessageDialog(QphotoBasePageFragment.this.getActivity(),
                                    getString(R.string.app_name),
                                    getString(R.string.str_app_and_fw_must_fit_to_use_instant_upload,getString(R.string.str_instant_upload_version_limit)),
                                    R.string.str_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The acknowledged flag is written only from the OK
                                            // button listener, so the notice keeps appearing on
                                            // later `init` calls until the user presses OK.
                                            ServerLocalSettingDatabase database = new ServerLocalSettingDatabase(QphotoBasePageFragment.this.getActivity());
                                            database.setFW4_3PS_5_4InstantUploadUpgradeNotificationShowed(mServer.getUniqueID());
                                            database.close();
                                        }
                                    });
                        }
                    }, 500);
                }
            }
        }

        // Only pages that received a camera button get the first showcase and the hidden anchor
        // view that `onResume` later uses to place its hints.
        if (cameraBtnViewGroup != null) {
            if (InstantUploadShowCaseHelper.shouldDisplayShowcase(getActivity(), 1)) {
                cameraShowcase = InstantUploadShowCaseHelper.showFloatingBtnShowcase(getActivity(), cameraBtnViewGroup);
            }

            // An empty `FrameLayout` is added to the root and kept `GONE`; it serves only as a
            // position for showcase views.
            showCaseAnchor = new FrameLayout(getActivity());
            mRootViewGroup.addView(showCaseAnchor);
            if (mRootViewGroup instanceof RelativeLayout) {
                // The cast works because `addView` gave the anchor the root's default layout
                // params, which are `RelativeLayout.LayoutParams` only when the root is a
                // `RelativeLayout`; other roots keep the defaults.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) showCaseAnchor.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                showCaseAnchor.setLayoutParams(params);
            }
            showCaseAnchor.setVisibility(View.GONE);
        }
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        } else {
            return false;
        }
        cancelController = new QtsHttpCancelController();
        return true;
    }
    /**
     * Acts only on the folder chooser result requested by `startDownloadItems` or
     * `onConfigurationChanged`; other request codes do nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == QBW_ChooseFolderWithPermission.REQUEST_CODE_CHOOSE_FOLDER)
        {
            String targetPath = "";
            Context context=getContext();
            // If `data` is null or the URI cannot be resolved, the exception is printed and
            // `targetPath` stays empty. That empty path then goes through the permission check
            // below.
            try {
                targetPath = QCL_SAFFunc.getAbsolutePath(context, data.getData(), true);
                targetPath = QBW_ChooseFolderWithPermission.formatDir(targetPath);
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            // `isNeedDowload` is true only when this instance is exactly
            // `QphotoDownloadFolderFragmentV2`. That page only registers the folder; every other
            // page resumes the download parked in `mSelectedList` and `mToDcim`.
            boolean isNeedDowload = getClass().getName().equals(QphotoDownloadFolderFragmentV2.class.getName()) ? true : false;
            if(QBW_ChooseFolderWithPermission.isPermissionChooseTargetFolder(targetPath))
            {
                String msg = getString(R.string.permission_need_access_permission, targetPath);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                QBW_ChooseFolderWithPermission.setAsDownloadFolderPath(context,targetPath);
                QBW_ChooseFolderWithPermission.shouldSetDocumentFolderPermission(getActivity(),requestCode,resultCode,data);
                if(!isNeedDowload) {
                    startDownloadItems(mSelectedList, mToDcim);
                }
            }else
            {
                // The toast shows the folder the user must choose, as reported by the chooser
                // helper; nothing is stored or downloaded in this case.
                String msg = getString(R.string.permission_folder_not_get, QBW_ChooseFolderWithPermission.getPermissionChooseFolder());
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * When the server supports the feature and has an instant-upload path, opens the in-app camera
     * with mode 0. Without a path, it asks for one first and this method is called again after the
     * pick. Servers without the feature fall back to the main activity's native capture with true,
     * and other hosts do nothing.
     */
    private final void launchPhoto() {
        if (mServer != null && mServer.isSupport(1L)) {
            if (!SystemConfig.hasInstantUploadPath(getActivity(), mServer.getUniqueID())) {
                showInstantUploadPathSelect(true);
            } else {
                if (getActivity() != null) {
                    QCamera2.getInstance(getActivity()).openCamera(getActivity(), 0, mServer);
                }
            }
        } else {
            if (getActivity() instanceof QphotoMainPageActivity) {
                ((QphotoMainPageActivity) getActivity()).captureByNativeCamera(true);
            }
        }
    }

    /**
     * Mirrors `launchPhoto`: the in-app camera gets mode 1 and the native capture fallback
     * receives false.
     */
    private final void launchVideoRecord() {
        if (mServer != null && mServer.isSupport(1L)) {
            if (!SystemConfig.hasInstantUploadPath(getActivity(), mServer.getUniqueID())) {
                showInstantUploadPathSelect(false);
            } else {
                if (getActivity() != null) {
                    QCamera2.getInstance(getActivity()).openCamera(getActivity(), 1, mServer);
                }
            }
        } else {
            if (getActivity() instanceof QphotoMainPageActivity) {
                ((QphotoMainPageActivity) getActivity()).captureByNativeCamera(false);
            }
        }
    }

    /**
     * The selector reports through this handler. Only `msg.what == 1` is handled, carrying the
     * chosen path in `msg.obj`; the page's menu type and true are also passed to the selector.
     */
    private void showInstantUploadPathSelect(final boolean isPhoto) {
        UploadPathSelector.showUploadPathSelector(getActivity(), R.string.str_camera_upload_path_hint, mServer, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String selectedPath = (String) msg.obj;
                        // An empty selection stores nothing and launches nothing. Otherwise the
                        // path is saved for this server and the matching launch method runs again,
                        // re-checking the stored path.
                        if (!selectedPath.isEmpty()) {
                            ServerLocalSettingDatabase database = new ServerLocalSettingDatabase(getActivity());
                            database.setInstantUploadPath(mServer.getUniqueID(), selectedPath);
                            database.close();
                            if (isPhoto) {
                                launchPhoto();
                            } else {
                                launchVideoRecord();
                            }
                        }
                        break;
                }
            }
        }, getCurrentPageInfo().getMenuType(), true);
    }

    /**
     * Both views are inflated with `attachToRoot` false; `pageContentLoadingProgressHandler` later
     * adds them to and removes them from the root.
     */
    protected void initDynamicLoadUIComponet(ViewGroup rootViewGroup) {
        progressLayoutViewCenter = LayoutInflater.from(getActivity()).inflate(R.layout.widget_progressbar_center_filled, rootViewGroup, false);
        // The empty click listener makes the centre overlay clickable. It therefore consumes taps,
        // so content beneath it cannot be touched while loading.
        progressLayoutViewCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        progressLayoutViewBottom = LayoutInflater.from(getActivity()).inflate(R.layout.widget_progressbar_bottom_filled, rootViewGroup, false);
    }

    /**
     * Not cancelable by back or outside touch; the OK button is the only way to close it. Used
     * when a download is asked for with nothing selected.
     */
    protected void showEmptySelectDlg() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.error_selection)
                .setCancelable(false)
                .setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Holds the selection across the folder chooser round trip: `startDownloadItems` parks it here
     * together with `mToDcim`, and `onActivityResult` passes both back.
     */
    protected ArrayList<QCL_MediaEntry> mSelectedList = new ArrayList<>();
    private boolean mToDcim;

    private PrepareDownloadListRunnable prepareDownload = null;

    /**
     * Routes a detail-view menu click through the same popup listener the list uses.
     * `mCurrentMenuItem` is set first so that listener acts on this entry. The right drawer is
     * then closed on the UI thread when the host has one.
     */
    @Override
    public void OnDetailMenuItemClick(MenuItem menuItem, QCL_MediaEntry mediaEntry) {
        mCurrentMenuItem = mediaEntry;
        if (mPopupMenuItemClickListener != null) {
            mPopupMenuItemClickListener.onMenuItemClick(menuItem);
        }
        if (getActivity() instanceof QBU_DrawerWithRight) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((QBU_DrawerWithRight) getActivity()).openRightDrawer(false);
                }
            });
        }
    }

    /**
     * The id-based variant is empty here; subclasses that receive clicks by id must override it.
     */
    @Override
    public void OnDetailMenuItemClick(int menuItemId, QCL_MediaEntry mediaEntry) {

    }

    protected QCL_MediaEntry mCurrentMenuItem = null;

    public void setPopupMenuItemListener(PopupMenu.OnMenuItemClickListener listener) {
        mPopupMenuItemClickListener = listener;
    }

    protected PopupMenu.OnMenuItemClickListener mPopupMenuItemClickListener = null;

    /**
     * Clears the shared static `Constants.GPSINFO_LIST`, refills it from every entry's latitude
     * and longitude, and opens the map activity with the server only when the list is not empty
     * afterwards. Returns false otherwise, including for an empty input list.
     */
    protected boolean addToMapView(QCL_Server server, ArrayList<QCL_MediaEntry> list) {
        Constants.GPSINFO_LIST.clear();
        QCL_MediaEntry mediaEntry;
        for (int i = 0; i < list.size(); i++) {
            mediaEntry = list.get(i);
            Utils.addGPSData(mediaEntry.getLatitude(), mediaEntry.getLongitude(), false);
        }

        // `addGPSData` decides which coordinates go into the list, so a selection whose
        // coordinates it leaves out returns false and opens nothing.
        if (Constants.GPSINFO_LIST.size() == 0) {
            return false;
        } else {
            Intent intent = new Intent(getActivity(), PhotoMapFragmentActivity.class);
            intent.putExtra("server", server);
            startActivity(intent);
            return true;
        }
    }

    /**
     * Does nothing when the fragment has no activity; otherwise shows a message dialog titled with
     * the app name and an OK button.
     */
    protected void showWaringDialog(int resIdMsg) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        QBU_DialogManagerV2.showMessageDialog(activity,
                activity.getString(R.string.app_name),
                activity.getString(resIdMsg),
                R.string.str_ok, null);
    }

    /**
     * The waiting-dialog handler is created on first use and reused afterwards. Showing sends
     * message 1 and stores the listener in `mLoadDialogCancelListnerRef`; hiding sends message 2
     * and ignores the listener argument.
     */
    protected void showLoadingDialog(boolean isShow, DialogInterface.OnCancelListener onCancelListener) {
        if (mProgressHandler == null) {
            mProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), "", false, null);
        }

        if (isShow) {
            mLoadDialogCancelListnerRef = onCancelListener;
            mProgressHandler.sendEmptyMessage(1);
        } else {
            mProgressHandler.sendEmptyMessage(2);
        }
    }
    private DialogInterface.OnCancelListener mLoadDialogCancelListnerRef = null;

    protected Handler mProgressHandler = null;

    /**
     * Hands the list and server to the share-link screen, then ends selection mode.
     */
    protected void addToSharingLinks(QCL_Server server, ArrayList<QCL_MediaEntry> list) {
        Intent shareLinkSetting = ShareLinkSettingEx.createIntent(getActivity(), server, list);

        startActivity(shareLinkSetting);

        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Checks in order, stopping at the first failure: any non-photo entry, more than ten photos,
     * then an empty host on a non-null server. Each failure shows a warning. Only after storage
     * permission is granted does `DownloadImage` start on `mShareThread`. Example: eleven photos
     * pass the type loop, then fail the size check.
     */
    protected void addToSharingNow(QCL_Server server, final ArrayList<QCL_MediaEntry> list) {
        final ArrayList<QCL_MediaEntry> newList = new ArrayList<>();
        newList.clear();
        boolean flagMoreThanTenPhotos = false;
        QCL_MediaEntry mediaEntry;

        for (int i = 0; i < list.size(); i++) {
            mediaEntry = list.get(i);
            // The loop stops at the first entry whose media type is not exactly `"photo"`; the
            // flag set here means a non-photo was found, not a count of photos.
            if (!"photo".equals(mediaEntry.getMediaType())) {
                flagMoreThanTenPhotos = true;
                break;
            }
            newList.add(mediaEntry);
        }

        if (flagMoreThanTenPhotos) {
            showWaringDialog(R.string.str_only_support_photo_type);
            newList.clear();
            return;
        }

        // Checked after the loop, so ten photos are allowed and eleven are rejected.
        if (newList.size() > 10) {
            showWaringDialog(R.string.str_only_support_10_photo);
            return;
        }

        // Only an empty host on a non-null server blocks the share here; a null `mServer` passes
        // this check.
        if (mServer != null && mServer.getHost().isEmpty()) {
            showWaringDialog(R.string.str_share_error);
            return;
        }

        checkStoragePermission(new PermissionCallback() {
            @Override
            public void checkPermissionStatus(boolean result) {
                if( result ) {
                    // The cancel listener refers to the `downloadImg` field at cancel time, and
                    // that field is assigned on the next line before the thread starts.
                    showLoadingDialog(true, baseShareFunctionOnloadingOnCancelListener);
                    downloadImg = new DownloadImage(true, newList);

                    // Any earlier share worker is interrupted and dropped before the new one
                    // starts, so `mShareThread` refers to the latest run.
                    if (mShareThread != null) {
                        mShareThread.interrupt();
                        mShareThread = null;
                    }

                    mShareThread = new Thread(downloadImg);
                    mShareThread.start();
                }
            }
        });
    }

    /**
     * Cancelling sets the worker's flag, which is checked before each file, and interrupts the
     * share thread. The download flow also passes this listener, but only when hiding the dialog,
     * where the listener is ignored.
     */
    protected DialogInterface.OnCancelListener baseShareFunctionOnloadingOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            downloadImg.setWantCancel(true);
            if (mShareThread != null) {
                mShareThread.interrupt();
                mShareThread = null;
            }
        }
    };

    private DownloadImage downloadImg = null;
    /**
     * Bound to the looper of the thread that creates the fragment, so `sendMultiple` runs there
     * once `DownloadImage` posts. The message contents are not used.
     */
    private Handler handlerShareIntent = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendMultiple();
        }
    };

    private void sendMultiple() {
        if (downloadImg.getDownloadListSize() > 1) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType("image/*");
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, getUriListForImages());
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.str_share_file)));

        } else {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            String typeMime = downloadImg.getNasDeterminedMime(0);
            if( typeMime.isEmpty() ) typeMime = MimeHelper.getMimeType(downloadImg.getFileName(0));
            if( typeMime.isEmpty() ) typeMime = "image/*";
            sendIntent.setType(typeMime);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            ArrayList<Uri> uriList = getUriListForImages();
            // With no URI built, for example when the only path failed to convert, no chooser
            // opens, but the action mode below still ends.
            if(uriList.size() > 0) {
                sendIntent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.str_share_file)));
            }
        }
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }
    /**
     * Converts each recorded local path through `QCL_Uri.fromFile`. A path that throws is printed
     * and skipped, so the result can be shorter than `getDownloadListSize`, and indexes can shift.
     */
    private ArrayList<Uri> getUriListForImages() {
        ArrayList<Uri> result = new ArrayList<>();
        for(int i=0;i<downloadImg.getDownloadListSize();i++) {
            try {
                result.add(QCL_Uri.fromFile(new File(downloadImg.getFileName(i)),getContext(),null));
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Runs on a worker thread and fetches each entry into a local folder, recording local paths in
     * `fileNameList` in list order. It returns early on cancel, on a name that is not plain, on a
     * missing connection or stream, on an empty session host, or on an I/O error. Only a full pass
     * posts to `handlerShareIntent`.
     */
    private class DownloadImage implements Runnable {
        private ArrayList<String> fileNameList = new ArrayList<>();
        /**
         * True writes into the download temp folder and renames non-photo entries through
         * `Utils.changeVideoFileName`; false writes into the camera folder with the names
         * unchanged.
         */
        private boolean saveToDownloadTempfolder = false;
        private ArrayList<QCL_MediaEntry> downloadList = null;
        /**
         * Set by the share dialog's cancel listener and checked at the top of each iteration, so a
         * file already being copied finishes before the run stops.
         */
        private boolean bWantCancel = false;

        public DownloadImage(boolean saveToDownloadTempfolder, ArrayList<QCL_MediaEntry> downloadList) {
            this.saveToDownloadTempfolder = saveToDownloadTempfolder;
            this.downloadList = downloadList;
            fileNameList.clear();
        }

        public boolean isbWantCancel() {
            return bWantCancel;
        }

        public void setWantCancel(boolean wantCancel) {
            this.bWantCancel = wantCancel;
        }

        public String getFileName(int index) {
            if (fileNameList.size() <= index)
                return "";
            return fileNameList.get(index);
        }

        /**
         * Reads from the source entries rather than the recorded paths; index 0 is the first
         * requested entry, and past the end it returns an empty string.
         */
        public String getNasDeterminedMime(int index)
        {
            if(downloadList.size() <= index)
            {
                return "";
            }
            return downloadList.get(index).getMime();

        }

        /**
         * Counts recorded local paths, so it is the number `sendMultiple` branches on. It can
         * differ from `getShareListSize` only when a run ends early.
         */
        public int getDownloadListSize() {
            return fileNameList.size();
        }

        public int getShareListSize() {
            return downloadList.size();
        }

        @Override
        public void run() {
            String localPath;
            // The activity is captured once for folder lookups. If the fragment is already
            // detached, the run ends before the loading dialog is even shown.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            DebugLog.log("size : " + downloadList.size());
            showLoadingDialog(true, null);
            for (int i = 0; i < downloadList.size(); i++) {
                if (bWantCancel) {
                    showLoadingDialog(false, null);
                    return;
                }
                QCL_MediaEntry item = downloadList.get(i);
                String fileName = item.getFileName();
                if (saveToDownloadTempfolder && !"photo".equals(item.getMediaType())) {
                    fileName = Utils.changeVideoFileName(fileName);
                }
                // A name containing a slash or backslash, or equal to `.` or `..`, stops the whole
                // share rather than skipping that entry, so no chooser is shown.
                if (!isPlainFileName(fileName)) {
                    showLoadingDialog(false, null);
                    return;
                }
                if (saveToDownloadTempfolder) {
                    localPath = Utils.getDownloadTempFolder(activity) + fileName;
                } else {
                    localPath = Utils.getCameraFolder(activity) + fileName;
                }

                DebugLog.log("localPath: " + localPath);

                // The path is recorded before any transfer, so files that already exist locally
                // are included in the share as well.
                fileNameList.add(localPath);
                File tempFile = new File(localPath);
                // An existing file at the path is reused as it is, with no request and no size
                // check; only missing files are fetched.
                if (!tempFile.exists()) {
                    HttpURLConnection connection = null;
                    InputStream is = null;
                    BufferedOutputStream bos = null;
                    boolean complete = false;
                    try {
                        // An `mServer.getSSL()` value equal to `"1"` selects https; any other
                        // value keeps http.
                        String protocol = "http";
                        if (mServer.getSSL().equals("1"))
                            protocol = "https";

                        // The controller field is shared with the tag, rating and label workers
                        // and with `onDestroyView`. It is reset rather than recreated when it
                        // already exists.
                        if (mCommandResultController == null) {
                            mCommandResultController = new QBW_CommandResultController();
                        } else {
                            mCommandResultController.reset();
                        }

                        // A session with an empty host ends the run at this point, before any
                        // request is made.
                        QCL_Session mSession = QBW_SessionManager.getSingletonObject().acquireSession(mServer,mCommandResultController);
                        if (mSession.getServerHost().isEmpty()) {
                            return;
                        }

                        String imageUrl = "";
                        // URLs are built only when `validNASFWversion` accepts the session
                        // firmware against `"4.0.0"`. Photos use the `photo.php` download action
                        // and other types the `thumb.php` display call, both carrying the selected
                        // policy. For any other firmware, `imageUrl` stays an empty string.
                        if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
                            if( "photo".equals(item.getMediaType()) ) {
                                imageUrl = protocol + String.format("://%s:%s/photo/api/photo.php?a=download&sid=%s&f=%s&from=gphone&h=%s", mSession.getServerHost(), mSession.getPortInt(), mSession.getSid(), item.getId(), SystemConfig.NOW_SELECT_POLICY);
                            } else {
                                imageUrl = protocol + String.format("://%s:%s/photo/api/thumb.php?m=display&t=video&f=%s&sid=%s&from=gphone&h=%s", mSession.getServerHost(), mSession.getPortInt(), item.getId(), mSession.getSid(), SystemConfig.NOW_SELECT_POLICY);
                            }
                        }
                        // the URL carries the session id, so only the file id is logged
                        DebugLog.log("DownloadImage fileId:" + item.getId());

                        // A null connection or a null input stream ends the run with the dialog
                        // hidden; the finally block below still disconnects.
                        connection = Utils.getAndGetConnection(imageUrl, mSession);
                        if (connection == null) {
                            showLoadingDialog(false, null);
                            return;
                        }
                        is = connection.getInputStream();
                        if (is == null) {
                            showLoadingDialog(false, null);
                            return;
                        }
                        bos = new BufferedOutputStream(new FileOutputStream(new File(localPath)));

                        int read;
                        // Copies in 8 KB chunks until `read` returns 0 or -1; the end of the
                        // stream is signalled by -1.
                        byte[] buffer = new byte[8192];
                        do {
                            read = is.read(buffer);
                            if (read > 0) {
                                bos.write(buffer, 0, read);
                            }
                        } while (read > 0);

                        bos.flush();
                        // `complete` marks a fully flushed file. While it is still false, the
                        // finally block deletes the partial output.
                        complete = true;
                        DebugLog.log("-----------End of Transfer------------");
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        showLoadingDialog(false, null);
                        return;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        showLoadingDialog(false, null);
                        return;
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        showLoadingDialog(false, null);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        showLoadingDialog(false, null);
                        return;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (!complete) {
                                tempFile.delete();
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                } else {
                    DebugLog.log("tempFile.exists()~~~~");
                }
            }
            // Reached only after every entry was handled; hides the dialog and then triggers the
            // chooser through `handlerShareIntent`.
            showLoadingDialog(false, null);
            handlerShareIntent.sendEmptyMessage(0);
        }
    }

    /**
     * Accepts a name with no slash or backslash that is not `.` or `..`; null counts as plain. For
     * example, `"IMG_1.jpg"` passes, while `"a/b.jpg"` and `".."` fail. This keeps a joined
     * folder-plus-name path inside the intended folder.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null) {
            return true;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !".".equals(name) && !"..".equals(name);
    }

    public int getCurrentMode() {
        return mMode;
    }

    /**
     * Returns true when `PSAuthorityHelper` reports the current album as protected for `userId`
     * and `isAdmin`. It returns false when there is no page info, no album content, an empty or
     * null album id, or an album of the excluded types. Callers treat true as a denial.
     */
    protected boolean checkAlbumPermission() {
        if (mPageInfo == null)
            return false;
        PSAlbumWrapperEntry albumInfo = mPageInfo.getAlbumContent();
        boolean albumPermissionDenied = false;
        if (albumInfo != null) {
            String targetAlbumID = albumInfo.getAlbumId();

            if (targetAlbumID != null && !targetAlbumID.isEmpty()) {
                // album types 3 and 4 are excluded from the protection check
                if (albumInfo.getAlbumType() != 3 &&
                        albumInfo.getAlbumType() != 4) {
                    return PSAuthorityHelper.checkAlbumProtection(albumInfo, userId, isAdmin);
                }
            }
        }
        return albumPermissionDenied;
    }

    /**
     * Computes writable authority first, then overrides it with false whenever
     * `checkAlbumPermission` reports protection.
     */
    protected boolean hasAuthority() {
        boolean ret = checkWritableAuthority(mSession);
        if (checkAlbumPermission()) {
            return false;
        }
        return ret;
    }

    /**
     * Delegates to `PSAuthorityHelper` with the current login info, server and page info, passing
     * -2. The session argument is not consulted, and no page info means not writable.
     */
    protected boolean checkWritableAuthority(QCL_Session session) {
        boolean canSetWritable;
        PhotoLoginInfo photoLoginInfo = QPhotoManager.getInstance().getNasInfoHelper().getCurrentLoginInfo();
        PSPageWrapperEntry pageInfo = getCurrentPageInfo();
        if (pageInfo != null) {
            canSetWritable = PSAuthorityHelper.getWritableAuthority(photoLoginInfo, mServer, pageInfo, -2);
            return canSetWritable;
        } else
            return false;
    }

    /**
     * Stores the item and wires its `SearchView`. A submitted query builds a copy of the current
     * page without position info, filtered by title. It collapses the search view, and on the main
     * page activity opens the result. Text changes return false, leaving them to the view's
     * default handling.
     */
    protected void setActionMenuSearchItem(MenuItem searchItem) {
        if (searchItem != null) {
            mSearchViewItem = searchItem;
            SearchView searchView = getCurrentSearchView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if (mPageInfo != null && mSearchViewItem != null) {
                            String newFilter = PSQueryStringHelper.createStringBuilder().addTitle(query).Build();
                            PSPageWrapperEntry newPageInfo = new PSPageWrapperEntry.Builder()
                                    .copyWithoutPositionInfo(mPageInfo)
                                    .setFilterString(newFilter)
                                    .build();
                            // Collapsing happens before the navigation, so the search view is
                            // closed when the result page appears; hosts other than the main page
                            // only see the collapse.
                            MenuItemCompat.collapseActionView(mSearchViewItem);
                            if(getActivity() instanceof QphotoMainPageActivity)
                            {
                                ((QphotoMainPageActivity) getActivity()).enterSearchResult(newPageInfo);
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Returns null until `setActionMenuSearchItem` has stored an item. The item's action view must
     * be a `SearchView`, or the cast throws.
     */
    protected SearchView getCurrentSearchView() {
        if (mSearchViewItem != null) {
            return (SearchView) MenuItemCompat.getActionView(mSearchViewItem);
        }
        return null;
    }

    /**
     * Expanded means not iconified; with no search item, the view counts as not expanded.
     */
    public boolean isSearchViewExpand() {
        SearchView searchView = getCurrentSearchView();
        if (searchView != null)
            return !searchView.isIconified();
        return false;
    }

    public void closeSearchView() {
        if (mSearchViewItem != null)
            MenuItemCompat.collapseActionView(mSearchViewItem);
    }

    private MenuItem mSearchViewItem = null;

    protected QCL_Session mSession = null;

    /**
     * Read by `checkAlbumPermission`; they default to an empty user with admin rights until a
     * subclass sets them.
     */
    protected String userId = "";
    protected boolean isAdmin = true;

    public enum SelectAllMode {
        NOT_SELECT_ALL,
        SELECT_ALL
    }

    /**
     * Chooses the per-item menu. Trash pages get one menu whatever the media type. Otherwise
     * photos and videos get their own menu, in the smart album form when the page type is 5. Any
     * other media type returns 0. Off the trash page, `mCurrentMenuItem` must be set, and
     * `mPageInfo` must always be set.
     */
    public int getPopupMenuID() {
        int menuItemResourceID = 0;
        int pageType = mPageInfo.getMenuType();
        // menu type 11 is the trash bin, 5 the smart album
        if (pageType == 11) {
            menuItemResourceID = R.menu.trash_item_menu;
        } else if ("photo".equals(mCurrentMenuItem.getMediaType())) {
            menuItemResourceID = pageType == 5 ? R.menu.photo_smart_album_item_menu : R.menu.photo_item_menu;
        } else if ("video".equals(mCurrentMenuItem.getMediaType())) {
            menuItemResourceID = pageType == 5 ? R.menu.video_smart_album_item_menu : R.menu.video_item_menu;
        }
        return menuItemResourceID;
    }

    protected SelectAllMode selectAllMode = SelectAllMode.NOT_SELECT_ALL;
    /**
     * Shared list and query results for subclasses; the counts and `queryResult` start at -1
     * before any query has filled them.
     */
    protected ArrayList<QCL_MediaEntry> allList = new ArrayList<>();
    protected int photoCount = -1;
    protected int videoCount = -1;
    protected int queryResult = -1;
    protected PhotoListData ListAllData = null;
    protected PhotoStationAPI mPhotoStationAPI = null;

    public final static int ACTION_MODE_COUNTER = 0;
    public final static int ACTION_MODE_COUNTER_ADD = 1;
    public final static int ACTION_MODE_COUNTER_SUBTRACT = 2;
    public final static int ACTION_MODE_SELECT_ONE = 3;
    public final static int ACTION_MODE_SELECT_ALL = 4;
    public final static int ACTION_MODE_EXIT = 5;

    /**
     * The selection reaches `CopytoAlbumActivity` through its static setter rather than the
     * intent; only the server travels as an extra. Action mode ends after launch.
     */
    protected void startCopyToAlbumActivity(ArrayList<QCL_MediaEntry> selectList) {
        CopytoAlbumActivity.setSelectList(selectList);
        Intent intent = new Intent();
        intent.setClass(getActivity(), CopytoAlbumActivity.class);
        intent.putExtra("server", mServer);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * The camera folder path gets a trailing slash here, while the download folder value is used
     * as returned. On Android 11 and later, a non-camera download first checks folder access. If
     * `existsAndPermission` returns -1, the selection is parked in `mSelectedList` and `mToDcim`,
     * the chooser opens and the method returns false. Every other path returns true through
     * `startDownloadItemsInternal`.
     */
    protected boolean startDownloadItems(ArrayList<QCL_MediaEntry> selectList, boolean toDcim) {
        String downloadPath = toDcim ? Utils.getCameraFolder(getActivity()) + "/" : Utils.getDownloadFolder(getActivity());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !toDcim){
            QCL_File targetFile = new QCL_File(getContext(), downloadPath);
            if(targetFile.existsAndPermission() == -1){
                mSelectedList = selectList;
                mToDcim = toDcim;
                QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(this, downloadPath);
                return false;
            }else{
                return startDownloadItemsInternal(selectList, toDcim, downloadPath);
            }
        }else{
            return startDownloadItemsInternal(selectList, toDcim, downloadPath);
        }
    }

    /**
     * After a rotation while a `QBU_DialogDef.DialogSteps` dialog is showing, closes that dialog.
     * The download path is recomputed from `mToDcim`, the target of the last parked download, and
     * the chooser reopens if access is still missing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Class cls = QBU_DialogMgr.getInstance().isDialogShowing(getContext());
            String downloadPath = mToDcim ? Utils.getCameraFolder(getActivity()) + "/" : Utils.getDownloadFolder(getActivity());

            if(cls!=null && cls == QBU_DialogDef.DialogSteps.class){
                QBU_DialogMgr.getInstance().closeDialog();
                //do recheck if have the permission on download path
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    QCL_File targetFile = new QCL_File(getContext(), downloadPath);
                    if (targetFile.existsAndPermission() == -1) {
                        QBW_ChooseFolderWithPermission.showChooseDownloadFolderForPermission(this, downloadPath);
                    }
                }
            }
        }
    }

    /**
     * On Android 13 and later, no storage permission is requested before downloading; earlier
     * versions wait for the permission callback. The finally ends action mode right after the
     * request is made, before the callback or any download runs, and the method returns true.
     */
    private boolean startDownloadItemsInternal(ArrayList<QCL_MediaEntry> selectList, boolean toDcim, String downloadPath){
        try {
            if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                downloadItemPermissionChecked(selectList, toDcim, downloadPath);
            } else {
                checkStoragePermission(new PermissionCallback() {
                    @Override
                    public void checkPermissionStatus(boolean result) {
                        if (result) {
                            downloadItemPermissionChecked(selectList, toDcim, downloadPath);
                        }
                    }
                });
            }
        }finally {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }

        return true;
    }

    /**
     * Runs once permission is settled. An empty selection shows the error dialog. `CommonResource`
     * may reject the list for the destination, which ends action mode. When
     * `Utils.checkDownloadStatus` allows it, the resolution is chosen and
     * `PrepareDownloadListRunnable` starts on `mDownloadThread`.
     */
    private void downloadItemPermissionChecked(ArrayList<QCL_MediaEntry> selectList, boolean toDcim, String downloadPath){
        if (selectList.size() == 0) {
            showEmptySelectDlg();
            return;
        }

        if (getActivity() != null) {
            if (!CommonResource.checkMediaFileListDownlodAvailable(getActivity(), selectList, downloadPath)) {
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                return;
            }
        }

        if (Utils.checkDownloadStatus(getActivity(), true)) {
            // `haveVideo` becomes true as soon as one entry's media type is `"photo"`; it decides
            // whether the resolution dialog is needed.
            boolean haveVideo = false;

            for (QCL_MediaEntry file : selectList) {
                if (file.getMediaType().equals("photo")) {
                    haveVideo = true;
                    break;
                }
            }

            SharedPreferences sharedPrefs = getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
            // The stored resolution defaults to `"64"`. With that value and a photo in the list,
            // the user picks a row and the row index selects the value from
            // `R.array.image_download_resolution_value_set`. Any other stored value is used
            // directly.
            final String downloadResolution = sharedPrefs.getString("download_resolution_for_image", "64");
            String[] valueSet = getActivity().getResources().getStringArray(R.array.image_download_resolution_value_set);

            if (downloadResolution.equals("64") && haveVideo) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hides any loading dialog before the worker starts; when hiding, the
                        // listener argument is ignored.
                        showLoadingDialog(false, baseShareFunctionOnloadingOnCancelListener);
                        prepareDownload = new PrepareDownloadListRunnable(selectList, downloadPath, valueSet[which]);
                        if (mDownloadThread != null) {
                            mDownloadThread.interrupt();
                            mDownloadThread = null;
                        }

                        mDownloadThread = new Thread(prepareDownload);
                        mDownloadThread.start();
                    }
                };
                PhotoDisplayUtil.showDownloadImageResolutionDialog(getActivity(), listener);
                return;
            }

            // Same start sequence as the dialog branch, using the stored resolution; an earlier
            // preparation worker is interrupted and replaced.
            showLoadingDialog(false, baseShareFunctionOnloadingOnCancelListener);
            prepareDownload = new PrepareDownloadListRunnable(selectList, downloadPath, downloadResolution);
            if (mDownloadThread != null) {
                mDownloadThread.interrupt();
                mDownloadThread = null;
            }

            mDownloadThread = new Thread(prepareDownload);
            mDownloadThread.start();
        }
    }

    /**
     * Converts each selected entry into a transfer task on a worker thread, queues it with the
     * transfer service, then opens the background task page. Photos become `PhotoDownloadTask`
     * carrying the resolution; other types become a plain `TransferTask`. Entries with names that
     * are not plain are skipped, unlike the share flow, which stops.
     */
    public class PrepareDownloadListRunnable implements Runnable {
        private ArrayList<QCL_MediaEntry> downloadList = null;
        String localPath;
        String downloadResolution;

        public PrepareDownloadListRunnable(ArrayList<QCL_MediaEntry> downloadList, String localPath, String downloadResolution) {
            this.downloadList = downloadList;
            this.localPath = localPath;
            this.downloadResolution = downloadResolution;
        }

        public boolean isbWantCancel() {
            return bWantCancel;
        }

        public void setWantCancel(boolean bWantCancel) {
            this.bWantCancel = bWantCancel;
        }

        private Handler handlerDlg = null;
        private boolean bWantCancel = false;

        @Override
        public void run() {
            // Cancellation is checked before the loop and before each entry; tasks already handed
            // to the service stay queued.
            if (bWantCancel) {
                showLoadingDialog(false, null);
                return;
            }

            // Without an activity, nothing is queued and no page is opened.
            if (getActivity() != null) {
                CommonResource.initNotificationChannel(getActivity());
                for (int i = 0; i < downloadList.size(); i++) {
                    if (bWantCancel) {
                        showLoadingDialog(false, null);
                        return;
                    }

                    if (handlerDlg != null)
                        handlerDlg.sendEmptyMessage(i + 1);

                    QCL_MediaEntry qclMediaEntry = downloadList.get(i);
                    FileItem file = Utils.toFileItem(qclMediaEntry);
                    // A skipped entry gets no task, and the loop continues with the next one.
                    if (!isPlainFileName(file.getName())) {
                        continue;
                    }
                    file.setDownloadDestPath(localPath);

                    TransferTask downloadTask = null;
                    if (qclMediaEntry.getMediaType().equals("photo")) {
                        // Both builders take the name, server id, action 2, local path as folder
                        // plus name, remote path, id, code and network policy. The size is parsed
                        // from the entry's string with `Long.parseLong`, so a value that is not a
                        // number throws on this worker thread.
                        int networkPolicy = TransferHelper.getNetworkPolicy(getActivity());
                        downloadTask = new PhotoDownloadTask.Builder()
                                .setName(file.getName())
                                .setServerID(mServer.getUniqueID())
                                .setAction(2)
                                .setLocalFilePath(localPath + file.getName())
                                .setRemoteFilePath(file.getPath())
                                .setFileId(qclMediaEntry.getId())
                                .setFileSize(Long.parseLong(qclMediaEntry.getFileSize()))
                                .setCode(qclMediaEntry.getCode())
                                .setImgDLResolution(downloadResolution)
                                .setNetworkPolicy(networkPolicy)
                                .Build();
                    } else {
                        int networkPolicy = TransferHelper.getNetworkPolicy(getActivity());
                        downloadTask = new TransferTask.Builder()
                                .setName(file.getName())
                                .setServerID(mServer.getUniqueID())
                                .setAction(2)
                                .setLocalFilePath(localPath + file.getName())
                                .setRemoteFilePath(file.getPath())
                                .setFileId(qclMediaEntry.getId())
                                .setFileSize(Long.parseLong(qclMediaEntry.getFileSize()))
                                .setCode(qclMediaEntry.getCode())
                                .setNetworkPolicy(networkPolicy)
                                .Build();
                    }

                    if (downloadTask != null) {
                        // `downloadTask` is assigned twice and so cannot be captured; this final
                        // copy lets the listener, which may run later, see the right task. The
                        // service is requested once per entry.
                        TransferTask task = downloadTask;

                        QPhotoManager.getInstance().acquireTransferService(new TransferServiceAvailableListener() {
                            @Override
                            public void OnServiceAvailable(TransferServiceV2 service) {
                                service.doAsyncWith(TransferServiceV2.Download).addTask(task);
                            }
                        });
                    }
                }
                if (handlerDlg != null)
                    showLoadingDialog(false, null);
                // A cancel arriving after the loop keeps the queued tasks but skips opening the
                // background task page.
                if (bWantCancel)
                    return;
                // Opens the background task list with clear-top and page type 1.
                Intent intent = new Intent(getActivity(), QphotoBackgroundTaskActivityV2.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("bg_task_page_type", 1);
                startActivity(intent);
            }
        }
    }

    private Thread mDownloadThread = null;

    /**
     * Shared by the share worker, the tag, rating and label workers, and `onDestroyView`, which
     * cancels it. Workers create it on first use and reset it afterwards.
     */
    protected QBW_CommandResultController mCommandResultController = null;

    /**
     * Created in `init`. The label and rating workers attach `mCommandResultController` to it
     * before each API call, and all three edit flows pass it to the API.
     */
    protected QtsHttpCancelController cancelController = null;

    private ViewGroup cameraBtnViewGroup = null;
    /**
     * Set from `init`, `onResume` and the showcase hide callback, and cleared by
     * `processBackPressed` on another thread path. It is declared volatile, and back press hides
     * whichever showcase is current.
     */
    private volatile ShowcaseView cameraShowcase = null;
    private FrameLayout showCaseAnchor = null;

    /**
     * Refresh bar holder added by `init` on pages with camera upload; it stays null elsewhere.
     */
    protected InstantUploadCompleteRefreshHolder mInstantUploadCompleteRefreshHolder = null;

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    protected abstract void initUI(ViewGroup rootViewGroup);

    protected abstract void deInitUI();

    public void notifyColumnCountChanged(Configuration newConfig) {

    }

    /**
     * When the helper allows showcase step 3 and the host is a `QBU_Toolbar` with a toolbar, shows
     * the back-from-camera hint at toolbar height on `showCaseAnchor`. The step is stored when the
     * hint appears, and the upload-complete hint follows when it hides.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (InstantUploadShowCaseHelper.shouldDisplayShowcase(getActivity(), 3)) {
            if (getActivity() instanceof QBU_Toolbar) {
                Toolbar toolbar = ((QBU_Toolbar) getActivity()).getToolbar();
                if (toolbar == null)
                    return;
                QCL_ScreenUtil.getToolbarNavigationIcon(toolbar);
                cameraShowcase = InstantUploadShowCaseHelper.showFirstBackFromCameraShowcase(getActivity(), toolbar.getHeight(), showCaseAnchor, new SimpleShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).edit().putInt("preference_instant_upload_showcase_view", 3).commit();
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        cameraShowcase = InstantUploadShowCaseHelper.showUploadCompleteFinishShowCase(getActivity(), showCaseAnchor);
                    }
                });
            }
        }
    }

    /**
     * Consumes back only to hide a showing showcase, then forgets it; otherwise it returns false
     * so the caller handles back.
     */
    @Override
    public boolean processBackPressed() {
        if (cameraShowcase != null) {
            cameraShowcase.hide();
            cameraShowcase = null;
            return true;
        }
        return false;
    }

    /**
     * Subclasses return their action mode menu resource; the base returns 0.
     */
    public int getActionModeMenuID() {
        return 0;
    }

    /**
     * Ignored while a mode is active or when the host is not an `AppCompatActivity`. The page
     * callback is wrapped so that `mActionMode` is cleared when the mode ends.
     */
    protected void startActionMode(ActionMode.Callback listener) {
        if (mActionMode != null)
            return;
        Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            mActionMode = ((AppCompatActivity) activity).startSupportActionMode(new ActionCallbackWrapper(listener));
        }
    }

    public void setActionModeTittle(String title) {
        if (mActionMode != null) {
            mActionMode.setTitle(title);
        }
    }

    /**
     * Returns whether there was an active mode to invalidate; the mode then re-runs
     * `onPrepareActionMode`.
     */
    public boolean invalidateActionMode() {
        if (mActionMode != null) {
            mActionMode.invalidate();
            return true;
        }
        return false;
    }

    public boolean isInActionMode() {
        return mActionMode != null;
    }

    public void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Cancels any command still running through the shared controller once the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mCommandResultController != null) {
            mCommandResultController.cancel();
        }
    }

    /**
     * Forwards each callback unchanged to the page's callback and only adds the cleanup of
     * `mActionMode`.
     */
    private class ActionCallbackWrapper implements ActionMode.Callback {
        ActionMode.Callback mCallback;

        public ActionCallbackWrapper(ActionMode.Callback callback) {
            mCallback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return mCallback.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mCallback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mCallback.onActionItemClicked(mode, item);
        }

        /**
         * The finally clears `mActionMode` even if the page callback throws, so a later
         * `startActionMode` can open a new mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            try {
                mCallback.onDestroyActionMode(mode);
            } finally {
                mActionMode = null;
            }
        }
    }

    /**
     * Works only when the host is a `QBU_Toolbar`; for any other host the callback is never
     * called. It installs a fresh `QBU_DynamicPermission` on the activity that reports grant as
     * true and denial as false plus a toast. It then asks for the media read types on Android 13
     * and later, or the storage code on earlier versions.
     */
    public void checkStoragePermission(final PermissionCallback permissionCallback)
    {
        FragmentActivity fa = getActivity();
        if( fa instanceof QBU_Toolbar ) {
            final QBU_Toolbar parentActivity = (QBU_Toolbar)fa;
            parentActivity.setQbuDynamicPermission(new QBU_DynamicPermission(fa, new QBU_DynamicPermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    if( permissionCallback != null ) {
                        permissionCallback.checkPermissionStatus(true);
                    }
                }

                @Override
                public void onPermissionsDenied(ArrayList<Integer> permissionsOffList) {
                    if( permissionCallback != null ) {
                        permissionCallback.checkPermissionStatus(false);
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
                }
            }));
            if (QCL_AndroidVersion.isTiramisuOrLatter()) {
                // image and video read permission request types
                parentActivity.getQbuDynamicPermission().checkPermission(new ArrayList<Integer>() {
                    {
                        add(240);
                        add(250);
                    }
                });
            }else {
                // storage permission request code
                parentActivity.getQbuDynamicPermission().checkPermission(200, null, null, null);
            }
        }
    }

    /**
     * Row order fixes the index: 0 opens the tag input, 1 the rating comparison and 2 the colour
     * label picker. Each opens a `QphotoDataInputDialogFragment` in the child fragment manager
     * under one tag.
     */
    public void showAddTagDialogs()
    {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
        arrayAdapter.add(getResources().getString(R.string.edit_photo_tag));
        arrayAdapter.add(getResources().getString(R.string.edit_photo_rating));
        arrayAdapter.add(getResources().getString(R.string.edit_photo_colorlabel));
        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                QphotoDataInputDialogFragment newFragment = null;
                switch (which) {
                    case 0: {
                        TagChangeDialogItem inputItems = new TagChangeDialogItem("Tag");
                        newFragment = QphotoDataInputDialogFragment.newInstance(inputItems);

                    }
                    break;
                    case 1: {
                        RatingCompareDialogItem inputItems = new RatingCompareDialogItem("ratting");
                        newFragment = QphotoDataInputDialogFragment.newInstance(inputItems);
                    }
                    break;
                    case 2: {
                        ColorLabelSelectDialogItem inputItems = new ColorLabelSelectDialogItem("color label");
                        newFragment = QphotoDataInputDialogFragment.newInstance(inputItems);
                    }
                    break;
                }
                if (newFragment != null) {
                    newFragment.show(getChildFragmentManager(), "AddTagDialog");
                }

            }
        });
        builder.show();
    }

    /**
     * Copies the selection, shows a loading dialog whose cancel cancels the shared controller, and
     * calls `editTag` per entry on a worker. Success is a return of 0 and updates the keywords
     * locally. Afterwards it hides the dialog and, with a live activity, ends action mode and
     * refreshes with 2 on the UI thread.
     */
    protected void doAddTagChange(List<QCL_MediaEntry> selectList, final String addedTag, final int type) {
        final ArrayList<QCL_MediaEntry> selectedMediaEntryArrayList = new ArrayList<>(selectList.size());
        selectedMediaEntryArrayList.addAll(selectList);
        showLoadingDialog(true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCommandResultController != null) {
                    mCommandResultController.cancel();
                }
            }
        });
        Thread addTagThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mServer != null && mServer.getHost().isEmpty()) {
                    return;
                }

                if (mCommandResultController == null) {
                    mCommandResultController = new QBW_CommandResultController();
                } else {
                    mCommandResultController.reset();
                }

                if (mPhotoStationAPI == null) {
                    mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
                }
                // type 1 adds the tag, any other type replaces it
                boolean add_remove = type == 1 ? true : false;
                for (QCL_MediaEntry mediaEntry : selectedMediaEntryArrayList) {
                    int ret = mPhotoStationAPI.editTag(mediaEntry.getId(), addedTag, mediaEntry.getMediaType(), add_remove, cancelController);
                    if (ret == 0) {
                        // For type 1 the tag is appended after a semicolon unless the keywords are
                        // empty. For example, `"a;b"` with `"c"` gives `"a;b;c"`, while any other
                        // type simply sets `"c"`.
                        String tagInfo = mediaEntry.getKeywords();
                        String finalTagInfo = addedTag;
                        if (type == 1) {
                            if(!TextUtils.isEmpty(tagInfo))
                            {
                                finalTagInfo = tagInfo+";"+addedTag;
                            }
                        }
                        mediaEntry.setKeywords(finalTagInfo);
                    }

                }
                showLoadingDialog(false, null);
                // Action mode and refresh changes touch views, so they need a live, non-finishing
                // activity and run on the UI thread.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        closeActionMode();
                        refreshContents(2);
                    }
                });
            }
        });
        addTagThread.start();
    }

    /**
     * A null label or an empty selection returns before any dialog appears. Otherwise it follows
     * the tag flow, calling `editColorLabel` per entry and `setColorLevel` locally on a return of
     * 0 before the refresh with 2.
     */
    protected void doColorLabelChange(List<QCL_MediaEntry> selectedMediaEntryArrayList, final String colorLabel) {
        final ArrayList<QCL_MediaEntry> addToAlbumSelectList = new ArrayList<>(selectedMediaEntryArrayList.size());
        addToAlbumSelectList.addAll(selectedMediaEntryArrayList);
        if (colorLabel == null || addToAlbumSelectList.size() == 0)
            return;

        showLoadingDialog(true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCommandResultController != null) {
                    mCommandResultController.cancel();
                }
            }
        });

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (mServer != null && mServer.getHost().isEmpty()) {
                    return;
                }

                if (mCommandResultController == null) {
                    mCommandResultController = new QBW_CommandResultController();
                } else {
                    mCommandResultController.reset();
                }

                if (mPhotoStationAPI == null) {
                    mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
                }
                for (QCL_MediaEntry mediaEntry : addToAlbumSelectList) {
                    // Links the shared controller to `cancelController` before each request; this
                    // is the same controller the dialog's cancel listener cancels.
                    cancelController.setObject(mCommandResultController);
                    int ret = mPhotoStationAPI.editColorLabel(mediaEntry.getId(), colorLabel, mediaEntry.getMediaType(), cancelController);
                    if (ret == 0) {
                        mediaEntry.setColorLevel(colorLabel);
                    }
                }
                showLoadingDialog(false, null);
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        closeActionMode();
                        refreshContents(2);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * A null rating or an empty selection returns early. Otherwise `editRating` runs per entry,
     * with the local rating updated on a return of 0, then the UI refresh with 2.
     */
    protected void doRattingChange(List<QCL_MediaEntry> selectedMediaEntryArrayList, final String rate) {
        final ArrayList<QCL_MediaEntry> addToAlbumSelectList = new ArrayList<>(selectedMediaEntryArrayList.size());

        addToAlbumSelectList.addAll(selectedMediaEntryArrayList);
        if (rate == null || addToAlbumSelectList.size() == 0)
            return;

        showLoadingDialog(true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCommandResultController != null) {
                    mCommandResultController.cancel();
                }
            }
        });

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (mServer != null && mServer.getHost().isEmpty()) {
                    return;
                }

                if (mCommandResultController == null) {
                    mCommandResultController = new QBW_CommandResultController();
                } else {
                    mCommandResultController.reset();
                }

                if (mPhotoStationAPI == null) {
                    mPhotoStationAPI = new PhotoStationAPI(getActivity(), mServer);
                }
                for (QCL_MediaEntry mediaEntry : addToAlbumSelectList) {
                    cancelController.setObject(mCommandResultController);
                    int ret = mPhotoStationAPI.editRating(mediaEntry.getId(), rate, mediaEntry.getMediaType(), cancelController);
                    if (ret == 0) {
                        mediaEntry.setRating(rate);
                    }
                }
                showLoadingDialog(false, null);
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        closeActionMode();
                        refreshContents(2);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Static and holding only weak references, so queued messages do not keep the root or progress
     * views alive after the page goes away. Adding is skipped when a view already has a parent and
     * removing when it has none, so repeated messages change nothing.
     */
    protected static class pageContentLoadingProgressHandler extends Handler {
        private final WeakReference<ViewGroup> mRootViewGroup;
        private final WeakReference<View> mCenterProgressBar;
        private final WeakReference<View> mBottomProgressBar;

        public pageContentLoadingProgressHandler(ViewGroup rootViewGroup, View centerView, View bottomView) {
            mRootViewGroup = new WeakReference<>(rootViewGroup);
            mCenterProgressBar = new WeakReference<>(centerView);
            mBottomProgressBar = new WeakReference<>(bottomView);
        }

        @Override
        public void handleMessage(Message msg) {
            // Logs each message code before the root check, so messages that arrive after the root
            // is gone still show in the log.
            DebugLog.log("handleLayoutEmbededProgressDialog called msg:" + Integer.toString(msg.what));
            ViewGroup rootViewGroup = mRootViewGroup.get();
            View progressBarCenter = mCenterProgressBar.get();
            View progressBarBottom = mBottomProgressBar.get();

            // A collected root view drops the message entirely, even when the progress views are
            // still reachable.
            if (rootViewGroup == null) {
                DebugLog.log("handleLayoutEmbededProgressDialog RootViewGroup is null:");
                return;
            }

            // -1 removes both bars, 0 shows the center bar, 1 the bottom bar
            switch (msg.what) {
                case -1:
                    if (progressBarCenter != null) {
                        if (progressBarCenter.getParent() != null) {
                            rootViewGroup.removeView(progressBarCenter);
                        }
                    }
                    if (progressBarBottom != null) {
                        if (progressBarBottom.getParent() != null) {
                            rootViewGroup.removeView(progressBarBottom);
                        }
                    }
                    break;
                case 0:
                    if (progressBarCenter != null) {
                        if (progressBarCenter.getParent() == null) {
                            rootViewGroup.addView(progressBarCenter);
                            DebugLog.log("handleLayoutEmbededProgressDialog PROGRESS_BAR_POSITION_CENTER active!");
                        }
                    }
                    break;
                case 1:
                    if (progressBarBottom != null) {
                        if (progressBarBottom.getParent() == null) {
                            rootViewGroup.addView(progressBarBottom);
                            DebugLog.log("handleLayoutEmbededProgressDialog PROGRESS_BAR_POSITION_BOTTOM active!");
                        }
                    }
                    break;
            }
        }
    }
}
