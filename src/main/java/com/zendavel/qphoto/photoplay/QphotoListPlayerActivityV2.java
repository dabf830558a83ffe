/*
 * Full-screen player screen that plays a MediaPlayListV2 through MediaPlayerManagerV2 and hosts a
 * mini-player fragment and a detail fragment in the right drawer. The play list and start index
 * are static. Another screen can set them with setPlayList before launching, or getInetenContent
 * builds a one-entry list from an ACTION_VIEW intent not flagged IsFromQphoto.
 * initMainFrameControl sets up the views and then reads the intent, and onResume hands whatever
 * list and index are stored to the player manager. Info-icon clicks fill the detail fragment and
 * open the drawer. Mini-player state changes toggle the player frame, the orientation request and
 * system bar dimming.
 */
package com.zendavel.qphoto.photoplay;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.util.MimeHelper;
import com.zendavel.qphoto.fragment.detail.QphotoDetailFragment;
import com.zendavel.qphoto.fragment.detail.QphotoDetailFragmentMenuItemClickCallback;
import com.zendavel.qphoto.fragment.detail.QphotoInfoIconClickInterface;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManagerV2;
import com.zendavel.qphoto.fragment.mediaplayer.MiniPlayerFragment;
import com.zendavel.qphoto.fragment.mediaplayer.MiniPlayerViewStateCtrl;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.PlayInfo;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_DrawerWithRight;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.talraren.filemanager.util.FileUtils;

public class QphotoListPlayerActivityV2 extends QBU_DrawerWithRight implements QphotoInfoIconClickInterface, MiniPlayerViewStateCtrl.MiniPlayerStateChangeCallback {

    // source opened through a content URI
    private static final int SOURCE_TYPE_LOCAL = 1;

    /**
     * Static, so it holds the value from the last intent read by any instance; getInetenContent
     * overwrites it from the IsFromQphoto extra each time.
     */
    private static boolean mIsFromQphoto = false;
    private LinearLayout mMiniPlayerLinear;
    private MiniPlayerFragment mMiniPlayerFragment = null;
    /**
     * Static play list shared across instances; it stays set after an instance is destroyed, and
     * onResume plays it whenever it is non-null.
     */
    private static MediaPlayListV2 mPlayList;
    /**
     * Start position in mPlayList; -1 until setPlayList or getInetenContent assigns one.
     */
    private static int mIndex = -1;
    /**
     * Prefix for this screen's debug log lines.
     */
    String TAG = "QphotoListPlayerActivity - ";
    private ChromeCastManager mCastManager = null;
    private QphotoDetailFragment mDetailFragment = null;

    private QCL_Session session = null;

