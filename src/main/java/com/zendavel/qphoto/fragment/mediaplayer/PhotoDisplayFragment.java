/*
 * Shows one photo at a time with a control panel for previous/next, rotation, slideshow
 * play/pause, volume and the slideshow interval, and reports playback events to an
 * IPhotoPlayerCallback host. The host hands in entries through setDisplayContent, which preloads
 * the image, then calls displayContentImage; that posts to handlerDisplayImage, which runs
 * displayImage, and the image loader's listener marks the photo loaded and starts or stops the
 * slideshow timer. While playing, a ProgressBarAsyncTask counts one interval, posts the elapsed
 * milliseconds to a handler that moves the seek bar, and on completion calls onPlayerEnd so the
 * host can advance. In face mode a worker thread fetches face rectangles into faceRegionList,
 * which it shares with onLoadingComplete under the fragment's own lock. The two-argument
 * constructor and onViewCreated must both run before content is set, since they provide the panel,
 * image options, loader and URL generator.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.common.imagezoom.TAGRectF;
import com.zendavel.common.imagezoom.TagableImageViewMatrix;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttpapi.photostation.FaceItem;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.bean.BGMBean;
import com.zendavel.qphoto.fragment.mediaplayer.component.IPhotoPlayerCallback;
import com.zendavel.qphoto.fragment.mediaplayer.component.PhotoPlayerContorlPanel;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerTypeHelper;
import com.zendavel.qphoto.mediaplayback.PhotoUrlGenerater;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.ui.widget.dialog.QBU_DialogManager;
import com.lanmetro.common.library.database.QCL_SlideshowMusicListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;

@Deprecated
public class PhotoDisplayFragment extends Fragment {
    QCL_Session session;
    SharedPreferences preferences;
    PhotoUrlGenerater mPhotoUrlGeneretor;
    /**
     * Volatile because the face worker thread and the image loader callbacks read it; null means
     * no content is shown.
     */
    volatile private QCL_MediaEntry currentPhotoItem;
    /**
     * At most one task counts at a time: playSlideShow and reset cancel the current task before
     * replacing or dropping it.
     */
    ProgressBarAsyncTask mProgressBarTask;
    private AlertDialog volumeDialog;
    private Animation slideInRight;
    private Animation slideInLeft;
    private Animation currentAnimation;
    /**
     * Holds NONE only when the no-argument constructor was used; the two-argument constructor sets
     * IDLE. The play button reads this field to choose between starting and pausing.
     */
    private MediaPlayerDefineValue.PlaybackStatus mPlaybackStatus = MediaPlayerDefineValue.PlaybackStatus.NONE;
    /**
     * Set by the host through notifyPlayerFragmentVisisbility; the keep-screen-on window flag is
     * only changed while this is true.
     */
    private volatile boolean isFragmentVisible = false;
    private ImageButton btnLeftTurn = null;
    private ImageButton btnRightTurn = null;
    private ImageButton btnPrevious = null;
    private ImageButton btnNext = null;
    private ImageButton btnPlay = null;
    private ImageButton btnSound = null;
    private ImageButton btnOption = null;
    /**
     * Volume level for the multi-zone volume dialog; set by the host through setVolumeSeekBarValue
     * or by dragging the dialog's seek bar.
     */
    private int remoteVolume = 0;
    private SeekBar slideShowSeekBar = null;
    private TextView slideShowCurrentTime = null;
    private TextView slideShowDuration = null;
    /**
     * Set by onPause when a visible slideshow was running and consumed by onResume to restart it.
     */
    private boolean onResumeContinueSlideShowFlag = false;
    private BtnClickHandler mBtnClickListener = null;
    private TagableImageViewMatrix currentImage = null;
    private volatile Bitmap currentDecodedImageBitMap = null;
    /**
     * True once the loader finished the current photo, whether it succeeded or failed;
     * canPlaySlideShow depends on it outside multi-zone mode.
     */
    private volatile boolean isCurrentImageLoaded = false;
    private volatile boolean isMultizoneContentLoaded = false;
    /**
     * True while fetched face rectangles wait for the image to load so onLoadingComplete can scale
     * and apply them.
     */
    private volatile boolean isGetFaceInfoEnded = false;

    private TextView currentPhotoTitle = null;
    private TextView errorMessage = null;
    GestureListener mGestureListener;
    private GestureDetector mGestureDetector;
    private volatile boolean isSlideShowPlaying = false;
    /**
     * Milliseconds already elapsed in the current interval, saved on pause so the next play
     * resumes the count; playSlideShow resets it to 0 after using it.
     */
    private int SlideShowProgressStartAt = 0;
    /**
     * Whether the panel and action bar are meant to be shown; a single tap flips it.
     */
    private volatile boolean showOverLay = true;
    private AudioManager mAudioManager;
    int mAudioMax;
    private String slideShowDialogTitle;
    /**
     * Index of the shown entry, -1 when none; compared with PrevImageIndex to pick the slide
     * direction.
     */
    private int currentImageIndex = -1;
    private int PrevImageIndex = -1;
    private volatile String cacheName = "";
    private volatile String Path = "";
    /**
     * Slideshow interval in milliseconds, read from the "slideshow_timer" preference with default
     * "5000".
     */
    private long preferenceTimePeriod;

    protected ImageLoader imageLoader = null;
    LinearLayout mBottomMenu = null;
    RelativeLayout mPanelLayout = null;
    boolean mDragging = false;
    boolean isMultiZoneMode = false;
    boolean isFullRemoteControllMode = false;
    boolean isMinimized = false;
    private volatile boolean isEnterFaceRecognitionMode = false;
    /**
     * When true the panel is pinned: the auto-fade timer is not armed and the fade handler does
     * not hide it.
     */
    private boolean keepControlPanelDisplay = false;
    private boolean reloadImageOnResume = false;

    /**
     * Starts as the no-op mDummyCallbacks so calls before a real callback is set do nothing;
     * onDestroy sets it to null.
     */
    IPhotoPlayerCallback mPhotoPlayerCallback = new mDummyCallbacks();
    private BGM mBGM = null;
    private ArrayList<BGMBean> bgmList = new ArrayList<BGMBean>();

    private String[] mSlideShowTimeList = null;
    private String[] mSlideShowTimeValue = null;

    /**
     * Guarded by synchronized on the fragment: the face worker fills it and onLoadingComplete or
     * processFaceData scales it and hands it to the image view.
     */
    private volatile ArrayList<TAGRectF> faceRegionList = new ArrayList<TAGRectF>();
    private volatile Thread mGetFaceThread = null;
    private GetFaceRunnable mGateFaceRunnable = null;

    /**
     * Passed to every face request so those requests can be cancelled through it.
     */
    QtsHttpCancelController cancelController = new QtsHttpCancelController();
    private volatile boolean isViewCreated = false;
    /**
     * Used as the message code for all four handlers, so removeMessages(FADE_OUT) clears only
     * messages with code 0.
     */
    private static final int FADE_OUT = 0;
    /**
     * Delay in milliseconds before the panel fades while a slideshow plays.
     */
    private static final int OVERLAY_TIMEOUT = 4000;
    /**
     * Minimum horizontal swipe in pixels, and minimum horizontal speed below, for a fling to
     * change photos.
     */
    private static final int FLING_MIN_DISTANCE = 100;
    private static final int FLING_MIN_VELOCITY = 50;
    private String TAG = "--PhotoDisplayFragment--";

    /**
     * Static, so all instances share them; each is built only once, by the first two-argument
     * constructor call. The first keeps images in memory and on disk, the second only in memory,
     * the third in neither.
     */
    private static DisplayImageOptions mImageOptions;
    private static DisplayImageOptions mImageOptionsNoDiskCache;
    private static DisplayImageOptions mImageOptionsNoCache;

    /**
     * Used when the framework re-creates the fragment; it sets no panel, keeps the no-op callback
     * and status NONE, and builds no image options.
     */
    public PhotoDisplayFragment() { }

    /**
     * Stores the host callback and the panel whose next/previous are called from buttons and
     * flings, builds the shared image options if absent, and marks the player IDLE.
     */
    public PhotoDisplayFragment(IPhotoPlayerCallback callBack, PhotoPlayerContorlPanel panel) {
        mPhotoPlayerCallback = callBack;
        mPanel = panel;
        if (mImageOptions == null) {
            mImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.photo_default_error).showImageOnFail(R.drawable.photo_default_error).cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.ARGB_8888).build();
        }

        if (mImageOptionsNoDiskCache == null) {
            mImageOptionsNoDiskCache = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.photo_default_error).showImageOnFail(R.drawable.photo_default_error).cacheInMemory(true).cacheOnDisc(false).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.ARGB_8888).build();
        }

        if (mImageOptionsNoCache == null) {
            mImageOptionsNoCache = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.photo_default_error).showImageOnFail(R.drawable.photo_default_error).cacheInMemory(false).cacheOnDisc(false).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.ARGB_8888).build();
        }
        mPlaybackStatus = MediaPlayerDefineValue.PlaybackStatus.IDLE;
    }

    /**
     * A null entry clears the view to an empty state and disables the buttons; it needs the view
     * created, because it touches the seek bar and image view. For a real entry the first call
     * after an empty state sets both indexes to index, so there is no animation; later calls shift
     * the old index into PrevImageIndex, e.g. 3 then 4 selects slideInLeft.
     */
    public void setDisplayContent(QCL_MediaEntry currentItem, int index) {
        if (currentItem == null) {
            // currentImageIndex of -1 makes the next real entry start fresh with no slide
            // animation.
            PrevImageIndex = 0;
            currentImageIndex = -1;
            disableAllPanelButton();
            setPanelPlayContentTittle(null);
            slideShowSeekBar.setMax(0);
            slideShowSeekBar.setProgress(0);
            slideShowSeekBar.setActivated(false);
            slideShowSeekBar.setClickable(false);
            currentImage.setImageResource(R.drawable.ic_tree_nofile);
            currentPhotoItem = null;
        } else {
            enableAllPanelButton();
            if (currentImageIndex == -1) {
                currentImageIndex = index;
                PrevImageIndex = currentImageIndex;
            } else {
                PrevImageIndex = currentImageIndex;
                currentImageIndex = index;
            }
            // Clearing both load flags makes canPlaySlideShow false until the new photo or
            // multi-zone content reports loaded, so the timer cannot run over a stale image.
            isCurrentImageLoaded = false;
            isMultizoneContentLoaded = false;
            currentPhotoItem = currentItem;

            currentAnimation = getCurrentAnimationType(PrevImageIndex, currentImageIndex);
            // Drops a pending error report from the previous photo so it is not raised after
            // moving on.
            mErrorHandler.removeMessages(FADE_OUT);
            // Only fills the loader cache; the host still has to call displayContentImage to show
            // the photo.
            preloadImage(currentPhotoItem);
        }
    }

    /**
     * Moving to a higher index slides in with slideInLeft and to a lower one with slideInRight;
     * e.g. 5 to 2 gives slideInRight. Equal indexes return null, so no animation runs.
     */
    private Animation getCurrentAnimationType(int prevIndex, int currentIndex) {
        Animation animation = null;
        if (prevIndex != currentIndex) {
            if (currentIndex > prevIndex) {
                animation = slideInLeft;
            } else if (currentIndex < prevIndex) {
                animation = slideInRight;
            }
        }
        return animation;
    }

    /**
     * The session's server decides which cache options and which error message preloadImage,
     * displayImage and the failure handler use.
     */
    public void upadteSession(QCL_Session newSession) {
        session = newSession;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The animations must load here, before setDisplayContent picks one of them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        slideInRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_in);
        slideInLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_in);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(TAG + "onCreateView()");
        return inflater.inflate(R.layout.fragment_display_photo, container, false);
    }

    /**
     * initUI runs before isViewCreated is set, so displayContentImage cannot post work before the
     * views exist.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DebugLog.log(TAG + "onViewCreated()");
        initUI(view);
        isViewCreated = true;
        preferences = getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        // The preference is stored as a string of milliseconds, so the default gives 5000.
        preferenceTimePeriod = Long.parseLong(preferences.getString("slideshow_timer", "5000"));
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mSlideShowTimeList = getActivity().getResources().getStringArray(R.array.slideshow_timer);
        mSlideShowTimeValue = getActivity().getResources().getStringArray(R.array.slideshow_timerV);
        slideShowDialogTitle = getActivity().getResources().getString(R.string.musictimer);
        mPhotoUrlGeneretor = PhotoUrlGenerater.getInstance();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Every button shares one BtnClickHandler, which tells them apart by comparing the clicked
     * view with each field.
     */
    private void initUI(View view) {
        mBtnClickListener = new BtnClickHandler();

        /** image btn **/
        btnPrevious = (ImageButton) view.findViewById(R.id.btnprevious);
        btnPrevious.setOnClickListener(mBtnClickListener);
        btnNext = (ImageButton) view.findViewById(R.id.btnnext);
        btnNext.setOnClickListener(mBtnClickListener);
        btnLeftTurn = (ImageButton) view.findViewById(R.id.btnLeftTurn);
        btnLeftTurn.setOnClickListener(mBtnClickListener);
        btnRightTurn = (ImageButton) view.findViewById(R.id.btnRightTurn);
        btnRightTurn.setOnClickListener(mBtnClickListener);
        btnPlay = (ImageButton) view.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(mBtnClickListener);
        btnSound = (ImageButton) view.findViewById(R.id.btnSound);
        btnSound.setOnClickListener(mBtnClickListener);
        btnOption = (ImageButton) view.findViewById(R.id.player_overlay_adv_function);
        btnOption.setOnClickListener(mBtnClickListener);

        currentImage = (TagableImageViewMatrix) view.findViewById(R.id.currentDisplayPhotoImgMtx);
        currentImage.setFitToScreen(true);
        currentImage.setLongClickable(true);

        mGestureListener = new GestureListener();
        mGestureDetector = new GestureDetector(getActivity(), mGestureListener, null, true);
        // Touches on the photo go only to the gesture detector; its return value decides whether
        // the touch is consumed.
        currentImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
        // Single taps confirmed by the image view, with whether they hit a tag region, arrive
        // through this callback.
        currentImage.setPostOnTouchListener(new mPostOnTouchCallback());

        errorMessage = (TextView) view.findViewById(R.id.PhotoErrorMessageText);
        currentPhotoTitle = (TextView) view.findViewById(R.id.CurrentPhotoTitle);

        mPanelLayout = (RelativeLayout) view.findViewById(R.id.PhotoPanelLayout);
        mBottomMenu = (LinearLayout) view.findViewById(R.id.PhotoPlayerBottomMenu);
        // Touches on the bottom menu restart the fade timer and are always consumed, so they do
        // not reach views underneath.
        mBottomMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetAutoFadeEvent();
                return true;
            }
        });
        slideShowSeekBar = (SeekBar) view.findViewById(R.id.player_overlay_seekbar);
        // The seek bar only displays progress; it is never made clickable.
        slideShowSeekBar.setActivated(false);
        slideShowSeekBar.setClickable(false);

        slideShowCurrentTime = (TextView) view.findViewById(R.id.player_overlay_time);
        slideShowCurrentTime.setText("--:--");
        slideShowDuration = (TextView) view.findViewById(R.id.player_overlay_length);
        slideShowDuration.setText("--:--");
        // Needs an attached activity, which holds here because it runs from onViewCreated.
        initVolumeCtrl();
    }

    /**
     * Reloads the music list, re-reads the interval when the settings flag says it changed, and
     * restarts a slideshow only if onPause stopped one while the fragment was visible.
     */
    @Override
    public void onResume() {
        loadBGMs();
        if (CommonResource.isSettingSlideShowDurationChanged) {
            String tPeriod = getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).getString("slideshow_timer", "5000");
            preferenceTimePeriod = Integer.parseInt(tPeriod);
        }
        if (onResumeContinueSlideShowFlag && isFragmentVisible) {
            onResumeContinueSlideShowFlag = false;
            playSlideShow(true);
        }

        if (currentPhotoItem != null && reloadImageOnResume) {
            reloadImageOnResume = false;
        }
        super.onResume();
    }

    /**
     * A running, visible slideshow is stopped but its seek position is kept; e.g. progress 3000 of
     * a 5000 ms interval resumes with ticks at 3500, 4000, 4500 and 5000.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isSlideShowPlaying() && isFragmentVisible) {
            onResumeContinueSlideShowFlag = true;
            SlideShowProgressStartAt = slideShowSeekBar.getProgress();
            playSlideShow(false);
        }
        reloadImageOnResume = true;
    }

    /**
     * When hidden, the pending auto-fade is removed so the panel is not hidden in the background.
     */
    public void notifyPlayerFragmentVisisbility(boolean isFragmentVisible) {
        this.isFragmentVisible = isFragmentVisible;
        if (!isFragmentVisible) {
            removeAutoFadeEvent();
        }
    }

    /**
     * Hides face rectangles and the error text and undoes zoom and pan while the player is small.
     */
    public void notifyPlayerFragmentMinimize() {
        isMinimized = true;
        if (currentImage != null) {
            currentImage.setShowTagRectEnabled(false);
            currentImage.resetScaleAndMove();
            currentImage.invalidate();
        }
        if (errorMessage != null) {
            errorMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Face rectangles return only if face mode is on, and the photo is requested again through
     * displayContentImage.
     */
    public void notifyPlayerFragmentExpand() {
        isMinimized = false;
        if (currentImage != null) {
            currentImage.setShowTagRectEnabled(isEnterFaceRecognitionMode);
            displayContentImage();
        }

        if (errorMessage != null && errorMessage.getText() != null) {
            errorMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setting CommonResource.loadBGMList makes the next loadBGMs query the music table again.
     * Pending code-0 messages are removed and the progress task is cancelled so nothing touches
     * the views after they are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewCreated = false;
        removeAutoFadeEvent();
        CommonResource.loadBGMList = true;
        if (mBGM != null) {
            mBGM.dispose();
            mBGM = null;
        }
        mErrorHandler.removeMessages(FADE_OUT);
        handlerProgressBarDataSetChange.removeMessages(FADE_OUT);
        handlerDisplayImage.removeMessages(FADE_OUT);
        handlerUIAutoFade.removeMessages(FADE_OUT);
        if (mProgressBarTask != null) {
            mProgressBarTask.cancel(true);
        }
    }

    /**
     * Carries the file id captured when the request starts and a cancel flag the worker checks
     * once the network call returns.
     */
    private abstract class GetFaceRunnable implements Runnable {
        boolean isCancel = false;
        String fileId = "";

        public GetFaceRunnable(String fileId) {
            this.fileId = fileId;
        }

        public void cancel() {
            isCancel = true;
        }
    }

    /**
     * Counts one slideshow interval in the background and posts each elapsed step to
     * DataSetChangeHandler; normal completion ends the interval through the host callback.
     */
    public class ProgressBarAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        long durationMs = 0;
        long periodMs = 0;
        long startAtMs = 0;
        SeekBar mProgressBar;
        TextView mDuration;
        TextView mPassTime;
        Handler DataSetChangeHandler;

        /**
         * Must be called before execute, since doInBackground posts to the handler given here.
         */
        public void setTaskControlComponent(SeekBar progressBar, TextView passTime, TextView duration, Handler mHandler) {
            mProgressBar = progressBar;
            mDuration = duration;
            mPassTime = passTime;
            DataSetChangeHandler = mHandler;
            if (mProgressBar != null) {
                mProgressBar.setClickable(false);
            }
        }

        /**
         * Takes seconds and stores milliseconds. From playSlideShow, a 5000 ms interval gives
         * duration 5000, period 500 and start 0; a period of 0 becomes the whole duration, so
         * there is a single tick.
         */
        public void setProgressStatus(float duration, float period, float startAt) {
            durationMs = (long) (duration * 1000);
            periodMs = (long) (period * 1000);
            startAtMs = (long) (startAt * 1000);
            if (periodMs == 0) {
                periodMs = durationMs;
            }
        }

        /**
         * Cancellation only logs, and AsyncTask skips onPostExecute for a cancelled task, so a
         * cancelled interval never reports its end.
         */
        @Override
        protected void onCancelled(Boolean result) {
            DebugLog.log("ProgressBarAsyncTask - onCancelled");
        }


        /**
         * Runs on the UI thread before the background loop, seeding the bar's range and the two
         * time labels.
         */
        @Override
        protected void onPreExecute() {
            DebugLog.log("ProgressBarAsyncTask - onPreExecute()");
            if (mProgressBar != null) {
                mProgressBar.setMax((int) durationMs);
                mProgressBar.setProgress((int) startAtMs);
            }

            slideShowDuration.setText(convertMsToProgressFormat((int) durationMs));
            slideShowCurrentTime.setText(convertMsToProgressFormat((int) startAtMs));
        }

        /**
         * Reached only when the loop was not cancelled. Unless the fragment is being removed, it
         * clears the bar and labels, calls onPlayerPlay outside multi-zone mode and then
         * onPlayerEnd so the host can show the next photo.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!isRemoving()) {
                DebugLog.log("ProgressBarAsyncTask - onPostExecute()");
                btnPlay.setBackgroundResource(R.drawable.btn_ic_play);
                mProgressBar.setProgress(0);
                slideShowDuration.setText("--:--");
                slideShowCurrentTime.setText("--:--");
                if (!isMultiZoneMode) {
                    mPhotoPlayerCallback.onPlayerPlay();
                }
                mPhotoPlayerCallback.onPlayerEnd();
            }
        }

        /**
         * With duration 5000, period 500 and start 0, it sleeps ten times and posts 500, 1000 ...
         * 5000; with start 3000 it posts four ticks. A zero duration returns false at once and
         * still reaches onPostExecute, while cancel(true) interrupts the sleep and returns false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean b = false;
            if (durationMs == 0 || periodMs == 0)
                return b;
            for (long x = startAtMs + periodMs; x <= durationMs; x += periodMs) {
                try {
                    DebugLog.log("ProgressBarAsyncTask - doInBackGround - currentTime: " + x + "Total:" + durationMs);
                    Thread.sleep(periodMs);
                    // The elapsed milliseconds travel as the message code, which is narrowed to
                    // int.
                    DataSetChangeHandler.sendEmptyMessage((int) x);
                } catch (InterruptedException e) {
                    DebugLog.log("ProgressBarAsyncTask - doInBackGround - interrupted");
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Asks before a local slideshow starts. The checkbox writes 0 or 1 to
     * "show_slideshow_timer_message", and the play button shows this dialog only while that value
     * is 1 (the default).
     */
    private void showSlideShowDurationTips(DialogInterface.OnClickListener PositiveBtnListner) {
        View checkBoxView = getActivity().getLayoutInflater().inflate(R.layout.widget_checkbox_framelayout, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        checkBox.setText(R.string.str_do_not_show_this_message_again);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugLog.log("isChecked: " + isChecked);
                SharedPreferences.Editor edit = preferences.edit();
                if (isChecked) {
                    edit.putInt("show_slideshow_timer_message", 0).commit();
                } else {
                    edit.putInt("show_slideshow_timer_message", 1).commit();
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.musictimer);
        builder.setMessage(R.string.musictimer_message).setView(checkBoxView).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Consumes every key; back only dismisses, so the positive listener does not run and
            // the slideshow does not start.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        }).setPositiveButton(android.R.string.ok, PositiveBtnListner).show();
    }

    private void rotatePhoto(boolean isRight) {
        if (currentImage != null) {
            currentImage.rotate90(isRight);
        }
    }

    /**
     * Posts to a handler instead of loading directly, so it can be called from any thread; it does
     * nothing before the view exists or without an entry.
     */
    public void displayContentImage() {
        if (isViewCreated && currentPhotoItem != null) {
            handlerDisplayImage.sendEmptyMessage(0);
        }
    }

    /**
     * Re-arms the 4 s fade only while a slideshow plays and the panel is not pinned; otherwise it
     * just cancels any pending fade.
     */
    public void resetAutoFadeEvent() {
        handlerUIAutoFade.removeMessages(FADE_OUT);
        if (isSlideShowPlaying && !keepControlPanelDisplay) {
            handlerUIAutoFade.sendEmptyMessageDelayed(FADE_OUT, OVERLAY_TIMEOUT);
        }
    }

    public void removeAutoFadeEvent() {
        handlerUIAutoFade.removeMessages(FADE_OUT);
    }

    /**
     * Loads the same URL, cache name and options as displayImage, so the later display can reuse
     * the cached bitmap; the null listener means the result only fills the cache. Local files use
     * memory-only caching; remote scanned items use memory-only caching on servers with
     * isTVRemoteByAuto and memory plus disk otherwise, and unscanned items use no cache.
     */
    public void preloadImage(QCL_MediaEntry preloadItem) {
        String imageUrl;
        // This local hides the field of the same name; the field is not written here.
        String cacheName;
        if (preloadItem.isLocalFile()) {
            if (preloadItem.getPath().startsWith("file://")) {
                imageUrl = preloadItem.getPath();
            } else {
                imageUrl = "file://" + preloadItem.getPath();
            }
            cacheName = mPhotoUrlGeneretor.getThumbnailCacheNam(preloadItem);
            imageLoader.loadImage(imageUrl, cacheName, mImageOptionsNoDiskCache, null);
        } else {
            imageUrl = mPhotoUrlGeneretor.getThumbnailUrl(preloadItem, PhotoUrlGenerater.ThumbQuality.DEFALT);
            cacheName = mPhotoUrlGeneretor.getThumbnailCacheNam(preloadItem, PhotoUrlGenerater.ThumbQuality.DEFALT, PhotoUrlGenerater.ImageType.THUMBNAIL);
            if (session != null && session.getServer() != null && session.getServer().isTVRemoteByAuto()) {
                imageLoader.loadImage(imageUrl, cacheName, preloadItem.isScanned() ? mImageOptionsNoDiskCache : mImageOptionsNoCache, null);
            } else {
                imageLoader.loadImage(imageUrl, cacheName, preloadItem.isScanned() ? mImageOptions : mImageOptionsNoCache, null);
            }
        }
        DebugLog.log(TAG + "preloadImage - Source Url :" + imageUrl);
    }

    /**
     * Clears the old drawable and rotation first so neither carries over to the new photo, then
     * loads through loadImageListener, which drives the slideshow and face overlay once the image
     * arrives.
     */
    private void displayImage() {
        DebugLog.log(TAG + "displayImage()");
        currentImage.setImageDrawable(null);
        currentImage.resetRotate(false);
        if (errorMessage != null) {
            errorMessage.setVisibility(View.GONE);
        }
        String imageUrl;
        String cacheName;
        if (currentPhotoItem.isLocalFile()) {
            if (currentPhotoItem.getPath().startsWith("file://")) {
                imageUrl = currentPhotoItem.getPath();
            } else {
                imageUrl = "file://" + currentPhotoItem.getPath();
            }
            cacheName = mPhotoUrlGeneretor.getThumbnailCacheNam(currentPhotoItem);
            imageLoader.displayImage(imageUrl, cacheName, currentImage, mImageOptionsNoDiskCache, loadImageListener);
        } else {
            imageUrl = mPhotoUrlGeneretor.getThumbnailUrl(currentPhotoItem, PhotoUrlGenerater.ThumbQuality.DEFALT);
            cacheName = mPhotoUrlGeneretor.getThumbnailCacheNam(currentPhotoItem, PhotoUrlGenerater.ThumbQuality.DEFALT, PhotoUrlGenerater.ImageType.THUMBNAIL);
            if (session != null && session.getServer() != null && session.getServer().isTVRemoteByAuto()) {
                imageLoader.displayImage(imageUrl, cacheName, currentImage, currentPhotoItem.isScanned() ? mImageOptionsNoDiskCache : mImageOptionsNoCache, loadImageListener);
            } else {
                imageLoader.displayImage(imageUrl, cacheName, currentImage, currentPhotoItem.isScanned() ? mImageOptions : mImageOptionsNoCache, loadImageListener);
            }
            // Face rectangles are fetched only for remote photos in face mode, and not in full
            // remote control mode.
            if (isEnterFaceRecognitionMode && !isFullRemoteControllMode) {
                getFaceRect();
            }

        }
    }

    /**
     * Shared listener for every displayImage call; its callbacks update the load flags, the
     * slideshow timer and the face overlay.
     */
    private ImageLoadingListener loadImageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            isCurrentImageLoaded = false;
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Marked loaded even on failure, with no bitmap, so face results are not held back;
            // the scaling step then skips the missing bitmap.
            isCurrentImageLoaded = true;
            currentDecodedImageBitMap = null;
            if (mPhotoPlayerCallback != null) {


                mPhotoPlayerCallback.encounterError();

                int stringID = 0;
                // Scanned items get the generic error. For unscanned items on an isTVRemoteByAuto
                // server the thumbnail URL is checked as a local file, and an existing file also
                // gives the generic error; all other unscanned cases report that the thumbnail is
                // not ready.
                if (currentPhotoItem.isScanned()) {
                    stringID = R.string.encountered_error_message;
                } else {

                    if (session != null && session.getServer() != null && session.getServer().isTVRemoteByAuto()) {
                        String CurrentThumbPath = mPhotoUrlGeneretor.getThumbnailUrl(currentPhotoItem, PhotoUrlGenerater.ThumbQuality.DEFALT);
                        File mChcekFile = new File(CurrentThumbPath);
                        if (mChcekFile.exists()) {
                            stringID = R.string.encountered_error_message;
                        } else {
                            stringID = R.string.thumbnail_is_not_ready_previewmode;
                        }
                    } else {
                        stringID = R.string.thumbnail_is_not_ready_previewmode;
                    }
                }
                if (stringID != 0) {
                    if (errorMessage != null) {
                        errorMessage.setText(stringID);
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(getActivity(), stringID, Toast.LENGTH_SHORT).show();
                }
                // During a slideshow the host is told to handle the error 2.5 s later through
                // mErrorHandler, unless setDisplayContent removes the message first.
                if (isSlideShowPlaying) {
                    mErrorHandler.sendEmptyMessageDelayed(FADE_OUT, 2500);
                }
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null activity means the fragment is detached, and the whole result is ignored.
            if (getActivity() != null) {
                isCurrentImageLoaded = true;
                // The slide animation runs once per navigation and is then cleared, so a reload of
                // the same photo does not animate.
                if (currentAnimation != null) {
                    currentImage.startAnimation(currentAnimation);
                    currentAnimation = null;
                }

                // Each newly loaded photo restarts the interval from its saved position when the
                // status is PLAY, and otherwise stops the timer and resets the bar.
                if (!isMultiZoneMode) {
                    if (mPlaybackStatus == MediaPlayerDefineValue.PlaybackStatus.PLAY) {
                        playSlideShow(true);
                    } else {
                        playSlideShow(false);
                    }
                }
                currentDecodedImageBitMap = loadedImage;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.log("########## onLoadingComplete  #############");
                        // Falls back to 480 x 800 when the window size was never recorded.
                        if (SystemConfig.WINDOW_WIDTH <= 0 || SystemConfig.WINDOW_HEIGHT <= 0) {
                            SystemConfig.WINDOW_WIDTH = 480;
                            SystemConfig.WINDOW_HEIGHT = 800;
                        }
                        synchronized (PhotoDisplayFragment.this) {
                            // Applies face results that arrived before the image had loaded,
                            // scaling them to the decoded bitmap; clearing the flag keeps them
                            // from being applied twice.
                            if (isGetFaceInfoEnded && isEnterFaceRecognitionMode) {
                                faceRectFitRealImageSize(currentDecodedImageBitMap, currentPhotoItem, faceRegionList);
                                currentImage.setTouchResponseArea(faceRegionList);
                                currentImage.invalidate();
                                isGetFaceInfoEnded = false;
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    /**
     * Pinning the panel also stops the auto-fade, through resetAutoFadeEvent and the fade handler.
     */
    public void keepControlPanelDisplay(boolean isKeep) {
        keepControlPanelDisplay = isKeep;
    }

    /**
     * showOverLay records the requested state even when a pinned, non-minimized panel stays
     * visible, so the next tap toggles from what was asked for.
     */
    public void showPanel(boolean isShow) {
        showOverLay = isShow;
        if (isShow || (keepControlPanelDisplay && !isMinimized)) {
            mPanelLayout.setVisibility(View.VISIBLE);
        } else {
            mPanelLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only visibility, ignoring the pin and minimized flags and leaving showOverLay
     * unchanged.
     */
    public void showPanelForce(boolean isShow) {
        if (isShow) {
            mPanelLayout.setVisibility(View.VISIBLE);
        } else {
            mPanelLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A tap outside any tag region flips the overlay: when shown, the action bar and panel hide;
     * when hidden, both show. Multi-zone mode ignores taps here.
     */
    private class mPostOnTouchCallback implements TagableImageViewMatrix.PostOnTouchListener {

        @Override
        public void onSingleTabConfirm(boolean clickInGraphRegion, boolean clickInTagRegion) {
            if (!clickInTagRegion && !isMultiZoneMode) {
                mPhotoPlayerCallback.hideActionBar(showOverLay);
                showPanel(!showOverLay);
            }
        }
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        /**
         * Touching down cancels the fade so the panel stays while the user interacts;
         * onSingleTapUp re-arms it.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            removeAutoFadeEvent();
            return super.onDown(e);
        }

        /**
         * A zoomed photo returns false so the drag pans instead of changing photos. A swipe from x
         * 400 to x 250 moves 150 px, more than 100, and with speed above 50 goes to the next
         * photo; the reverse goes back.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;
            Log.d("status", "On Fling");
            if (isImageEnlarge()) return false;
            if (e1 != null && e2 != null) {
                if ((e1.getX() - e2.getX() > FLING_MIN_DISTANCE) && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    mPanel.next();
                } else if ((e2.getX() - e1.getX() > FLING_MIN_DISTANCE) && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    mPanel.previous();
                }
                handled = super.onFling(e1, e2, velocityX, velocityY);
            }
            return handled;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("status", "Single Tap up");
            resetAutoFadeEvent();
            return super.onSingleTapUp(e);
        }
    }

    public boolean isViewCreated() {
        return isViewCreated;
    }

    public boolean isSlideShowPlaying() {
        return isSlideShowPlaying;
    }

    public void play() {
        playSlideShow(true);
    }

    public void pause() {
        playSlideShow(false);
    }

    /**
     * Any scale other than 1.0 counts, including zoomed out.
     */
    private boolean isImageEnlarge() {
        return currentImage != null && currentImage.getScale() != 1.0f;
    }

    /**
     * Returns 0 before the view is built.
     */
    public int getControllBarHeight() {
        return mBottomMenu != null ? mBottomMenu.getHeight() : 0;
    }

    public View getPanelView() {
        return mPanelLayout;
    }

    public void setProgressBar(boolean isShow, int time) {
        if (isMultiZoneMode && isFullRemoteControllMode) {

        }
    }

    /**
     * Receives the delayed error report from onLoadingFailed; in full remote mode the error is not
     * passed on.
     */
    Handler mErrorHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!isFullRemoteControllMode) {
                mPhotoPlayerCallback.handlePlayError();
            }
        }
    };

    /**
     * Entering multi-zone mode stops the auto-fade, keeps the screen on while visible and forces
     * the overlay back on unless minimized; leaving it clears the keep-screen-on flag.
     */
    public void enalbeMultiZone(boolean IsMultiZone, boolean IsFullRemoteControll) {
        isMultiZoneMode = IsMultiZone;
        isFullRemoteControllMode = IsFullRemoteControll;
        if (isMultiZoneMode) {
            removeAutoFadeEvent();
            if (getActivity() != null && isFragmentVisible) {
                DebugLog.log("WindowManager.LayoutParams on");
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            if (!isMinimized && !showOverLay) {
                showOverLay = true;
                mPhotoPlayerCallback.hideActionBar(!showOverLay);
                showPanel(showOverLay);
            }
        } else {
            if (getActivity() != null && isFragmentVisible) {
                DebugLog.log("WindowManager.LayoutParams on");
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Records the requested state first and cancels any running interval. If canPlaySlideShow is
     * false, only the status and button change, and onLoadingComplete or
     * notifyMultizoneContentLoaded restart playback later from the stored status.
     */
    private void playSlideShow(boolean isPlay) {
        isSlideShowPlaying = isPlay;

        if (mProgressBarTask != null) {
            mProgressBarTask.cancel(true);
        }

        if (!canPlaySlideShow()) {
            updatePlayerState(isPlay ? MediaPlayerDefineValue.PlaybackStatus.PLAY : MediaPlayerDefineValue.PlaybackStatus.PAUSE);
        } else {
            if (isPlay) {
                updatePlayerState(MediaPlayerDefineValue.PlaybackStatus.PLAY);
                mPhotoPlayerCallback.onPlayerPlay();
                resetAutoFadeEvent();
                slideShowSeekBar.setActivated(true);
                btnPlay.setBackgroundResource(R.drawable.btn_pause);
                // Music plays only outside multi-zone mode.
                if(mBGM != null && !isMultiZoneMode){
                    mBGM.play();
                }
                if (mProgressBarTask != null) {
                    mProgressBarTask.cancel(true);
                }
                mProgressBarTask = new ProgressBarAsyncTask();
                mProgressBarTask.setTaskControlComponent(slideShowSeekBar, slideShowCurrentTime, slideShowDuration, handlerProgressBarDataSetChange);

                // The interval is divided as whole seconds, e.g. 7500 ms gives 7 s; ticks come
                // every 0.5 s and the count starts at the saved offset, which is then consumed.
                mProgressBarTask.setProgressStatus(preferenceTimePeriod / 1000L, 0.5f, ((float) SlideShowProgressStartAt) / 1000);
                SlideShowProgressStartAt = 0;
                mProgressBarTask.execute();
                if (getActivity() != null && isFragmentVisible && !isMultiZoneMode) {
                    DebugLog.log("WindowManager.LayoutParams on");
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } else {
                updatePlayerState(MediaPlayerDefineValue.PlaybackStatus.PAUSE);
                // mProgressBarTask still refers to the task cancelled above, so onPlayerPause
                // fires only if an interval had started since the last pause or reset.
                if (mProgressBarTask != null) {
                    mPhotoPlayerCallback.onPlayerPause();
                }
                if (getActivity() != null && isFragmentVisible && !isMultiZoneMode) {
                    DebugLog.log("WindowManager.LayoutParams off");
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                removeAutoFadeEvent();
                if(mBGM != null && mBGM.isPlaying()){
                    mBGM.pause();
                }
                mProgressBarTask = null;

                btnPlay.setBackgroundResource(R.drawable.btn_ic_play);
                slideShowSeekBar.setMax(0);
                slideShowSeekBar.setProgress(0);
                slideShowSeekBar.setActivated(false);
                slideShowSeekBar.setClickable(false);
                slideShowDuration.setText("--:--");
                slideShowCurrentTime.setText("--:--");
            }
            if (currentPhotoItem != null) {
                // Rotation is allowed only while paused with a photo shown; during playback the
                // image would be replaced anyway.
                setImageRotateBtnStatus(isPlay ? false : true);
            } else {
                setImageRotateBtnStatus(false);
            }
        }
    }

    /**
     * Outside multi-zone mode it depends on the photo having loaded; in multi-zone mode it depends
     * on notifyMultizoneContentLoaded, and full remote mode never plays locally.
     */
    private boolean canPlaySlideShow() {
        return isMultiZoneMode ? !isFullRemoteControllMode ? isMultizoneContentLoaded : false : isCurrentImageLoaded;
    }

    /**
     * Formats as minutes and two-digit seconds with unpadded minutes: 5000 gives "0:05", 65000
     * gives "1:05" and 600000 gives "10:00".
     */
    public String convertMsToProgressFormat(int input) {
        return String.valueOf(((input / 1000) / 60)) + ":" + String.valueOf((((input / 1000) % 60) / 10)) + String.valueOf((((input / 1000) % 60) % 10));
    }

    /**
     * Builds the volume dialog once per view; it closes on a touch outside and is reused by
     * showVolumeCtrl.
     */
    private void initVolumeCtrl() {
        mVolumeCtrl = getActivity().getLayoutInflater().inflate(R.layout.volume_ctrl, null);
        mVolumeImg = (ImageView) mVolumeCtrl.findViewById(R.id.volume_img);
        mVolumnSeekbar = (SeekBar) mVolumeCtrl.findViewById(R.id.volumeSeekBar);
        mVolumnSeekbar.setOnSeekBarChangeListener(mVolumnSeekListener);
        volumeDialog = new AlertDialog.Builder(getActivity()).setView(mVolumeCtrl).create();
        volumeDialog.setCanceledOnTouchOutside(true);
        volumeDialog.setOwnerActivity(getActivity());
    }

    private View mVolumeCtrl;
    private ImageView mVolumeImg;
    private SeekBar mVolumnSeekbar;

    /**
     * Seeds the slider from remoteVolume so it reflects the last known remote level.
     */
    private void showVolumeCtrl() {
        if (volumeDialog != null && mVolumnSeekbar != null) {
            mVolumnSeekbar.setProgress(remoteVolume);
            volumeDialog.show();
        }
    }

    /**
     * Only user drags change remoteVolume, and the value is sent to the host on release, only in
     * multi-zone mode; the icon shows mute at 0.
     */
    private final SeekBar.OnSeekBarChangeListener mVolumnSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            if (isMultiZoneMode) {
                mPhotoPlayerCallback.changeVolumn(remoteVolume);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                remoteVolume = progress;
            }
            mVolumeImg.setImageResource(progress > 0 ? R.drawable.ic_audio_vol_am : R.drawable.ic_audio_vol_mute_am);
        }
    };

    /**
     * Set only by the two-argument constructor and cleared in onDestroy.
     */
    PhotoPlayerContorlPanel mPanel;

    public void setVolumeSeekBarValue(int progress) {
        remoteVolume = progress;
    }

    /**
     * With "enable_bgm" off, any player is stopped and dropped. Otherwise the list is read from
     * the music table only while CommonResource.loadBGMList is set, taking the Name and Path
     * columns; an error leaves it empty or partly filled. The player is created once, with its
     * flag true when "BGMOrder" is anything but "seq", and receives the list only when it is not
     * empty.
     */
    private void loadBGMs() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("enable_bgm", true) == false) {
            if (mBGM != null) {
                mBGM.stop();
                mBGM.dispose();
                mBGM = null;
            }
        } else {
            if (CommonResource.loadBGMList) {
                QCL_SlideshowMusicListDatabaseManager sqlMusicInfo = new QCL_SlideshowMusicListDatabaseManager(getActivity(), "qhoto_db", null, 4);
                Cursor cursor = null;
                try {
                    cursor = sqlMusicInfo.queryAll();
                    if (cursor != null) {
                        cursor.moveToFirst();
                    }
                    bgmList.clear();
                    if (cursor != null) {
                        for (int i = 0; i < cursor.getCount(); i++) {
                            String name = cursor.getString(cursor.getColumnIndex("Name"));
                            String path = cursor.getString(cursor.getColumnIndex("Path"));
                            BGMBean bean = new BGMBean(name, path);
                            bgmList.add(bean);
                            cursor.moveToNext();
                        }
                    }
                    sqlMusicInfo.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            if (!bgmList.isEmpty()) {
                String bgmOrder = sharedPreferences.getString("BGMOrder", "seq");
                if (mBGM == null) {
                    mBGM = new BGM(bgmOrder.equals("seq") ? false : true);
                }
                mBGM.setBGMList(bgmList);
            }
            // Clearing the flag makes later resumes reuse bgmList until onDestroyView sets it
            // again.
            CommonResource.loadBGMList = false;
        }
    }

    /**
     * Does nothing when no music player exists.
     */
    private void updateBGMStatus(boolean isPlay) {
        if (mBGM != null) {
            if (isPlay) {
                mBGM.play();
            } else {
                mBGM.pause();
            }
        }
    }

    /**
     * Hands the already loaded list to the player again without querying the table.
     */
    public void reloadBGM() {
        if (mBGM != null && bgmList != null && bgmList.size() > 0) {
            mBGM.setBGMList(bgmList);
        }
    }

    /**
     * Does nothing before the view is built; the same holds for setNextBtnStatus.
     */
    public void setPreviousBtnStatus(boolean isEnable) {
        if (btnPrevious != null) {
            if (isEnable) {
                btnPrevious.setEnabled(true);
            } else {
                btnPrevious.setEnabled(false);
            }
        }
    }

    public void setNextBtnStatus(boolean isEnable) {
        if (btnNext != null) {
            if (isEnable) {
                btnNext.setEnabled(true);
            } else {
                btnNext.setEnabled(false);
            }
        }
    }

    /**
     * Dims the sound button to alpha 100 of 255 when disabled.
     */
    public void enableVolumeControl(boolean enable) {
        if (btnSound != null) {
            btnSound.getBackground().setAlpha(enable ? 255 : 100);
            btnSound.setEnabled(enable);
        }
    }

    /**
     * Both rotation buttons are changed together and only when both exist.
     */
    public void setImageRotateBtnStatus(boolean isEnable) {
        if (btnLeftTurn != null && btnRightTurn != null) {
            if (isEnable) {
                btnLeftTurn.getBackground().setAlpha(255);
                btnLeftTurn.setEnabled(true);
                btnRightTurn.getBackground().setAlpha(255);
                btnRightTurn.setEnabled(true);
            } else {
                btnLeftTurn.getBackground().setAlpha(100);
                btnLeftTurn.setEnabled(false);
                btnRightTurn.getBackground().setAlpha(100);
                btnRightTurn.setEnabled(false);
            }
        }
    }

    /**
     * Only in full remote multi-zone mode, where the remote side drives progress instead of the
     * local task; values are milliseconds.
     */
    public void setProgressBarMax(int MaxDuration) {
        if (isMultiZoneMode && isFullRemoteControllMode && slideShowSeekBar != null) {
            slideShowSeekBar.setMax(MaxDuration);
            slideShowDuration.setText(convertMsToProgressFormat(MaxDuration));
            slideShowCurrentTime.setText(convertMsToProgressFormat(0));
        }
    }

    /**
     * Same condition as setProgressBarMax; currentTime is in milliseconds.
     */
    public void setProgressBarProgress(int currentTime) {
        if (isMultiZoneMode && isFullRemoteControllMode && slideShowSeekBar != null) {
            slideShowSeekBar.setProgress(currentTime);
            slideShowCurrentTime.setText(convertMsToProgressFormat(currentTime));
        }
    }

    /**
     * Only IDLE, PLAY and PAUSE change the play button image; other states leave it as it is.
     */
    private void updatePlayerState(MediaPlayerDefineValue.PlaybackStatus status) {
        mPlaybackStatus = status;
        DebugLog.log(TAG + "updatePlayerState :" + status);
        if (btnPlay != null) {
            switch (status) {
                case IDLE:
                    btnPlay.setBackgroundResource(R.drawable.btn_ic_play);
                    break;
                case PLAY:
                    btnPlay.setBackgroundResource(R.drawable.btn_pause);
                    break;
                case PAUSE:
                    btnPlay.setBackgroundResource(R.drawable.btn_ic_play);
                    break;
            }
        }
    }

    public MediaPlayerDefineValue.PlaybackStatus getPlayerStatus() {
        DebugLog.log(TAG + " hk0824: " + mPlaybackStatus);
        return mPlaybackStatus;
    }

    /**
     * Stops the interval and music, empties the bar and returns to IDLE without touching callbacks
     * or the keep-screen-on flag.
     */
    public void reset() {
        removeAutoFadeEvent();
        isSlideShowPlaying = false;
        if (mProgressBarTask != null) {
            mProgressBarTask.cancel(true);
        }
        if(mBGM != null){
            mBGM.pause();
        }
        mProgressBarTask = null;
        slideShowSeekBar.setActivated(false);
        slideShowSeekBar.setMax(0);
        slideShowSeekBar.setProgress(0);
        slideShowDuration.setText("--:--");
        slideShowCurrentTime.setText("--:--");
        updatePlayerState(MediaPlayerDefineValue.PlaybackStatus.IDLE);
    }

    /**
     * Applied only in full remote mode, where the remote side reports its state; the int is
     * translated by MediaPlayerTypeHelper.
     */
    public void setPlayerState(int playBackState) {
        if (isFullRemoteControllMode) {
            updatePlayerState(MediaPlayerTypeHelper.getPlayBackStatus(playBackState));
        }
    }

    /**
     * Same full remote condition as the int overload.
     */
    public void setPlayerState(MediaPlayerDefineValue.PlaybackStatus playBackState) {
        if (isFullRemoteControllMode) {
            updatePlayerState(playBackState);
        }
    }

    public void setPanelPlayContentTittle(String tittle) {
        if (tittle != null) {
            currentPhotoTitle.setText(tittle);
        } else {
            currentPhotoTitle.setText("N/A");
        }
    }

    /**
     * Previous and next are left alone; the host sets them through setPreviousBtnStatus and
     * setNextBtnStatus.
     */
    public void disableAllPanelButton() {
        setImageRotateBtnStatus(false);
        btnPlay.setEnabled(false);
        btnOption.setEnabled(false);
        btnSound.setEnabled(false);
    }

    /**
     * The interval option is disabled in full remote mode. Rotation stays disabled here;
     * playSlideShow enables it once a loaded photo is paused.
     */
    public void enableAllPanelButton() {
        btnPlay.setEnabled(true);
        btnSound.setEnabled(true);
        if (!isFullRemoteControllMode) {
            btnOption.setEnabled(true);
        } else {
            btnOption.setEnabled(false);
        }
        setImageRotateBtnStatus(false);
    }

    /**
     * Dispatches all panel buttons by comparing the clicked view with each stored button.
     */
    private class BtnClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            DebugLog.log(TAG + "BtnClickHandler view:" + v);
            if (v == btnPrevious) {
                mPanel.previous();
            } else if (v == btnNext) {
                mPanel.next();
            } else if (v == btnLeftTurn) {
                rotatePhoto(false);
            } else if (v == btnRightTurn) {
                rotatePhoto(true);
            } else if (v == btnPlay) {
                // PAUSE, IDLE and STOP start playback, PLAY pauses it, and any other status does
                // nothing.
                if (mPlaybackStatus == MediaPlayerDefineValue.PlaybackStatus.PAUSE || mPlaybackStatus == MediaPlayerDefineValue.PlaybackStatus.IDLE || mPlaybackStatus == MediaPlayerDefineValue.PlaybackStatus.STOP) {
                    // Locally it may first show the interval tip; in multi-zone mode the host is
                    // also told to play. In full remote mode only the host is told, and the local
                    // status follows through setPlayerState.
                    if (!isFullRemoteControllMode) {
                        int showMessage = preferences.getInt("show_slideshow_timer_message", 1);
                        if (showMessage == 1) {
                            showSlideShowDurationTips(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    playSlideShow(true);
                                    resetAutoFadeEvent();
                                    if (PhotoDisplayFragment.this.isMultiZoneMode) {
                                        mPhotoPlayerCallback.play();
                                    }
                                }
                            });
                        } else {
                            playSlideShow(true);
                            resetAutoFadeEvent();
                            if (PhotoDisplayFragment.this.isMultiZoneMode) {
                                mPhotoPlayerCallback.play();
                            }
                        }
                    } else {
                        mPhotoPlayerCallback.play();
                    }
                } else {
                    if (mPlaybackStatus == MediaPlayerDefineValue.PlaybackStatus.PLAY) {
                        if (!isFullRemoteControllMode) {
                            playSlideShow(false);
                        } else {
                            mPhotoPlayerCallback.pause();
                        }
                    }
                }
            } else if (v == btnSound) {
                if (!isMultiZoneMode) {
                    // ADJUST_SAME leaves the level unchanged and only shows the system volume UI.
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                } else {
                    showVolumeCtrl();
                }
            } else if (v == btnOption) {

                // mSlideShowTimeList holds labels and mSlideShowTimeValue the parallel millisecond
                // values; the entry equal to the current interval is preselected, else the first.
                int selectIndex = 0;
                for (int x = 0; x < mSlideShowTimeList.length; x++) {
                    if (Integer.parseInt(mSlideShowTimeValue[x]) == preferenceTimePeriod) {
                        selectIndex = x;
                        break;
                    }
                }
                QBU_DialogManager.showSingleChoiceDialog2(getActivity(), slideShowDialogTitle, mSlideShowTimeList, selectIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is saved as a string and applied at once; a running, visible
                        // slideshow restarts its interval from 0 with the new length.
                        SharedPreferences mPreferences = getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mPreferences.edit();
                        if (mSlideShowTimeValue != null && mSlideShowTimeValue[which] != null) {
                            editor.putString("slideshow_timer", mSlideShowTimeValue[which]);
                            editor.commit();
                            preferenceTimePeriod = Integer.parseInt(mSlideShowTimeValue[which]);
                        }
                        if (isSlideShowPlaying && isFragmentVisible) {
                            SlideShowProgressStartAt = 0;
                            playSlideShow(true);
                        }
                    }
                });

            }
        }
    }

    /**
     * Turning face mode on fetches rectangles for the current photo immediately; turning it off
     * only hides them.
     */
    public void activateFaceInteraciveMode(boolean active) {
        isEnterFaceRecognitionMode = active;
        if (currentImage != null) {
            currentImage.setShowTagRectEnabled(active);
        }

        if (isEnterFaceRecognitionMode) {
            getFaceRect();
        }
    }

    public boolean isFaceInteraciveModeActivated() {
        return isEnterFaceRecognitionMode;
    }

    /**
     * Interrupts and cancels any earlier request, then starts a worker bound to the current
     * photo's id, so results for a photo that is no longer shown are dropped.
     */
    private void getFaceRect() {
        if (currentPhotoItem != null) {
            if (mGetFaceThread != null) {
                mGetFaceThread.interrupt();
            }
            isGetFaceInfoEnded = false;
            if (mGetFaceThread != null) {
                mGetFaceThread.interrupt();
                mGateFaceRunnable.cancel();
            }

            mGateFaceRunnable = new GetFaceRunnable(currentPhotoItem.getId()) {
                public void run() {
                    ArrayList<FaceItem> mRawFaceList;
                    PhotoStationAPI mPhotoStationAPI = CommonResource.getPhotoStationAPI();
                    if (currentImage != null) {
                        mRawFaceList = new ArrayList<FaceItem>();
                        currentImage.clearTouchResponseArea();
                        currentImage.postInvalidate();
                        // Blocking network call on the worker thread; the list is filled here,
                        // then handled under the fragment lock.
                        int result = mPhotoStationAPI.getFaceInPhoto(mRawFaceList, fileId, cancelController);
                        synchronized (PhotoDisplayFragment.this) {
                            isGetFaceInfoEnded = true;
                            faceRegionList.clear();
                            // Results are dropped when the request returned -1, was cancelled, or the
                            // shown photo's id no longer equals fileId. If the image has not loaded
                            // yet, the list is filled and onLoadingComplete fits and applies it.
                            if (result != -1  && !isCancel && currentPhotoItem.getId().equals(fileId)) {
                                if (isCurrentImageLoaded) {
                                    processFaceData(mRawFaceList, faceRegionList);
                                    isGetFaceInfoEnded = false;
                                } else {
                                    TransformRawFaceData(mRawFaceList, faceRegionList);
                                }
                            }
                        }
                    }
                }
            };
            mGetFaceThread = new Thread(mGateFaceRunnable);
            mGetFaceThread.start();
        }
    }

    /**
     * Synchronized on the fragment, the same lock the worker holds when calling it. It converts
     * into faceRegionList, scales to the decoded bitmap and uses postInvalidate because it can run
     * off the UI thread.
     */
    private synchronized void processFaceData(ArrayList<FaceItem> rawData, ArrayList<TAGRectF> resultData) {
        TransformRawFaceData(rawData, faceRegionList);
        faceRectFitRealImageSize(currentDecodedImageBitMap, currentPhotoItem, faceRegionList);
        currentImage.setTouchResponseArea(faceRegionList);
        currentImage.postInvalidate();
    }

    /**
     * Skips faces named "unknown" in any case and turns the string x, y, width and height into a
     * rectangle; e.g. x 100, y 50, width 40, height 60 gives (100, 50, 140, 110). Empty or null
     * input leaves resultData unchanged, and a value that is not an integer throws.
     */
    private void TransformRawFaceData(ArrayList<FaceItem> rawData, ArrayList<TAGRectF> resultData) {
        if (rawData != null && rawData.size() > 0) {
            resultData.clear();
            for (FaceItem t : rawData) {
                if (!t.getName().toLowerCase().equals("unknown")) {
                    int startX = Integer.parseInt(t.getX());
                    int startY = Integer.parseInt(t.getY());
                    int Width = Integer.parseInt(t.getWidth());
                    int Height = Integer.parseInt(t.getHeight());
                    TAGRectF tTagRect = new TAGRectF(startX, startY, startX + Width, startY + Height);
                    if (SystemConfig.SELECTMENU_TYPE == 6) {
                        tTagRect.setShowTag(true);
                    }
                    tTagRect.setTagName(t.getName());
                    resultData.add(tTagRect);
                }
            }
        }
    }

    /**
     * Scales rectangles in place from the original photo size to the decoded bitmap size; a 4000 x
     * 3000 photo decoded at 1000 x 750 scales by 0.25, turning (100, 50, 140, 110) into (25, 12.5,
     * 35, 27.5). Nothing happens without a bitmap, entry or list.
     */
    private void faceRectFitRealImageSize(Bitmap mImage, QCL_MediaEntry currentItem, ArrayList<TAGRectF> resultData) {
        if (mImage != null && currentItem != null && resultData != null) {
            float realWidth = Integer.parseInt(currentItem.getWidth());
            float realHeight = Integer.parseInt(currentItem.getHeight());
            int imageWidth = mImage.getWidth();
            int imageHeight = mImage.getHeight();
            Matrix fitMatrix = new Matrix();
            fitMatrix.postScale((float) imageWidth / realWidth, (float) imageHeight / realHeight);
            for (TAGRectF t : resultData) {
                fitMatrix.mapRect(t);
            }
        }
    }

    /**
     * Acts once per load in multi-zone mode without full remote control, starting the interval if
     * the stored status is PLAY.
     */
    public void notifyMultizoneContentLoaded() {
        if (!isMultizoneContentLoaded && isMultiZoneMode && !isFullRemoteControllMode) {
            isMultizoneContentLoaded = true;

            if (mPlaybackStatus == MediaPlayerDefineValue.PlaybackStatus.PLAY) {
                playSlideShow(true);
            }
        }
    }

    /**
     * Blocks playback until notifyMultizoneContentLoaded reports the next content.
     */
    public void notifyMultizoneContentStartLoading() {
        if (isMultiZoneMode && !isFullRemoteControllMode) {
            isMultizoneContentLoaded = false;
        }
    }

    /**
     * Default callback whose methods do nothing, so the fragment can call the host before one is
     * supplied.
     */
    class mDummyCallbacks implements IPhotoPlayerCallback {
        public void hideActionBar(boolean isHide) {
        }

        @Override
        public void onPlayerPlay() {
        }

        @Override
        public void onPlayerPause() {
        }

        @Override
        public void onPlayerStop() {
        }

        @Override
        public void onPlayerEnd() {
        }

        @Override
        public void encounterError() {
        }

        @Override
        public void handlePlayError() {
        }

        @Override
        public void play() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void changeVolumn(int volumn) {
        }

    }

    /**
     * Created with the looper of the thread that builds the fragment; it sets the title and loads
     * the current photo.
     */
    private Handler handlerDisplayImage = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if (currentPhotoItem != null) {
                setPanelPlayContentTittle(currentPhotoItem.getPictureTitle());
                displayImage();
            }
        }

    };

    /**
     * The message code is the elapsed milliseconds; e.g. 3500 sets progress 3500 and shows "0:03".
     */
    private Handler handlerProgressBarDataSetChange = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (slideShowSeekBar != null) {
                slideShowSeekBar.setProgress(msg.what);
                slideShowCurrentTime.setText(convertMsToProgressFormat(msg.what));
            }
        }
    };

    /**
     * Hides the action bar and panel when the timer fires, except in multi-zone mode or when the
     * panel is pinned.
     */
    private Handler handlerUIAutoFade = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FADE_OUT) {
                if (!isMultiZoneMode && !keepControlPanelDisplay) {
                    mPhotoPlayerCallback.hideActionBar(true);
                    showPanel(false);
                }
            }
        }
    };

    /**
     * Detaches listeners inside a try so a missing view does not stop the rest, then drops
     * references to views, helpers, the panel and the callback and cancels any progress task.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            btnLeftTurn.setOnClickListener(null);
            btnRightTurn.setOnClickListener(null);
            btnPrevious.setOnClickListener(null);
            btnNext.setOnClickListener(null);
            btnPlay.setOnClickListener(null);
            btnSound.setOnClickListener(null);
            btnOption.setOnClickListener(null);
            currentImage.setPostOnTouchListener(null);
        }catch (Exception e){
            e.printStackTrace();
        }

        btnLeftTurn = null;
        btnRightTurn = null;
        btnPrevious = null;
        btnNext = null;
        btnPlay = null;
        btnSound = null;
        btnOption = null;
        mVolumeCtrl = null;
        volumeDialog = null;
        mVolumeImg = null;
        mVolumnSeekbar = null;
        slideShowSeekBar = null;
        slideShowCurrentTime = null;
        slideShowDuration = null;
        mBtnClickListener = null;
        currentImage = null;
        currentDecodedImageBitMap = null;
        currentPhotoTitle = null;
        errorMessage = null;
        mGestureDetector = null;
        mGestureListener = null;
        imageLoader = null;
        mPhotoUrlGeneretor = null;
        if (mProgressBarTask != null) {
            mProgressBarTask.cancel(true);
        }
        mProgressBarTask = null;
        mPanel = null;
        mBottomMenu = null;
        mPanelLayout = null;
        mPhotoPlayerCallback = null;
        preferences = null;
    }
}
