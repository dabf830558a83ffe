/*
 * Keeps one shared playback manager that turns media lists from NAS streaming pages, local folders
 * or DMC sources into named MediaPlayList objects, and routes them to the controller for the
 * current output mode: native player, Chromecast or DMC device. Each content setter builds a list
 * and checks it against the output mode and cast support, sometimes through a dialog. It then
 * registers the list by name as the current one and hands it to the active controller. Server,
 * session, fragment and activity changes are pushed to all three controllers, so each holds
 * current values whichever one is active. Playback and lifecycle calls go to the active controller
 * only, and player callbacks are dropped while the fragment is paused.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.fragment.mediaplayer.component.MediaPlayerInterface;
import com.zendavel.qphoto.fragment.mediaplayer.controller.BaseMediaPlayerController;
import com.zendavel.qphoto.fragment.mediaplayer.controller.ChromecastController;
import com.zendavel.qphoto.fragment.mediaplayer.controller.DmcController;
import com.zendavel.qphoto.fragment.mediaplayer.controller.NativePlayerController;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayInfo;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayList;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayList.ListSource;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.NasStreamContentHandler;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlaybackUtils;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue.PlaybackStatus;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue.PlayerDisplayMode;
import com.zendavel.qphoto.mediaplayback.VideoPlaybackUtil;
import com.zendavel.qphoto.multizone.MultiZoneManager;
import com.zendavel.qphoto.photoplay.QphotoListPlayerActivity;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.zendavel.qphoto.wrapper.stationapi.QphotoSessionUpdateListener;
import com.lanmetro.base.ui.widget.dialog.QBU_DialogManager;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton that owns the three controllers and the registry of named playlists, and acts as the
 * MediaPlayerInterface the player fragment calls into. It also listens for session updates so the
 * controllers always get the current session.
 */
@Deprecated
public class MediaPlayerManager implements MediaPlayerInterface, QphotoSessionUpdateListener {
    private final static String TAG = "MediaPlayerManager - ";
    /**
     * Created by getInstance(Activity) and set back to null by deInitialize.
     */
    private static MediaPlayerManager sInstance = null;
    /**
     * Rebound by getInstance when it is called with another activity. Dialogs, intents, toasts and
     * cast-manager lookups all use it.
     */
    private Activity mActivity = null;
    private QCL_Server mServer = null;
    private QCL_Session mSession = null;
    /**
     * Holds one of the OUTPUTMODE_* codes. switchOutputModePostEvent uses it to choose
     * mController, and onFragmentDestroy resets it to streaming.
     */
    private int mOutputMode = OUTPUTMODE_STREAMING;
    /**
     * Streaming selects the native controller and Chromecast selects the cast controller. The
     * DLNA, AirPlay and NAS-Chromecast codes all select the DMC controller.
     */
    public final static int OUTPUTMODE_NONE = -1;
    public final static int OUTPUTMODE_STREAMING = 0;
    public final static int OUTPUTMODE_CHROMECAST = 1;
    public final static int OUTPUTMODE_DMC_DEVICE_DLNA = 2;
    public final static int OUTPUTMODE_DMC_DEVICE_AIRPLAY = 3;
    public final static int OUTPUTMODE_NAS_CHROMECAST = 4;
    private ChromeCastManager mCastManager = null;
    /**
     * The active controller, always one of the three below or null. Every playback and lifecycle
     * forward goes to this one alone.
     */
    private BaseMediaPlayerController mController = null;
    private NativePlayerController mNativePlayerController = null;
    private ChromecastController mChromeCastController = null;
    private DmcController mDmcController = null;
    /**
     * The streaming and local-file post steps build no list while this is null, so the fragment
     * must be attached before content is set.
     */
    private QphotoPlayerFragment mMiniPlayerFragment = null;
    /**
     * Maps playlist name to playlist. After each registPlayList it holds only the entry for
     * currentPlayListName.
     */
    private HashMap<String, MediaPlayList> listContentHolder = null;
    /**
     * The last list handed to the native player in streaming mode outside action-view mode.
     * Switching back to streaming with no current list re-registers it.
     */
    private MediaPlayList DevicesCachedList = null;
    public static final String QPHOTO_MYPHOE_PLAYLIST_NAME = "QPHOTO_MYPHONE_PLAYLIST";
    public static final String QPHOTO_LOCAL_PLAYLIST_NAME = "QPHOTO_LOCAL_PLAYLIST";
    public static final String QphotoSinglePlayListName_Activity = "QPHOTO_CURRENT_PLAYING_PLAYLIST_ON_ACTIVITY";
    public static final String NasStreamingDefualtListName = "QPHOTO_NAS_PAGE_PLAYLIST";
    public static final String localFolderDefualtListName = "QPHOTO_DOWNLOANDFOLDER_PLAYLIST";
    public static final String DATASOURCE_LOCAL_FOLDER = "LOCAL_FOLDER";
    public static final String DATASOURCE_PHOTOSTATION_MULTIZONE = "PHOTOSTATION_MULTIZONE";
    public static final String DATASOURCE_PHOTOSTATION_STREAM = "PHOTOSTATION_STREAM";
    public static final String DmcSyncFromNasListName = "QPHOTO_DMC_PLAYLIST_FROM_NAS";
    /**
     * An empty string means there is no current list. Otherwise it is the key of the current list
     * in listContentHolder.
     */
    private String currentPlayListName = "";
    /**
     * Reassigned each time a cast-connection poller is started.
     */
    private Thread mProcessThread = null;
    private boolean isActionViewMode = false;
    /**
     * Set by onFragmentPause and cleared by onFragmentResume. While it is true, player event
     * callbacks and cast handler messages are ignored.
     */
    private boolean playerFragmentInPauseState = false;
    private SecureRandom random = new SecureRandom();
    /**
     * Waiting-dialog handler for the current activity. The poller sends it show and dismiss
     * messages, and getInstance rebuilds it when the activity changes so the dialog belongs to the
     * live activity.
     */
    private Handler mProgressHandler = null;