    /**
     * For an external ACTION_VIEW intent, builds a single media entry from the intent's data
     * string and MIME type. It sorts the source by scheme, sets the media type from the MIME type
     * or the file name, and reads a duration or EXIF orientation. It then stores the entry as the
     * static play list at index 0. On TAS devices the media is handed to the gallery player
     * instead and the screen finishes.
     */
    private void getInetenContent() {

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // The extra defaults to false, so any ACTION_VIEW intent without it takes the build path
        // below.
        mIsFromQphoto = getIntent().getBooleanExtra("IsFromQphoto", false);
        DebugLog.log("QphotoListPlayerActivity isFromQphoto :" + mIsFromQphoto);
        if (!mIsFromQphoto && action.equals(Intent.ACTION_VIEW)) {

            QCL_MediaEntry entry = new QCL_MediaEntry();
            String fileSize = "";
            int sourceType = 0;
            String path = getIntent().getDataString();
            DebugLog.log("[Qphoto]---setUpUrlContent type:" + getIntent().getType());
            String mime = getIntent().getType();
            DebugLog.log("[Qphoto]---Media Url:" + path);
            Uri uri = Uri.parse(path);
            String fileName = "";
            // check is it a local file or a URL
            if (path.contains("content:")) {
                // get the file name and size from the content URI
                sourceType = SOURCE_TYPE_LOCAL;
                // fileInfo[0] is used as the file name and fileInfo[1] as the size; no other
                // elements are read.
                path = getIntent().getDataString();
                String[] fileInfo = QCL_Uri.getFileInfoFromContentUri(this, Uri.parse(path));
                fileName = fileInfo[0];
                fileSize = fileInfo[1];
                entry.setFileSize(fileSize);

                entry.setPlayUrl(path);
                entry.setLocalFile(true);
            } else if (path.startsWith("file://")) {
                path = getIntent().getData().getPath();
                fileName = CommonResource.getFileNameByUri(uri, getContentResolver());
                entry.setLocalFile(true);
                entry.setPlayUrl(path);
            } else if (path.startsWith("http")) {
                entry.setPlayUrl(path);
                entry.setLocalFile(false);
            }
            DebugLog.log("[Qphoto]---Media Url:" + path);
            DebugLog.log("[Qphoto]---Media Title:" + fileName);
            entry.setFileName(fileName);
            entry.setPictureTitle(fileName);
            entry.setPath(path);
            entry.setPlayUrl(path);
            entry.setMime(mime);

            ArrayList<QCL_MediaEntry> mediaList = new ArrayList<>();
            mediaList.clear();
            mediaList.add(entry);
            // Check the media type
            String mediaType = mediaList.get(0).getMime();
            // Check the mime type
            if (TextUtils.isEmpty(mediaType)) {
                // Falls back to a type derived from the file name only when the intent carries no
                // MIME type.
                mediaType = MimeHelper.getMimeType(fileName);
            }

            // The MIME prefix selects the kind, e.g. "video/mp4" gives video and "image/jpeg"
            // gives photo.
            if (mediaType.startsWith("video/")) {
                mediaList.get(0).setMediaType("video");

                if (sourceType == SOURCE_TYPE_LOCAL) {
                    // Duration is read only for content: sources, passing the content URI string
                    // as the path.
                    mediaList.get(0).setDuration(String.valueOf(FileUtils.getLocalVideoDuration(mediaList.get(0).getPath())));
                }
            } else if (mediaType.startsWith("image/")) {
                mediaList.get(0).setMediaType("photo");
                ExifInterface exifInterface = null;
                try {
                    if (sourceType == SOURCE_TYPE_LOCAL) {
                        // Content URIs can only be read through the ContentResolver stream; every
                        // other source passes the path string to ExifInterface as a file name.
                        InputStream exifStream = getContentResolver().openInputStream(Uri.parse(entry.getPath()));
                        if (exifStream != null) {
                            try {
                                exifInterface = new ExifInterface(exifStream);
                            } finally {
                                // Closed in finally so the stream is released even when the
                                // ExifInterface constructor throws.
                                exifStream.close();
                            }
                        }
                    } else {
                        exifInterface = new ExifInterface(entry.getPath());
                    }
                } catch (IOException e) {
                    // An IOException leaves exifInterface null, so the entry keeps no orientation.
                    e.printStackTrace();
                }
                if (exifInterface != null) {
                    // A missing orientation tag reads as ORIENTATION_NORMAL and sets nothing.
                    int rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    switch (rotation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            // Orientation is stored as degrees in a string, e.g. ROTATE_90 becomes
                            // "90"; normal, flipped and transposed values leave it unset.
                            entry.setOrientation(Integer.toString(90));
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            entry.setOrientation(Integer.toString(180));
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            entry.setOrientation(Integer.toString(270));
                            break;
                        case ExifInterface.ORIENTATION_NORMAL:
                        default:
                            break;
                    }
                }
            } else {
                // Unknown mime types are treated as photos
                DebugLog.log("Unknown mime type!");
                mediaList.get(0).setMediaType("photo");
            }

            // The list holds the single built entry, so playback starts at index 0; onResume
            // passes both to the player manager.
            mIndex = 0;
            mPlayList = MediaPlayListV2.prepareList()
                    .setContents(mediaList)
                    .withSource(1024)
                    .Build(this);
            Intent player_Intent;

            // On TAS devices the media is not played on this screen.
            if (QCL_BoxServerUtil.isTASDevice()) {
                // hand the media over to the gallery movie player
                Intent galleryIntent = new Intent(Intent.ACTION_VIEW);
                galleryIntent.setType("*/*");
                PackageManager packageManager = getPackageManager();
                // Lists every activity that handles ACTION_VIEW for any type; only those whose
                // package name contains com.android.gallery3d are used.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(galleryIntent, 0);
                if ((!activities.isEmpty()) && uri != null) {
                    DebugLog.log("0911 go to RTplayer");
                    for (ResolveInfo resolveInfo : activities) {
                        player_Intent = new Intent(Intent.ACTION_VIEW);
                        if (resolveInfo.activityInfo.packageName.toLowerCase().contains("com.android.gallery3d")) {
                            player_Intent.setDataAndType(uri, "video/*");
                            DebugLog.log("0911 TAS_MDEIAPLAYER_PACKAGE_NAME play : " + uri);
                            player_Intent.setPackage("com.android.gallery3d");
                            player_Intent.setClassName("com.android.gallery3d", "com.android.gallery3d.app.MovieActivity");
                            player_Intent.setAction(Intent.ACTION_MAIN);
                            startActivity(player_Intent);
                        }
                    }
                }
                // Finishes whether or not any gallery activity was found and started.
                finish();
                return;
            } else {
                DebugLog.log("Media Entry from None Qhpoto APP fileName:" + entry.getFileName());
                DebugLog.log("Media Entry from None Qhpoto APP filePath:" + entry.getPath());
                DebugLog.log("Media Entry from None Qhpoto APP MIME type:" + entry.getMime());
            }

        }

    }

