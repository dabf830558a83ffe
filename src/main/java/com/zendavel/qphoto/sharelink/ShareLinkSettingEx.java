/*
 * Turns a list of photo and video entries into a shared album on the server and hands its links to
 * mail, SMS, a share chooser or a copy-link screen. Callers fill the static share list through
 * createIntent before starting the activity; initMainFrameControl then acquires a session on a
 * worker thread, and handlerInitUI builds the thumbnail grid, wires the buttons and starts the
 * domain lookup that fills mDomains and mLocalIpList. The host dialog sets mHostMode and
 * mHostname. Each share button copies the list, the domains, the LAN IPs and the host choice into
 * a new AsyncProcessShareLinkTask. That task creates the album, adds the media, formats one link
 * per host and dispatches the text.
 */
package com.zendavel.qphoto.sharelink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumData;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumEntry;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttpapi.photostation.AddMediaToAlbumConfig;
import com.zendavel.qdk.qtshttpapi.photostation.AlbumConfig;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.GlideApp;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.controller.ListController;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.uicomponent.ItemGridAdapter;
import com.zendavel.qphoto.widget.SettingsItem;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_DomainIPList;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Screen that shows the pending share entries and creates their share links; BaseActivity drives
 * it through initMainFrameControl and getIdMainContentLayout.
 */
public class ShareLinkSettingEx extends BaseActivity {
    /**
     * In MODE_HOST_ALL_AVAILABLE the task builds one link per known domain and per LAN IP;
     * MODE_HOST_SINGLE_SELECTED builds exactly one link, for mHostname.
     */
    private static final int MODE_HOST_ALL_AVAILABLE = 0;
    private static final int MODE_HOST_SINGLE_SELECTED = 1;
    /**
     * Static, so it outlives any one activity instance; createIntent, setFileItem and setFileList
     * fill it before launch, and the grid adapter reads it directly. Each new createIntent
     * replaces the content, including for an instance that is already open.
     */
    private static ArrayList<QCL_MediaEntry> mShareFileList = new ArrayList<>();
    private SettingsItem mHostSettings;
    private GridView mGridView;
    private PhotoAdapter mGridAdapter;
    /**
     * Label shown in the host dialog instead of any domain that PSRequestConfig.isSmartShareLink
     * accepts; the dialog's click handler maps the label back to the real domain by position.
     */
    final String SMART_SHARE_STRING = "SmartShare";
    private RelativeLayout mCoverLayout;
    private RelativeLayout mSendTextLayout;
    /**
     * Side length in pixels of each square grid cell; 130 until calcGridViewColumnWidth runs in
     * initMainFrameControl and again on each rotation.
     */
    private int gridSize = 130;
    private QCL_DomainIPList domainList;
    ArrayList<String> mDomains = new ArrayList<String>();
    HashMap<Boolean, String> mDomainsMap = new HashMap<>();
    ArrayList<String> mLocalIpList = new ArrayList<String>();
    private LinearLayout mShareActionLayout;
    private ImageButton mShareNowButton;
    private ImageButton mByEmailButton;
    private ImageButton mBySMSButton;
    private ImageButton mCreateOnlyButton;
    /**
     * mHostMode and mHostname are set only by the host dialog and are read when a share button is
     * clicked, so a choice made after a task starts does not affect that task.
     */
    private int mHostMode = MODE_HOST_ALL_AVAILABLE;
    private String mHostname = "";
    /**
     * Tracks whether the share action panel and its cover are shown; onClickShowShareActionEvent
     * flips it on each tap of the send text area.
     */
    private boolean isShowShareActionLayout = false;
    /**
     * Taken from the "server" extra; supplies the session, the SSL flag that picks http or https,
     * and the unique ID that prefixes each thumbnail cache key.
     */
    private QCL_Server SelServer = null;
    private GridViewOnScrollEvent gridViewlistener = new GridViewOnScrollEvent();
    /**
     * Cancelled in onDestroy; each share task keeps a separate controller of its own.
     */
    private QtsHttpCancelController cancelController = new QtsHttpCancelController();
    /**
     * Passed to acquireSession on the init thread; isCancelled on it decides whether the grid and
     * buttons are set up at all.
     */
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    private QCL_Session mSession = null;
    /**
     * Kept only so onDestroy can interrupt the session thread and drop the reference.
     */
    private Thread mInitProcessThread = null;
    /**
     * Request code for SelectCopyLinkActivity; onActivityResult finishes this screen when that
     * activity returns RESULT_OK.
     */
    private static final int REQUEST_COPY_LINK = 123;
    /**
     * First visible grid position, updated on every scroll; resetGridSize scrolls back to it after
     * the column count changes.
     */
    private int firstImageIdx = 0;
    /**
     * The four ports come from the domain list as strings; doInBackground falls back to the
     * session port when either string of a pair is empty.
     */
    private String innerPort = "";
    private String innerPortSsl = "";
    private String externalPort = "";
    private String externalPortSsl = "";

    /**
     * The entry goes into the static share list, not the intent, so the list must not be changed
     * again before the activity started with this intent has built its grid.
     */
    public static Intent createIntent(Context context, QCL_Server server, QCL_MediaEntry item)
    {
        Intent intent = new Intent();
        intent.putExtra("server", server);
        intent.setClass(context, ShareLinkSettingEx.class);
        setFileItem(item);
        return intent;
    }

    /**
     * setFileList copies the elements into the static list, so later adds or removes on the
     * caller's list object do not reach this screen.
     */
    public static Intent createIntent(Context context, QCL_Server server, ArrayList<QCL_MediaEntry> list)
    {
        Intent intent = new Intent();
        intent.putExtra("server", server);
        intent.setClass(context, ShareLinkSettingEx.class);
        setFileList(list);
        return intent;
    }

    /**
     * setFileItem and setFileList call this first, so each replaces the list; only addFileItem
     * appends.
     */
    public static void clearShareFileList()
    {
        mShareFileList.clear();
    }

    public static void setFileItem(QCL_MediaEntry file) {
        clearShareFileList();
        mShareFileList.add(file);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Constants.SCREEN_DISPLAY_MODE = "LANDSCAPE";
            Utils.updateGridNumber(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Constants.SCREEN_DISPLAY_MODE = "PORTRAIT";
            Utils.updateGridNumber(false);
        }
        resetGridSize();
    }

