/*
 * Hosts a video player child fragment and a photo display child fragment in one container and
 * shows them either as a small mini-player bar or full screen. A MediaPlayerManager makes the
 * playback decisions: taps on buttons, gestures, the gallery and the option menu are passed to it.
 * It reports back through the QphotoPlayerFragmentUIControl returned by getUIController, sending
 * the play list, the current index, playback state, loading state and display mode. The fragment
 * keeps its own play list, selected index and total count, which the gallery, titles, prev/next
 * buttons and option menu all read. After the children are created, a background wait lets their
 * control panels be moved onto the root view so they draw above the galleries.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.media.DefaultPlayListPlayerPanel;
import com.zendavel.media.IPlayerCallback;
import com.zendavel.media.QnapPlayListPlayerFragment;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.bluetoothinfo.QNAPMediaSessionHelper;
import com.zendavel.qphoto.common.component.CustomizeGallery;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.PageContentControlInterface;
import com.zendavel.qphoto.fragment.QPhotoOperationManager;
import com.zendavel.qphoto.fragment.QPhotoOperationManagerCallback;
import com.zendavel.qphoto.fragment.detail.QphotoDetailFragmentMenuItemClickCallback;
import com.zendavel.qphoto.fragment.detail.QphotoInfoIconClickInterface;
import com.zendavel.qphoto.fragment.mediaplayer.component.IPhotoPlayerCallback;
import com.zendavel.qphoto.fragment.mediaplayer.component.MiniPlayerFragmentCallback;
import com.zendavel.qphoto.fragment.mediaplayer.component.PhotoGalleryController;
import com.zendavel.qphoto.fragment.mediaplayer.component.PhotoGalleryController.GalleryCallback;
import com.zendavel.qphoto.fragment.mediaplayer.component.PhotoGalleryController.GalleryDisplayTpye;
import com.zendavel.qphoto.fragment.mediaplayer.component.PhotoPlayerContorlPanel;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayList.ListSource;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue.PlaybackStatus;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue.PlayerDisplayMode;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue.QphotoMediaType;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerTypeHelper;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.mediaplayback.PhotoUrlGenerater;
import com.zendavel.qphoto.multizone.MultiZoneManager;
import com.zendavel.qphoto.multizone.MultiZoneManager.MultizoneDeviceMenuListener;
import com.zendavel.qphoto.multizone.MultiZoneUtil;
import com.zendavel.qphoto.photoplay.QphotoListPlayerActivity;
import com.zendavel.qphoto.transferstatus.PhotoUtils;
import com.zendavel.qphoto.wrapper.stationapi.QphotoSessionUpdateListener;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_DrawerWithRight;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialog.QBU_DialogManager;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.sdcard.QCL_StorageInfo;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives gallery selections, callbacks from both child players, detail-page menu clicks and
 * session updates. Much of this class's work is relaying those events to the manager or adjusting
 * views in response.
 */
