/*
 * Shows one video page inside a swiping pager. It asks the host callback for the item at its page
 * index and draws a thumbnail from the item's play URL, a local cache file, the local file or a
 * remote session. When the host sends UI requests, it stacks a player or VR child fragment above
 * the thumbnail. Touches on the thumbnail feed a gesture detector: vertical drags that start near
 * the left or right edge change window brightness or music volume, and single taps go back to the
 * host. Both adjustments report through a text view that hides itself after a delay.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.controller.PlayCtrl;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.PlayInfo;
import com.zendavel.qphoto.mediaplayback.PhotoDisplayUtil;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.thumbnail.ExtraThumbnailHelper;
import com.zendavel.qphoto.uicomponent.SingleClickListener;
import com.zendavel.qphoto.wrapper.AsyncAcquireSessionTask;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;

import java.io.File;

public class VideoPreviewFragment extends PreviewSwipeViewPagerFragment.ChildPageFragment implements View.OnTouchListener
{
    private GestureDetector mGestureDetector;


    /**
     * Key under which newInstance stores the page index in the arguments bundle; onCreate reads it
     * back into pageNum.
     */
    private static String PAGE_NUM = "PageNum";

    private int pageNum = 0;
    private final String FragmentChildKey="video_preview_Child";

    //+++++ view ref ++++++++++++
    private PlayInfo mInfo=null;
    private View rootView=null, mDeleteOverlay;
    private ImageView mImageView=null, mPlayIcon=null;
    private TextView mInfoTextView;
    //-------------------------------

    private AsyncAcquireSessionTask mTask=null;


    /**
     * Set while a child is believed to be on the child back stack. replaceChildFragment,
     * doPopUpChildFragmentWithCheck and request 1027 update this field together with the stack, so
     * the two stay in step only if every add and pop goes through those paths.
     */
    private Fragment childFragment=null; //use to hold one child fragment instance
    /**
     * Kept as a field because onTouch checks its horizontal-scroll flag after every event to
     * decide whether the parent may take the gesture back.
     */
    VideoGestureListener mGestureListener=new VideoGestureListener();  //use to associate by fragment
    private InfoTextHelper mInfoHelper;
    private SystemAdjustHelper mSystemHelper;
    private View mChildReplaceView;

    public VideoPreviewFragment()
    {
    }

    /**
     * Putting the index in the arguments rather than a field lets it survive fragment re-creation,
     * since onCreate restores pageNum from the bundle.
     */
    public static VideoPreviewFragment newInstance(int pageIndex)
    {
        Bundle args = new Bundle();
        args.putInt( PAGE_NUM,pageIndex);

        VideoPreviewFragment fragment = new VideoPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_preview, container, false);
    }


    @Override
    public int getFragmentIndex() {
        return pageNum;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments that newInstance sets; a fragment built only with the empty
        // constructor has no arguments here.
        pageNum=getArguments().getInt( PAGE_NUM);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        rootView=view;

        mChildReplaceView=view.findViewById(R.id.video_child_replace_target);
        mDeleteOverlay = view.findViewById(R.id.view_delete_mask_layer);

        mInfoTextView = view.findViewById(R.id.vinfo_text_view);
        mInfoTextView=view.findViewById(R.id.vinfo_text_view); // video fragment info message
        mInfoHelper=new InfoTextHelper(mInfoTextView);
        // Constructing the helper at once copies the system brightness setting into this window's
        // brightness, so later brightness drags start from the current system level.
        mSystemHelper=new SystemAdjustHelper();
        // The listener is already built at field initialisation, so the detector and onTouch share
        // one listener instance for the fragment's lifetime.
        mGestureDetector= new GestureDetector(this.getContext(), mGestureListener);

        mPlayIcon=view.findViewById(R.id.video_play_icon);
        mPlayIcon.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClickTrigger(View v) {
                // Action code 1 is also sent automatically for items that came from another app,
                // so both paths ask the host for playback the same way.
                mCallback.OnTriggerAction(1); //trigger play action
            }
        });
        mImageView = view.findViewById(R.id.video_preview_imageview);
        // The thumbnail receives every touch, and onTouch passes each event to the gesture
        // detector created above.
        mImageView.setOnTouchListener(this);
        // Must run after the view lookups above, because it draws into mImageView and sets the
        // delete overlay.
        showPreviewInfo();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the page comes back with an entry still on the child back stack but no reference
        // held, the field is filled from a lookup by FragmentChildKey and one entry is popped, so
        // no child stays shown on return.
        if(childFragment==null&&this.getChildFragmentManager().getBackStackEntryCount()!=0)
        {
            childFragment=getChildFragmentManager().findFragmentByTag(FragmentChildKey);
            Log.i("VideoPreviewFragment","onResume acquire childFragment ");
            this.getChildFragmentManager().popBackStack(); //backstack child next time
        }
    }

    @Override
    public void onDestroyView() {

        // Cancels a pending session lookup so its onPostExecute does not draw into an image view
        // that is being torn down.
        if( mTask!=null )
        {
            mTask.cancelTask(true);
            mTask=null;
        }

        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    private void showPreviewInfo(){

        // With no item at this index, nothing is drawn and the delete overlay keeps its layout
        // state.
        mInfo=mCallback.childGetItemAtPosition(pageNum);
        if(mInfo==null)
            return;

        // Computed before branching and made final so the anonymous task below can capture it.
        final QphotoDefaultImageOptions.Type option = QphotoDefaultImageOptions.getHighQualityDisplayOption(mInfo.entry);

        // Items handed over by another app are shown from their play URL, and playback is
        // requested right away without a tap on the play icon.
        if( mInfo.isFromOtherApp ) {
            String playUrl = mInfo.entry.getPlayUrl();
            PhotoDisplayUtil.getInstance().displayImage( null, playUrl, playUrl, QphotoDefaultImageOptions.Type.VIDEO, mImageView, null, 0, null );
            //trigger immediately to play video
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.OnTriggerAction(1); //trigger play action
                }
            });

        }else
        if( mInfo.isLocalFile() ){
            QCL_MediaEntry entry=mInfo.entry;
            File file = new File( entry.getPath() );
            // The file's last-modified time is part of the cache key, so an edited file with the
            // same name maps to a different cached thumbnail.
            long dateTaken=file.lastModified();

            String tKey = ExtraThumbnailHelper.getLocalCacheName(entry.getFileName(),dateTaken);
            File cacheFile=ExtraThumbnailHelper.getThumbnailFile(getActivity(),tKey);
            // With no cached thumbnail, the original file path is decoded directly, with an empty
            // key.
            if (cacheFile != null){
                PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(cacheFile.getAbsolutePath(),tKey,mImageView);
            }else{
                PhotoDisplayUtil.getInstance().DisplayLocalThumbImage(mInfo.entry.getPath(),"",mImageView);
            }

        }else {
            QCL_Server server=QPhotoManager.getInstance().getCurrentServer();
            // For server items, a session is acquired in the background first, and the image is
            // drawn in onPostExecute once the session exists.
            mTask=new AsyncAcquireSessionTask(){
                @Override
                protected void onPostExecute(QCL_Session session) {

                    //one more avoid race condition after remove from view (wipe)
                    if(mInfo!=null)
                        PhotoDisplayUtil.getInstance().DisplayImage(mInfo.entry, session, mImageView, "default", false, option, null, 0);
                }
            };
            mTask.execute(server);
        }
        // Reached after each of the three branches, so the delete mask reflects the item however
        // its thumbnail was loaded.
        updateMarkDeleteUI(mInfo.isMarkDelete());
    }

    private void updateMarkDeleteUI(boolean checked) {
        if(mDeleteOverlay!=null)
        {
            // INVISIBLE rather than GONE keeps the overlay's space in the layout while hiding it.
            mDeleteOverlay.setVisibility(checked?View.VISIBLE:View.INVISIBLE);
        }
    }

    /**
     * Each bringToFront moves a view above the others, so after these three calls the delete
     * overlay is topmost, then the info text, then the child container above the thumbnail. An
     * existing child is popped before the new one is added, which leaves one entry from this path
     * on the child back stack. Adding to the back stack lets a later popBackStack remove the child
     * again.
     */
    private void replaceChildFragment(Fragment childFragment) {

        mChildReplaceView.bringToFront();
        mInfoTextView.bringToFront(); //get top for display
        mDeleteOverlay.bringToFront();
        if( this.childFragment!=null && this.getChildFragmentManager().getBackStackEntryCount()>0) {
            this.getChildFragmentManager().popBackStack();
        }
        this.childFragment=childFragment;
        this.getChildFragmentManager().beginTransaction()
                .add(R.id.video_child_replace_target,childFragment)
                .addToBackStack(FragmentChildKey)
                .commit();
    }

    @Override
    public void onPageFocusChange(boolean gainFocus) {

        // Losing focus removes the child, so a player or VR view is not left attached to a page
        // that has been swiped away.
        super.onPageFocusChange(gainFocus);

        //when focus laost, pop up child
        if(!gainFocus)
        {
            doPopUpChildFragmentWithCheck("onPageFocusChange");
        }
    }

    /**
     * Pops only when a child is tracked and the stack is non-empty. popBackStack can throw
     * IllegalStateException once the fragment state is saved; that is caught here, and the field
     * is cleared even then.
     */
    public void doPopUpChildFragmentWithCheck(String from)
    {
        if( childFragment!=null && this.getChildFragmentManager().getBackStackEntryCount()>0) {
            Log.i("VideoPreviewFragment","doPopUpChildFragmentWithCheck in "+from);
            try {
                this.getChildFragmentManager().popBackStack();
            } catch (IllegalStateException stateException) {
                stateException.printStackTrace();
            }
            childFragment=null; //clear
        }

    }

    //only handler to delegate message global
    @Override
    public void onUIRequest(PlayCtrl.UIRequestEvent req)
    {

        // Request 14 carries a duration in milliseconds as an Integer, shown formatted for 100 ms.
        // Requests 1024 and 1025 add a player or VR child unless one of that type is already
        // shown. VR also disables pager swiping so horizontal drags stay inside the VR view, and
        // 1027 undoes both.
        switch(req.request)
        {
        case 14: // update duration
            showInfo(QCL_HelperUtil.convertMsToDisplayTime((Integer)req.object), 100);
            break;
        case 1024: // play
            if(!(childFragment instanceof VideoPlayFragment))
                replaceChildFragment(VideoPlayFragment.newInstance());
            break;
        case 1025: // VR
            if(!(childFragment instanceof VideoVRFragment))
            {
                replaceChildFragment(VideoVRFragment.newInstance());
                mCallback.disablePagerWipe(true);
            }
            break;
        case 1027: // VR done
            if(childFragment instanceof VideoVRFragment)
            {
                this.getChildFragmentManager().popBackStack();
                childFragment=null;
                mCallback.disablePagerWipe(false);
            }
            break;
        }
    }

    @Override
    public boolean processBackPress() {
        doPopUpChildFragmentWithCheck("processBackPress");
        // Returning false lets the activity handle the back press as well, after any child has
        // been popped.
        return false; //delegate to activity
    }

    @Override
    public void notifyDeleteSelectStateChange(boolean checked)
    {
        updateMarkDeleteUI(checked);
    }

    private class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Screen size is re-read on every down event, so a rotation between gestures changes the
         * zones and thresholds.
         */
        int screenX,screenY;
        boolean enterVerticalScroll,enterHorizonScroll;
        /**
         * Overwritten in onDown with 1% of screen height; for example, a height of 1920 px gives
         * 19 px.
         */
        private int ScrollThreshold=15;
        private int mode=-1,scrollBaseLione;

        @Override
        public boolean onDown(MotionEvent e) {
            Log.i("OnGestureListener", "onDown");
            enterVerticalScroll=false;
            enterHorizonScroll=false;
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenX= dm.widthPixels;
            screenY= dm.heightPixels;
            // The shorter screen side is the distance that getDeltaRatioDrag divides by; for
            // example, 1080 on a 1080x1920 screen.
            scrollBaseLione=Math.min(screenX,screenY);
            mode=-1;
            ScrollThreshold=(int)(screenY*(0.01));
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("OnGestureListener", "onScroll");
            //once enter vertical scroll mode, force process vertical mode
            if(enterHorizonScroll)
                return false;
            if(enterVerticalScroll)
            {
                // Mode stays -1 when the drag started in the centre band, so later vertical events
                // are still consumed but adjust nothing.
                if(this.mode!=-1)
                    this.handleVerticalScroll(distanceY);
                return true;
            }
            //check and force switch to vertical mode
            float absX=Math.abs(distanceX);
            float absY=Math.abs(distanceY);
            //not a big scroll for Y, does not change
            //switch to vertical mode(once)
            if(absY>ScrollThreshold && absY> absX)
            {
                enterVerticalScroll=true;
                //check mode(only first time)
                if(this.mode==-1)
                {
                    double x=e1.getX();
                    // The width is split into ninths. With screenX 1080, x ≤ 480 selects
                    // brightness and x ≥ 600 selects volume. Between them, this first event
                    // returns false, but the vertical flag is already set, so the rest of the
                    // gesture is absorbed.
                    if(x<=(4.0*screenX )/9.0)
                    {
                        Log.i("VideoPreviewFragment","onScroll trigger brightness !!");
                        this.mode=SystemAdjustHelper.AdjustBrightness;
                        mSystemHelper.init(this.mode,scrollBaseLione); //prepare
                    }
                    else if(x>=(5.0*screenX )/9.0)
                    {
                        Log.i("VideoPreviewFragment","onScroll trigger volume !!");
                        this.mode=SystemAdjustHelper.AdjustVolume;
                        mSystemHelper.init(this.mode,scrollBaseLione); //prepare
                    }
                    else
                    {
                        return false; // hold center
                    }
                }
                return true;
            }

            //change to horizon
            if(absX>absY)
            {
                // Setting this flag makes onTouch release the parent's interception on this event,
                // which hands the swipe to the pager.
                enterHorizonScroll=true;
                return false;
            }

            //vertical scroll to adjust
            if(this.mode!=-1)
            {
                handleVerticalScroll(distanceY); //big enough to adjust changed
            }
            return false;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("OnGestureListener", "onFling");
            return false;
        }

        private void handleVerticalScroll(float dis)
        {
            mSystemHelper.doDrag(dis);
        }

        public boolean isEnterHorizonScroll()
        {
            return enterHorizonScroll;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("OnGestureListener", "onSingleTapConfirmed ");
            // Confirmed taps exclude the first tap of a double tap; the host receives action code
            // 68.
            mCallback.OnTriggerAction(68);
            return super.onSingleTapConfirmed(e);
        }
    }

    private class SystemAdjustHelper
    {
        /**
         * Mode values passed from the gesture listener to init; doDrag switches on them.
         */
        static final int AdjustVolume=0, AdjustBrightness=1;
        AudioManager audioManager;
        public int mode=AdjustVolume;


        boolean isFirstTouch=false;
        //values
        int scollBaseLine=0;

        //values
        float systemBrightness=0.0f,brightnessScale=0.01f;

        static final float MAX_RATIO=0.07f, MIN_RATIO=0.01f; //max 7% and min 1%  of screen height

        int audioMax = 0;
        /**
         * volumeScale is reset in initVolumeAdjust to one step over the stream maximum. volume
         * holds a fractional level so that small drags add up before the rounded value changes.
         */
        float volumeScale=MAX_RATIO,volume=0;

        public SystemAdjustHelper()
        {
            // The field is still 0 when the constructor runs. The 0..255 setting is scaled to
            // 0..1; if the setting is missing, it stays 0.0 and that value is still written to the
            // window.
            if(systemBrightness==0)
            {
                try
                {
                    systemBrightness = Settings.System.getInt(getActivity().getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
                }
                catch(Settings.SettingNotFoundException e)
                {
                    e.printStackTrace();
                }
            }

            if(getActivity()!=null)
            {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.screenBrightness = systemBrightness;
                getActivity().getWindow().setAttributes(lp);
            }

        }

        /**
         * Called once per vertical gesture, when a side is chosen; it stores the divisor and mode
         * and shows the starting value.
         */
        public void init(int mode, int scollBaseLine)
        {
            isFirstTouch=true;
            this.mode=mode;
            this.scollBaseLine=scollBaseLine;

            switch(this.mode)
            {
            case AdjustVolume:
                this.mode=AdjustVolume;
                initVolumeAdjust();
                break;
            case AdjustBrightness:
                this.mode=AdjustBrightness;
                initBrightnessAdjust();
                break;
            }

        }

        public void doDrag(float distanceY)
        {
            switch(this.mode)
            {
            case AdjustVolume:
                doVolumeDrag(distanceY);
                break;
            case AdjustBrightness:
                doBrightnessDrag(distanceY);
                break;
            }
        }

        public void finish()
        {

        }

        private void initBrightnessAdjust()
        {
            // Writes the attributes back unchanged and shows the current window brightness as a
            // percent, for example 0.5 shows 50%.
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();

            getActivity().getWindow().setAttributes(lp);
            int volume=Math.round( lp.screenBrightness*100);
            showInfo(getString(R.string.brightness)+"\u00a0"+volume+"%",1000);
        }

        /**
         * Converts scroll distance to a percent of the base line and clamps its size to 1..7. With
         * base 1080: a distance of 30 gives 2.78, 2 gives 1, and 200 gives 7. A distance of 0
         * gives -1, because the sign test fails. GestureDetector distances are previous minus
         * current, so an upward drag is positive.
         */
        private float getDeltaRatioDrag(float dis)
        {
            float val= ( dis/this.scollBaseLine);

            float abs=Math.abs(val);
            if(abs<=MIN_RATIO)
                val=val>0?MIN_RATIO:-MIN_RATIO;
            else
            if(abs>=MAX_RATIO)
                val=val>0?MAX_RATIO:-MAX_RATIO;
            return val*100; //0-100%
        }

        private void doBrightnessDrag(float distanceY)
        {

            if(getActivity()!=null)
            {
                float val=getDeltaRatioDrag(distanceY);

                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();

                // Each scroll event moves brightness by 0.01 to 0.07. The result is capped at 1.0,
                // and a value at or below 0 is raised to 0.01.
                lp.screenBrightness+=val*(this.brightnessScale);
                if(lp.screenBrightness>=1)
                    lp.screenBrightness=1.0f;
                else
                if(lp.screenBrightness<=0.0f)
                    lp.screenBrightness=MIN_RATIO; //do not go fully dark

                getActivity().getWindow().setAttributes(lp);
                int newVolume= Math.round( lp.screenBrightness*100);
                showInfo(getString(R.string.brightness)+"\u00a0"+newVolume+"%",1000);
            }
        }

        private void initVolumeAdjust()
        {

            // The range and starting level are read from the music stream at the start of each
            // gesture, so changes made elsewhere between gestures are picked up.
            audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            audioMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            this.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            this.volumeScale=1.0f/((float)audioMax);

            Log.i("initVolumeAdjust", " audioMax:"+audioMax+" volumeScale:"+volumeScale+" volume : "+volume);
            showInfo(getString(R.string.volume)+"\u00a0"+Math.round(volume),1000);
        }

        private void doVolumeDrag(float distanceY)
        {
            float val=getDeltaRatioDrag(distanceY);
            // Compared with the live stream volume so the system is only written when the rounded
            // level really changes. For example, with audioMax 15, a 7% step adds 7/15 ≈ 0.47, so
            // about every second or third such event changes the level.
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            this.volume+=val*(this.volumeScale);
            if(this.volume>audioMax)
                this.volume=audioMax;
            else
            if(this.volume<0)
                this.volume=0;
            int newVolume=Math.round(this.volume);
            if(newVolume!=currentVolume){
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

                showInfo( getString(R.string.volume) + "\u00a0" + Integer.toString(newVolume), 1000);
            }
        }

    };

    @Override
    public boolean onTouch(View v, MotionEvent e1)
    {
        switch (e1.getAction()) {
        case MotionEvent.ACTION_DOWN:
            Log.i("onTouch", "ACTION_DOWN ");
            // On touch-down the parent may not intercept, so a vertical drag reaches the detector
            // instead of starting a pager swipe.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            //idle to capture
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Up and cancel release the parent again, and the next down event resets all gesture
            // state in onDown.
            Log.i("onTouch", "ACTION_DOWN ");
            v.getParent().requestDisallowInterceptTouchEvent(false);
            //idle to release
            break;
        }

        if(mGestureListener.isEnterHorizonScroll())
            v.getParent().requestDisallowInterceptTouchEvent(false);

        // The detector's result decides whether this view consumes the event; onDown returning
        // true keeps the rest of the gesture coming here.
        return  mGestureDetector.onTouchEvent(e1);
    }

    /**
     * Runs its handler on the main looper with itself as callback. Each showInfo cancels any
     * pending hide and schedules a new one, so only the latest message's delay counts. Any message
     * it receives hides the text.
     */
    private class InfoTextHelper implements Handler.Callback
    {
        Handler mDelayFadeHandler;
        TextView infoTextView;
        public InfoTextHelper(TextView infoTextView)
        {
            this.infoTextView=infoTextView;
            mDelayFadeHandler = new Handler(Looper.getMainLooper(),this);
        }

        public void showInfo(String msg, int delay){
            mDelayFadeHandler.removeCallbacksAndMessages(null);
            infoTextView.setText(msg);
            infoTextView.setVisibility(View.VISIBLE);
            mDelayFadeHandler.sendEmptyMessageDelayed(0,delay);
        }

        public void hideInfo()
        {
            mDelayFadeHandler.removeCallbacksAndMessages(null);
            infoTextView.setText("");
            infoTextView.setVisibility(View.GONE);
        }

        @Override
        public boolean handleMessage(Message msg) {
            hideInfo();
            return true;
        }
    };

    /**
     * Does nothing before onViewCreated, because the helper is only created there.
     */
    public void showInfo(String msg, int delay){
        if( mInfoHelper!= null){
            mInfoHelper.showInfo(msg, delay);
        }
    }


}
