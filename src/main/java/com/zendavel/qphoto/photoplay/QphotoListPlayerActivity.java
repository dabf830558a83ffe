/*
 * Plays a list of media entries in a mini player fragment inside a drawer activity, with a detail
 * fragment in the right drawer for item info. The playlist, server and index come either from the
 * static setPlayList before launch, or from another app's ACTION_VIEW intent, which
 * getInetenContent turns into a one-entry list. preLoadLayout creates the MediaPlayerManager,
 * initMainFrameControl builds the UI, reads the intent and creates the command controller, and
 * each onResume starts a thread that posts to handlerCallback, which runs setContentAndDisplay
 * once. For remote lists, a session is acquired on a worker thread and displayContentHandler then
 * attaches the list. Server, playlist and index are static, so they are shared by every instance.
 */
package com.zendavel.qphoto.photoplay;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.fragment.detail.QphotoDetailFragment;
import com.zendavel.qphoto.fragment.detail.QphotoDetailFragmentMenuItemClickCallback;
import com.zendavel.qphoto.fragment.detail.QphotoInfoIconClickInterface;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManager;
import com.zendavel.qphoto.fragment.mediaplayer.QphotoPlayerFragment;
import com.zendavel.qphoto.fragment.mediaplayer.component.MiniPlayerFragmentCallback;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayList;
import com.zendavel.qphoto.multizone.MultiZoneManager;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_DrawerWithRight;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.parser.QCL_MimeTypeParser;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.talraren.filemanager.util.FileUtils;
import org.xmlpull.v1.XmlPullParserException;

@Deprecated
public class QphotoListPlayerActivity extends QBU_DrawerWithRight implements MiniPlayerFragmentCallback, QphotoInfoIconClickInterface {
    String TAG = "QphotoListPlayerActivity - ";

    /**
     * Guards setContentAndDisplay so it runs at most once per instance, because onResume posts a
     * message on every resume.
     */
    private boolean mContentLoaded = false;
    private QphotoPlayerFragment mMiniPlayerFragment = null;
    private MediaPlayerManager mMediaPlayerManager = null;
    private ChromeCastManager mCastManager = null;
    private QphotoDetailFragment mDetailFragment = null;
    private FragmentManager mFragmentManager;
    private LinearLayout mMiniPlayerLinear;

    /**
     * Static so that setPlayList can fill it before the activity exists; onDestroy clears it
     * together with mPlaylist, but index is left as it was.
     */
    private static QCL_Server SelServer;
    private static boolean mIsFromQphoto = false;

    // PlayList
    private static MediaPlayList mPlaylist = null;
    private static int index = 0;

    /**
     * Set only by shouldRemoveMiniPlayerBeforePlayer; while true, the onResume thread waits 2000
     * ms before loading content, and that thread then resets it.
     */
    private static boolean shouldBroadCastToCloseMiniPlayer = false;
    private Thread mProcessThread;
    private MediaPlayList mCachePreviousList = null;
    /**
     * Created in initMainFrameControl, handed to acquireSession, and checked for cancellation
     * before the acquired session is used.
     */
    private QBW_CommandResultController mCommandResultController = null;
    private QCL_Session session = null;