    /**
     * notifyDataSetChanged makes getView run again, and getView reapplies gridSize as layout
     * params on recycled cells, so existing thumbnails pick up the new size.
     */
    public void resetGridSize() {
        gridSize = calcGridViewColumnWidth();
        if (mGridView != null) {
            mGridView.setNumColumns(Constants.GRID_NUMBER);
            mGridView.setSelection(firstImageIdx);
        }
        if (mGridAdapter != null) {
            mGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends without clearing, so it adds to whatever createIntent or setFileList left in the
     * list.
     */
    public static void addFileItem(QCL_MediaEntry file) {
        mShareFileList.add(file);
    }

    public static void setFileList(ArrayList<QCL_MediaEntry> list) {
        clearShareFileList();
        mShareFileList.addAll(list);
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        getSupportActionBar().setTitle(R.string.str_create_share_link);
        Intent selectIntent = getIntent();
        if (selectIntent != null) {
            SelServer = selectIntent.getParcelableExtra("server");
        }
        gridSize = calcGridViewColumnWidth();
        findViewByIds();
        initTitles();
        initValues();
        // The dialog shown here stays up on success until startGetDomainInfoThread posts
        // PROGRESS_DIALOG_DISMISS.
        progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
        mInitProcessThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // mSession is written on this worker thread and read on the main thread after
                // handlerInitUI receives its message.
                mSession = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                if (mCommandResultController.isCancelled()) {
                    progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
                } else if (mSession.getSid().isEmpty()) {
                    progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
                } else {
                    // Views can only be touched on the main thread, so the grid and listener
                    // set-up is posted to handlerInitUI instead of being run here.
                    handlerInitUI.sendEmptyMessage(0);
                }
            }
        });
        mInitProcessThread.start();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the session manager singleton reports it is not inited, the screen returns
        // RESULT_CANCELED and closes rather than using sessions from it.
        if (!QBW_SessionManager.getSingletonObject().isInited()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Interrupts the init thread, cancels HTTP work tied to cancelController and clears
        // pending messages on all four handlers, so none of their callbacks reach views of a
        // destroyed activity.
        super.onDestroy();
        if (mInitProcessThread != null) {
            mInitProcessThread.interrupt();
            mInitProcessThread = null;
        }
        if (cancelController != null) {
            cancelController.setCancel();
        }
        if (progressDialogHandler != null) {
            progressDialogHandler.removeCallbacksAndMessages(null);
        }
        if (handlerInitUI != null) {
            handlerInitUI.removeCallbacksAndMessages(null);
        }
        if (updateDomainIpHostHandler != null) {
            updateDomainIpHostHandler.removeCallbacksAndMessages(null);
        }
        if (onClickHostSettingsHandler != null) {
            onClickHostSettingsHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Divides the screen width by the column count and subtracts a fixed padding; for example,
     * 1080 px over 3 columns gives 360 - 4 = 356 px per cell.
     */
    private int calcGridViewColumnWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int padding = 4;
        return displayMetrics.widthPixels / Constants.GRID_NUMBER - padding;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_COPY_LINK:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_share_link;
    }

    /**
     * Must run before initOnClickHandlers and showShareLinkPhotos, which use these fields without
     * null checks.
     */
    private void findViewByIds() {
        mHostSettings = (SettingsItem) findViewById(R.id.include_domain_setting);
        mGridView = (GridView) findViewById(R.id.gridPhoto);
        // Shown and hidden together with the share action panel; its empty click listener makes it
        // take the taps.
        mCoverLayout = (RelativeLayout) findViewById(R.id.coverLayoutAll);
        mCoverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swallow clicks so they don't reach the views underneath the cover
            }
        });
        mSendTextLayout = (RelativeLayout) findViewById(R.id.sendTextLayout);
        mShareActionLayout = (LinearLayout) findViewById(R.id.include_sharedlink_sendmessage);
        mShareNowButton = (ImageButton) findViewById(R.id.button_ShareNow);
        mByEmailButton = (ImageButton) findViewById(R.id.ByEmailButton);
        mBySMSButton = (ImageButton) findViewById(R.id.BySMSButton);
        mCreateOnlyButton = (ImageButton) findViewById(R.id.CreateOnlyButton);
    }

    /**
     * Title and value both start as the domain_ip string; updateDomainIpHostHandler later replaces
     * the value with the all-available label.
     */
    private void initTitles() {
        if (mHostSettings != null) {
            mHostSettings.setTitle(getResources().getString(R.string.domain_ip));
        }
    }

    private void initValues() {
        if (mHostSettings != null) {
            mHostSettings.setValue(getResources().getString(R.string.domain_ip));
        }
    }

    /**
     * Called only from handlerInitUI after a valid session, so before then the send area and the
     * four share buttons do nothing when tapped.
     */
    private void initOnClickHandlers() {
        if (mHostSettings != null) {
            mHostSettings.setOnClickHandler(onClickHostSettingsHandler);
        }
        mSendTextLayout.setOnClickListener(onClickShowShareActionEvent);
        mShareNowButton.setOnClickListener(onClickShareNowButtonEvent);
        mByEmailButton.setOnClickListener(onClickByEmailButtonEvent);
        mBySMSButton.setOnClickListener(onClickBySMSButtonEvent);
        mCreateOnlyButton.setOnClickListener(onClickCreateOnlyButtonEvent);
    }

    /**
     * The adapter reads mShareFileList and mSession; the scroll listener is attached here so Glide
     * pausing and position tracking start with the grid.
     */
    private void showShareLinkPhotos() {
        DebugLog.log("[Qphoto]---showVideos()");
        mGridAdapter = new PhotoAdapter(this, R.layout.photos_sub, mShareFileList, mSession);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnScrollListener(gridViewlistener);
        mGridView.setNumColumns(Constants.GRID_NUMBER);
    }

    /**
     * Builds the thumbnail url and cache id of a photo or video entry and loads it into the view.
     */
    private void imageLoaderSet(QCL_MediaEntry entry, ImageView imageView, ProgressBar progressBar, final int placeHolderDrawable) {
        // Held in a final local so the Glide callbacks can reach it; getView always passes null,
        // so the callbacks then do nothing.
        final ProgressBar prog = progressBar;
        QphotoDefaultImageOptions.Type type = QphotoDefaultImageOptions.Type.PHOTO;
        // With no server host no URL can be built, so the view keeps whatever image it had.
        if (mSession.getServerHost().isEmpty()) {
            return;
        }

        // SelServer stores SSL as a string; only "1" selects https for the thumbnail URL.
        boolean isSsl = SelServer.getSSL().equals("1");
        String imageUrl = "";
        String imageFileId = "";

        try {
            String ssl = "http";
            if (isSsl) {
                ssl = "https";
            }
            // UTF-8 is a charset every Java platform must support, so the catch below is for the
            // checked exception only; the encoded name, after Utils.replaceBlank, is used only in
            // the cache key.
            String encodefilename = URLEncoder.encode(entry.getFileName(), "UTF-8");
            encodefilename = Utils.replaceBlank(encodefilename);

            if (mSession.getServerHost().isEmpty()) {
                return;
            }

            // URL and key are built only when this firmware check passes; otherwise both stay
            // empty and are still stored on the entry and passed to displayImage.
            if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())) {
                // Every media type other than "photo", folders included, takes the video branch
                // and gets a t=video URL and a "v" key.
                if ("photo".equals(entry.getMediaType())) {
                    // Large or xlarge screens, or LOAD_HIGH_QUALITY_DRAWABLE, choose the s=1
                    // request; the rest use s=2. The same s value goes into the cache key, so both
                    // sizes of one file are cached apart.
                    if (Constants.SCREEN_SIZE.equals("large") || Constants.SCREEN_SIZE.equals("xlarge") || Constants.LOAD_HIGH_QUALITY_DRAWABLE) {
                        imageUrl = ssl + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=1&from=gphone&h=%s",
                                mSession.getServerHost(), mSession.getPortInt(), entry.getId(), mSession.getSid(),
                                SystemConfig.NOW_SELECT_POLICY);
                        // The key joins the server unique ID, a p or v marker, the file id, the
                        // size, the encoded name and the modification time; e.g. ID "U1", id "42",
                        // s=1, name "a.jpg" gives "U1p&f=42&s=1&t=1&n=a.jpg&mt=" followed by the
                        // time, so a changed file gets a new key.
                        imageFileId = String.format("%sp&f=%s&s=%d&t=%d&n=%s&mt=%s",
                                SelServer.getUniqueID(), entry.getId(), 1, 1,
                                encodefilename, entry.getDateModified());
                        type = QphotoDefaultImageOptions.Type.PHOTO;
                    } else {
                        imageUrl = ssl + String.format("://%s:%s/photo/api/thumb.php?m=display&f=%s&sid=%s&s=2&from=gphone&h=%s",
                                mSession.getServerHost(), mSession.getPortInt(), entry.getId(), mSession.getSid(),
                                SystemConfig.NOW_SELECT_POLICY);
                        imageFileId = String.format("%sp&f=%s&s=%d&t=%d&n=%s&mt=%s",
                                SelServer.getUniqueID(), entry.getId(), 2, 1,
                                encodefilename, entry.getDateModified());
                        type = QphotoDefaultImageOptions.Type.PHOTO;
                    }
                } else {
                    if (Constants.SCREEN_SIZE.equals("large") || Constants.SCREEN_SIZE.equals("xlarge") || Constants.LOAD_HIGH_QUALITY_DRAWABLE) {
                        imageUrl = ssl + String.format("://%s:%s/photo/api/thumb.php?s=1&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s",
                                mSession.getServerHost(), mSession.getPortInt(), entry.getId(), mSession.getSid(),
                                SystemConfig.NOW_SELECT_POLICY);
                        imageFileId = String.format("%sv&f=%s&s=%d&t=%d&n=%s&mt=%s",
                                SelServer.getUniqueID(), entry.getId(), 1, 1,
                                encodefilename, entry.getDateModified());
                        type = QphotoDefaultImageOptions.Type.VIDEO;
                    } else {
                        imageUrl = ssl + String.format("://%s:%s/photo/api/thumb.php?s=2&m=display&t=video&f=%s&sid=%s&from=gphone&h=%s",
                                mSession.getServerHost(), mSession.getPortInt(), entry.getId(), mSession.getSid(), SystemConfig.NOW_SELECT_POLICY);
                        imageFileId = String.format("%sv&f=%s&s=%d&t=%d&n=%s&mt=%s",
                                SelServer.getUniqueID(), entry.getId(), 2, 1,
                                encodefilename, entry.getDateModified());
                        type = QphotoDefaultImageOptions.Type.VIDEO;
                    }
                }

            }
            // The URL and key are stored on the entry as well as used for loading, so other code
            // holding the entry can reuse them.
            entry.setImageUrl(imageUrl);
            entry.setImageloader_FileID(imageFileId);
            // Both callbacks only hide the progress bar and return false, which in Glide lets the
            // target go on with its normal success or error handling.
            PhotoDisplayUtil.getInstance().displayImage(mSession, imageUrl, imageFileId, type, imageView, prog, placeHolderDrawable, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    if (prog != null) {
                        prog.setVisibility(View.INVISIBLE);
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    if (prog != null) {
                        prog.setVisibility(View.INVISIBLE);
                    }
                    return false;
                }
            });
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Tracks the first visible cell for resetGridSize and pauses Glide requests while the grid
     * flings, resuming them on idle or touch.
     */
    class GridViewOnScrollEvent implements AbsListView.OnScrollListener {
        public GridViewOnScrollEvent() {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            firstImageIdx = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            switch (scrollState) {

                // When scroll is stopped
                case SCROLL_STATE_IDLE:
                    // Resume the requests paused during a fling
                    GlideApp.with(ShareLinkSettingEx.this).resumeRequests();
                    break;
                // This is when the user flings the Scroll view. Touching the screen but
                // moving away from the screen and letting go, causing the
                // listview/gridview to continue to scroll
                case SCROLL_STATE_FLING:
                    // Stop the request when the user flings
                    // because the user will be moving again and those images wont be displayed anyways
                    GlideApp.with(ShareLinkSettingEx.this).pauseRequests();
                    break;
                // This is when the user first touches the screen.
                case SCROLL_STATE_TOUCH_SCROLL:
                    // Resume the requests that I interupted in this case
                    GlideApp.with(ShareLinkSettingEx.this).resumeRequests();
                    break;
            }
        }
    }

    /**
     * Two view types, photo and video, each with its own holder stored in the view tag; it reads
     * the static share list, which is the same object passed to the super constructor.
     */
    private class PhotoAdapter extends ItemGridAdapter {
        private int lineNum = -1;

        private int PHOTO_TYPE_LAYOUT = 0;
        private int VIDEO_TYPE_LAYOUT = 1;

        public PhotoAdapter(Context context, int GridViewID, ArrayList<QCL_MediaEntry> objects, QCL_Session mSession) {
            super(context, GridViewID, objects, mSession);
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two values getItemViewType returns; the list view then recycles a
            // view only into a slot of the same type, which the holder casts in getView rely on.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            QCL_MediaEntry data = mShareFileList.get(position);
            // Folders share the photo layout with photos; every other media type, including
            // unknown ones, gets the video layout.
            if (data.getMediaType().equals("photo") || data.getMediaType().equals("folder")) {
                return PHOTO_TYPE_LAYOUT;
            }
            return VIDEO_TYPE_LAYOUT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoViewHolder videoHolder = null;
            PhotoViewHolder photoHolder = null;

            // A position at or past the end of the list yields no view.
            if (mShareFileList == null || (mShareFileList != null && mShareFileList.size() <= position))
                return null;

            QCL_MediaEntry item = mShareFileList.get(position);
            int type = getItemViewType(position);
            View view = convertView;
            // A new cell is inflated only when nothing is recycled; its holder is stored in the
            // tag so later binds skip the findViewById calls.
            if (convertView == null) {
                if (type == PHOTO_TYPE_LAYOUT) {
                    view = View.inflate(ShareLinkSettingEx.this, R.layout.photos_sub, null);
                    photoHolder = new PhotoViewHolder();
                    photoHolder.imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);
                    photoHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(gridSize, gridSize));
                    photoHolder.imgMark = (ImageView) view.findViewById(R.id.imgMark);
                    photoHolder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                    photoHolder.imgCheck = (ImageView) view.findViewById(R.id.item_checkbox);
                    view.setTag(photoHolder);
                } else {
                    view = View.inflate(ShareLinkSettingEx.this, R.layout.videos_sub, null);
                    videoHolder = new VideoViewHolder();
                    videoHolder.imgPhoto = (ImageView) view.findViewById(R.id.imgVideo);
                    videoHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(gridSize, gridSize));
                    videoHolder.imgMark = (ImageView) view.findViewById(R.id.imgMark);
                    videoHolder.txtDate = (TextView) view.findViewById(R.id.txtDuration);
                    videoHolder.imgCheck = (ImageView) view.findViewById(R.id.item_checkbox);
                    view.setTag(videoHolder);
                }
            } else {
                // Recycled cells get fresh layout params every bind, so a cell size changed by
                // rotation also reaches views made before it.
                if (type == PHOTO_TYPE_LAYOUT) {
                    photoHolder = (PhotoViewHolder) view.getTag();
                    photoHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(gridSize, gridSize));
                } else {
                    videoHolder = (VideoViewHolder) view.getTag();
                    videoHolder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(gridSize, gridSize));
                }
            }
            if (item != null) {
                if (type == PHOTO_TYPE_LAYOUT) {
                    // The progress bar argument is null, so no spinner is shown while the
                    // thumbnail loads.
                    imageLoaderSet(item, photoHolder.imgPhoto, null, R.drawable.ic_photo_grid);
                    if ("folder".equals(item.getMediaType())) {
                        photoHolder.txtTitle.setText(item.getFileName());
                        photoHolder.txtTitle.setVisibility(View.VISIBLE);
                        // A folder with an empty id gets the static grid icon set after the load
                        // call, and its mark is hidden.
                        if (Utils.isStringEmpty(item.getId())) {
                            photoHolder.imgMark.setVisibility(View.INVISIBLE);
                            photoHolder.imgPhoto.setImageResource(R.drawable.ic_photo_grid);
                        }
                    } else {
                        photoHolder.txtTitle.setVisibility(View.GONE);
                        photoHolder.imgMark.setVisibility(View.GONE);
                    }
                    DebugLog.log("++ getView photoHolder.imgCheck.setVisibility(View.INVISIBLE);");
                    photoHolder.imgCheck.setVisibility(View.INVISIBLE);
                    // Each bind hides the check image and clears the entry's selection flag, so no
                    // cell shows as selected on this screen.
                    item.setSelect(false);
                } else {
                    imageLoaderSet(item, videoHolder.imgPhoto, null, R.drawable.ic_video_grid);
                    // Only "video" entries with an id get the play mark and the duration text; an
                    // empty id gets the placeholder icon and a hidden mark.
                    if ("video".equals(item.getMediaType())) {
                        if (Utils.isStringEmpty(item.getId())) {
                            videoHolder.imgMark.setVisibility(View.INVISIBLE);
                            videoHolder.imgPhoto.setImageResource(R.drawable.ic_video_grid);
                        } else {
                            videoHolder.imgMark.setImageResource(R.drawable.btn_play_list_pressed);
                            videoHolder.imgMark.bringToFront();
                            videoHolder.imgMark.setVisibility(View.VISIBLE);
                            // Utils.convertDuration turns the entry's duration into the text shown
                            // in the txtDuration view.
                            videoHolder.txtDate.setText(Utils.convertDuration(item.getDuration()));
                            videoHolder.txtDate.setVisibility(View.VISIBLE);
                        }
                    }
                    DebugLog.log("++ getView videoHolder.imgCheck.setVisibility(View.INVISIBLE);");
                    videoHolder.imgCheck.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }

        @Override
        public int getCount() {
            // Count and items come from the static list, so changes to it show after the next
            // notifyDataSetChanged.
            return mShareFileList.size();
        }

        @Override
        public Object getItem(int position) {
            return mShareFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; nothing here looks items up by id.
            return 0;
        }
    }

    /**
     * getView fills only imgPhoto, imgMark, txtTitle and imgCheck; the other fields stay null.
     */
    static class PhotoViewHolder {
        public ImageView imgPhoto = null;
        public ImageView imgMark = null;
        public TextView txtTitle = null;
        public TextView txtDate = null;

        public CheckBox chk = null;
        public ImageView imgCheck = null;
        public ImageView imgInfo = null;
        public TextView txtDuration = null;
        public RelativeLayout relativeInfo = null;
        public LinearLayout timeLayout = null;
        public LinearLayout colorRatingLayout = null;
        public RatingBar ratingBar = null;
        public TextView txtColor = null;
        public TextView txtFileSize = null;
        public TextView txtCount = null;
    }

    /**
     * getView fills imgPhoto, imgMark, txtDate and imgCheck; txtDate holds the view found by the
     * txtDuration id.
     */
    static class VideoViewHolder {
        ImageView imgPhoto = null;
        ImageView imgMark = null;
        TextView txtDate = null;
        CheckBox chk = null;
        ImageView imgCheck = null;
        ImageView imgPlay = null;
        TextView txtDuration = null;
    }

    /**
     * Runs the domain lookup off the main thread, but every change to mDomains and mLocalIpList is
     * posted to the main thread. Lambdas posted from one worker thread run in posting order, and
     * the two handler messages after them go to the same main-thread queue. So the merge runs
     * first, then the host fallback, the label update and the dialog dismiss.
     */
    private void startGetDomainInfoThread()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A separate session is acquired here with a fresh controller, apart from
                // mSession.
                QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(SelServer, new QBW_CommandResultController());
                if (session != null) {
                    // With a null session or an empty sid the lookup is skipped, and only the host
                    // name fallback below fills the lists.
                    if (session.getSid().length() > 0) {
                        QBW_CommandResultController commandResultController = new QBW_CommandResultController();
                        domainList = ListController.getDomainListEX(session, commandResultController);
                        runOnUiThread(() -> {

                        //-- get LAN IP
                        ArrayList<String> localIpList = domainList.getLanIPs();
                        if (localIpList.size() > 0) {
                            mLocalIpList.addAll(localIpList);
                        }
                        // Ports are saved as strings; doInBackground parses them and uses the SSL
                        // or plain one according to SelServer.
                        innerPort = domainList.getInnerPort();
                        innerPortSsl = domainList.getInnerPortSsl();
                        //-- get WAN IP
                        if (domainList.getMyCloudNas().length() > 0) {
                            if (!CommonResource.containMyQNAPCloudPathChina(domainList.getMyCloudNas()))
                                mDomains.add(domainList.getMyCloudNas());
                        }
                        if (domainList.getCloudLink().length() > 0) {
                            // A cloud link equal to "#install" is skipped rather than listed as a
                            // host.
                            if (!domainList.getCloudLink().equals("#install"))
                                mDomains.add(domainList.getCloudLink());
                        }
                        if (domainList.getExtIP().length() > 0) {
                            mDomains.add(domainList.getExtIP());
                        }
                        if (domainList.getDdnsList().size() > 0) {
                            for (String wAddr : domainList.getDdnsList()) {
                                if (!CommonResource.containMyQNAPCloudPathChina(wAddr)) {
                                    mDomains.add(wAddr);
                                }
                            }
                        }
                        externalPort = domainList.getExternalPort();
                        externalPortSsl = domainList.getExternalPortSsl();
                        });
                    }
                }
                String hostName = QCL_QNAPCommonResource.getFullHostName(SelServer);
                runOnUiThread(() -> {
                if ((mDomains.size() == 0) &&
                        (mLocalIpList.size() == 0) &&
                        !hostName.equals("127.0.0.1") && !hostName.equals(QCL_Server.QTS_HOST)) {
                    mDomains.add(hostName);
                }

                if (!mDomains.contains(hostName) &&
                        !mLocalIpList.contains(hostName)) {
                    if (QCL_QNAPCommonResource.isIPV6(hostName)) {
                        mLocalIpList.add(hostName);
                    } else if (!hostName.equals("127.0.0.1") && !hostName.equals(QCL_Server.QTS_HOST)) {
                        mDomains.add(hostName);
                    }
                }
                });
                // Sets the host label to the all-available text; mHostMode is not changed here.
                updateDomainIpHostHandler.sendEmptyMessage(0);
                progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
            }
        }).start();
    }

    /**
     * Values of msg.what for progressDialogHandler; the other handlers ignore msg.what.
     */
    private static final int PROGRESS_DIALOG_SHOW = 1;
    private static final int PROGRESS_DIALOG_DISMISS = 2;

    /**
     * Any message runs all three steps in this order: the grid needs mSession, the listeners need
     * the views, and the lookup fills the host lists the dialog shows.
     */
    private Handler handlerInitUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showShareLinkPhotos();
            initOnClickHandlers();
            startGetDomainInfoThread();
        }
    };

    private ProgressDialog mProgressDialog = null;
    private Handler progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case PROGRESS_DIALOG_SHOW:
                        // An old dialog is dismissed before a new one is made, so the field holds
                        // at most one dialog.
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        String loadingMessage = getString(R.string.loading);
                        mProgressDialog = new ProgressDialog(ShareLinkSettingEx.this);
                        if (mProgressDialog != null) {
                            mProgressDialog.setMessage(loadingMessage);
                            // Taps outside do not close the loading dialog while the session and
                            // domain lookup run.
                            mProgressDialog.setCanceledOnTouchOutside(false);
                            mProgressDialog.show();
                        }
                        break;
                    case PROGRESS_DIALOG_DISMISS:
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // The field is cleared even when the dialog was not showing, so a repeated
                        // dismiss message does nothing.
                        mProgressDialog = null;
                        break;
                }
            }
        }
    };

    private Handler updateDomainIpHostHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mHostSettings != null) {
                mHostSettings.setValue(getResources().getString(R.string.str_all_available_link));
            }
        }
    };

    /**
     * The list is rebuilt on every tap, so it shows the current lists: index 0 is the
     * all-available label, then each domain (a smart share link shown as SMART_SHARE_STRING), then
     * each LAN IP.
     */
    private Handler onClickHostSettingsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final ArrayAdapter<String> domainAdapter = new ArrayAdapter<String>(ShareLinkSettingEx.this, android.R.layout.select_dialog_item);
            domainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            domainAdapter.add(getResources().getString(R.string.str_all_available_link));

            if (mDomains != null && mDomains.size() > 0) {
                for (String item : mDomains) {
                    if (PSRequestConfig.isSmartShareLink(item)) {
                        domainAdapter.add(SMART_SHARE_STRING);
                    } else {
                        domainAdapter.add(item);
                    }
                }
            }

            if (mLocalIpList != null && mLocalIpList.size() > 0) {
                for (String item : mLocalIpList)
                    domainAdapter.add(item);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(ShareLinkSettingEx.this);
            builder.setTitle(R.string.domain_ip);
            builder.setAdapter(domainAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Position 0 clears mHostname; doInBackground ignores the name in
                    // all-available mode.
                    if (which == 0) {
                        mHostMode = MODE_HOST_ALL_AVAILABLE;
                        mHostSettings.setValue(getResources().getString(R.string.str_all_available_link));
                        mHostname = "";
                    } else {
                        mHostMode = MODE_HOST_SINGLE_SELECTED;
                        mHostname = domainAdapter.getItem(which);
                        // The label maps back through its position, since the adapter is offset by
                        // one from mDomains. For example, with mDomains ["a.example", L] where L
                        // is a smart share link, tapping position 2 shows "SmartShare" and
                        // mDomains.get(1) returns L.
                        if (mHostname.equals(SMART_SHARE_STRING)) {
                            if (which >= 1) {
                                mHostname = mDomains.get(which - 1);
                            }
                        }
                        // The setting shows the chosen address, and for a smart share entry the
                        // real link rather than the label.
                        mHostSettings.setValue(mHostname);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    };

    /**
     * onPreExecute shows a cancelable dialog, doInBackground creates the album and builds the
     * links, and onPostExecute composes the text and dispatches it by create mode. The constructor
     * copies the lists and host choice, so later edits on the screen do not change a running task.
     */
    private class AsyncProcessShareLinkTask extends AsyncTask<Void, Void, Void> {
        /**
         * Create modes select the dispatch branch in onPostExecute; one listener per share button
         * passes its mode.
         */
        public static final int CREATE_MODE_EMAIL = 0;
        public static final int CREATE_MODE_SMS = 1;
        public static final int CREATE_MODE_CREATE_ONLY = 2;
        public static final int CREATE_MODE_SHARE_NOW = 3;
        /**
         * The task's own dialog, separate from the activity's loading dialog of the same name.
         */
        private ProgressDialog mProgressDialog;
        private ArrayList<QCL_MediaEntry> mShareFileList = new ArrayList<QCL_MediaEntry>();
        private ArrayList<String> mDomains = new ArrayList<String>();
        private ArrayList<String> mLocalIpList = new ArrayList<String>();
        private int mHostMode = MODE_HOST_ALL_AVAILABLE;
        private String mHostname = "";
        private int mCreateMode = CREATE_MODE_EMAIL;
        /**
         * Links for hosts found in mDomains go to the WAN list and LAN IP links to the LAN list;
         * onPostExecute prints the LAN list under its own heading.
         */
        private ArrayList<String> mCreatedWanLinkUrl = new ArrayList<String>();
        private ArrayList<String> mCreatedLanLinkUrl = new ArrayList<String>();
        /**
         * Set only in single-host mode, when the chosen host matches a domain case-insensitively;
         * it picks the external port and the WAN list.
         */
        private boolean mIsWanUrlLink = false;
        private PhotoStationAPI mPhotoStationAPI = null;
        private QtsHttpCancelController cancelController = new QtsHttpCancelController();
        private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
        private PhotoListData ListAllData = new PhotoListData();
        /**
         * Set on any failure so onPostExecute skips the share step; the failure toast is already
         * shown from doInBackground.
         */
        private boolean mFailed = false;

        public AsyncProcessShareLinkTask(int createMode, ArrayList<QCL_MediaEntry> shareFileList, ArrayList<String> domains, ArrayList<String> localIPs, int hostMode, String hostName) {
            mCreateMode = createMode;
            mShareFileList.addAll(shareFileList);
            mDomains.addAll(domains);
            mLocalIpList.addAll(localIPs);
            mHostMode = hostMode;
            mHostname = hostName;
            cancelController.setObject(mCommandResultController);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // If the dialog is dismissed, including by a back press, the listener cancels the
                // task. onPostExecute also dismisses it, but cancel on a finished AsyncTask has no
                // effect. Exceptions here are dropped and the task runs without a dialog.
                mProgressDialog = ProgressDialog.show(ShareLinkSettingEx.this, null, getResources().getString(R.string.loading), true, true);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        AsyncProcessShareLinkTask.this.cancel(true);
                    }
                });
            } catch (Exception e) {

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                boolean isSsl = SelServer.getSSL().equals("1");
                String strURLHead = "http";
                if (isSsl) {
                    strURLHead = "https";
                }
                int innerPortNum, externalPortNum;
                //inner port, external port
                if (innerPortSsl.isEmpty() || innerPort.isEmpty()) {
                    innerPortNum = mSession.getPortInt();
                } else {
                    innerPortNum = Integer.parseInt(isSsl ? innerPortSsl : innerPort);
                }

                if (externalPortSsl.isEmpty() || externalPort.isEmpty()) {
                    externalPortNum = mSession.getPortInt();
                } else {
                    externalPortNum = Integer.parseInt(isSsl ? externalPortSsl : externalPort);
                }

                // Created on first use, so every server call in this run goes through one wrapper.
                if (mPhotoStationAPI == null) {
                    mPhotoStationAPI = new PhotoStationAPI(ShareLinkSettingEx.this, SelServer);
                }
                QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(SelServer, new QBW_CommandResultController());
                // The album name has minute precision, so two shares in the same minute get albums
                // with the same name.
                String albumName = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
                PhotoAlbumData data = new PhotoAlbumData();
                AlbumConfig albumConfig = new AlbumConfig();
                albumConfig.setAlbumName(albumName);
                // Both flags are sent as the string "1" on the new album.
                albumConfig.setOpened("1");
                albumConfig.setShared("1");
                cancelController.setObject(mCommandResultController);
                //create album
                String linkUrlFormat = "%s://%s:%s/photo/slideshow.php?album=%s";
                // Three server levels pick both the call and the link format: app version 5.4.0 or
                // later uses the share album with /photo/share/?sid=, firmware 4.2.0 or later uses
                // it with the gallery thumbnail path, and older servers use createAlbum with
                // slideshow.php.
                if (QCL_FirmwareParserUtil.validAPPversion("5.4.0", session.getNASAppVersion()) >= 0) {
                    mPhotoStationAPI.createShareLinkAlbum(data, albumConfig, cancelController);
                    linkUrlFormat = "%s://%s:%s/photo/share/?sid=%s";
                } else if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", session.getFirmwareVersion())) {
                    mPhotoStationAPI.createShareLinkAlbum(data, albumConfig, cancelController);
                    linkUrlFormat = "%s://%s:%s/photo/gallery/#thumbnail/%s";
                } else {
                    mPhotoStationAPI.createAlbum(data, albumConfig, cancelController);
                }

                // No album in the response is a failure; the toast and finish are posted to the
                // main thread, and mFailed stops onPostExecute from sharing.
                if (data.getAlbumList() == null||data.getAlbumList().size()==0) {
                    // This runs on the task's worker thread; the toast needs the main thread.
                    runOnUiThread(() -> {
                        Toast.makeText(ShareLinkSettingEx.this, R.string.str_message_failed, Toast.LENGTH_SHORT).show();
                        finish();
                    });
                    mFailed = true;
                    return null;
                }
                // Only the first album returned is used; its id goes into every link built below.
                String albumId = data.getAlbumList().get(0).getPhotoAlbumId();
                //add photos to album
                PhotoListData addMediaData = new PhotoListData();
                AddMediaToAlbumConfig config = new AddMediaToAlbumConfig();
                config.setAlbumId(albumId);

                // Photos and videos go into separate lists for separate calls; entries of any
                // other media type, such as folders, are not added to the album.
                for (int i = 0; i < mShareFileList.size(); i++) {
                    QCL_MediaEntry item = mShareFileList.get(i);
                    if ("photo".equals(item.getMediaType())) {
                        config.getPhotoList().add(Utils.convertEntryToData(item));
                    } else if ("video".equals(item.getMediaType())) {
                        config.getVideoList().add(Utils.convertEntryToData(item));
                    }
                }

                // Reset before the add calls so the result state from album creation does not
                // carry over, then rebound to the cancel controller.
                mCommandResultController.reset();
                cancelController.setObject(mCommandResultController);
                if (config.getPhotoList().size() > 0) {
                    // A return of -1 becomes an exception, so the catch below marks the task
                    // failed and shows the failure toast.
                    if (mPhotoStationAPI.addPhotosToAlbum(addMediaData, config, SystemConfig.NOW_SELECT_POLICY, cancelController) == -1)
                        throw new Exception("addPhotosToAlbum failed");
                }
                if (config.getVideoList().size() > 0) {
                    if (mPhotoStationAPI.addVideosToAlbum(addMediaData, config, SystemConfig.NOW_SELECT_POLICY, cancelController) == -1)
                        throw new Exception("addVideosToAlbum failed");
                }
                //get url
                String selHost = mHostname;
                // Single mode builds one link: a host found in mDomains becomes a WAN link with
                // the external port, any other a LAN link with the inner port.
                if (mHostMode == MODE_HOST_SINGLE_SELECTED) {
                    for (String host : mDomains) {
                        if (selHost.compareToIgnoreCase(host) == 0) {
                            mIsWanUrlLink = true;
                            break;
                        }
                    }
                    String linkUrl = "";
                    // A smart share link is used as the base as it stands, without scheme or port;
                    // e.g. host H and album "7" give "H/?sid=7" with the share format, else H
                    // followed by "photo/gallery/#thumbnail/7".
                    if (PSRequestConfig.isSmartShareLink(selHost)) {
                        if (linkUrlFormat.equals("%s://%s:%s/photo/share/?sid=%s")) {
                            linkUrl = String.format("%s/?sid=%s", selHost, albumId);
                        } else {
                            linkUrl = String.format("%sphoto/gallery/#thumbnail/%s", selHost, albumId);
                        }
                    } else {
                        linkUrl = String.format(linkUrlFormat, strURLHead, selHost, mIsWanUrlLink ? externalPortNum : innerPortNum,
                                albumId);
                    }
                    if (mIsWanUrlLink) {
                        mCreatedWanLinkUrl.add(linkUrl);
                    } else {
                        mCreatedLanLinkUrl.add(linkUrl);
                    }
                } else {
                    // All mode links every non-empty domain with the external port, and every
                    // non-empty LAN IP with the inner port below; empty or null entries are
                    // skipped.
                    if (mDomains != null && mDomains.size() > 0) {
                        for (String domain : mDomains) {
                            if (domain != null && domain.length() > 0) {
                                String linkUrl = "";
                                if (PSRequestConfig.isSmartShareLink(domain)) {
                                    if (linkUrlFormat.equals("%s://%s:%s/photo/share/?sid=%s")) {
                                        linkUrl = String.format("%s/?sid=%s", domain, albumId);
                                    } else {
                                        linkUrl = String.format("%sphoto/gallery/#thumbnail/%s", domain, albumId);
                                    }
                                } else {
                                    linkUrl = String.format(linkUrlFormat, strURLHead, domain, externalPortNum,
                                            albumId);
                                }
                                mCreatedWanLinkUrl.add(linkUrl);
                            }
                        }
                    }
                    if (mLocalIpList != null && mLocalIpList.size() > 0) {
                        for (String ip : mLocalIpList) {
                            if (ip != null && ip.length() > 0) {
                                String linkUrl = String.format(linkUrlFormat, strURLHead, ip, innerPortNum, albumId);
                                mCreatedLanLinkUrl.add(linkUrl);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a port parse error or a failed add call, sets mFailed and
                // posts the failure toast; onPostExecute still runs but returns early.
                e.printStackTrace();
                mFailed = true;
                runOnUiThread(() -> Toast.makeText(ShareLinkSettingEx.this, R.string.str_message_failed, Toast.LENGTH_SHORT).show());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissing here also fires the dismiss listener set in onPreExecute, which has no
            // effect because the task has finished.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // A cancelled or failed task builds no message and starts no share screen.
            if (isCancelled() || mFailed) {
                return;
            }
            String strShareContent = getResources().getString(R.string.share_Content);
            // In single mode exactly one link was added to the chosen list, so index 0 is present.
            // All mode lists each WAN link with a dashed separator, then the same-network heading
            // and the LAN links. With no hosts at all the text is just the share_Content string.
            if (mHostMode == MODE_HOST_SINGLE_SELECTED) {
                if (mIsWanUrlLink) {
                    strShareContent += mCreatedWanLinkUrl.get(0) + "\n\n";
                } else {
                    strShareContent += mCreatedLanLinkUrl.get(0) + "\n\n";
                }
            } else {
                if (mCreatedWanLinkUrl.size() > 0) {
                    for (String link : mCreatedWanLinkUrl) {
                        strShareContent += link + "\n";
                        strShareContent += "--------" + "\n\n";
                    }
                }
                if (mCreatedLanLinkUrl.size() > 0) {
                    strShareContent += getResources().getString(R.string.str_sharelink_same_local_network) + "\n\n";
                    for (String link : mCreatedLanLinkUrl) {
                        strShareContent += link + "\n";
                        strShareContent += "--------" + "\n\n";
                    }
                }
            }
            switch (mCreateMode) {
                // Email uses ACTION_SEND with the message/rfc822 type through a chooser, with
                // share_Title as the subject, and closes the screen once the chooser starts.
                case CREATE_MODE_EMAIL: {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, strShareContent);
                        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_Title));
                        intent.setType("message/rfc822");
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.by_email)));
                        finish();
                    } catch (ActivityNotFoundException anfe) {
                        DebugLog.log(anfe);
                    }
                    break;
                }
                // SMS opens the messaging view with the text in "sms_body"; if no app handles it,
                // a toast is shown and the screen stays open.
                case CREATE_MODE_SMS: {
                    try {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.putExtra("sms_body", strShareContent);
                        intent.setType("vnd.android-dir/mms-sms");
                        startActivity(intent);
                        finish();
                    } catch (ActivityNotFoundException anfe) {
                        DebugLog.log(anfe);
                        Toast.makeText(ShareLinkSettingEx.this, R.string.noSmsFound, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // Create only opens SelectCopyLinkActivity for a result; with no links nothing
                // opens and the screen stays.
                case CREATE_MODE_CREATE_ONLY: {
                    if (mCreatedWanLinkUrl.size() > 0 || mCreatedLanLinkUrl.size() > 0) {
                        Intent selectIntent = SelectCopyLinkActivity.createIntent(ShareLinkSettingEx.this, mCreatedWanLinkUrl, mCreatedLanLinkUrl);
                        startActivityForResult(selectIntent, REQUEST_COPY_LINK);
                    }
                    break;
                }
                // Share now sends plain text through a chooser, in a new task, and then closes
                // this screen.
                case CREATE_MODE_SHARE_NOW: {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, strShareContent);
                        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.str_share_file)));
                        finish();
                    } catch (ActivityNotFoundException anfe) {
                        DebugLog.log(anfe);
                    }
                    break;
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(ShareLinkSettingEx.this, R.string.cancel, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Taps on the send text area show or hide the action panel together with the cover, which
     * blocks the views under it.
     */
    private View.OnClickListener onClickShowShareActionEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isShowShareActionLayout == false) {
                isShowShareActionLayout = true;
                mShareActionLayout.setVisibility(View.VISIBLE);
                mCoverLayout.setVisibility(View.VISIBLE);
            } else {
                isShowShareActionLayout = false;
                mShareActionLayout.setVisibility(View.GONE);
                mCoverLayout.setVisibility(View.GONE);
            }

        }
    };
    /**
     * The four button listeners differ only in create mode; each click starts a new task, and an
     * exception while building or starting it closes the screen.
     */
    private View.OnClickListener onClickShareNowButtonEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                AsyncProcessShareLinkTask createAlbumTask = new AsyncProcessShareLinkTask(AsyncProcessShareLinkTask.CREATE_MODE_SHARE_NOW,
                        mShareFileList,
                        mDomains,
                        mLocalIpList,
                        mHostMode, mHostname);
                createAlbumTask.execute();
            }catch (Exception e){
                DebugLog.log(e);
                finish();
            }
        }
    };
    private View.OnClickListener onClickByEmailButtonEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                AsyncProcessShareLinkTask createAlbumTask = new AsyncProcessShareLinkTask(AsyncProcessShareLinkTask.CREATE_MODE_EMAIL,
                        mShareFileList,
                        mDomains,
                        mLocalIpList,
                        mHostMode, mHostname);
                createAlbumTask.execute();
            }catch (Exception e){
                DebugLog.log(e);
                finish();
            }
        }
    };
    private View.OnClickListener onClickBySMSButtonEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                AsyncProcessShareLinkTask createAlbumTask = new AsyncProcessShareLinkTask(AsyncProcessShareLinkTask.CREATE_MODE_SMS,
                        mShareFileList,
                        mDomains,
                        mLocalIpList,
                        mHostMode, mHostname);
                createAlbumTask.execute();
            }catch (Exception e){
                DebugLog.log(e);
                finish();
            }
        }
    };
    private View.OnClickListener onClickCreateOnlyButtonEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                AsyncProcessShareLinkTask createAlbumTask = new AsyncProcessShareLinkTask(AsyncProcessShareLinkTask.CREATE_MODE_CREATE_ONLY,
                        mShareFileList,
                        mDomains,
                        mLocalIpList,
                        mHostMode, mHostname);
                createAlbumTask.execute();
            }catch (Exception e){
                DebugLog.log(e);
                finish();
            }
        }
    };
}