@Deprecated
public class QphotoPlayerFragment extends BaseMiniPlayerFragment implements GalleryCallback, IPlayerCallback, IPhotoPlayerCallback, QphotoDetailFragmentMenuItemClickCallback, QphotoSessionUpdateListener {
    private static final String TAG = "QphotoPlayerFragment-";
    private static final boolean DEFAULT_UI_SHOW_FLAG = false;
    /**
     * Server passed to each option-menu action. It is set only through updateServer and stays null
     * until that is called.
     */
    protected QCL_Server SelServer = null;
    /**
     * Size of a gallery cell in pixels. The value 30 is only a start; onViewCreated replaces it
     * with calcGridViewColumnWidth before any gallery content is set.
     */
    int mGalleryGidSize = 30;
    /**
     * Current layout mode, written only by closePlayer, minimize and expand. Each of them also
     * reports the new mode to the manager.
     */
    private PlayerDisplayMode mDisplayMode = PlayerDisplayMode.NO_PLAYER;
    /**
     * Whether the overlay (action bar, control panel, gallery) should be visible. The UI
     * controller writes it, and so do minimize and expand.
     */
    private volatile boolean isShowUI = true;
    /**
     * Guards bringDisplayFragmentPanelFront so each pair of child panels is moved to the root view
     * only once. It is cleared in onViewCreated and when the children are removed.
     */
    private boolean pannelBringToFront = false;
    /**
     * True while no child player fragments are attached. It starts true so that the first
     * onViewCreated creates them.
     */
    private boolean isRemoved = true;
    /**
     * True when the last list given to setPlayContent was null or empty. Many methods check it to
     * show the no-content layout and disable the controls.
     */
    private boolean isPlayerNoContent = true;
    /**
     * Set while the option menu is open. While it is true, showOverlayUIComponent and
     * hideActionBar do nothing, and closing the multizone menu does not restart auto-hide.
     */
    private boolean optionMenuBlockAutoHideUI = false;
    /**
     * Set while the multizone output menu is expanded. It blocks hideActionBar and stops
     * onOptionMenuStatusChanged from changing the keep-panel state.
     */
    private boolean blockAutoHide = false;
    PhotoUrlGenerater PhotoUrl = null;
    /**
     * Waiting-dialog handler used in full-screen mode. showLoadingProgress sends it 1 to show the
     * dialog and 2 to close it.
     */
    private Handler mFullScreenLoadingDialogHnadler = null;
    int playBackStatus = 0;
    /**
     * The fragment's own list object. setPlayContent clears and refills it, so later changes to
     * the caller's ArrayList do not alter it. selectedIndex points into it.
     */
    private ArrayList<QCL_MediaEntry> playList = new ArrayList<>();
    /**
     * Background thread started by checkPlayerStatus to wait for the child panels. A new thread
     * replaces it on each call.
     */
    private Thread mProcessThread = null;
    protected ChromeCastManager mCastManager = null;
    protected MultiZoneManager mMultiZoneManager = null;
    /**
     * Chosen in onAttach: the list-player activity's own manager, or the shared singleton for any
     * other host. Most user actions are handed to it after a null check.
     */
    protected MediaPlayerManager mMediaPlayerManager = null;
    /**
     * Index of the current item in playList. It is set by setPlayContent, by updateIndex and by
     * nothing else.
     */
    private int selectedIndex;
    /**
     * Total item count, kept apart from playList.size(). It is shown in the "position/total" title
     * and passed to the gallery and the prev/next logic.
     */
    private int totalItemCount;
    private MultizoneDeviceMenuListener mMultizoneMenuListener = null;
    private boolean activePlayerWithFullScreen = true;
    /**
     * When true, onPrepareOptionsMenu builds no player menu and setOverlayComponentPlayContent
     * leaves the gallery untouched.
     */
    private boolean isCalledFromOtherApp = false;
    /**
     * Non-null while the multi-select action mode runs. The long-click listener starts a new mode
     * only while this is null, and onDestroyActionMode clears it.
     */
    private ActionMode mActionMode = null;
    private ActionBarCallBack mActionModeCallback = null;
    /**
     * When true, onPrepareOptionsMenu disables every item except output device and switch mode. It
     * is the inverse of "clickable" in updateOptionMenuItemClickable, and showNoContentLayout also
     * sets it.
     */
    private boolean disableOptionMenuEctClickable = false;
    /**
     * False while checkPlayerStatus is still waiting for the child panels. expand then leaves
     * entering dimmed system-bar mode to the runnable that ends the wait.
     */
    private boolean fragmentCheckEnd = true;
    /**
     * Set by expand when the activity is not yet in dimmed mode.
     * enterSystemDimmBarModeAfterFragmentCreated then applies the stored overlay visibility and
     * clears the flag.
     */
    private boolean postUpdateUIStatusAfterEnteredDimmnode = false;
    /**
     * Folder reported by onSDCardNoPermission. chooseDocumentFolder retries the delete only if the
     * user picks this same folder.
     */
    private String deleteFolderPath = "";
    /**
     * Receives the result of deleting the current entry. Start and progress are ignored; only
     * success and missing SD card permission lead to any action.
     */
    private QPhotoOperationManagerCallback mQPhotoOperationManagerCallback = new QPhotoOperationManagerCallback() {

        @Override
        public void onOperationStart() {
        }

        @Override
        public void onOperationProcessing(int progress) {
        }

        @Override
        public void onOperationEnd(QPhotoOperationManagerCallback.EndReason result) {
            // On success the entry is removed from the manager's play list by index. If the host
            // is the main page, its current page is refreshed. The work is posted to the UI thread
            // because the thread this callback arrives on is not assumed.
            if (result == QPhotoOperationManagerCallback.EndReason.REASON_SUCCESS) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The index is read from selectedIndex when the runnable runs, not
                            // when the delete was requested.
                            ArrayList<Integer> deleteList = new ArrayList<>();
                            deleteList.add(selectedIndex);
                            mMediaPlayerManager.deleteCurrentPlaylistItems(deleteList);
                            Fragment fragment = null;
                            // Only the main page activity offers a current page fragment. With any
                            // other host the refresh step is skipped.
                            if (activity instanceof QphotoMainPageActivity) {
                                fragment = ((QphotoMainPageActivity) activity).getCurrentPageFragment();
                            }
                            // The page is refreshed only if it implements
                            // PageContentControlInterface. It is asked to refresh from position 0.
                            if (fragment != null && fragment instanceof PageContentControlInterface) {
                                ((PageContentControlInterface) fragment).refreshContents(0);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onSDCardNoPermission(String folderPath) {
            if (getActivity() != null) {
                // The path is stored before the folder picker opens, because chooseDocumentFolder
                // compares the user's choice with it.
                deleteFolderPath = folderPath;
                PhotoUtils.showChooseDocumentFolderForPermission(getActivity(), folderPath);
            }
        }
    };
    /**
     * The block layout covers the mini player. Tapping it asks the activity to go full screen.
     */
    private final OnClickListener mBlockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallbacks.onPlayerFullScreen();
        }
    };
    /**
     * Chooses the action from the manager's current state. NONE, IDLE, STOP and PAUSE start
     * playback, PLAY pauses, and any other state stops. A null manager or a null status does
     * nothing.
     */
    private final OnClickListener mPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mMediaPlayerManager != null && mMediaPlayerManager.getPlaybackStatus() != null) {
                switch (mMediaPlayerManager.getPlaybackStatus()) {
                    case NONE:
                    case IDLE:
                    case STOP:
                    case PAUSE:
                        play();
                        break;
                    case PLAY:
                        pause();
                        break;
                    default:
                        stop();
                        break;
                }
            }
        }
    };
    private final OnClickListener mPlayPreviousListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            previous();
        }
    };
    private final OnClickListener mPlayNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            next();
        }
    };
    /**
     * Closing is left to the activity callback; this listener does not remove the children itself.
     */
    private final OnClickListener mCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallbacks.onPlayerClosed();
        }
    };
    /**
     * Message 1 shows the mini-player busy cursor and 2 hides it. Every message, including unknown
     * codes, first brings the cursor to the front. Nothing happens before initMiniPlayerUIComponet
     * has found the view.
     */
    Handler handlerMiniPlayerLoadingProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mMiniPlayerBusyCursor != null) {
                mMiniPlayerBusyCursor.bringToFront();
                switch (msg.what) {
                    case 1:
                        mMiniPlayerBusyCursor.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        mMiniPlayerBusyCursor.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Given to the gallery controller. Any message it sends, whatever its code, asks the manager
     * to load more items.
     */
    private Handler handlerMoreData = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugLog.log("~!! Handler handlerMoreData = new Handler()");
            if (mMediaPlayerManager != null) {
                mMediaPlayerManager.loadMoreItems();
            }
        }
    };
    /**
     * The channel through which the manager drives this fragment. Each method translates a manager
     * event into view changes here.
     */
    private QphotoPlayerFragmentUIControl mUIController = new QphotoPlayerFragmentUIControl() {

        @Override
        public void showProgressBar(boolean isShow) {
            showLoadingProgress(isShow);
        }

        @Override
        public void setMultizoneDeviceTitle(String deviceName) {
            setMultiZoneDeviceName(deviceName);
        }

        @Override
        public void enableOptionMenuClickability(boolean canClick) {
            updateOptionMenuItemClickable(canClick);
        }

        @Override
        public void changeDisplayMediaType(QphotoMediaType displayType) {
            // Menu contents depend on currentMediaType (face recognition, map visibility), so a
            // full-screen menu is rebuilt after the switch.
            switchVisibleFragment(displayType);
            if (currentDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void updateListContent(ArrayList<QCL_MediaEntry> playList, int index, int totalItem) {
            if (currentDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                // The title shows a one-based position in white. For example, index 4 with 20
                // items shows "5/20".
                mActivity.getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + (index + 1) + "/" + totalItem + "</font>"));
            }
            setPlayContent(playList, index, totalItem);
        }

        @Override
        public void updateIndex(int index) {
            // The count comes from the stored totalItemCount, so this relies on an earlier
            // updateListContent having set it.
            selectedIndex = index;
            if (currentDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                mActivity.getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + (index + 1) + "/" + totalItemCount + "</font>"));
            }
            // Prev/next buttons on both children and on the mini bar are recalculated for the new
            // index before the gallery and title follow.
            updatePanelPrevNextStatus(index, totalItemCount);
            updateUIComponentWithIndex(index);
        }

        @Override
        public void changePlayerDisplayMode(PlayerDisplayMode mPlayerMode) {
            Log.i(TAG, "hk0111 - changePlayerDisplayMode :" + mPlayerMode);
            // Only the activity callback is invoked; mDisplayMode is changed later, when expand or
            // minimize runs.
            switch (mPlayerMode) {
                case FULLSCREEN:
                    mCallbacks.onPlayerFullScreen();
                    break;
                case MINIPLAYER:
                    mCallbacks.onPlayerMinimized();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void changePlayerPlaybackState(PlaybackStatus mStatus, boolean changeMiniPlayerOnly) {
            updatePlayerFragmentPausePlay(mStatus, changeMiniPlayerOnly);
        }

        @Override
        public void showUI(boolean isShow) {
            // Passing true as the second argument leaves the control panel as it is, except for
            // the video case handled inside showOverlayUIComponent.
            isShowUI = isShow;
            showOverlayUIComponent(isShowUI, true);
        }

        @Override
        public void setRemoteVolumeProgress(int progress) {
            // The same value goes to both children, and only when both exist; before the children
            // are created the call is dropped.
            boolean isPlayerReady = mVideoPlayerFragment != null & mPhotoPlayerFragment != null;
            if (isPlayerReady) {
                mVideoPlayerFragment.setVolumeSeekBarValue(progress);
                mPhotoPlayerFragment.setVolumeSeekBarValue(progress);
            }
        }

        @Override
        public void enableVolumeControl(boolean enable) {
            boolean isPlayerReady = mVideoPlayerFragment != null & mPhotoPlayerFragment != null;
            if (isPlayerReady) {
                mVideoPlayerFragment.enableVolumeControl(enable);
                mPhotoPlayerFragment.enableVolumeControl(enable);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (mMediaPlayerManager != null) {
        }
        super.onCreate(savedInstanceState);

        // Gets the shared URL generator, cast manager and a full-screen waiting-dialog handler
        // once per fragment instance.
        PhotoUrl = PhotoUrlGenerater.getInstance();
        mCastManager = QphotoApplication.getCastManager(getActivity());
        mFullScreenLoadingDialogHnadler = QBU_DialogManager.getWaitingDialogHandler(getActivity(), "", false, null);
        // Make sure the image loader is initialized
        Utils.getImageLoaderInstance(getActivity());

        // Calls changePrefOrientationType with -1 before the player children are created.
        QnapPlayListPlayerFragment.changePrefOrientationType(getContext(), -1);

        setHasOptionsMenu(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager is told after the base class has finished its teardown. The option-menu
        // executer singleton then releases its resources.
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.onFragmentDestroy();
        }
        if (QphotoPlayerOptionMenuFunctionExecuter.getInstance() != null) {
            QphotoPlayerOptionMenuFunctionExecuter.getInstance().releaseResource();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // This notifies a manager kept from an earlier attach of this instance. On a first attach
        // the field is still null and nothing is sent.
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.onFragmentAttach();
        }
        super.onAttach(activity);
        // mActivity is assigned only when the host is the list-player or main page activity. With
        // other hosts it keeps its previous value.
        if (activity instanceof QphotoListPlayerActivity || activity instanceof QphotoMainPageActivity) {
            mActivity = (AppCompatActivity) getActivity();
        }

        if (activity instanceof QphotoListPlayerActivity) {
            // The list-player activity owns its manager; every other host shares the singleton.
            mMediaPlayerManager = ((QphotoListPlayerActivity) mActivity).getActivityAttachedMediaPlayerManager();
        } else {
            mMediaPlayerManager = MediaPlayerManager.getInstance();
        }
        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof MiniPlayerFragmentCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (MiniPlayerFragmentCallback) activity;

        // Detail callbacks are optional. The detail menu action in doOptionsItemSelected uses this
        // field without a null check.
        if (activity instanceof QphotoInfoIconClickInterface) {
            mDetailCallbacks = (QphotoInfoIconClickInterface) activity;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only mCallbacks is cleared. The manager and detail callbacks stay referenced after
        // detach.
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.log(TAG + "onCreateView()");
        // Nothing is inflated here. The returned view is the root view field this class does not
        // declare, and the container is kept for later use.
        mRootContainer = container;
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The manager hears about view creation before the UI is built.
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.onFragmentViewCreated();
        }
        DebugLog.log(TAG + "onViewCreated()");

        initUI(view);
        setHasOptionsMenu(true);
        // This must run before the vertical gallery width is set and before setPlayContent pushes
        // content, because both use this size.
        mGalleryGidSize = calcGridViewColumnWidth();

        mGalleryController = new PhotoGalleryController(getActivity().getApplicationContext(), this, handlerMoreData);

        // isRemoved starts true, so the first view creation always attaches both children. After
        // closePlayer they come back here or in checkPlayerStatus.
        if (isRemoved) {
            doPlayerFragmentAttachAndRemove(true);
        }

        // Views are bound only after initUI has found them.
        mGalleryController.bindHorizontalGalleryView(galleryHorizontal);
        mGalleryController.bindVerticalGalleryView(galleryVertical);
        LayoutParams vparams = galleryVertical.getLayoutParams();
        // The vertical grid is one cell plus 5 pixels wide, e.g. 274 + 5 = 279, and fills the
        // parent's height.
        vparams.width = mGalleryGidSize + 5;
        vparams.height = LayoutParams.MATCH_PARENT;
        galleryVertical.setLayoutParams(vparams);
        // A new view hierarchy means the child panels are not yet on the root view, so they must
        // be moved again.
        pannelBringToFront = false;
        mActionModeCallback = new ActionBarCallBack();
    }


    private void setPlayContent(ArrayList<QCL_MediaEntry> playList, int fileIndex, int totalItem) {
        this.playList.clear();
        // A null or empty list empties the fragment's copy and marks no content, while the given
        // index and total are still stored.
        if (playList == null || playList.size() == 0) {
            isPlayerNoContent = true;
        } else {
            isPlayerNoContent = false;
            this.playList.addAll(playList);
        }

        selectedIndex = fileIndex;
        totalItemCount = totalItem;
        setOverlayComponentPlayContent();

        // The no-content layout is updated only while children are attached and a display mode is
        // active. Otherwise it is applied later, by checkPlayerStatus or expand/minimize.
        if (!isPlayerFragmentRemoved() && this.currentDisplayMode() != PlayerDisplayMode.NO_PLAYER) {
            showNoContentLayout(isPlayerNoContent);

        }
    }

    private void setOverlayComponentPlayContent() {
        // When launched from another app, the galleries keep whatever they showed before.
        if (!isCalledFromOtherApp) {
            if (mGalleryController != null) {
                // The horizontal gallery gets its content and selection before the vertical grid
                // gets the same data.
                mGalleryController.setHorizontalGalleyContent(playList, selectedIndex, mGalleryGidSize, totalItemCount);
                mGalleryController.setSelection(selectedIndex);
                mGalleryController.setVertiaclGalleyContent(playList, selectedIndex, mGalleryGidSize, totalItemCount);
            }
            // An empty list hides both galleries, even though they were just given an empty
            // content.
            if (isPlayerNoContent) {
                mGalleryController.setGalleryDisplayType(GalleryDisplayTpye.NONE);
            }
        }
    }

    /**
     * Puts the children back if closePlayer removed them, then waits in the background until both
     * panels exist. The handler receives message 0 on the UI thread once the panels are on the
     * root view and the layout matches the current mode.
     */
    public void checkPlayerStatus(final Handler handlerFragmentStatusCheck) {
        if (isPlayerFragmentRemoved()) {
            doPlayerFragmentAttachAndRemove(true);
        }

        // Tells expand that dimmed mode will be entered by the runnable below instead.
        fragmentCheckEnd = false;

        // Registers the multizone menu listener again, since closePlayer set it to null.
        if (mMultiZoneManager != null) {
            mMultiZoneManager.setDeviceOutputMenuStatusListener(mMultizoneMenuListener);
        }

        mProcessThread = new Thread(new Runnable() {

            @Override

            public void run() {
                // Polls every 100 ms and stops once both panels exist, or after 100 sleeps (10000
                // ms). An interrupt also ends the wait. In every case the code continues as if the
                // panels were ready.
                int time = 0;
                try {
                    // Wait up to 10 seconds for both player panels to be created
                    while (true) {

                        // Both children must exist at this point; they were created synchronously
                        // above or earlier.
                        if (mPhotoPlayerFragment.getPanelView() != null
                                && mVideoPlayerFragment.getPanelView() != null) {
                            break;
                        }
                        time = time + 100;
                        Thread.sleep(100);
                        if (time == 10000) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // doPlayerFragmentAttachAndRemove(true) already cleared this flag; it is cleared
                // again from this background thread.
                isRemoved = false;

                // If the fragment is no longer attached by now, the UI step is skipped and the
                // handler never gets its message.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i(TAG, "on PlayerFragment view created");
                            bringDisplayFragmentPanelFront();
                            if (currentDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                                // Dimmed system-bar mode is entered only in full screen, since
                                // expand deferred it while fragmentCheckEnd was false.
                                enterSystemDimmBarModeAfterFragmentCreated();
                            }
                            showNoContentLayout(isPlayerNoContent);
                            fragmentCheckEnd = true;
                            // Sent last, after the panels, dimmed mode and no-content layout are
                            // in place.
                            handlerFragmentStatusCheck.sendEmptyMessage(0);
                        }
                    });
                }
            }
        });
        mProcessThread.start();
    }

    /**
     * True creates both children with this fragment as their callback and custom panels, and
     * attaches them at once. False detaches them, drops every child and panel reference, and marks
     * the fragment as removed.
     */
    private void doPlayerFragmentAttachAndRemove(boolean isCreate) {
        if (isCreate) {
            mVLCPlayerPanel = new MyPlayerPanel();
            // The video child is given this fragment's current quality selection and its own
            // player panel subclass.
            mVideoPlayerFragment = QnapPlayListPlayerFragment.newInstance(this, mVLCPlayerPanel, "", "", null, mSelectedQuality, null);
            // Auto-showing the UI after an operation is turned off, leaving overlay visibility to
            // this fragment.
            mVideoPlayerFragment.setUIAutoShowAfterOperation(false);
            mPhotoDisplayPanel = new MyPhotoDisplayPanel();
            mPhotoPlayerFragment = new PhotoDisplayFragment(this, mPhotoDisplayPanel);
            getChildFragmentManager().beginTransaction().replace(R.id.miniplayer_videofragment_replace_target, mVideoPlayerFragment).replace(R.id.miniplayer_photofragment_replace_target, mPhotoPlayerFragment).commit();
            // Executing at once attaches the children synchronously, so checkPlayerStatus can poll
            // their panels right after.
            getChildFragmentManager().executePendingTransactions();
            isRemoved = false;
        } else {
            // The flag is set even when the children are already null, so a second removal leaves
            // the same state.
            isRemoved = true;
            if (mVideoPlayerFragment != null && mPhotoPlayerFragment != null) {
                // commitAllowingStateLoss lets closing happen after the activity has saved its
                // state, where a plain commit would throw.
                getChildFragmentManager().beginTransaction().remove(mVideoPlayerFragment).remove(mPhotoPlayerFragment).commitAllowingStateLoss();
                getChildFragmentManager().executePendingTransactions();
                // Cleared so the next pair of child panels is moved to the root view again.
                pannelBringToFront = false;
                mVideoPlayerFragment = null;
                mPhotoPlayerFragment = null;
                mPhotoControlPanel = null;
                mVideoControlPanel = null;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt from scratch on each invalidate, but only in full screen and when
        // not launched from another app. Otherwise it keeps what the base class prepared.
        if (!isCalledFromOtherApp && mDisplayMode == PlayerDisplayMode.FULLSCREEN) {
            MenuInflater inflater = getActivity().getMenuInflater();
            menu.clear();

            mMenu = menu;

            // Phone and local-folder sources get the reduced local menu; every other source gets
            // the full photo-play menu.
            if (listSource != ListSource.MyPhone && listSource != ListSource.LocalFolder) {
                inflater.inflate(R.menu.photoplay_page_menu, menu);
            } else {
                inflater.inflate(R.menu.photoplay_page_local_temp_menu, menu);
            }


            // Face recognition is offered only for photos from a non-local source, and only when
            // the server info helper reports support. Its check mark mirrors the photo child's
            // current mode.
            if ((QPhotoManager.getInstance().getNasInfoHelper().isSupportFaceRecognition() &&
                    currentMediaType == QphotoMediaType.PHOTO) && (listSource != ListSource.MyPhone && listSource != ListSource.LocalFolder)) {
                inflater.inflate(R.menu.action_menu_photo_face_recognition, menu);
                MenuItem tItem = menu.findItem(R.id.faceRecognition);
                if (mPhotoPlayerFragment != null) {
                    tItem.setChecked(mPhotoPlayerFragment.isFaceInteraciveModeActivated());
                }
            } else {
                // In every other case the interactive face mode is switched off, so it cannot stay
                // on after a switch to video or a local source.
                if (mPhotoPlayerFragment != null) {
                    mPhotoPlayerFragment.activateFaceInteraciveMode(false);
                }
            }

            // The media route button needs a cast manager, mIsFromQphoto, and the manager's
            // approval for the current state.
            if (mCastManager != null && mIsFromQphoto && mMediaPlayerManager != null && mMediaPlayerManager.canShowChromeCastIcon()) {
                inflater.inflate(R.menu.chrome_cast_menu, menu);
                mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
            }

            if (mMediaPlayerManager != null && mMediaPlayerManager.canShowMultizoneIcon()) {
                inflater.inflate(R.menu.action_menu_multizone_item, menu);
                MenuItem tItem = menu.findItem(R.id.action_select_output_device);
                if (tItem != null) {
                    // The icon reflects the current render-device output mode.
                    MultiZoneUtil.menuItemIconChange(tItem, MultiZoneManager.getInstance().getRenderDeviceOutputMode(), true);
                }
            }

            // The map item is hidden on TAS devices. Otherwise it is shown for photos and hidden
            // for videos; any other media type leaves it as inflated.
            MenuItem tMap = menu.findItem(R.id.map);
            if (tMap != null) {
                if (QCL_BoxServerUtil.isTASDevice()) {
                    tMap.setVisible(false);
                } else if (currentMediaType != null) {
                    switch (currentMediaType) {
                        case PHOTO:
                            tMap.setVisible(true);
                            break;
                        case VIDEO:
                            tMap.setVisible(false);
                            break;
                    }
                }
            }


            // This runs after all inflation, so every item added above is disabled too.
            if (disableOptionMenuEctClickable) {
                disableOptionMenuItems(mMenu);
            }

            // For a local folder source, copy_to_nas is shown only when the play list name is
            // exactly "QPHOTO_MYPHONE_PLAYLIST".
            if (listSource == ListSource.LocalFolder) {
                MenuItem tItem = mMenu.findItem(R.id.copy_to_nas);
                if (tItem != null) {
                    if (playListName != null && playListName.equals("QPHOTO_MYPHONE_PLAYLIST")) {
                        tItem.setVisible(true);
                    } else {
                        tItem.setVisible(false);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DebugLog.log(TAG + "onOptionsItemSelected item title:" + item.getTitle() + " itemID:" + item.getItemId());
        // The same handler serves the detail page's menu through OnDetailMenuItemClick.
        return doOptionsItemSelected(item);
    }

    /**
     * Returns true when the item was handled for the current entry. It returns false when playList
     * is null, when selectedIndex is outside the list, or when the id is not listed. Home and the
     * media route button are consumed without doing anything.
     */
    protected boolean doOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ifExecutedSelectEvent = true;
        if (playList == null) {
            ifExecutedSelectEvent = false;
        } else {
            if (selectedIndex >= 0 && selectedIndex < playList.size()) {
                // Made final because the delete dialog's click listener uses it later.
                final QCL_MediaEntry bean = playList.get(selectedIndex);
                switch (item.getItemId()) {
                    case R.id.copy_to_nas:
                        // Each menu id maps to its own action code in the executer. The same
                        // server and entry are passed for every action.
                        QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(8, getActivity(), SelServer, bean);
                        break;

                    case android.R.id.home:
                        break;
                    case R.id.detail:
                        // Local files always get false for edit authority. Remote entries take it
                        // from the manager's current play list.
                        mDetailCallbacks.OnInfoIconClick(bean, bean.isLocalFile() ? false : mMediaPlayerManager.getCurrentPlayList().getEditAuthority(), -1, this);
                        break;
                    case R.id.faceRecognition:
                        // Toggles only when output mode is 0, a photo is shown and the photo child
                        // exists. The check mark is then set to the new mode.
                        if (mMediaPlayerManager.getCurrentOutputMode() == 0 &&
                                currentMediaType == QphotoMediaType.PHOTO && mPhotoPlayerFragment != null) {
                            boolean tMode = !mPhotoPlayerFragment.isFaceInteraciveModeActivated();
                            mPhotoPlayerFragment.activateFaceInteraciveMode(tMode);
                            mMenu.findItem(R.id.faceRecognition).setChecked(tMode);
                        }
                        break;
                    case R.id.share:
                        QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(4, getActivity(), SelServer, bean);
                        break;
                    case R.id.map:
                        QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(5, getActivity(), SelServer, bean);
                        break;
                    case R.id.save:
                        QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(7, getActivity(), SelServer, bean);
                        break;
                    case R.id.download:
                        QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(6, getActivity(), SelServer, bean);
                        break;
                    case R.id.email:
                        QphotoPlayerOptionMenuFunctionExecuter.getInstance().doAciotn(1, getActivity(), SelServer, bean);
                        break;
                    case R.id.delete:
                        // A confirmation dialog comes first; the delete runs only on OK. Its
                        // result comes back through mQPhotoOperationManagerCallback, which may
                        // lead to the folder-permission flow.
                        QBU_DialogManager.showMessageDialog(mActivity, getString(R.string.confrimDelete), getString(R.string.str_trashcan_delete_select), false, "", null, R.string.btnOK, R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList<QCL_MediaEntry> deleteList = new ArrayList<>();
                                deleteList.add(bean);
                                QPhotoOperationManager.getInstance(mActivity).deleteLocalFile(QPhotoOperationManager.ArrayListItemType.QCL_MediaEntry, deleteList,
                                        QPhotoOperationManager.DeleteType.TYPE_NORMAL, mQPhotoOperationManagerCallback);

                            }

                        }, null);
                        break;
                    case R.id.media_route_menu_item:
                        DebugLog.log("ChromeCast Btn pressed!!");
                        break;
                    default:
                        ifExecutedSelectEvent = false;
                        break;
                }
            } else {
                ifExecutedSelectEvent = false;
            }
        }
        return ifExecutedSelectEvent;
    }

    /**
     * Handles the folder picker result requested from onSDCardNoPermission. Cancel shows the
     * no-permission toast. OK with data grants access to the picked tree and retries the delete,
     * but only if the tree is the right removable folder.
     */
    public void chooseDocumentFolder(int resultCode, Intent resultData) {
        Activity activity = getActivity();
        final String appName = activity.getString(R.string.app_name);
        if (resultCode == activity.RESULT_CANCELED) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.str_user_have_no_write_permission_notification, appName, appName), Toast.LENGTH_LONG).show();
        } else if (resultCode == activity.RESULT_OK && resultData != null) {
            Uri treeUri = null;
            try {
                treeUri = resultData.getData();
                // Trees that are not external-storage documents are ignored without any message.
                if (QCL_SAFFunc.isExternalStorageDocument(treeUri)) {
                    String path = QCL_SAFFunc.getAbsolutePath(getActivity(), treeUri, true);
                    DebugLog.log("chooseDocumentFolder path:" + path);
                    boolean isSDCard = false;
                    List<QCL_StorageInfo> storageInfoList = QCL_SAFFunc.getStorageInfo(getActivity());
                    // Looks for the storage volume containing the picked path. If a non-removable
                    // volume matches, it returns silently. If a removable one matches, it goes on.
                    // If nothing matches, the toast below is shown.
                    for (QCL_StorageInfo storageInfo : storageInfoList) {
                        if (QCL_StorageHelper.isHasSubPath(path, storageInfo.mAbsolutePath)) {
                            if (!storageInfo.mIsRemovable.equals("Yes")) {
                                return;
                            }

                            isSDCard = true;
                            break;
                        }
                    }

                    if (!isSDCard) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.str_user_have_no_write_permission_notification, appName, appName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The picked path must equal the stored folder, with or without a trailing
                    // slash. For example, a stored "/storage/card/DCIM/" accepts a picked
                    // "/storage/card/DCIM".
                    if (!deleteFolderPath.equals(path) && !deleteFolderPath.equals(path + "/")) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.folder_mismatch))
                                .setMessage(String.format(getString(R.string.please_select_the_same_folder_as_below), deleteFolderPath))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.str_user_have_no_write_permission_notification, appName, appName), Toast.LENGTH_LONG).show();
                                    }
                                })
                                .show();
                        return;
                    }

                    // Permission is stored before the delete is retried, so the operation manager
                    // can now write to the folder.
                    QCL_SAFFunc.setDocumentFolderPermission(getActivity(), treeUri);

                    // The entry is whatever selectedIndex points to when the picker returns.
                    QCL_MediaEntry bean = playList.get(selectedIndex);
                    ArrayList<QCL_MediaEntry> deleteList = new ArrayList<>();
                    deleteList.add(bean);
                    QPhotoOperationManager.getInstance(mActivity).deleteLocalFile(QPhotoOperationManager.ArrayListItemType.QCL_MediaEntry, deleteList, QPhotoOperationManager.DeleteType.TYPE_NORMAL, mQPhotoOperationManagerCallback);
                }

            } catch (Resources.NotFoundException e) {
                // Resource and other failures are only printed; no message reaches the user.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setListSourceType(ListSource listSource, String playListName) {
        // onPrepareOptionsMenu reads both values, so they should be set before the menu is next
        // built.
        this.listSource = listSource;
        this.playListName = playListName;
    }

    private void initUI(View view) {
        // The mini-player controls are found first, then the containers and galleries that the
        // children and gallery controller use.
        initMiniPlayerUIComponet(view);
        videoContainer = (FrameLayout) view.findViewById(R.id.miniplayer_videofragment_replace_target);
        photoContainer = (FrameLayout) view.findViewById(R.id.miniplayer_photofragment_replace_target);
        galleryHorizontal = (CustomizeGallery) view.findViewById(R.id.photoGalleryHorizon);
        // Both galleries are raised at creation. The child panels later go above them in
        // bringDisplayFragmentPanelFront.
        galleryHorizontal.bringToFront();
        galleryVertical = (GridView) view.findViewById(R.id.photoGalleryVertical);
        galleryVertical.bringToFront();
        mBlackCoverLayout = (FrameLayout) view.findViewById(R.id.blackBackground);
        paddingToolBarLayout = (FrameLayout) view.findViewById(R.id.paddingToolBarLayout);
        mNoContentLayout = (RelativeLayout) view.findViewById(R.id.no_contentLayout);

        // The listener is created here but registered only in checkPlayerStatus, and closePlayer
        // removes it again.
        mMultiZoneManager = MultiZoneManager.getInstance();
        mMultizoneMenuListener = new MultizoneDeviceMenuListener() {
            @Override
            public void onMenuExpand() {
                // While the output menu is open, auto-hide is blocked and the photo child's fade
                // timer is cancelled. There is no equivalent call for video.
                blockAutoHide = true;
                DebugLog.log(TAG + "onMenuExpand :");
                if (currentMediaType == QphotoMediaType.PHOTO) {
                    mPhotoPlayerFragment.removeAutoFadeEvent();
                }
            }

            @Override
            public void onMenuClose() {
                DebugLog.log(TAG + "onMenuClose :");
                // On close, auto-hide restarts only if the option menu is not also open: the photo
                // fade timer is reset, or the video overlay is shown.
                blockAutoHide = false;
                if (!optionMenuBlockAutoHideUI) {
                    if (currentMediaType == QphotoMediaType.PHOTO) {
                        mPhotoPlayerFragment.resetAutoFadeEvent();
                    } else {
                        mVideoPlayerFragment.showOverlay();
                    }
                }
            }
        };

    }

    private void initMiniPlayerUIComponet(View view) {
        playerMenuBarLayout = (View) view.findViewById(R.id.mini_player_menubar);
        controlPanelLayout = view.findViewById(R.id.mini_panel_overlay);
        // Consumes every touch on the mini control panel overlay so it does not reach the views
        // beneath.
        controlPanelLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (mMediaPlayerManager != null) {
                }
                return true;
            }
        });
        playContentLayout = view.findViewById(R.id.playContentLayout);
        // Read once from the layout at creation. minimize uses this value for both the width and
        // the height of the play content.
        mMiniPlayerSize = playContentLayout.getLayoutParams().height;

        mMiniPlayerBusyCursor = (RelativeLayout) view.findViewById(R.id.MinplayerProgLayout);
        mDeviceNameTextView = (TextView) view.findViewById(R.id.textView_remoteDeviceName);
        // Starts empty; setMultiZoneDeviceName fills it in full screen.
        mDeviceNameTextView.setText("");
        mTextTitle = (TextView) view.findViewById(R.id.miniplayerTitle);
        mButtonPlay = (ImageButton) view.findViewById(R.id.mini_player_play);
        mButtonPrev = (ImageButton) view.findViewById(R.id.mini_player_previous);
        mButtonNext = (ImageButton) view.findViewById(R.id.mini_player_next);
        mButtonClose = (ImageButton) view.findViewById(R.id.mini_player_close);
        mBlockLayout = (FrameLayout) view.findViewById(R.id.blockLayout);
        // The block layout is raised above the mini player so its click reaches mBlockListener.
        mBlockLayout.setOnClickListener(mBlockListener);
        mBlockLayout.bringToFront();
        noContentMiniPlayerLayout = (FrameLayout) view.findViewById(R.id.noContentMiniPlayerLayout);
        // The mini no-content layout stays hidden until showNoContentLayout is called without a
        // list.
        noContentMiniPlayerLayout.setVisibility(View.GONE);
        mButtonPlay.setOnClickListener(mPlayListener);

        mButtonPrev.setOnClickListener(mPlayPreviousListener);
        mButtonNext.setOnClickListener(mPlayNextListener);
        mButtonClose.setOnClickListener(mCloseListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMediaPlayerManager != null) {
            // Resume and pause are passed to the manager after the base class has handled them.
            mMediaPlayerManager.onFragmentResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.onFragmentPause();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Checks the orientation of the screen

        orientationChanged(newConfig.orientation);
        super.onConfigurationChanged(newConfig);

    }

    private void orientationChanged(int orientation) {
        DebugLog.log("[Qphoto]---orientationChanged()");

        // The height and gallery change only when both children exist, since updatePlayListHeight
        // reads a child's control bar height.
        if (mPhotoPlayerFragment != null && mVideoPlayerFragment != null) {
            updatePlayListHeight();
            updateGalleryVisibility(orientation);
        }

        // Both moved control panels get their right and bottom margins recomputed for the
        // navigation bar in the new orientation.
        if (mVideoControlPanel != null && mPhotoControlPanel != null) {
            Log.i(TAG, "hk0111 - orientationChanged - changeMarginRightBottomForNavigationBar :" + orientation);
            QCL_ScreenUtil.changeMarginRightBottomForNavigationBar(getActivity(), (ViewGroup) mVideoControlPanel);
            mVideoControlPanel.requestLayout();
            QCL_ScreenUtil.changeMarginRightBottomForNavigationBar(getActivity(), (ViewGroup) mPhotoControlPanel);
            mPhotoControlPanel.requestLayout();
        }

    }

    private void updateGalleryVisibility(int orientation) {
        if (mMediaPlayerManager != null) {
        }
        // An empty list hides the gallery. Portrait uses the horizontal strip; landscape or any
        // other value uses the vertical grid.
        if (isPlayerNoContent) {
            mGalleryController.setGalleryDisplayType(GalleryDisplayTpye.NONE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mGalleryController.setGalleryDisplayType(GalleryDisplayTpye.HORIZONTAL);
        } else {
            mGalleryController.setGalleryDisplayType(GalleryDisplayTpye.VERTICAL);
        }
        // The selection is applied again, and the gallery is shown whatever isShowUI says.
        mGalleryController.setSelection(selectedIndex);

        mGalleryController.requestLayout();
        mGalleryController.showGallery(true);
    }


    public boolean isPlayerFragmentRemoved() {
        return isRemoved;
    }

    public void closePlayer() {
        // The manager learns of NO_PLAYER before the children are removed.
        mDisplayMode = PlayerDisplayMode.NO_PLAYER;

        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.onPlayerDisplayModeChanged(mDisplayMode);
        }
        // close attach video and photo player fragment
        if (mMultiZoneManager != null) {
            // Detached so multizone menu events no longer reach fragments that are about to go
            // away.
            mMultiZoneManager.setDeviceOutputMenuStatusListener(null);
        }
        doPlayerFragmentAttachAndRemove(false);


    }

    @Override
    public void updateSession(QCL_Session new_session) {
        // The URL generator receives the new session too, so later photo URLs use it.
        this.session = new_session;
        if (PhotoUrl != null) {
            PhotoUrl.updateSession(session);
        }
    }

    public void updateServer(QCL_Server server) {
        this.SelServer = server;
    }

    @Override
    public void onGalleryItemSelected(int selectID) {
        // Selecting a thumbnail only moves the manager; the index change comes back through
        // updateIndex.
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.jump(selectID);
        }
    }

    @Override
    public void onGalleryScrollStateChange(int scrollState) {
        if (mPhotoPlayerFragment != null && mVideoPlayerFragment != null) {
            // Only scroll state 2 reacts, keeping the overlay on screen: the photo fade timer is
            // restarted, or the video overlay is shown.
            switch (scrollState) {
                case 2:
                    if (currentMediaType == QphotoMediaType.PHOTO) {
                        mPhotoPlayerFragment.resetAutoFadeEvent();
                    } else {
                        mVideoPlayerFragment.showOverlay();
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * The id-based variant is ignored; only the MenuItem variant acts.
     */
    @Override
    public void OnDetailMenuItemClick(int MenuID, QCL_MediaEntry currentItem) {

    }

    @Override
    public void OnDetailMenuItemClick(MenuItem menuItem, QCL_MediaEntry currentItem) {
        // Acts only if the detail page's entry is the same object as the current one (a reference
        // comparison). After handling, it closes the right drawer when the host has one.
        if (playList.get(selectedIndex) == currentItem) {
            doOptionsItemSelected(menuItem);
            if (getActivity() instanceof QBU_DrawerWithRight) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((QBU_DrawerWithRight) getActivity()).openRightDrawer(false);
                    }
                });

            }
        }
    }

    public void notifyInfoPageClosed() {
        if (playList != null) {
            // Needs a non-empty list and an index below its size. The title of the current entry
            // is then read again into the mini bar and the active child panel.
            if (playList.size() > 0 && selectedIndex < playList.size()) {
                if (playList.get(selectedIndex) != null) {
                    String title = playList.get(selectedIndex).getPictureTitle();
                    mTextTitle.setText(title);
                    updatePlayListTitle(title);
                }
            }
        }
    }

    private void updatePlayListTitle(String title) {
        // Needs both children. Media types other than photo and video leave the titles as they
        // are.
        if (mPhotoPlayerFragment != null && mVideoPlayerFragment != null) {
            switch (currentMediaType) {
                case PHOTO:
                    mPhotoPlayerFragment.setPanelPlayContentTittle(title);
                    break;
                case VIDEO:
                    mVideoPlayerFragment.updatePlayerTitle(title);
                    break;
            }
        }
    }

    public void switchVisibleFragment(QphotoMediaType show) {
        currentMediaType = show;
        // The gallery follows the stored overlay visibility. Both children must exist, because
        // each branch changes both of them.
        mGalleryController.showGallery(isShowUI);

        switch (currentMediaType) {
            case PHOTO:
                // In photo mode the video panel is hidden and the photo panel follows isShowUI.
                photoContainer.setVisibility(View.VISIBLE);
                videoContainer.setVisibility(View.GONE);
                mVideoPlayerFragment.showPanel(false);
                mPhotoPlayerFragment.showPanel(isShowUI);
                mPhotoPlayerFragment.notifyPlayerFragmentVisisbility(true);
                break;
            case VIDEO:
                photoContainer.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
                mVideoPlayerFragment.showPanel(isShowUI);
                // In video mode the photo panel is forced hidden, and the photo child is told it
                // is not visible.
                mPhotoPlayerFragment.showPanelForce(false);
                mPhotoPlayerFragment.notifyPlayerFragmentVisisbility(false);
                break;
            default:
                break;
        }
    }

    private void updateOptionMenuItemClickable(boolean clickable) {
        // The flag is the inverse of "clickable", so equal values mean a change is needed. For
        // example, flag false and clickable false sets the flag to true and rebuilds the
        // full-screen menu. Repeated calls with the same value do nothing.
        if (disableOptionMenuEctClickable == clickable) {
            disableOptionMenuEctClickable = !clickable;
            if (currentDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                this.getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    private void disableOptionMenuItems(Menu mMenu) {
        if (mMenu != null) {
            MenuItem tItem;
            for (int x = 0; x < mMenu.size(); x++) {
                tItem = mMenu.getItem(x);
                // Output device and switch mode stay enabled; every other item is disabled.
                if (tItem.getItemId() == R.id.action_select_output_device || tItem.getItemId() == R.id.switch_mode) {

                } else {
                    tItem.setEnabled(false);
                }
            }
        }
    }

    private void updateMiniPlayerPausePlay(PlaybackStatus playbackStatus) {
        DebugLog.log(TAG + " updateMiniPlayerPausePlay hk0824:" + playbackStatus);
        // Without content the button shows play and is disabled, whatever the status.
        if (isPlayerNoContent) {
            setPlayPauseBtnStatus(false);
            mButtonPlay.setEnabled(false);
        } else {
            switch (playbackStatus) {
                case NONE:
                    setPlayPauseBtnStatus(false);
                    mButtonPlay.setEnabled(false);
                    break;
                case IDLE:
                case STOP:
                // Stopped-like states enable play, show the play icon and re-enable the option
                // menu.
                case PAUSE:
                    mButtonPlay.setEnabled(true);
                    setPlayPauseBtnStatus(false);
                    if (!isPlayerNoContent) {
                        updateOptionMenuItemClickable(true);
                    }
                    break;
                case PLAY:
                    mButtonPlay.setEnabled(true);
                    setPlayPauseBtnStatus(true);
                    // While playing, the button shows pause and the option menu items are
                    // disabled.
                    updateOptionMenuItemClickable(false);
                    break;
                default:
                    break;
            }
        }
    }

    private void updatePlayerFragmentPausePlay(PlaybackStatus playbackStatus, boolean updateMiniPlayerOnly) {
        // Only IDLE, STOP, PAUSE and PLAY are acted on. The child for the current media type gets
        // the state unless only the mini bar should change; the mini bar is always updated.
        switch (playbackStatus) {
            case IDLE:
            case STOP:
            case PAUSE:
            case PLAY:
                if (!updateMiniPlayerOnly) {
                    if (currentMediaType == QphotoMediaType.PHOTO) {
                        if (mPhotoPlayerFragment != null) {
                            mPhotoPlayerFragment.setPlayerState(playbackStatus);
                        }
                    } else {
                        if (mVideoPlayerFragment != null) {
                            // The video child needs its own state type, converted by
                            // MediaPlayerTypeHelper.
                            mVideoPlayerFragment.setPlayerState(MediaPlayerTypeHelper.getPlayBackState(playbackStatus));
                        }
                    }
                }
                updateMiniPlayerPausePlay(playbackStatus);
                break;
            default:
                break;
        }
    }

    private void setPlayPauseBtnStatus(boolean isPlaying) {
        if (isPlaying) {
            mButtonPlay.setBackgroundResource(R.drawable.btn_pause);
        } else {
            mButtonPlay.setBackgroundResource(R.drawable.btn_ic_play);
        }
    }

    private void setPreviousBtnStatus(boolean isEnable) {
        if (isEnable) {
            mButtonPrev.setEnabled(true);
        } else {
            mButtonPrev.setEnabled(false);
        }
    }

    private void setNextBtnStatus(boolean isEnable) {
        if (isEnable) {
            mButtonNext.setEnabled(true);
        } else {
            mButtonNext.setEnabled(false);
        }
    }

    public void minimize() {
        // The mode is reported first. The play content is then shrunk to a square of
        // mMiniPlayerSize, and the control panel and block layout are shown.
        mDisplayMode = PlayerDisplayMode.MINIPLAYER;
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.onPlayerDisplayModeChanged(mDisplayMode);
        }

        LayoutParams vparams = playContentLayout.getLayoutParams();

        vparams.width = mMiniPlayerSize;
        vparams.height = mMiniPlayerSize;
        updatePlayListHeight();
        DebugLog.log("expand false vparams.width:" + vparams.width);
        DebugLog.log("expand false vparams.height:" + vparams.height);

        playContentLayout.setLayoutParams(vparams);
        playContentLayout.requestLayout();
        controlPanelLayout.setVisibility(View.VISIBLE);
        if (mDeviceNameTextView != null) {
            mDeviceNameTextView.setVisibility(View.GONE);
        }
        mBlockLayout.setVisibility(View.VISIBLE);
        if (mPhotoPlayerFragment != null) {
            // The photo child is told it was minimized before the no-content state is applied.
            mPhotoPlayerFragment.notifyPlayerFragmentMinimize();
        }
        showNoContentLayout(isPlayerNoContent);

        // The overlay is hidden, including the control panel, because the second argument is
        // false.
        isShowUI = false;
        showOverlayUIComponent(isShowUI, false);
    }

    public void expand() {
        // The mode is reported first, then the mini-player layers are hidden and the play content
        // fills its parent.
        mDisplayMode = PlayerDisplayMode.FULLSCREEN;
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.onPlayerDisplayModeChanged(mDisplayMode);
        }

        LayoutParams vparams = playContentLayout.getLayoutParams();
        controlPanelLayout.setVisibility(View.GONE);
        mBlockLayout.setVisibility(View.GONE);
        noContentMiniPlayerLayout.setVisibility(View.GONE);
        vparams.width = LayoutParams.MATCH_PARENT;
        vparams.height = LayoutParams.MATCH_PARENT;
        playContentLayout.setLayoutParams(vparams);
        playContentLayout.requestLayout();

        // If checkPlayerStatus is still waiting, its UI runnable enters dimmed mode instead.
        if (fragmentCheckEnd) {
            enterSystemDimmBarModeAfterFragmentCreated();
        }
        updatePlayListHeight();
        // With content, the action bar title shows the one-based position; without content,
        // showNoContentLayout sets it.
        if (isPlayerNoContent) {
            showNoContentLayout(isPlayerNoContent);
        } else {
            if (getActivity() != null) {
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + (selectedIndex + 1) + "/" + totalItemCount + "</font>"));
                }
            }
        }
        // getResources needs an attached fragment, so the orientation layout is applied only while
        // added.
        if (isAdded()) {
            orientationChanged(getResources().getConfiguration().orientation);
        }
        if (mPhotoPlayerFragment != null) {
            mPhotoPlayerFragment.notifyPlayerFragmentExpand();
        }
        // A stored remote device name is shown again now that the mode is full screen.
        if (remotedeviceName != null && !remotedeviceName.isEmpty()) setMultiZoneDeviceName(remotedeviceName);

        // The overlay starts visible when output mode is not 0 or the list is empty, and hidden
        // otherwise.
        if (mMediaPlayerManager.getCurrentOutputMode() != 0 || isPlayerNoContent) {
            isShowUI = true;
        } else {
            isShowUI = false;
        }

        // If the activity is already in dimmed mode, visibility is applied now. Otherwise it is
        // deferred through postUpdateUIStatusAfterEnteredDimmnode.
        if (getActivity() instanceof QBU_Toolbar) {
            if (((QBU_Toolbar) getActivity()).isSystemBarDimmedModeEnabled()) {
                showOverlayUIComponent(isShowUI, false);
                postUpdateUIStatusAfterEnteredDimmnode = false;
            } else {
                postUpdateUIStatusAfterEnteredDimmnode = true;
            }
        }
    }

    public PlayerDisplayMode currentDisplayMode() {
        return mDisplayMode;
    }

    /**
     * Uses the longer screen side divided by 7, so the size is the same in either orientation. For
     * example, 1080x1920 gives 1920 / 7 = 274.
     */
    private int calcGridViewColumnWidth() {

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;
        if (vHeight < vWidth) {
            vHeight = vWidth;
        }
        int gridSize = vHeight / 7;
        return gridSize;
    }

    private void showOverlayUIComponent(boolean isShow, boolean withoutControllPanel) {
        // Nothing changes while the option menu is open, so the overlay stays as it is until the
        // menu closes.
        if (!optionMenuBlockAutoHideUI) {
            if (mDisplayMode == PlayerDisplayMode.FULLSCREEN) {
                if (isShow) {
                    // Dimmed mode is left only if the action bar is currently hidden, so an
                    // already visible bar is not toggled again.
                    if (!((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
                        ((QBU_Toolbar) getActivity()).fullscreenOnSystemBarDimmedMode(false);
                    }
                } else {
                    ((QBU_Toolbar) getActivity()).fullscreenOnSystemBarDimmedMode(true);
                }

            }

            // With the true argument the control panel is skipped here; the block below may still
            // show the video panel.
            if (withoutControllPanel) {
            } else {
                if (currentMediaType == QphotoMediaType.VIDEO) {
                    mVideoPlayerFragment.showPanel(isShow);
                } else {
                    mPhotoPlayerFragment.showPanel(isShow);
                }
            }
            // Showing with output mode 0 and video on screen still shows the video panel, even
            // when the control panel was skipped.
            if (withoutControllPanel && isShow) {
                if (currentMediaType == QphotoMediaType.VIDEO && mMediaPlayerManager != null && mMediaPlayerManager.getCurrentOutputMode() == 0) {
                    mVideoPlayerFragment.showPanel(true);
                }
            }

            // The gallery follows the requested visibility only when there is content; an empty
            // list keeps it hidden.
            if (!isPlayerNoContent) {
                mGalleryController.showGallery(isShow);
            } else {
                mGalleryController.showGallery(false);

            }
        }
    }

    public void updateActionbarIcon() {
        DebugLog.log("[Qphoto]---updateActionbarIcon()");
        // Rebuilding the menu runs onPrepareOptionsMenu again, which sets icons and visibility.
        mActivity.supportInvalidateOptionsMenu();
    }


    private void setMultiZoneDeviceName(String deviceName) {
        // The name is stored even when not shown, so expand and showNoContentLayout can show it
        // later. It is visible only when non-empty and in full screen.
        remotedeviceName = deviceName;
        if (paddingToolBarLayout != null) {
            paddingToolBarLayout.bringToFront();
        }
        if (remotedeviceName != null && !remotedeviceName.isEmpty() && currentDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
            mDeviceNameTextView.bringToFront();
            mDeviceNameTextView.setText(mActivity.getString(R.string.remote_device_name, deviceName));
            mDeviceNameTextView.setVisibility(View.VISIBLE);

        } else {
            mDeviceNameTextView.setText("");
            mDeviceNameTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Converts a duration string in seconds to milliseconds. Null or empty gives 0, and "12" gives
     * 12000. Text that is not a number makes Long.valueOf throw NumberFormatException.
     */
    public static long TransferStringDuration(String mStringTypeDuration) {
        String tmpDuration = "0";
        if (mStringTypeDuration != null) {
            if (!mStringTypeDuration.equals("")) {
                tmpDuration = mStringTypeDuration;
            }
        }
        return Long.valueOf(tmpDuration) * 1000;
    }

    private void updatePlayListHeight() {
        int ctrlHeight;
        // The control bar height comes from the child for the current media type, so that child
        // must exist.
        if (currentMediaType == QphotoMediaType.VIDEO) {
            ctrlHeight = mVideoPlayerFragment.getControllBarHeight();
        } else {
            ctrlHeight = mPhotoPlayerFragment.getControllBarHeight();
        }
        int ActionBarHeight = QCL_ScreenUtil.getActionBarHeight(getActivity()) + QCL_ScreenUtil.getStatusBarHeight(getActivity());
        DebugLog.log("[Qphoto]---showPlayListVideos() ctrl height:" + ctrlHeight);
        if (paddingToolBarLayout != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) paddingToolBarLayout.getLayoutParams();
            // The height is the screen height minus action bar, status bar and control bar. For
            // example, 1920 - (112 + 48) - 150 = 1610.
            int currentHeight = getScreenHeight() - ActionBarHeight - ctrlHeight;
            if (params.height != currentHeight) {
                params.height = currentHeight;
            }
            if (currentDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                // In full screen the layout starts below the action bar and status bar, but only
                // on API levels above ICE_CREAM_SANDWICH_MR1.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    params.topMargin = ActionBarHeight;
                }
            } else {
                // In the mini player the top margin is reset to 0 and the height to -2, replacing
                // the value computed above.
                params.topMargin = 0;
                params.height = -2;
            }
            paddingToolBarLayout.setLayoutParams(params);
            paddingToolBarLayout.requestLayout();
        }
    }

    protected int getScreenHeight() {
        // Returns 0 when mActivity is not set.
        int vHeight = 0;
        if (mActivity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            vHeight = dm.heightPixels;
            DebugLog.log("[Qphoto]---BaseFragment vHeight:" + vHeight);
        }
        return vHeight;
    }

    private void bringDisplayFragmentPanelFront() {
        // Each child's panel is taken out of its parent and added to the root view with its own
        // layout params, hidden. That puts it above the galleries. The panels must already exist,
        // which checkPlayerStatus waits for.
        if (!pannelBringToFront) {
            pannelBringToFront = true;
            if (mVideoPlayerFragment != null) {
                mVideoControlPanel = mVideoPlayerFragment.getPanelView();
                ((ViewGroup) mVideoControlPanel.getParent()).removeView(mVideoControlPanel);
                ((ViewGroup) mRootView).addView(mVideoControlPanel, mVideoControlPanel.getLayoutParams());
                mVideoControlPanel.setVisibility(View.GONE);
            }
            if (mPhotoPlayerFragment != null) {
                mPhotoControlPanel = mPhotoPlayerFragment.getPanelView();
                ((ViewGroup) mPhotoControlPanel.getParent()).removeView(mPhotoControlPanel);
                ((ViewGroup) mRootView).addView(mPhotoControlPanel, mPhotoControlPanel.getLayoutParams());
                mPhotoControlPanel.setVisibility(View.GONE);
            }
            // The padding layout is then raised above the moved panels.
            paddingToolBarLayout.bringToFront();
        }
    }

    private void enterSystemDimmBarModeAfterFragmentCreated() {
        // Slide-menu hosts get the two-argument variant; other toolbar hosts get the
        // single-argument one.
        if (getActivity() instanceof QBU_MainFrameWithSlideMenu) {
            ((QBU_MainFrameWithSlideMenu) getActivity()).enableSystemBarDimmedMode(true, true);
        } else if (getActivity() instanceof QBU_Toolbar) {
            ((QBU_Toolbar) getActivity()).enableSystemBarDimmedMode(true);
        }

        // Applies the overlay visibility that expand deferred because dimmed mode was not yet on.
        if (postUpdateUIStatusAfterEnteredDimmnode) {
            showOverlayUIComponent(isShowUI, false);
            postUpdateUIStatusAfterEnteredDimmnode = false;
        }

        // Margins are recomputed for the navigation bar once dimmed mode has changed the system
        // bars.
        if (mVideoControlPanel != null && mPhotoControlPanel != null) {
            QCL_ScreenUtil.changeMarginRightBottomForNavigationBar(getActivity(), (ViewGroup) mVideoControlPanel);
            mVideoControlPanel.requestLayout();
            QCL_ScreenUtil.changeMarginRightBottomForNavigationBar(getActivity(), (ViewGroup) mPhotoControlPanel);
            mPhotoControlPanel.requestLayout();
        }
    }

    public int getMninplayerMenuHeight() {
        return mMiniPlayerSize;
    }


    public void updatePanelPrevNextStatus(int index, int totalItem) {
        // MediaPlaybackUtils turns index and total into a status, which is applied the same way to
        // the video child, the photo child and the mini bar. AT_END leaves next enabled as well.
        // Nothing changes unless both children exist.
        if (mPhotoPlayerFragment != null && mVideoPlayerFragment != null) {
            switch (MediaPlaybackUtils.getCurrentPrevNextStatus(index, totalItem)) {
                case NO_ITEM:
                    mVideoPlayerFragment.setPreviousBtnStatus(false);
                    mPhotoPlayerFragment.setPreviousBtnStatus(false);
                    setPreviousBtnStatus(false);
                    mVideoPlayerFragment.setNextBtnStatus(false);
                    mPhotoPlayerFragment.setNextBtnStatus(false);
                    setNextBtnStatus(false);
                    break;
                case AT_BEGIN:
                    mVideoPlayerFragment.setPreviousBtnStatus(false);
                    mPhotoPlayerFragment.setPreviousBtnStatus(false);
                    setPreviousBtnStatus(false);
                    mVideoPlayerFragment.setNextBtnStatus(true);
                    mPhotoPlayerFragment.setNextBtnStatus(true);
                    setNextBtnStatus(true);
                    break;
                case AT_END:
                    mVideoPlayerFragment.setPreviousBtnStatus(true);
                    mPhotoPlayerFragment.setPreviousBtnStatus(true);
                    setPreviousBtnStatus(true);
                    mVideoPlayerFragment.setNextBtnStatus(true);
                    mPhotoPlayerFragment.setNextBtnStatus(true);
                    setNextBtnStatus(true);
                    break;
                case SINGLEITEM:
                    mVideoPlayerFragment.setPreviousBtnStatus(false);
                    mPhotoPlayerFragment.setPreviousBtnStatus(false);
                    setPreviousBtnStatus(false);
                    mVideoPlayerFragment.setNextBtnStatus(false);
                    mPhotoPlayerFragment.setNextBtnStatus(false);
                    setNextBtnStatus(false);
                    break;
                case NORMAL:
                    mVideoPlayerFragment.setPreviousBtnStatus(true);
                    mPhotoPlayerFragment.setPreviousBtnStatus(true);
                    setPreviousBtnStatus(true);
                    mVideoPlayerFragment.setNextBtnStatus(true);
                    mPhotoPlayerFragment.setNextBtnStatus(true);
                    setNextBtnStatus(true);
                    break;
            }
        }
    }

    private void showLoadingProgress(boolean isShow) {
        // Showing uses the dialog in full screen and the busy cursor in the mini player; NO_PLAYER
        // shows neither. Hiding closes both.
        if (isShow) {//load
            if (mDisplayMode == PlayerDisplayMode.FULLSCREEN) {
                mFullScreenLoadingDialogHnadler.sendEmptyMessage(1);
            } else if (mDisplayMode == PlayerDisplayMode.MINIPLAYER) {
                handlerMiniPlayerLoadingProgress.sendEmptyMessage(1);
            }
        } else { //close
            mFullScreenLoadingDialogHnadler.sendEmptyMessage(2);
            // In full screen with the overlay hidden, dimmed mode is set again 200 ms later
            // through a new main-thread handler.
            if (!isShowUI && mDisplayMode == PlayerDisplayMode.FULLSCREEN) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((QBU_Toolbar) getActivity()).fullscreenOnSystemBarDimmedMode(true);
                    }
                }, 200);
            }

            handlerMiniPlayerLoadingProgress.sendEmptyMessage(2);
        }
    }

    public QphotoPlayerFragmentUIControl getUIController() {
        return mUIController;
    }

    /**
     * Selects the gallery item, sets the mini title and publishes media session metadata for the
     * entry. The index must be inside playList, or the metadata lookup throws.
     */
    public void updateUIComponentWithIndex(int index) {

        if (mGalleryController != null) {
            mGalleryController.setSelection(index);
            mGalleryController.requestLayout();
        }
        if (playList != null) {
            if (playList.size() > 0 && playList.get(index) != null) {
                mTextTitle.setText(playList.get(index).getPictureTitle());
            }
        }
        QCL_MediaEntry tEntry = playList.get(index);
        QNAPMediaSessionHelper.showMetaData(QNAPMediaSessionHelper.makeMetaData(tEntry.getId(), "Qphto", "Qnap", tEntry.getFileName(), (long) 100, 1, 1));
    }

    public void onOptionMenuStatusChanged(boolean isOptionMenuOpen) {
        DebugLog.log(TAG + "onOptionMenuStatusChanged :" + isOptionMenuOpen);
        // Acts only on a real change of the open state and only when both children exist.
        if (mPhotoPlayerFragment != null && mVideoPlayerFragment != null && optionMenuBlockAutoHideUI != isOptionMenuOpen) {
            optionMenuBlockAutoHideUI = isOptionMenuOpen;
            // Keeping the panels shown is skipped while the multizone menu already blocks
            // auto-hide.
            if (!blockAutoHide) {
                mVideoPlayerFragment.keepControlPanelDisplay(isOptionMenuOpen);
                mPhotoPlayerFragment.keepControlPanelDisplay(isOptionMenuOpen);
            }
            // On close the auto-hide cycle restarts for the current media type.
            if (!optionMenuBlockAutoHideUI) {
                if (currentMediaType == QphotoMediaType.PHOTO) {
                    mPhotoPlayerFragment.resetAutoFadeEvent();
                } else {
                    mVideoPlayerFragment.showOverlay();
                }
            }
        }
    }

    private void showNoContentLayout(boolean isNoContent) {
        // Needs attached children. Without content, it clears both children, disables all
        // navigation and the menu, and shows either the full-screen or the mini no-content layout.
        // With content, it only re-enables the menu and hides both no-content layouts.
        if (mPhotoPlayerFragment != null && !isRemoved) {
            if (isNoContent) {
                mTextTitle.setText("N/A");
                mPhotoPlayerFragment.setDisplayContent(null, 0);
                mVideoPlayerFragment.clearPlaylistData();
                updatePanelPrevNextStatus(0, 0);
                updateMiniPlayerPausePlay(PlaybackStatus.NONE);
                setOverlayComponentPlayContent();
                disableOptionMenuEctClickable = true;
                if (currentDisplayMode() == PlayerDisplayMode.FULLSCREEN) {
                    // The title becomes "(0/0)", and the photo child is made visible to hold the
                    // no-content layout.
                    mActivity.getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'> (0/0)" + "</font>"));
                    switchVisibleFragment(QphotoMediaType.PHOTO);
                    if (mNoContentLayout != null) {
                        mNoContentLayout.bringToFront();
                    }
                    mNoContentLayout.setVisibility(View.VISIBLE);

                    // The photo control panel is raised above the no-content layout so its
                    // controls stay reachable.
                    mPhotoControlPanel.bringToFront();
                    updatePlayListHeight();
                    noContentMiniPlayerLayout.setVisibility(View.GONE);
                    showOverlayUIComponent(true, false);
                    if (remotedeviceName != null && !remotedeviceName.isEmpty())
                        setMultiZoneDeviceName(remotedeviceName);
                    updateActionbarIcon();
                } else {
                    // In the mini player the overlay and both moved panels are hidden, and the
                    // mini no-content layout is shown instead.
                    noContentMiniPlayerLayout.setVisibility(View.VISIBLE);
                    mNoContentLayout.setVisibility(View.GONE);
                    showOverlayUIComponent(false, false);
                    mPhotoControlPanel.setVisibility(View.GONE);
                    mVideoControlPanel.setVisibility(View.GONE);
                }
            } else {
                disableOptionMenuEctClickable = false;
                mNoContentLayout.setVisibility(View.GONE);
                noContentMiniPlayerLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setIsCalledFromOtherApp(boolean isCalledFromOtherApp) {
        this.isCalledFromOtherApp = isCalledFromOtherApp;
        // When launched from another app, an active cast connection is dropped and the menu is
        // rebuilt without player items.
        if (this.isCalledFromOtherApp && mCastManager != null && (mCastManager.isConnecting() || mCastManager.isConnecting())) {
            mCastManager.disconnect();
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    public void reloadBGMList() {
        if (mPhotoPlayerFragment != null) {
            mPhotoPlayerFragment.reloadBGM();
        }
    }

    /**
     * Multi-select mode for removing entries from the play list. The manager is told when it
     * starts and ends, and mActionDestroyCount is increased on each creation.
     */
    class ActionBarCallBack implements android.support.v7.view.ActionMode.Callback {

        public int mActionDestroyCount = 0;

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            mActionDestroyCount++;
            mode.getMenuInflater().inflate(R.menu.multi_select_mode_player_list_mode, menu);
            if (mMediaPlayerManager != null) {
                mMediaPlayerManager.onFragmentActionModeStart();
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            boolean executeClickEvent = false;
            switch (item.getItemId()) {
                case R.id.delete_menu:
                    // Collects the indices of entries flagged as selected, in ascending order, and
                    // passes them to the manager in one call before finishing the mode.
                    ArrayList<Integer> deleteList = new ArrayList<>();
                    for (int x = 0; x < playList.size(); x++) {
                        if (playList.get(x).isSelect()) {
                            deleteList.add(x);
                        }
                    }
                    mMediaPlayerManager.deleteCurrentPlaylistItems(deleteList);
                    mActionMode.finish();
                    executeClickEvent = true;
                    break;
                default:
                    break;
            }
            return executeClickEvent;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Cleared so the next long click can start a new mode.
            mActionMode = null;
            if (mMediaPlayerManager != null) {
                mMediaPlayerManager.onFragmentActionModeEnd();
            }
        }

    }

    class ContentOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Starts the multi-select mode only when none is active and output mode is 0 or 1. The
            // main page gets a reference so it can end the mode. Returning false leaves the long
            // click unconsumed.
            if (mActionMode == null && (mMediaPlayerManager.getCurrentOutputMode() == 0 || mMediaPlayerManager.getCurrentOutputMode() == 1)) {

                mActionMode = mActivity.startSupportActionMode(mActionModeCallback);

                if (getActivity() instanceof QphotoMainPageActivity) {
                    ((QphotoMainPageActivity) getActivity()).setAttachedFragmentActionModeRef(mActionMode);
                }
            }
            return false;
        }

    }

    /**
     * Turns horizontal swipes on the video child into previous/next and blocks the volume gesture
     * in output mode 1.
     */
    public class MyPlayerPanel extends DefaultPlayListPlayerPanel {
        private static final long serialVersionUID = 6256728485605563271L;

        @Override
        public void doSeekTouch(float coef, float gesturesize, boolean seek) {

            // Ignored when coef is above 0.5, when the gesture is under 1 in size, or when output
            // mode is 1. Otherwise, with seek true, a gesture of 30 goes to previous and -30 goes
            // to next.
            if (coef > 0.5 || Math.abs(gesturesize) < 1 || mMediaPlayerManager.getCurrentOutputMode() == 1) {
            } else {
                if (seek) {
                    DebugLog.log("=======>doSeekTouch:" + "gesturesize " + gesturesize + "," + "seek : " + seek);
                    if (gesturesize > 0) {
                        previous();
                    } else {
                        next();
                    }
                }
            }
        }

        @Override
        public void doVolumeTouch(float y_changed) {
            DebugLog.log("[Qphoto]---doVolumeTouch");
            // Output mode 1 skips the base volume handling.
            if (mMediaPlayerManager.getCurrentOutputMode() != 1) {
                super.doVolumeTouch(y_changed);
            }
        }
    }

    /**
     * The photo child's panel; play, next and previous go to the same methods of this fragment,
     * while stop and BgmClick do nothing.
     */
    public class MyPhotoDisplayPanel extends PhotoPlayerContorlPanel {
        @Override
        public void play() {
            QphotoPlayerFragment.this.play();

        }

        @Override
        public void stop() {

        }


        @Override
        public void BgmClick() {
        }

        @Override
        public void next() {
            QphotoPlayerFragment.this.next();
        }

        @Override
        public void previous() {
            QphotoPlayerFragment.this.previous();
        }


    }


    @Override
    public void hideActionBar(boolean isHide) {
        DebugLog.log("[Qphoto]---hideActionBar isHide:" + isHide);
        // Passed on only with content, no open option or multizone menu, and full-screen mode.
        if (!isPlayerNoContent && !optionMenuBlockAutoHideUI && !blockAutoHide && mDisplayMode == PlayerDisplayMode.FULLSCREEN) {
            if (mMediaPlayerManager != null) {
                mMediaPlayerManager.hideActionBar(isHide);
            }
        }
    }


    /**
     * Player events from the video child are passed straight to the manager, which decides the
     * next state.
     */
    @Override
    public void onPlayerPlay() {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.onPlayerPlay();
        }
    }

    @Override
    public void onPlayerPause() {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.onPlayerPause();
        }
    }

    @Override
    public void onPlayerStop() {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.onPlayerStop();
        }
    }

    @Override
    public void onPlayerEnd() {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.onPlayerEnd();
        }
    }

    @Override
    public void encounterError() {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.encounterError();
        }
    }

    @Override
    public void handlePlayError() {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.handlePlayError();
        }
    }


    /**
     * Video-out events are not acted on.
     */
    @Override
    public void onVideoOut() {

    }

    @Override
    public void play() {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.play();
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.pause();
        }
    }

    /**
     * Forward and backward have no effect here; only seek moves the position.
     */
    @Override
    public void forward() {
    }

    @Override
    public void backward() {
    }

    @Override
    public void stop() {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.stop();
        }
    }


    @Override
    public void changeVolumn(int volumn) {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.changeVolume(volumn);
        }
    }

    @Override
    public void seek(long time) {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.seek(time);
        }

    }

    @Override
    public void onSelectQualityItem(int index, long time) {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.onSelectQualityItem(index, time);
        }
    }

    @Override
    public void next() {
        if (mMediaPlayerManager != null) {
            mMediaPlayerManager.next();
        }
    }

    @Override
    public void previous() {
        if (mMediaPlayerManager != null) {

            mMediaPlayerManager.previous();
        }
    }

    public Fragment getVideoFragment() {
        // Returns the child field as it is, which is null after closePlayer until the children are
        // created again.
        return mVideoPlayerFragment != null ? mVideoPlayerFragment : null;
    }

    public Fragment getPhotoFragment() {
        return mPhotoPlayerFragment != null ? mPhotoPlayerFragment : null;
    }

}