    /**
     * Runs after the worker thread in setContentAndDisplay has passed a session to the player; it
     * returns early once onDestroy has nulled the manager.
     */
    private Handler displayContentHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mMediaPlayerManager == null) {
                return;
            }
            // Don't miss attach current controller to mini player view
            mMediaPlayerManager.setIsActionViewMode(true);

            mMediaPlayerManager.registPlayList(mPlaylist);
            // Output mode 1 is used while the cast application is connected, and mode 0 otherwise.
            if (mCastManager.isApplicationConnected()) {
                mMediaPlayerManager.switchOutputMode(1);
            } else {
                mMediaPlayerManager.switchOutputMode(0);
            }
            mMediaPlayerManager.attachCurrentPlayListToController();
        }

    };

    /**
     * The handler is created with the activity, so setContentAndDisplay runs on the activity's
     * thread even though the message comes from the onResume thread.
     */
    private Handler handlerCallback = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!mContentLoaded) {
                mContentLoaded = true;
                setContentAndDisplay();
            }
        }
    };

    /**
     * Get intent of launcher.
     */
    private void getInetenContent() {
        // Only an ACTION_VIEW intent without the IsFromQphoto extra builds a playlist here;
        // otherwise mPlaylist must already have been set through setPlayList.
        Intent intent = getIntent();
        if (intent != null) {
            String actionName = intent.getAction();
            mIsFromQphoto = this.getIntent().getBooleanExtra("IsFromQphoto", false);
            DebugLog.log("QphotoListPlayerActivity isFromQphoto :" + mIsFromQphoto);
            if (!mIsFromQphoto && Intent.ACTION_VIEW.equals(actionName)) {
                QCL_MediaEntry tEntry;
                tEntry = new QCL_MediaEntry();
                String mMediaUrl = this.getIntent().getDataString();
                SelServer = null;
                DebugLog.log("[Qphoto]---setUpUrlContent type:" + getIntent().getType());

                String Mime = getIntent().getType();
                DebugLog.log("[Qphoto]---Media Url:" + mMediaUrl);
                Uri newUrl = Uri.parse(mMediaUrl);
                String mMediaTitle = "";
                boolean isCotentUrl = false;
                // A content URI is turned into a file path and a display name through the content
                // resolver, and isCotentUrl later enables the duration lookup.
                if (mMediaUrl.contains("content:")) {
                    String intentDataUrl = (this.getIntent().getDataString());
                    mMediaUrl = CommonResource.getFilePathFromContentUri(newUrl, this.getContentResolver());
                    mMediaTitle = CommonResource.getFileNameByUri(newUrl, this.getContentResolver());
                    isCotentUrl = true;
                    tEntry.setPlayUrl(mMediaUrl);
                    tEntry.setLocalFile(true);
                } else if (mMediaUrl.startsWith("file://")) {
                    mMediaUrl = this.getIntent().getData().getPath();
                    mMediaTitle = CommonResource.getFileNameByUri(newUrl, this.getContentResolver());
                    tEntry.setLocalFile(true);
                    tEntry.setPlayUrl(mMediaUrl);
                } else if (mMediaUrl.startsWith("http")) {
                    tEntry.setPlayUrl(mMediaUrl);
                    tEntry.setLocalFile(false);
                }
                DebugLog.log("[Qphoto]---Media Url:" + mMediaUrl);
                DebugLog.log("[Qphoto]---Media Title:" + mMediaTitle);

                tEntry.setFileName(mMediaTitle);
                tEntry.setPath(mMediaUrl);
                // The play URL is set again after all branches, so it always ends up as the
                // converted mMediaUrl, which is also the path.
                tEntry.setPlayUrl(mMediaUrl);
                tEntry.setMime(Mime);

                ArrayList<QCL_MediaEntry> ItemList = new ArrayList<>();
                ItemList.clear();
                ItemList.add(tEntry);
                // The media type comes from the MIME prefix: "video/mp4" gives "video" and
                // "image/jpeg" gives "photo", while a null or other MIME leaves it unset. A
                // duration is read from the resolved path only for content URIs.
                if (ItemList.get(0).getMime() != null && ItemList.get(0).getMime().startsWith("video/")) {
                    ItemList.get(0).setMediaType("video");
                    if (isCotentUrl) {
                        ItemList.get(0).setDuration(String.valueOf(FileUtils.getLocalVideoDuration(ItemList.get(0).getPath())));
                    }
                } else if (ItemList.get(0).getMime() != null && ItemList.get(0).getMime().startsWith("image/")) {
                    ItemList.get(0).setMediaType("photo");
                }
                // The single entry becomes a playlist marked as coming from other apps, which
                // setContentAndDisplay later attaches on its non-Qphoto path.
                mPlaylist = new MediaPlayList("QphotoListPlayActivity_list_from_other_app", MediaPlayList.ListSource.otherApps, 0, ItemList);


                if (QCL_BoxServerUtil.isTASDevice()) {
                    Intent share = new Intent(Intent.ACTION_VIEW);
                    share.setType("*/*");
                    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
                    if (!resInfo.isEmpty() && newUrl != null) {
                        DebugLog.log("0911 go to RTplayer");
                        for (ResolveInfo info : resInfo) {
                            Intent targetedShare = new Intent(Intent.ACTION_VIEW);
                            if (info.activityInfo.packageName.toLowerCase().contains("com.android.gallery3d")) {
                                targetedShare.setDataAndType(newUrl, "video/*");
                                DebugLog.log("0911 TAS_MDEIAPLAYER_PACKAGE_NAME play : " + newUrl);
                                targetedShare.setPackage("com.android.gallery3d");

                                targetedShare.setClassName("com.android.gallery3d", "com.android.gallery3d.app.MovieActivity");
                                targetedShare.setAction(Intent.ACTION_MAIN);
                                startActivity(targetedShare);
                            }
                        }
                    }
                    finish();
                } else {
                    DebugLog.log("Media Entry from None Qhpoto APP fileName:" + tEntry.getFileName());
                    DebugLog.log("Media Entry from None Qhpoto APP filePath:" + tEntry.getPath());
                    DebugLog.log("Media Entry from None Qhpoto APP MIME type:" + tEntry.getMime());
                }

            }
        }
    }

    /**
     * Initial main UI components.
     */
    void initUIComponet() {
        // Needs mFragmentManager to be set first; the mini player fragment is looked up by id from
        // the inflated layout rather than created here.
        mMiniPlayerLinear = (LinearLayout) findViewById(R.id.mini_player_frame_main);
        mMiniPlayerFragment = (QphotoPlayerFragment) mFragmentManager.findFragmentById(R.id.mini_player);

        if (mDetailFragment == null) {
            // Runs before getInetenContent, so the detail fragment gets the SelServer left by
            // setPlayList, even if the intent then resets it to null.
            mDetailFragment = QphotoDetailFragment.newInstance(SelServer);
        }
        replaceFragmentToRightDrawer(mDetailFragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Show the Up button in the action bar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

    }

    /**
     * Set list data to display on page.
     */
    void setContentAndDisplay() {
        // Links the mini player, the server and the manager before either path registers the
        // playlist.
        mMediaPlayerManager.setMiniPlayerFragmnet(mMiniPlayerFragment);
        mMiniPlayerFragment.updateServer(SelServer);
        mMediaPlayerManager.setCurrentAttachedServer(SelServer);
        if (mIsFromQphoto) {
            // Local folder lists need no session, so they are registered and attached directly on
            // the activity's thread.
            if (mPlaylist.getPlayListSourceType() == MediaPlayList.ListSource.LocalFolder) {
                mMediaPlayerManager.setIsActionViewMode(true);

                mMediaPlayerManager.registPlayList(mPlaylist);

                if (mCastManager.isApplicationConnected()) {
                    mMediaPlayerManager.switchOutputMode(1);
                } else {
                    mMediaPlayerManager.switchOutputMode(0);
                }
                mMediaPlayerManager.attachCurrentPlayListToController();
            } else {
                mProcessThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                        // The fields are copied into locals so that an onDestroy which nulls them
                        // between the check and the calls cannot change what is used.
                        QphotoPlayerFragment miniPlayer = mMiniPlayerFragment;
                        MediaPlayerManager manager = mMediaPlayerManager;
                        // If the command controller was cancelled, or the activity has been
                        // destroyed meanwhile, the session is not passed on and nothing is displayed.
                        if (!mCommandResultController.isCancelled() && miniPlayer != null && manager != null) {
                            miniPlayer.updateSession(session);
                            manager.updateSession(session);
                            displayContentHandler.sendEmptyMessage(0);
                        }
                    }
                });
                mProcessThread.start();
            }
        } else {
            // Lists from other apps skip the session and the output mode switch; the mini player
            // is told that it was opened from another app.
            mMiniPlayerFragment.setIsCalledFromOtherApp(true);
            mMediaPlayerManager.setIsActionViewMode(true);
            mMediaPlayerManager.registPlayList(mPlaylist);
            mMediaPlayerManager.attachCurrentPlayListToController();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The content load is posted from a thread so that the optional wait for the previous mini
        // player does not block onResume.
        mProcessThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (shouldBroadCastToCloseMiniPlayer) {
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    DebugLog.log("[Qphoto]---InterruptedException exception:" + e);
                }
                // Cleared even after an interrupted sleep, so later resumes do not wait again.
                shouldBroadCastToCloseMiniPlayer = false;
                handlerCallback.sendEmptyMessage(0);
            }
        });
        mProcessThread.start();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            // The Up button goes through onBackPressed, so it closes the drawer or tears down the
            // player in the same way.
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMiniPlayerFragment = null;
        mFragmentManager = null;
        SelServer = null;
        mCastManager = null;
        mDetailFragment = null;
        mMiniPlayerLinear = null;
        mProcessThread = null;
        // The manager's resources are released before the reference is dropped; the static
        // playlist is cleared too, so getContentLocalSelectedItem returns null afterwards.
        mMediaPlayerManager.releaseResource();
        mMediaPlayerManager = null;
        mPlaylist = null;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_listplayer;
    }

    @Override
    protected boolean preLoadLayout() {
        boolean ret = false;
        // Runs only when the superclass succeeds. It creates a MultiZoneManager with output mode 0
        // if none exists, and notifies any existing global MediaPlayerManager before this activity
        // makes its own.
        if (super.preLoadLayout()) {
            mFragmentManager = getSupportFragmentManager();
            if (MultiZoneManager.getInstance() == null) {
                MultiZoneManager mZoneManager = MultiZoneManager.getInstance(QphotoListPlayerActivity.this, null);
                mZoneManager.setRenderDeviceOutputMode(0);
            }

            if (MediaPlayerManager.getInstance() != null) {
                MediaPlayerManager.getInstance().notifySwitchToOtherActivity();
            }
            mMediaPlayerManager = new MediaPlayerManager(QphotoListPlayerActivity.this);
            mMediaPlayerManager.setIsActionViewMode(true);
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // The fragment manager must be set before initUIComponet, and the cast manager before any
        // content is displayed; the controller exists before onResume starts the loading thread.
        mFragmentManager = getSupportFragmentManager();

        initUIComponet();
        shouldBroadCastToCloseMiniPlayer = false;
        if (shouldBroadCastToCloseMiniPlayer) {
        }

        mCastManager = QphotoApplication.getCastManager(this);
        getInetenContent();

        mCommandResultController = new QBW_CommandResultController();
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // An open right drawer is closed first. Otherwise the player is closed and its fragment
        // removed, and executePendingTransactions applies the removal at once, before finish.
        if (isRightDrawerOpened()) {
            openRightDrawer(false);
        } else {

            if (mMiniPlayerFragment != null) {
                mMiniPlayerFragment.closePlayer();
                getSupportFragmentManager().beginTransaction().remove(mMiniPlayerFragment).commit();
                getSupportFragmentManager().executePendingTransactions();
            }
            finish();
        }
    }

    @Override
    protected boolean defaultOnRightDrawerLocked() {
        return false;
    }

    @Override
    protected void onDrawerOpened(int drawerType, boolean opened) {

    }

    @Deprecated
    public static void shouldRemoveMiniPlayerBeforePlayer() {
        // Makes the next onResume thread wait 2000 ms before loading this activity's content.
        shouldBroadCastToCloseMiniPlayer = true;
    }


    /**
     * Stores the values in the static fields that setContentAndDisplay and
     * getContentLocalSelectedItem read; totalItem is not kept, and the call must come before
     * launch when IsFromQphoto is set.
     */
    public static void setPlayList(QCL_Server server, MediaPlayList Playlist, int idx, int totalItem) {

        SelServer = server;
        mPlaylist = Playlist;
        index = idx;
    }

    private String getPhotoMimeaType(String fileName) {
        QCL_MimeTypeParser mtp = new com.lanmetro.common.library.parser.QCL_MimeTypeParser();
        XmlResourceParser in = this.getResources().getXml(R.xml.mimetypes);
        QCL_MimeTypeParser.MimeTypes mimeTypes = null;
        try {
            mimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            DebugLog.log(e);
        } catch (IOException e) {
            DebugLog.log(e);
        }
        String mimeaTypeInfo;
        if (mimeTypes != null) {
            mimeaTypeInfo = mimeTypes.getMimeType(fileName);
        } else {
            mimeaTypeInfo = "image/*";
        }
        return mimeaTypeInfo;
    }

    @Override
    public void onPlayerMinimized() {

    }

    @Override
    public void onPlayerFullScreen() {
        // Makes the frame visible before expanding the fragment inside it.
        mMiniPlayerLinear.setVisibility(View.VISIBLE);
        if (mMiniPlayerFragment != null) {
            mMiniPlayerFragment.expand();
        }
    }

    @Override
    public void onPlayerClosed() {
    }

    @Override
    public void onFragmentLayoutInitialized() {

    }


    public static QCL_MediaEntry getContentLocalSelectedItem() {

        // Returns the entry at the index from setPlayList, for example the third item for idx 2,
        // or null while no playlist is set.
        return (mPlaylist != null) ? (QCL_MediaEntry) mPlaylist.getPlayList().get(index) : null;
    }

    public MediaPlayerManager getActivityAttachedMediaPlayerManager() {
        return mMediaPlayerManager;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        DebugLog.log(TAG + " onMenuOpened :" + featureId);
        if (mMiniPlayerFragment != null) {
            // Lets the mini player react while the options menu is open; onPanelClosed reports
            // false.
            mMiniPlayerFragment.onOptionMenuStatusChanged(true);
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        DebugLog.log(TAG + " onPanelClosed :" + featureId);
        if (mMiniPlayerFragment != null) {
            mMiniPlayerFragment.onOptionMenuStatusChanged(false);
        }
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public void OnInfoIconClick(QCL_MediaEntry mClickedItem, boolean editAuthority, int itemMenuId, QphotoDetailFragmentMenuItemClickCallback menuItemClickCallback) {
        // Fills the detail fragment with the clicked item and opens the right drawer; nothing
        // happens if the detail fragment was never created.
        if (mDetailFragment != null) {
            mDetailFragment.setInfoItem(mClickedItem, editAuthority, itemMenuId, menuItemClickCallback);
            openRightDrawer(true);
        }
    }

}
