/*
 * Shows one page of a swipeable photo viewer. onCreate reads the page number from the arguments,
 * and showPreviewInfo fetches the item for that page from the parent callback. A local file is
 * shown in a SubsamplingScaleImageView; a NAS entry is shown in a TagableImageViewMatrix once a
 * session has been acquired in the background. Rotation requests from the parent build up in
 * rotateSum and currentOrietation until the confirm menu item saves them, on the server for NAS
 * entries or into EXIF and MediaStore for local files, and each save task then posts response 8.
 * Face rectangles sent by the parent are scaled to the loaded bitmap, waiting for the Glide
 * listener when the bitmap size is not yet known, and pager swiping is turned off while the image
 * is zoomed, rotated or covered by the VR child.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.zendavel.common.imagezoom.TAGRectF;
import com.zendavel.common.imagezoom.TagableImageViewMatrix;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PSRequestConfig;
import com.zendavel.qdk.qtshttpapi.photostation.FaceItem;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.fragment.mediaplayer.controller.PlayCtrl;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.PlayInfo;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.wrapper.AsyncAcquireSessionTask;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PhotoViewFragment extends PreviewSwipeViewPagerFragment.ChildPageFragment {

    /**
     * Argument key for the page index; newInstance stores it and onCreate reads it back.
     */
    private static String PAGE_NUM = "PageNum";
    private int pageNum = 0;

    private View failReasonView;

    private ViewGroup mDeleteOverlay;

	/**
	 * pageNum stays 0 here; the real index comes from the arguments in onCreate, so pages are
	 * meant to be created through newInstance.
	 */
	public PhotoViewFragment(){
        pageNum = 0;
    }

    /**
     * Puts the index in the argument bundle, which the framework keeps when it re-creates the
     * fragment, unlike a constructor parameter.
     */
    public static PhotoViewFragment newInstance(int page){
        Bundle args = new Bundle();
        args.putInt(PAGE_NUM,page);
        PhotoViewFragment fragment = new PhotoViewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_view, container, false);
    }

    @Override
    public int getFragmentIndex() {
        return pageNum;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must not be null here, which holds when the page was built by newInstance.
        Bundle arg = getArguments();
        pageNum = arg.getInt(PAGE_NUM);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mChildReplaceView = view.findViewById(R.id.photo_child_replace_target);
        failReasonView = view.findViewById(R.id.image_load_fail_reason_Textview);
        // A tap on the failure message sends action 68 to the parent, the same action a single tap
        // on the image sends.
        failReasonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //send message to parent for hide UI
                mCallback.OnTriggerAction(68);
            }
        });

        mDeleteOverlay = view.findViewById(R.id.view_delete_mask_layer);

        mImageView = view.findViewById(R.id.photo_view_image_matrix);
        mImageView.setFitToScreen(true);
        mImageView.setZoomScaleChangeListener(new TagableImageViewMatrix.OnZoomChangeListener() {

            // Records whether this listener has already told the parent to stop swiping.
            // disablePagerWipe is then called only when the zoom crosses between scale 1 and any
            // other scale, not on every zoom step.
            boolean isBlockParentSwipe = false;

            @Override
            public void onZoomChange(float mCurrentScale) {
                // This is an exact float comparison, so swiping comes back only when the scale is
                // exactly 1.
                if(mCurrentScale == 1)
                {
                    if(isBlockParentSwipe) {
                        mCallback.disablePagerWipe(false);
                        isBlockParentSwipe = false;
                    }
                }
                else{
                    if(!isBlockParentSwipe) {
                        mCallback.disablePagerWipe(true);
                        isBlockParentSwipe = true;
                    }
                }

            }
        });
        mImageView.setPostOnTouchListener(new TagableImageViewMatrix.PostOnTouchListener() {
            @Override
            public void onSingleTabConfirm(boolean isTop, boolean isDoubleClick) {
                if(!isDoubleClick) //send message to parent for hide UI, unless the user double-clicked on the zoom image view
                    mCallback.OnTriggerAction(68);
            }
        });

        mLocalImageView = view.findViewById(R.id.photo_view_local);
        // The local view has its own gesture detector. A single tap sends action 68 only once the
        // image is ready, so a tap during decoding does nothing.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if(mLocalImageView.isReady())
                    mCallback.OnTriggerAction(68);
                return true;
            }
        });
        mLocalImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        mLocalImageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener(){
            @Override
            public void onImageLoadError(Exception e) {
                // Decode failures of local files show the same failure message as Glide load
                // failures in mImageLoadingListener.
                failReasonView.setVisibility(View.VISIBLE);
            }
        });

        // Any stored quality value other than "origin", including the default "thumbnail", leaves
        // showOriginPhoto false. The value is read before showPreviewInfo starts the load whose
        // session callback uses it.
        SharedPreferences settings = getActivity().getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        String strImageSetting = settings.getString("browser_photo_display_quality", "thumbnail");
        if(strImageSetting.equals("origin"))
        {
            showOriginPhoto = true;
        }

        showPreviewInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Cancels and drops the session task started in showPreviewInfo, because that task's
        // callback draws into mImageView.
        if (mTask != null) {
            mTask.cancelTask(true);
            mTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPageFocusChange(boolean focus) {
        super.onPageFocusChange(focus);

        if(!focus) //restore image view info, if it is not in showing status
        {
            // Leaving the page closes any child such as the VR view and drops face tags and zoom.
            // For a local file the unconfirmed rotation is also discarded by returning to
            // orietationBase. For a NAS entry, currentOrietation and rotateSum are left as they
            // are.
            if(childFragment != null)
            {
                getChildFragmentManager().popBackStack();
                childFragment = null;
            }
            mImageView.resetScaleAndMove();
            mImageView.setShowTagRectEnabled(false);
            mLocalImageView.resetScaleAndCenter();
            if(mInfo != null && mInfo.isLocalFile())
                currentOrietation = orietationBase;
            mLocalImageView.setOrientation(currentOrietation);
        }
    }

    @Override
    public boolean handleOptionItemClick(MenuItem item) {
        // Confirms the pending rotation. Nothing is saved when rotateSum is 0, which is also the
        // case after four turns in the same direction.
        if(item.getItemId() == R.id.confirm_rotate) {
            if(rotateSum != 0) {
                //do confirm action and save to server/ save exif orientation
                if (!mInfo.isLocalFile()) {
                    // NAS entries keep their orientation as a code string, so the degrees are
                    // mapped back; for example, currentOrietation 90 becomes "8". The task
                    // receives rotateSum, the change relative to what the server holds, not the
                    // absolute angle.
                    String orientationToPhotoStation = getNasDegree(currentOrietation);
                    mInfo.entry.setOrientation(orientationToPhotoStation);
                    orietationBase = currentOrietation;
                    new AsyncSaveRotateTask(getContext(),mInfo,rotateSum,showOriginPhoto).execute(QPhotoManager.getInstance().getCurrentServer());
                }
                else
                {
                    // Local entries keep their orientation as plain degrees, the form
                    // showPreviewInfo parses, so the entry gets for example "270" while the task
                    // writes EXIF in the background.
                    new AsyncSaveExifOrientationTask(getContext(), mInfo,currentOrietation).execute();
                    orietationBase = currentOrietation;
                    mInfo.entry.setOrientation(Integer.toString(orietationBase));
                }

                // Clearing rotateSum makes the confirmed rotation the new baseline, so a later
                // reset request 15 has nothing to undo.
                rotateSum = 0;
            }

            // The session task is cancelled in either branch, even when nothing was rotated.
            if (mTask != null) {
                mTask.cancelTask(true);
                mTask = null;
            }
            return true;
        }
        return false;
    }

    /**
     * This static nested task holds no reference to the fragment. It saves a NAS rotation and then
     * clears cached bitmaps that still show the old orientation.
     */
    private static class AsyncSaveRotateTask extends AsyncTask<QCL_Server, Void, Void> {
        private Context ctx;
        private PlayInfo info;
        private int rotateDegree;
        private boolean isShowOrigin;
        public AsyncSaveRotateTask(Context context, PlayInfo info, int rotateDegree,boolean isShowOrigin){
            this.ctx = context;
            this.info = info;
            this.rotateDegree = rotateDegree;
            this.isShowOrigin = isShowOrigin;
        }
        @Override
        protected Void doInBackground(QCL_Server... qtsInfo) {
            QCL_Server server = qtsInfo[0];
            // The degree string built next is normalized by (rotateDegree+360)%360, so a net -90
            // is sent as "270".
            PhotoStationAPI psApi = new PhotoStationAPI(ctx, server);
            //do confirm action
            String rotateStr = Integer.toString((rotateDegree+360)%360);
            QtsHttpCancelController mCancelController = new QtsHttpCancelController();
            // The session acquired through the controller's result controller is used only to
            // build the cache URLs; saveRotate takes the controller itself.
            QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server,mCancelController.getCommandResultController());
            psApi.saveRotate(info.entry.getId(), rotateStr, mCancelController);

            // The cached bitmaps are keyed by URL and were produced at the old orientation. The
            // URLs cleared here match the ones showPreviewInfo loads in each quality mode: the
            // download URL in origin mode for type 1 entries, the "default" image otherwise, and
            // the thumbnail in both.
            if(isShowOrigin && info.type == 1)
            {
                String strPhotoUrl = PSRequestConfig.formatHttpRequestString(session, "photo.php", String.format("&a=%s&f=%s", "download", info.entry.getId()));
                String oldThumbnailUrl = PhotoDisplayUtil.getInstance().getThumbnailUrl(session, info.entry,false);
                //delete cache
                PhotoDisplayUtil.getInstance().clearMemoryCache(strPhotoUrl);
                PhotoDisplayUtil.getInstance().clearMemoryCache(oldThumbnailUrl);
            }
            else {
                String oldHighResUrl = PhotoDisplayUtil.getInstance().getImageUrl(session, info.entry, "default", false);
                String oldThumbnailUrl = PhotoDisplayUtil.getInstance().getThumbnailUrl(session, info.entry,false);
                //delete cache
                PhotoDisplayUtil.getInstance().clearMemoryCache(oldHighResUrl);
                PhotoDisplayUtil.getInstance().clearMemoryCache(oldThumbnailUrl);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the save and cache clear, and posts response 8 with no
            // payload through MediaPlayerManagerV2.
            MediaPlayerManagerV2.getInstance().postEvent(new PlayCtrl.UIResponseEvent(8, null));
        }
    }

    /**
     * Writes a local rotation to the file's EXIF tag, the MediaStore row and the entry's modified
     * time, then clears the cached bitmap.
     */
    private static class AsyncSaveExifOrientationTask extends AsyncTask<Void, Void, Void> {
        private Context ctx;
        private PlayInfo info;
        private int exifOrientation;

        public AsyncSaveExifOrientationTask(Context context, PlayInfo info,int exifOrientation){
            this.ctx = context;
            this.info = info;
            this.exifOrientation = exifOrientation;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Non-local entries are skipped, so only the response in onPostExecute follows.
            if (info.isLocalFile())
            {
                try {
                    // save exif first
                    ExifInterface exif = new ExifInterface(info.entry.getPath());
                    String savedOrientation = "";
                    // Maps degrees to EXIF codes: 90, 180 and 270 go to the matching ROTATE
                    // constant, and any other value, including 0, goes to ORIENTATION_NORMAL.
                    switch (exifOrientation) {
                        case 90:
                            savedOrientation = Integer.toString(ExifInterface.ORIENTATION_ROTATE_90);
                            break;
                        case 180:
                            savedOrientation = Integer.toString(ExifInterface.ORIENTATION_ROTATE_180);
                            break;
                        case 270:
                            savedOrientation = Integer.toString(ExifInterface.ORIENTATION_ROTATE_270);
                            break;
                        default:
                            savedOrientation = Integer.toString(ExifInterface.ORIENTATION_NORMAL);
                            break;
                    }
                    // saveAttributes rewrites the file, so the lastModified read further down
                    // reflects this save.
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION,savedOrientation);
                    exif.saveAttributes();

                    // The MediaStore ORIENTATION column takes degrees, not the EXIF code, so the
                    // raw exifOrientation value goes into the row found from the file path.
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Images.Media.ORIENTATION, exifOrientation);
                    ctx.getContentResolver().update(CommonResource.getContentUriForFilePath(info.entry.getPath(), ctx), cv, null, null);

                    //update entry's data modified
                    File file = new File(info.entry.getPath());
                    Date d = new Date(file.lastModified());
                    // The time is formatted in the default locale and time zone.
                    String strTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(d);

                    info.entry.setDateModified(strTime);

                    //delete cache
                    PhotoDisplayUtil.getInstance().clearMemoryCache(info.entry.getPlayUrl(),true);

                } catch (IOException e) {
                    // An IOException from any step skips the remaining ones. A failed EXIF write
                    // therefore also leaves MediaStore, the date and the cache unchanged.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Posts the same response 8 as the NAS save task, even when the EXIF write failed.
            MediaPlayerManagerV2.getInstance().postEvent(new PlayCtrl.UIResponseEvent(8, null));
        }
    }

    /**
     * Must run after the views are found in onViewCreated. A null item leaves both views as laid
     * out and skips the delete overlay update.
     */
    private void showPreviewInfo() {

        mInfo = mCallback.childGetItemAtPosition(pageNum);

        if(mInfo == null)
            return;

                // Computed once here and captured by the session callback below.
                QphotoDefaultImageOptions.Type option = QphotoDefaultImageOptions.getHighQualityDisplayOption(mInfo.entry);

                if(mInfo.isLocalFile())
                {
                    // Only one of the two views is visible at a time. Local files are shown
                    // without PhotoDisplayUtil and without mImageLoadingListener.
                    mImageView.setVisibility(View.GONE);
                    mLocalImageView.setVisibility(View.VISIBLE);
                    //set orientation for local data
                    if(!TextUtils.isEmpty(mInfo.entry.getOrientation()))
                        orietationBase = currentOrietation = Integer.parseInt(mInfo.entry.getOrientation());
                    // An empty orientation keeps whatever currentOrietation already holds, and a
                    // non-empty one must parse as an integer number of degrees. The orientation is
                    // applied before setImage.
                    mLocalImageView.setOrientation(currentOrietation);
                    mLocalImageView.setImage(ImageSource.uri(mInfo.entry.getPath()));
                }
                else //use NAS data
                {
                    // NAS orientation codes become degrees: "3" gives a base of 180,
                    // nasContentFixedDegree -180 and currentOrietation 180.
                    orietationBase = getMappedDegree(mInfo.entry.getOrientation());
                    nasContentFixedDegree = 0 - orietationBase;
                    currentOrietation = orietationBase;

                    // The session is acquired in the background. onPostExecute runs on the main
                    // thread and checks mInfo again before loading.
                    mTask = new AsyncAcquireSessionTask() {
                        @Override
                        protected void onPostExecute(QCL_Session session) {
                            if (mInfo != null) {
                                // Origin quality applies only to type 1 entries; all others load
                                // the "default" image, matching the URLs AsyncSaveRotateTask
                                // clears.
                                if (showOriginPhoto && mInfo.type == 1) {
                                    PhotoDisplayUtil.getInstance().DisplayOriginImage(mInfo.entry, session, mImageView, option, null, 0, mImageLoadingListener);
                                }
                                else {
                                    PhotoDisplayUtil.getInstance().DisplayImage(mInfo.entry, session, mImageView, "default", false, option, null, 0, mImageLoadingListener);
                                }
                            }
                        }
                    };
                    mTask.execute(QPhotoManager.getInstance().getCurrentServer());

                } //end of use NAS data

        // Shows the delete overlay if the item is already marked for deletion.
        updateMarkDeleteUI(mInfo.isMarkDelete());
    }

    /**
     * Shows a child fragment over the photo in photo_child_replace_target. Any existing child is
     * popped first, then the new one is added under FragmentChildKey and tracked in childFragment,
     * which onUIRequest and onPageFocusChange check.
     */
    private void replaceChildFragment(Fragment newChild){
        mChildReplaceView.bringToFront();
        if(childFragment != null){
            getChildFragmentManager().popBackStack();
        }
        childFragment = newChild;
        getChildFragmentManager().beginTransaction().add(R.id.photo_child_replace_target,childFragment)
                .addToBackStack(FragmentChildKey).commit();
    }

    private final String FragmentChildKey = "photo_view_Child";
    private PlayInfo mInfo = null;
    private TagableImageViewMatrix mImageView = null;
    private SubsamplingScaleImageView mLocalImageView = null;

    private int orietationBase = 0; //accroding to taget device
    private int currentOrietation = 0; //accroding to current applied
    private int nasContentFixedDegree = 0; //WA for !mInfo.isLocalFile
    /**
     * Net unconfirmed rotation in degrees. Java's % keeps the sign, so the value ranges from -270
     * to 270 and returns to 0 after a full turn.
     */
    private int rotateSum = 0;

    private View mChildReplaceView = null;

    /**
     * Size of the bitmap Glide delivered, 0 until onResourceReady; face rectangles can be scaled
     * only once both are set.
     */
    private int mBitmapWidth = 0;
    private int mBitmapHeight = 0;
    /**
     * Set when faces arrive before the bitmap, so that onResourceReady processes them.
     */
    private boolean mWaitImageLoaded = false;

    /**
     * Reused list of scaled face rectangles, handed to mImageView as its touch area.
     */
    ArrayList<TAGRectF> mFaceRectList = new ArrayList<TAGRectF>();
    ArrayList<FaceItem> mFaceRawData;

    private AsyncAcquireSessionTask mTask = null;
    private Fragment childFragment = null;

    /**
     * True only when the quality preference is "origin"; AsyncSaveRotateTask receives its value to
     * choose which URLs to clear.
     */
    private boolean showOriginPhoto = false;

    @Override
    public void onUIRequest(PlayCtrl.UIRequestEvent event) {
        // Requests from the parent arrive as numeric codes, and codes not listed here are ignored.
        switch (event.request) {
            case 10: // rotate
                // Rotation is ignored while a child fragment such as the VR view covers the page.
                if (childFragment == null) {
                    // The payload is an Integer whose sign picks the direction: positive turns
                    // right by 90, zero or negative turns left.
                    int rotateRight = (Integer) event.object;
                    mImageView.rotate90((rotateRight > 0) ? true : false);
                    rotateSum += (rotateRight > 0) ? 90 : -90;
                    rotateSum %= 360;
                    // currentOrietation is kept in the range 0 to 270: turning left from 0 gives
                    // -90, then (-90+360)%360 = 270.
                    currentOrietation += (rotateRight > 0) ? 90 : -90;
                    currentOrietation = (currentOrietation+360)%360;
                    // The local view's orientation is updated even for NAS entries, where that
                    // view is hidden.
                    mLocalImageView.setOrientation(currentOrietation);

                    //If Rotating, Disable PagerWipe
                    if (rotateSum != 0) {
                        // Swiping stays off while a rotation is pending and comes back once
                        // rotateSum wraps to 0.
                        mCallback.disablePagerWipe(true);
                    } else
                        mCallback.disablePagerWipe(false);

                    // Response 7 carries the new rotateSum to the parent.
                    MediaPlayerManagerV2.getInstance().postEvent(new PlayCtrl.UIResponseEvent(7, rotateSum));
                }
                break;
            case 15: { // reset rotation
                // Only a pending rotation is undone; the response further down is posted either
                // way.
                if (rotateSum != 0) {
                    if (mInfo.isLocalFile())
                        currentOrietation = orietationBase;
                    else
                        currentOrietation = (orietationBase+nasContentFixedDegree+360)%360;
                    // Local files return to the base degrees. NAS entries use base plus
                    // nasContentFixedDegree, which is 0 before any confirm; after a base of 180 is
                    // confirmed to 270 with a fixed -180, it gives 90.
                    mImageView.resetRotate(false);
                    mImageView.setRotateDegree(currentOrietation);
                    mLocalImageView.setOrientation(currentOrietation);
                    rotateSum = 0;
                }

                //send message to parent for refresh lock rotation UI
                MediaPlayerManagerV2.getInstance().postEvent(new PlayCtrl.UIResponseEvent(7, rotateSum));
                break;
            }
            case 11: // show faces
                // The payload must be an ArrayList of FaceItem, and the cast is unchecked.
                if(mInfo == null) return;
                mFaceRawData = (ArrayList<FaceItem>)event.object;
                mFaceRectList.clear();
                // Faces are scaled against the bitmap size. With no bitmap yet, they wait in
                // mFaceRawData until mImageLoadingListener receives one.
                if(mBitmapWidth != 0 && mBitmapHeight != 0)
                    processFaceData(mFaceRawData, mFaceRectList);
                else
                    mWaitImageLoaded = true;
                break;
            // Hiding only turns tag drawing off; mFaceRectList keeps its rectangles.
            case 12: // hide faces
                mImageView.setShowTagRectEnabled(false);
                break;
            case 1026: // start VR view
            {
                // Starting VR when it is already shown does nothing. Otherwise the VR child
                // replaces any other child and swiping is turned off.
                if (!(childFragment instanceof PhotoVRFragment)) {
                    replaceChildFragment(PhotoVRFragment.newInstance(mInfo.entry));
                    mCallback.disablePagerWipe(true);
                }
                break;
            }
            case 1027: // finish VR view
            {
                // Finishing acts only when the VR child is the one shown, so no other child is
                // popped here.
                if (childFragment instanceof PhotoVRFragment) {
                    getChildFragmentManager().popBackStack();
                    childFragment = null;
                    mCallback.disablePagerWipe(false);
                }
                break;
            }
        }
    }

    /**
     * Glide listener passed to both NAS loads in showPreviewInfo. Both methods return false, so
     * Glide goes on with its normal handling of the target.
     */
    private final RequestListener<Bitmap> mImageLoadingListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            failReasonView.setVisibility(View.VISIBLE);
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            // Records the decoded size, which faceRectFitRealImageSize compares with the entry's
            // width and height.
            mBitmapWidth = resource.getWidth();
            mBitmapHeight = resource.getHeight();
            // Handles faces that arrived before the bitmap, as set up by request 11.
            if (mWaitImageLoaded) {
                mWaitImageLoaded = false;
                processFaceData(mFaceRawData, mFaceRectList);
            }
            return false;
        }
    };

    @Override
    public void notifyDeleteSelectStateChange(boolean isSelect) {
        updateMarkDeleteUI(isSelect);
    }

    /**
     * mDeleteOverlay is null before onViewCreated, so a state change that arrives earlier is
     * ignored. INVISIBLE keeps the overlay's layout space.
     */
    private void updateMarkDeleteUI(boolean isSelect){
        if(mDeleteOverlay != null)
        {
            mDeleteOverlay.setVisibility(isSelect ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Synchronized on the fragment because it is reached both from onUIRequest and from the Glide
     * callback. postInvalidate schedules the redraw without needing the main thread.
     */
    private synchronized void processFaceData(ArrayList<FaceItem> rawData, ArrayList<TAGRectF> FaceRectList) {
        TransformRawFaceData(rawData, FaceRectList);
        // Rectangles are built in entry coordinates first and then scaled to the bitmap. The order
        // matters because scaling maps them in place.
        faceRectFitRealImageSize(mInfo.entry, FaceRectList);
        mImageView.setShowTagRectEnabled(true);
        mImageView.setTouchResponseArea(mFaceRectList);
        mImageView.postInvalidate();
    }

    /**
     * Null or empty raw data returns without clearing, so the list keeps whatever it already held.
     */
    private void TransformRawFaceData(ArrayList<FaceItem> rawData, ArrayList<TAGRectF> FaceRectList) {
        if (rawData == null || rawData.size() <= 0)
            return;

        FaceRectList.clear();
        for (FaceItem faceItem : rawData) {
            // Faces named "unknown" in any letter case are skipped, so only named faces get
            // rectangles.
            if (!faceItem.getName().toLowerCase().equals("unknown")) {
                // Coordinates are integer strings, and a non-numeric one throws
                // NumberFormatException. For example, x 10, y 20, w 30 and h 40 give the rect
                // 10,20,40,60.
                int x = Integer.parseInt(faceItem.getX());
                int y = Integer.parseInt(faceItem.getY());
                int w = Integer.parseInt(faceItem.getWidth());
                int h = Integer.parseInt(faceItem.getHeight());
                TAGRectF rectF = new TAGRectF(x, y, x+w, y+h);
                // Tags are shown only when SystemConfig.SELECTMENU_TYPE equals 6; the name is
                // stored either way.
                if (SystemConfig.SELECTMENU_TYPE == 6)
                    rectF.setShowTag(true);
                rectF.setTagName(faceItem.getName());
                FaceRectList.add(rectF);
            }
        }
    }

    /**
     * Scales rectangles in place from the entry's stated pixel size to the loaded bitmap size.
     */
    private void faceRectFitRealImageSize(QCL_MediaEntry item, ArrayList<TAGRectF> faceRectList) {
        if (item == null || faceRectList == null)
            return;

        // The entry's width and height must be integer strings.
        float imgWidth = Integer.parseInt(item.getWidth());
        float imgHeight = Integer.parseInt(item.getHeight());
        float otgWidth = mBitmapWidth;
        float otgHeight = mBitmapHeight;
        // An entry of 4000x3000 shown from a 1000x750 bitmap gives a scale of 0.25 on both axes,
        // so 10,20,40,60 becomes 2.5,5,10,15.
        float scale_x = otgWidth/imgWidth;
        float scale_y = otgHeight/imgHeight;
        Matrix mat = new Matrix();
        mat.postScale(scale_x, scale_y);
        for (TAGRectF rectF : faceRectList) {
            // mapRect writes the result back into the same rect.
            mat.mapRect(rectF);
        }
    }

    /**
     * Turns a NAS orientation code into degrees: "1" gives 0, "3" 180, "6" 270 and "8" 90; any
     * other code gives 0.
     */
    public static int getMappedDegree(String orietationStr)
    {
        switch (orietationStr) {
            case "1":
                return 0;
            case "3":
                return 180;
            case "6":
                return 270;
            case "8":
                return 90;
            default:
                return 0;
        }
    }
    /**
     * Inverse of getMappedDegree for 0, 90, 180 and 270; any other value, such as an unnormalized
     * -90, gives "1".
     */
    public static String getNasDegree(int degree)
    {
        switch (degree) {
            case 0:
                return "1";
            case 90:
                return "8";
            case 180:
                return "3";
            case 270:
                return "6";
            default:
                return "1";
        }
    }

    /**
     * Returns false, leaving the back press to other handlers.
     */
    @Override
    public boolean processBackPress() {
        return false;
    }
}