    /**
     * Binds the mini-player frame and fragment and puts the detail fragment, created once for the
     * current server, into the right drawer.
     */
    void initUIComponet() {
        mMiniPlayerLinear = (LinearLayout) findViewById(R.id.mini_player_frame_main);
        mMiniPlayerFragment = (MiniPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.mini_player);
        QCL_Server server = QPhotoManager.getInstance().getCurrentServer();
        if (mDetailFragment == null) {
            mDetailFragment = QphotoDetailFragment.newInstance(server);
        }
        replaceFragmentToRightDrawer(mDetailFragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * Must be called before this screen resumes, since onResume reads these static values; they
     * persist across instances until replaced.
     */
    public static void setPlayList(MediaPlayListV2 playList, int index) {
        mPlayList = playList;
        mIndex = index;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no list set nothing is prepared; otherwise every resume, including a return from
        // another screen, prepares the stored list at the stored index.
        if (mPlayList != null) {
            MediaPlayerManagerV2.getInstance().prepareToPlay(this, mPlayList, mIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so an open drawer is closed before the screen is.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops per-instance references; the static play list and index are kept.
        mMiniPlayerFragment = null;
        mCastManager = null;
        mDetailFragment = null;
    }

    @Override
    protected boolean preLoadLayout() {
        // Passes the base result through unchanged.
        if (!super.preLoadLayout()) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // Views are set up before the intent is read, because getInetenContent can finish the
        // screen on TAS devices.
        initUIComponet();
        mCastManager = QphotoApplication.getCastManager(this);
        getInetenContent();
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        if (mMiniPlayerFragment != null) {
            // Requests state 0, the state for which OnMiniPlayerViewStateChange hides the player
            // frame, and returns false.
            mMiniPlayerFragment.changeViewState(0);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // An open right drawer is closed and the screen stays; otherwise the screen finishes.
        if (isRightDrawerOpened()) {
            openRightDrawer(false);
            return;
        }
        finish();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Logs the feature id of the opened panel before the base handling.
        DebugLog.log(TAG + " onMenuOpened :" + String.valueOf(featureId));
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        // Logs the feature id of the closed panel before the base handling.
        DebugLog.log( TAG + " onPanelClosed :" + String.valueOf(featureId));
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public void OnLeavePlayerAndNeedToRefreshPageData() {

    }

    @Override
    public void OnLeaveDeletePlayListItem(PSPageWrapperEntry pageWrapperEntry, int index, List<PlayInfo> info, Runnable refreshRunnable) {

    }

    @Override
    public void OnInfoIconClick(QCL_MediaEntry entry, boolean isFromPhotoFlow, int pos, QphotoDetailFragmentMenuItemClickCallback callback) {
        // Ignored once onDestroy has cleared the detail fragment.
        if (mDetailFragment != null) {
            mDetailFragment.setInfoItem(entry, isFromPhotoFlow, pos, callback);
            openRightDrawer(true);
        }
    }

    @Override
    protected void onDrawerOpened(int gravity, boolean isDemonstration) {
    }


    @Override
    public boolean isFullScreenOnly() {
        // Marks this screen as full-screen only.
        return true;
    }

    @Override
    protected int getIdMainContentLayout() {
        // The layout must contain mini_player_frame_main and the mini_player fragment looked up in
        // initUIComponet.
        return R.layout.activity_standalone_player;
    }

    @Override
    public void OnMiniPlayerViewStateChange(int finalState) {
        // State 2 shows the frame with dimmed system bars and state 1 shows it undimmed. Both
        // release the orientation request, clear the subtitle and rebuild the menu. State 0 only
        // hides the frame, and any other value is ignored.
        switch (finalState) {
            case 2:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                getSupportActionBar().setSubtitle("");
                if(mMiniPlayerLinear != null) {
                    mMiniPlayerLinear.setVisibility(View.VISIBLE);
                }
                enableSystemBarDimmedMode(true);
                supportInvalidateOptionsMenu();
                break;
            case 1:
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                enableSystemBarDimmedMode(false);
                if(mMiniPlayerLinear != null){
                    mMiniPlayerLinear.setVisibility(View.VISIBLE);
                }
                supportInvalidateOptionsMenu();
                getSupportActionBar().setSubtitle("");
                break;
            case 0:
                if(mMiniPlayerLinear != null){
                    mMiniPlayerLinear.setVisibility(View.GONE);
                }
                break;
            default:
                break;

        }

    }


    @Override
    protected boolean defaultOnRightDrawerLocked() {
        // Returns true so the right drawer starts locked by default.
        return true;
    }
}