    /**
     * Builds all three controllers for the given activity and sends cast events to
     * handlerChromeCastListnerCallback. If the cast manager already reports a connection, the cast
     * controller starts as active; otherwise the native controller does.
     */
    public MediaPlayerManager(Activity mCurrentActivity) {
        mActivity = mCurrentActivity;
        currentPlayListName = "";
        if (mController != null) {
            mController.deactivateController();
        }
        mCastManager = QphotoApplication.getCastManager(mActivity);

        if (mNativePlayerController == null) {
            mNativePlayerController = new NativePlayerController(mActivity);
        }
        if (mChromeCastController == null) {
            mChromeCastController = new ChromecastController(mActivity);
        }
        // handlerChromeCastListnerCallback is a field initializer, so it already exists when the
        // constructor body passes it here.
        mChromeCastController.setHandlerCallback(handlerChromeCastListnerCallback);
        mChromeCastController.initCastListener();
        if (mDmcController == null) {
            mDmcController = new DmcController(mActivity);
        }
        if (mCastManager.isConnected()) {
            mController = mChromeCastController;
        } else {
            mController = mNativePlayerController;
        }

        // Any key press while the connecting dialog is shown disconnects the cast device.
        // Returning false leaves the key to the dialog's normal handling.
        mProgressHandler = QBU_DialogManager.getWaitingDialogHandler(mActivity, mActivity.getResources().getString(R.string.connecting), false,new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                mCastManager.disconnect();
                return false;
            }
        });

        if (listContentHolder == null) {
            listContentHolder = new HashMap<String, MediaPlayList>();
        } else {
            if (currentPlayListName.equals("")) {
                listContentHolder.clear();
            }
        }
    }

    /**
     * Creates the singleton on the first call. A later call with a different activity rebinds that
     * activity into every controller and rebuilds the waiting-dialog handler; a call with the same
     * activity returns the instance unchanged. It is synchronized, so concurrent first calls
     * create only one instance.
     */
    public static synchronized MediaPlayerManager getInstance(Activity mCurrentActivity) {
        if (sInstance == null) {
            sInstance = new MediaPlayerManager(mCurrentActivity);
        } else if (sInstance.mActivity != mCurrentActivity) {
            sInstance.mActivity = mCurrentActivity;
            updateControllerActicity(mCurrentActivity);
            // The anonymous listener needs a final reference. Its key press disconnects through
            // this instance's cast manager.
            final MediaPlayerManager instance = sInstance;
            sInstance.mProgressHandler = QBU_DialogManager.getWaitingDialogHandler(mCurrentActivity, mCurrentActivity.getResources().getString(R.string.connecting), false, new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    instance.mCastManager.disconnect();
                    return false;
                }
            });
        }
        return sInstance;
    }

    /**
     * Releases everything and drops the singleton. The next getInstance(Activity) then builds a
     * fresh manager, and getInstance() returns null until that happens.
     */
    public static synchronized void deInitialize() {
        if (sInstance != null) {
            sInstance.releaseResource();
            sInstance = null;
        }
    }

    /**
     * Drops the activity, server, session, cast manager, fragment and all lists, and releases each
     * controller. Once mController is null, every forwarding method below does nothing.
     */
    public void releaseResource() {
        mActivity = null;
        mServer = null;
        mSession = null;
        mCastManager = null;
        if (mController != null) {
            mController.releaseResource();
        }
        mController = null;
        if (mNativePlayerController != null) {
            mNativePlayerController.releaseResource();
        }
        mNativePlayerController = null;
        if (mChromeCastController != null) {
            mChromeCastController.releaseResource();
        }
        mChromeCastController = null;
        if (mDmcController != null) {
            mDmcController.releaseResource();
        }
        mDmcController = null;
        mMiniPlayerFragment = null;
        listContentHolder = null;
        DevicesCachedList = null;
    }

    /**
     * Returns the existing instance, or null. It never creates one.
     */
    public static synchronized MediaPlayerManager getInstance() {
        return sInstance;
    }

    /**
     * Called only from getInstance, after sInstance is known to be non-null. It passes the new
     * activity to whichever controllers exist.
     */
    private static void updateControllerActicity(Activity updateActivity) {
        if (sInstance.mNativePlayerController != null) {
            sInstance.mNativePlayerController.upadteActivityContext(updateActivity);
        }
        if (sInstance.mChromeCastController != null) {
            sInstance.mChromeCastController.upadteActivityContext(updateActivity);
        }
        if (sInstance.mDmcController != null) {
            sInstance.mDmcController.upadteActivityContext(updateActivity);
        }
    }

    /**
     * The streaming setters build their content handler from mServer, so the server must be
     * attached before content is set. The fragment and all three controllers receive the same
     * server.
     */
    public void setCurrentAttachedServer(QCL_Server attachServer) {
        mServer = attachServer;
        if (mMiniPlayerFragment != null) {
            mMiniPlayerFragment.updateServer(mServer);
        }
        if (mNativePlayerController != null) {
            mNativePlayerController.updateServer(mServer);
        }
        if (mChromeCastController != null) {
            mChromeCastController.updateServer(mServer);
        }
        if (mDmcController != null) {
            mDmcController.updateServer(mServer);
        }
    }

    /**
     * setContentStreamingPost uses the stored session to resolve the current media info. All three
     * controllers receive it as well.
     */
    @Override
    public void updateSession(QCL_Session session) {
        mSession = session;
        if (mNativePlayerController != null) {
            mNativePlayerController.updateSession(mSession);
        }
        if (mChromeCastController != null) {
            mChromeCastController.updateSession(mSession);
        }
        if (mDmcController != null) {
            mDmcController.updateSession(mSession);
        }
    }

    /**
     * Attaches the same fragment to every controller, so a later output switch finds the fragment
     * already wired.
     */
    public void setMiniPlayerFragmnet(QphotoPlayerFragment target) {
        mMiniPlayerFragment = target;
        if (mNativePlayerController != null) {
            mNativePlayerController.attachMediaPlayerFragment(target);
        }
        if (mChromeCastController != null) {
            mChromeCastController.attachMediaPlayerFragment(target);
        }
        if (mDmcController != null) {
            mDmcController.attachMediaPlayerFragment(target);
        }
    }

    /**
     * Does nothing when there is no current list. Otherwise it removes that list from the
     * registry, empties the name and tells the active controller to clear. DevicesCachedList is
     * left untouched.
     */
    public void clearNowPlayingList() {
        DebugLog.log(TAG + " clearNowPlayingList");
        if (!currentPlayListName.equals("")) { // 表示當前已經有加入了
            listContentHolder.remove(currentPlayListName);
            currentPlayListName = ""; // 把名稱清掉
            if (mController != null) {
                mController.clearPlayList();
            }
        }
    }

    public int getNowPlayingItemIndex() {
        int index = -1;
        if (mMiniPlayerFragment != null) {
            DebugLog.log(TAG + " getNowPlayingItemIndex index:" + index);
        }
        return index;
    }

    /**
     * Returns null when there is no current list or its name is not registered.
     */
    public ArrayList<QCL_MediaEntry> getNowPlayingList() {
        ArrayList<QCL_MediaEntry> tempList = null;
        if (!currentPlayListName.equals("")) {
            MediaPlayList tempListRef = getPlayListByName(currentPlayListName);
            if (tempListRef != null) {
                tempList = tempListRef.getPlayList();
            }
        }
        return tempList;
    }

    /**
     * Returns null when the name is empty or unregistered. Callers such as
     * attachCurrentPlayListToController can therefore hand a null list to a controller.
     */
    public MediaPlayList getCurrentPlayList() {
        MediaPlayList tempListRef = null;
        if (currentPlayListName != null && !currentPlayListName.equals("")) {
            tempListRef = getPlayListByName(currentPlayListName);
        }
        return tempListRef;
    }

    public MediaPlayList getLocalPlayList() {
        MediaPlayList tempListRef = null;
        if (DevicesCachedList != null) {
            tempListRef = DevicesCachedList;
        }
        return tempListRef;
    }

    private void setLocalCacheList(MediaPlayList target) {
        DevicesCachedList = target;
    }

    public void removeLocalCacheList() {
        DevicesCachedList = null;
    }

    private void modifyCurrentPlayListName(String ListTitle) {
        if (currentPlayListName != null && !currentPlayListName.equals("")) {
            MediaPlayList tempListRef = getPlayListByName(currentPlayListName);
            if (tempListRef != null) {
                listContentHolder.remove(currentPlayListName);
                tempListRef.modifyListName(ListTitle);
                checkPlayListStatus(tempListRef, true);
            }
        }
    }

    /**
     * Wraps the raw entries and page info into a NasStreamContentHandler that uses the current
     * server, starting at the page's selected index, and leaves action-view mode. pageInfo must be
     * non-null.
     */
    public void setContentStreaming(ArrayList<QCL_MediaEntry> mList, int mMenuType, int mFileType, int mViewType, final PSPageWrapperEntry pageInfo, boolean hasAuthority, final boolean isPlayWithOther) {
        setIsActionViewMode(false);
        final NasStreamContentHandler mPageContent = new NasStreamContentHandler(mServer, mMenuType, mFileType, mViewType, pageInfo, hasAuthority, mList);
        setContentStreaming(mPageContent, pageInfo.getSelectedIndex(), isPlayWithOther);
    }

    /**
     * Content goes straight through when no cast session is under way (neither connected nor
     * connecting) or the receiver app is already connected. Otherwise a background poller waits
     * for the receiver app for up to about 10 s, and the Handler created here runs the post step.
     * Example: a device that is connected but whose app is not yet running takes the thread path.
     * Handler() binds to the calling thread's looper, so this method must run on a looper thread.
     */
    public void setContentStreaming(final NasStreamContentHandler mPageContent, final int index, final boolean isPlayWithOtherApp) {
        if ((!mCastManager.isConnected() && !mCastManager.isConnecting()) || mCastManager.isApplicationConnected()) {
            setContentStreamingPost(mPageContent, null, index, isPlayWithOtherApp);
        } else {
            Handler mSetLocalContentHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    DebugLog.log(TAG + "handleMessage in mCheckChromCastConectionRunable");
                    setContentStreamingPost(mPageContent, null, index, isPlayWithOtherApp);
                }
            };
            RunnableWithHandler mCheckChromCastConectionRunable = new RunnableWithHandler(mSetLocalContentHandler);
            mProcessThread = new Thread(mCheckChromCastConectionRunable);
            mProcessThread.start();
        }
    }

    /**
     * Builds a list named QPHOTO_LOCAL_PLAYLIST_NAME from the NAS page content and resolves the
     * media info of the selected item. It then branches by type: photos are registered at once;
     * videos opened in another app go through quality selection and an ACTION_VIEW intent; other
     * videos go through quality selection and are then registered.
     */
    private void setContentStreamingPost(final NasStreamContentHandler mPageContent, ArrayList<QCL_MediaEntry> mData, int index, final boolean isPlayWithOtherApp) {
        // This local shadows the field with a fresh lookup for the current activity, and the
        // dialog callbacks use it.
        final ChromeCastManager mCastManager = QphotoApplication.getCastManager(mActivity);
        if (mMiniPlayerFragment != null) {
            final MediaPlayList newList = new MediaPlayList(QPHOTO_LOCAL_PLAYLIST_NAME, ListSource.NasStreaming, index, mPageContent);
            final MediaPlayInfo mPlayInfo = newList.getCurrentMediaInfo(mActivity, mSession, mServer);
            final QCL_MediaEntry curentSelectedItem = mPlayInfo.getPlayItem();

           // When the receiver app is connected and the photo type is unsupported, a dialog offers
           // three choices. The first plays anyway, the second disconnects the cast and then
           // plays, and the third does nothing, so no list is registered.
           if (MediaPlaybackUtils.geQphotoSupportedType(curentSelectedItem) == MediaPlayerDefineValue.QphotoMediaType.PHOTO) {
                if (mCastManager.isApplicationConnected()) {
                    if (MediaPlaybackUtils.checkChomeCastSupportType(curentSelectedItem, false)) {
                        checkPlayListStatus(newList, true);
                    } else {
                        MediaPlaybackUtils.showChromecastNotSupportMessage(mActivity, false, new OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        checkPlayListStatus(newList, true);
                                    }
                                },new OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                            mCastManager.disconnect();
                                            checkPlayListStatus(newList, true);
                                    }
                                },new OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    }
                } else {
                    checkPlayListStatus(newList, true);
                }
            }else if (isPlayWithOtherApp) {
                // The list is handed to QphotoListPlayerActivity's statics before the quality
                // dialog is shown.
                QphotoListPlayerActivity.shouldRemoveMiniPlayerBeforePlayer();
                QphotoListPlayerActivity.setPlayList(mServer, newList, newList.getCurrentIndex(), newList.getAllItemCount());
                Handler PlayWithOtherAPPVideoQualitySelectResultHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // A negative result means no quality was chosen, so nothing happens. For a
                        // result of 1, quality index 1 is stored on the play info, and only then
                        // is the URL read for the intent.
                        if (msg.what >= 0) {
                            int qualityIndex = msg.what;
                            mPlayInfo.setVideoQuality(qualityIndex);
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri data = Uri.parse(mPlayInfo.getPlayUrl());
                            String type = "video/*";
                            intent.setDataAndType(data, type);
                            intent.putExtra("IsFromQphoto", true);
                            // Exceptions thrown while starting the viewer directly are caught and
                            // reported with a toast.
                            try {
                                if (mCastManager.isApplicationConnected()) {
                                    if(MediaPlaybackUtils.checkChomeCastSupportType(curentSelectedItem, false)){
                                        mActivity.startActivity(intent);
                                    } else {
                                        MediaPlaybackUtils.showChromecastNotSupportMessage(mActivity, false, new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mActivity.startActivity(intent);
                                            }
                                        },new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mCastManager.disconnect();
                                                mActivity.startActivity(intent);

                                            }
                                        },new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                    }
                                } else {
                                    mActivity.startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mActivity, R.string.str_please_check_you_have_appropriate_application_to_open_it, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                };
                VideoPlaybackUtil.createQualitySelectedDialog(mActivity, curentSelectedItem, PlayWithOtherAPPVideoQualitySelectResultHandler);
            } else {
                // Same quality-then-cast-check flow as above, except that the list is registered
                // and played in-app instead of being opened in another app.
                Handler VideoQualitySelectResultHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what >= 0) {
                            int qualityIndex = msg.what;
                            DebugLog.log("VideoQualitySelectResultHandler - index :" + msg.what);
                            mPlayInfo.setVideoQuality(qualityIndex);
                            if (mCastManager.isApplicationConnected()) {
                                if(MediaPlaybackUtils.checkChomeCastSupportType(curentSelectedItem, false)){
                                    checkPlayListStatus(newList, true);
                                } else {
                                    MediaPlaybackUtils.showChromecastNotSupportMessage(mActivity, false, new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checkPlayListStatus(newList, true);
                                        }
                                    },new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mCastManager.disconnect();
                                            checkPlayListStatus(newList, true);
                                        }
                                    },new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                }
                            } else {
                                checkPlayListStatus(newList, true);
                            }
                        }
                    }
                };
                VideoPlaybackUtil.createQualitySelectedDialog(mActivity, curentSelectedItem, VideoQualitySelectResultHandler);
            }
        }
    }

    /**
     * Leaves action-view mode and uses the same cast-connection gating as setContentStreaming
     * before running the local post step.
     */
    public void setContentLocalFile(final ArrayList<QCL_MediaEntry> mList, final int idx, final ListSource listSource) {
        setIsActionViewMode(false);
        if ((!mCastManager.isConnected() && !mCastManager.isConnecting()) || mCastManager.isApplicationConnected()) {
            setContentLocalAndDisplayPost(mList, idx, listSource);
        } else {
            Handler mSetLocalContentHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    setContentLocalAndDisplayPost(mList, idx, listSource);
                }
            };
            RunnableWithHandler mCheckChromCastConectionRunable = new RunnableWithHandler(mSetLocalContentHandler);
            mProcessThread = new Thread(mCheckChromCastConectionRunable);
            mProcessThread.start();
        }
    }

    /**
     * Both names are tagged LocalFolder, so checkPlayListStatus treats them as local files.
     * MyPhone gets QPHOTO_MYPHOE_PLAYLIST_NAME and every other source gets
     * QPHOTO_LOCAL_PLAYLIST_NAME. index must be valid for mList, because the selected entry is
     * read by position.
     */
    private void setContentLocalAndDisplayPost(final ArrayList<QCL_MediaEntry> mList, int index, ListSource listSource) {
        final ChromeCastManager mCastManager = QphotoApplication.getCastManager(mActivity);
        MediaPlayList newList;
        if (listSource == MediaPlayList.ListSource.MyPhone) {
            newList = new MediaPlayList(QPHOTO_MYPHOE_PLAYLIST_NAME, MediaPlayList.ListSource.LocalFolder, index, mList);
        } else {
            newList = new MediaPlayList(QPHOTO_LOCAL_PLAYLIST_NAME, MediaPlayList.ListSource.LocalFolder, index, mList);
        }
        if (mMiniPlayerFragment != null) {
            // While a cast device is connected, the selected entry's cast support decides between
            // playing directly and the three-button dialog: play, disconnect and play, or do
            // nothing.
            if (mCastManager.isConnected()) {
                if(MediaPlaybackUtils.checkChomeCastSupportType(mList.get(index), true)){
                    checkPlayListStatus(newList, true);
                } else {
                    final MediaPlayList list = newList;
                    MediaPlaybackUtils.showChromecastNotSupportMessage(mActivity, false, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkPlayListStatus(list, true);
                        }
                    },new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCastManager.disconnect();
                            checkPlayListStatus(list, true);
                        }
                    },new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            } else {
                // This path runs only when not casting. A video on a server with isTVRemoteByAuto
                // is offered to the gallery movie player; everything else is registered for in-app
                // play. mServer must be non-null whenever the selected entry is a video.
                if (((QCL_MediaEntry)newList.getPlayList().get(index)).getMediaType().equals("video")) {
                    if (mServer.isTVRemoteByAuto()) {
                        Intent share = new Intent(Intent.ACTION_VIEW);
                        share.setType("*/*");
                        // The query asks which installed activities accept ACTION_VIEW with any
                        // type, so the loop can look for the gallery package among them.
                        List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(share, 0);
                        String Path = ((QCL_MediaEntry)newList.getPlayList().get(index)).getPlayUrl();
                        String type = ((QCL_MediaEntry)newList.getPlayList().get(index)).getMime();

                        if (type == null || type.isEmpty()) {
                            type = "video/*";
                        }

                        Intent targetedShare;
                        Uri myUri = Uri.parse(Path);
                        if (!resInfo.isEmpty()) {
                            // Prefer the gallery's movie player; fall back to the in-app player when it is missing
                            for (ResolveInfo info : resInfo) {
                                targetedShare = new Intent(Intent.ACTION_VIEW);

                                if (info.activityInfo.packageName.toLowerCase().contains("com.android.gallery3d")) {
                                    targetedShare.setDataAndType(myUri, type);
                                    targetedShare.setPackage("com.android.gallery3d");
                                    targetedShare.setClassName("com.android.gallery3d", "com.android.gallery3d.app.MovieActivity");
                                    // The action is switched to ACTION_MAIN after the explicit
                                    // class is set. The launch then returns without registering
                                    // the list, so the in-app player is not started.
                                    targetedShare.setAction(Intent.ACTION_MAIN);
                                    mActivity.startActivity(targetedShare);
                                    return;
                                }
                            }
                            checkPlayListStatus(newList, true);
                        }
                    } else {
                        checkPlayListStatus(newList, true);
                    }
                } else {
                    checkPlayListStatus(newList, true);
                }
            }
        }
    }

    /**
     * No cast gating and no fragment check here. The caller names the list and its source is
     * NasDmcDevices, so checkPlayListStatus never shows the local-file dialog for it.
     */
    public void setContentDmc(final ArrayList<QCL_MediaEntry> playList, int index, String playListTitle) {
        setIsActionViewMode(false);
        final MediaPlayList newList = new MediaPlayList(playListTitle, MediaPlayList.ListSource.NasDmcDevices, index, playList);
        checkPlayListStatus(newList, true);
    }

    /**
     * Switching to a DMC-type mode outside action-view mode while the current list is a local
     * folder list asks the user first. The first button drops the list and switches. The second
     * sets multizone back to streaming and, when the native controller is active, caches its
     * playlist and refreshes the action bar icon; the switch does not happen. Every other case
     * switches at once.
     */
    public void switchOutputMode(final int outputMode) {
        if (outputMode != OUTPUTMODE_STREAMING && outputMode != OUTPUTMODE_CHROMECAST && !isActionViewMode) {
            if (currentPlayListName != null && !currentPlayListName.isEmpty() && getCurrentPlayList().getPlayListSourceType() == ListSource.LocalFolder) {
                MediaPlaybackUtils.showCannotPlayLocalFileWithMultizone_LookPlayerStatus(mActivity, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearNowPlayingList();
                        switchOutputModePostEvent(outputMode);
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MultiZoneManager.getInstance().setRenderDeviceOutputMode(OUTPUTMODE_STREAMING);
                        if (mController instanceof NativePlayerController) {
                            setLocalCacheList(mController.getPlayList());
                            mMiniPlayerFragment.updateActionbarIcon();
                        }
                    }
                });
            } else {
                switchOutputModePostEvent(outputMode);
            }
        } else {
            switchOutputModePostEvent(outputMode);
        }
    }

    /**
     * Deactivates the old controller and selects the new one; for DMC modes the device info is
     * loaded from MultiZoneManager first. The new controller then gets a playlist: the current
     * list in action-view mode, the current list if one exists, or otherwise the restored local
     * cache.
     */
    private void switchOutputModePostEvent(int outputMode) {
        if (mController != null) {
            mController.deactivateController();
        }
        mOutputMode = outputMode;
        if (mOutputMode == OUTPUTMODE_STREAMING) {
            mController = mNativePlayerController;
        } else if (mOutputMode == OUTPUTMODE_CHROMECAST) {
            mController = mChromeCastController;
        } else if (mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA || mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY  ||  mOutputMode == OUTPUTMODE_NAS_CHROMECAST) {
            mDmcController.setDeviceInfo(MultiZoneManager.getInstance().getOutputDeviceInfo());
            mController = mDmcController;
        }
        ((AppCompatActivity)mActivity).supportInvalidateOptionsMenu();
        if (isActionViewMode) {
            attachCurrentPlayListToController();
        }
        else if (currentPlayListName != null && !currentPlayListName.isEmpty()) {
            // In streaming mode the same list is also saved as the local cache, so returning to
            // streaming later can restore it.
            mController.setPlaylist(getCurrentPlayList());
            if (mOutputMode == OUTPUTMODE_STREAMING) {
                setLocalCacheList(getCurrentPlayList());
            }
        } else {
            // Example: switching from DMC back to streaming with no current list but a cached
            // local list registers that list, and the attach below then hands it to the native
            // controller.
            if (mOutputMode == OUTPUTMODE_STREAMING && getLocalPlayList() != null) {
                registPlayList(getLocalPlayList());
            }
            // The native video fragment is reset only on this branch, where there was no current
            // list.
            if (mController instanceof NativePlayerController) {
                ((NativePlayerController) mController).resetVideoPlayerFragment();
            }
            attachCurrentPlayListToController();
        }
    }

    /**
     * Returns true only when Chromecast is enabled, the device is not a TAS box and the mode is
     * streaming or Chromecast.
     */
    public boolean canShowChromeCastIcon() {
        boolean isShow = false;

        if (CommonResource.isChromeCastEnable && !QCL_BoxServerUtil.isTASDevice()) {
            if (mOutputMode == OUTPUTMODE_STREAMING || mOutputMode == OUTPUTMODE_CHROMECAST) {
                isShow = true;
            } else if (mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA || mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY || mOutputMode == OUTPUTMODE_NAS_CHROMECAST) {
                isShow = false;
            } else {
                isShow = false;
            }
        } else {
            isShow = false;
        }
        return isShow;
    }

    /**
     * Returns true only when the NAS supports multizone, action-view mode is off and the mode is
     * streaming or one of the three DMC modes. It is always false in Chromecast mode.
     */
    public boolean canShowMultizoneIcon() {
        boolean isShow = false;
        if (QPhotoManager.getInstance().getNasInfoHelper().isSupportMultiZone()) {
            if (!isActionViewMode) {
                if (mOutputMode == OUTPUTMODE_STREAMING) {
                    isShow = true;
                } else if (mOutputMode == OUTPUTMODE_CHROMECAST) {
                    isShow = false;
                } else if (mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA || mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY || mOutputMode == OUTPUTMODE_NAS_CHROMECAST) {
                    isShow = true;
                } else {
                    isShow = false;
                }
            } else {
                isShow = false;
            }
        } else {
            isShow = false;
        }
        return isShow;
    }

    private String generaterRandomListName() {
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Keeps only the entry for currentPlayListName. Iterator.remove drops entries during iteration
     * without a ConcurrentModificationException. It does nothing when there is no current name.
     */
    private void removeUnusedPlayList() {
        if (listContentHolder != null && currentPlayListName != null && !currentPlayListName.equals("")) {
            Iterator<Map.Entry<String, MediaPlayList>> iter = listContentHolder.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, MediaPlayList> nowEntry = iter.next();
                if (!nowEntry.getKey().equals(currentPlayListName)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * A local folder list can't play while output is a DMC-type mode, unless in action-view mode,
     * so a dialog is shown instead. Its first button moves multizone back to streaming, clears the
     * old list, switches output, then registers and, if asked, attaches the new list. Its second
     * button does nothing. All other lists are registered and, if asked, attached at once.
     */
    public void checkPlayListStatus(final MediaPlayList newList, final boolean startPlayAfterCheck) {
        if (newList.getPlayListSourceType() == ListSource.LocalFolder && mOutputMode != OUTPUTMODE_STREAMING && mOutputMode != OUTPUTMODE_CHROMECAST && !isActionViewMode) {
            MediaPlaybackUtils.showCannotPlayLocalFileWithMultizone_PlayAtLocal(mActivity, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MultiZoneManager.getInstance().setRenderDeviceOutputMode(OUTPUTMODE_STREAMING);
                    // The old list is cleared before the switch so that switchOutputModePostEvent
                    // finds no current list. It then takes the cache branch, and the new list
                    // registered next replaces that.
                    clearNowPlayingList();
                    switchOutputMode(OUTPUTMODE_STREAMING);
                    registPlayList(newList);
                    if (startPlayAfterCheck) {
                        attachCurrentPlayListToController();
                    }
                }
            }, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else {
            registPlayList(newList);
            if (startPlayAfterCheck) {
                attachCurrentPlayListToController();
            }
        }
    }

    /**
     * A null list is ignored. The new name becomes current, a list with the same name replaces the
     * older one, and every other name is dropped. The fragment is told the source type and name.
     */
    public void registPlayList(final MediaPlayList newList) {
        if (newList != null) {
            DebugLog.log(TAG + "registPlayList - ListName:" + newList.getListName());
            currentPlayListName = newList.getListName();
            listContentHolder.put(newList.getListName(), newList);
            if (mMiniPlayerFragment != null) {
                mMiniPlayerFragment.setListSourceType(newList.getPlayListSourceType(), currentPlayListName);
            }
            removeUnusedPlayList();
        }
    }

    /**
     * In streaming mode outside action-view mode, the current list is cached locally before it is
     * handed over. The controller receives null when there is no current list.
     */
    public void attachCurrentPlayListToController() {
        if (mController != null) {
            if (!isActionViewMode && mOutputMode == OUTPUTMODE_STREAMING) {
                setLocalCacheList(getCurrentPlayList());
            }
            mController.setPlaylist(getCurrentPlayList());
        }
    }

    public MediaPlayList getPlayListByName(String ListName) {
        return listContentHolder.get(ListName);
    }

    public int getCurrentOutputMode() {
        return mOutputMode;
    }

    /**
     * The content setters reset this to false. While it is true, the local-file dialogs are
     * skipped, the multizone icon is hidden and an output switch attaches the current list
     * directly.
     */
    public void setIsActionViewMode(boolean isActionVew) {
        isActionViewMode = isActionVew;
    }

    /**
     * Does nothing when there is no current list.
     */
    public void deleteCurrentPlaylistItems(ArrayList<Integer> deleteList) {
        if (getCurrentPlayList() != null) {
            getCurrentPlayList().deleteItem(deleteList, mActivity);
        }
    }

    /**
     * Asks the current list to fetch more items, and does nothing when there is none.
     */
    public void loadMoreItems() {
        if (getCurrentPlayList() != null) {
            getCurrentPlayList().getMoreData();
        }
    }

    /**
     * Playback commands are forwarded to the active controller only and are dropped when none is
     * set.
     */
    @Override
    public void play() {
        if (mController != null) {
            mController.play();
        }
    }

    @Override
    public void pause() {
        if (mController != null) {
            mController.pause();
        }
    }

    @Override
    public void next() {
        if (mController != null) {
            mController.next();
        }
    }

    @Override
    public void previous() {
        if (mController != null) {
            mController.previous();
        }
    }

    @Override
    public void seek(long position) {
        if (mController != null) {
            mController.seek(position);
        }
    }

    @Override
    public void changeVolume(int targetVolume) {
        if (mController != null) {
            mController.changeVolume(targetVolume);
        }
    }

    @Override
    public void jump(int targetIdx) {
        if (mController != null) {
            mController.jump(targetIdx);
        }
    }

    /**
     * Player event callbacks are dropped while the fragment is paused, so a paused fragment does
     * not drive the controller.
     */
    @Override
    public void onPlayerPlay() {
        if (mController != null && !playerFragmentInPauseState) {
            mController.onPlayerPlay();
        }

    }

    @Override
    public void onPlayerPause() {
        if (mController != null && !playerFragmentInPauseState) {
            mController.onPlayerPause();
        }
    }

    @Override
    public void onPlayerStop() {
        if (mController != null && !playerFragmentInPauseState) {
            mController.onPlayerStop();
        }
    }

    @Override
    public void onPlayerEnd() {
        if (mController != null && !playerFragmentInPauseState) {
            mController.onPlayerEnd();
        }
    }

    /**
     * Unlike the player events above, error callbacks are forwarded even while the fragment is
     * paused.
     */
    @Override
    public void encounterError() {
        if (mController != null) {
            mController.encounterError();
        }
    }

    @Override
    public void handlePlayError() {
        if (mController != null) {
            mController.handlePlayError();
        }
    }

    @Override
    public void hideActionBar(boolean isHide) {
        if (mController != null) {
            mController.hideActionBar(isHide);
        }
    }

    /**
     * Every controller is told the new display mode, not only the active one, but only while some
     * controller is active. NO_PLAYER clears the current list. The local cache is dropped too in
     * streaming or Chromecast mode, and kept in DMC modes.
     */
    @Override
    public void onPlayerDisplayModeChanged(PlayerDisplayMode mCurrentMode) {
        if (mController != null) {
            if (mNativePlayerController != null) {
                mNativePlayerController.onPlayerDisplayModeChanged(mCurrentMode);
            }
            if (mChromeCastController != null) {
                mChromeCastController.onPlayerDisplayModeChanged(mCurrentMode);
            }
            if (mDmcController != null) {
                mDmcController.onPlayerDisplayModeChanged(mCurrentMode);
            }
            switch (mCurrentMode) {
                case NO_PLAYER:
                    clearNowPlayingList();
                    if (mOutputMode == OUTPUTMODE_STREAMING || mOutputMode == OUTPUTMODE_CHROMECAST) {
                        removeLocalCacheList();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Bound to the looper of the thread that builds the manager. Messages are ignored while the
     * fragment is paused or when handled off the main looper. As the logs label them, 1 switches
     * to Chromecast, 2 pauses and hides the device output menu, 3 restores the menu and returns
     * everything to streaming, and 7 forwards a play error only while in Chromecast mode.
     */
    private Handler handlerChromeCastListnerCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!playerFragmentInPauseState && Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case 1:
                        DebugLog.log(TAG + "handlerChromeCastListnerCallback CHROMECAST_REMOTE_MEDIA_INVOKE");
                        switchOutputMode(OUTPUTMODE_CHROMECAST);
                        break;
                    case 2:
                        pause();
                        MultiZoneManager.getInstance().setCanShowDeviceOutputMenu(false);
                        DebugLog.log(TAG + "handlerChromeCastListnerCallback CHROMECAST_DEVICE_CONNECTED");
                        break;
                    case 3:
                        DebugLog.log(TAG + "handlerChromeCastListnerCallback CHROMECAST_DEVICE_DISCONNECTED");
                        MultiZoneManager.getInstance().setCanShowDeviceOutputMenu(true);
                        MultiZoneManager.getInstance().setRenderDeviceOutputMode(OUTPUTMODE_STREAMING);
                        switchOutputMode(OUTPUTMODE_STREAMING);
                        break;
                    case 7:
                        if (mOutputMode == OUTPUTMODE_CHROMECAST) {
                            handlePlayError();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onFragmentViewCreated() {
        if (mController != null) {
            mController.onFragmentViewCreated();
        }
    }

    /**
     * The paused flag is cleared only when a controller exists. The same holds for setting it in
     * onFragmentPause.
     */
    @Override
    public void onFragmentResume() {
        if (mController != null) {
            playerFragmentInPauseState = false;
            mController.onFragmentResume();
        }
    }

    @Override
    public void onFragmentPause() {
        if (mController != null) {
            playerFragmentInPauseState = true;
            mController.onFragmentPause();
        }
    }

    @Override
    public void onFragmentAttach() {
        if (mController != null) {
            mController.onFragmentAttach();
        }
    }

    @Override
    public void onFragmentDetach() {
        if (mController != null) {
            mController.onFragmentDetach();
        }
    }

    /**
     * The output mode is reset to streaming whether or not a controller exists. mController itself
     * is not changed here.
     */
    @Override
    public void onFragmentDestroy() {
        if (mController != null) {

            mController.onFragmentDestroy();
        }
        mOutputMode = OUTPUTMODE_STREAMING;
    }

    @Override
    public void stop() {
        if (mController != null) {
            mController.stop();
        }
    }

    @Override
    public void onSelectQualityItem(int index, long currentPlaypos) {
        if (mController != null) {
            mController.onSelectQualityItem(index, currentPlaypos);
        }
    }

    /**
     * Returns NONE when no controller is set.
     */
    @Override
    public PlaybackStatus getPlaybackStatus() {
        if (mController != null) {
            return mController.getPlaybackStatus();
        } else {
            return PlaybackStatus.NONE;
        }
    }

    @Override
    public void onFragmentActionModeStart() {
        if (mController != null) {
            mController.onFragmentActionModeStart();
        }
    }

    @Override
    public void onFragmentActionModeEnd() {
        if (mController != null) {
            mController.onFragmentActionModeEnd();
        }
    }

    /**
     * Resets only the multizone render mode; this manager's own output mode is unchanged.
     */
    public void notifyPlayerClosedCauseByQphotoPlayListActicityStart() {
        MultiZoneManager.getInstance().setRenderDeviceOutputMode(OUTPUTMODE_STREAMING);
    }

    /**
     * Forwarded to the active controller only.
     */
    public void notifySwitchToOtherActivity() {
        if (mController != null) {
            mController.notifySwitchToOtherActivity();
        }
    }

    /**
     * Polls the cast manager from a background thread every 100 ms and signals the attached
     * handler once the receiver app connects or about 10000 ms pass. An interrupt ends the wait
     * without signalling.
     */
    private class RunnableWithHandler implements Runnable {
        /**
         * Handler that receives the finished message on the thread that created it.
         */
        Handler mAttachedFinishedHandler = null;

        RunnableWithHandler(Handler mAttachedHander) {
            this.mAttachedFinishedHandler = mAttachedHander;
        }

        /**
         * Runs on the worker thread started by the setters, so the sleeps do not block the UI.
         * Dialog and content work reach the UI through the two handlers.
         */
        @Override
        public void run() {
            // show the connecting dialog
            mProgressHandler.sendEmptyMessage(1);
            // A fresh lookup through the current activity, read once for the whole wait.
            ChromeCastManager mCastManager = QphotoApplication.getCastManager(mActivity);
            int time = 0;
            try {

                while (true) {
                    // Checked before each sleep, so a receiver app that connects between polls is
                    // seen on the next check, at most about 100 ms later.
                    if (mCastManager.isApplicationConnected()) {
                        DebugLog.log(TAG + "ChromeCast Connect Success!");
                        // dismiss the connecting dialog
                        mProgressHandler.sendEmptyMessage(2);
                        mAttachedFinishedHandler.sendEmptyMessage(0);
                        break;
                    } else {
                        time += 100;
                        Thread.sleep(100);
                        DebugLog.log(TAG + "ChromeCast is Connecting, time pass " + time + "ms");
                    }
                    // time grows by 100 per failed poll, so this equality is met after 100 polls,
                    // about 10000 ms. On that path the connecting dialog is dismissed and the
                    // finished message is still sent, so the caller's content is set.
                    if (time == 10000) {
                        mProgressHandler.sendEmptyMessage(2);
                        mAttachedFinishedHandler.sendEmptyMessage(0);
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
