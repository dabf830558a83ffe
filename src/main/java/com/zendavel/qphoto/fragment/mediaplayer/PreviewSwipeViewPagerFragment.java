/*
 * Shows the play list as a swipeable pager with one photo or video child fragment per item, built
 * on demand from the current list. Otto play-list and play-state events replace the list and index
 * and move the pager, while user swipes go the other way, updating mIndex and reporting the new
 * position through sendUIAction. Child pages call back through PagerChildCallback for item lookup,
 * swipe locking and action relays. Controller UI requests, menu clicks and back presses are passed
 * to the child at mIndex. Window brightness is saved when the view is created and written back
 * when it is destroyed.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.component.PagerChildCallback;
import com.zendavel.qphoto.fragment.mediaplayer.controller.PlayCtrl;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayListChangeEvent;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayStateEvent;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.PlayInfo;
import com.lanmetro.base.ui.widget.viewpager.QBU_CircularViewPagerWrapper;
import com.lanmetro.base.ui.widget.viewpager.QBU_ViewPager;
import com.lanmetro.debugtools.DebugLog;
import com.squareup.otto.Subscribe;

public class PreviewSwipeViewPagerFragment extends BasePlayerUIFragment implements PagerChildCallback<PlayInfo> {

    public static String TAG = "fPreviewSwitchWrapper";

    /**
     * onIndexChange reads these: POSITIVE makes the fake drag go forward and NEGATIVE backward,
     * while NONE always falls back to setCurrentItem.
     */
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_POSITIVE = 1;
    public static final int DIRECTION_NEGATIVE = 2;

    /**
     * Position of the current item in both mPlayList and the pager. Swipes, play-state events and
     * list events all set it, and a cleared list sets it to -1.
     */
    private int mIndex = 0;
    /**
     * Last state taken from a PlayStateEvent, or -1 until the first one arrives; children read it
     * through getPlayState.
     */
    private int mPlayState = -1;
    /**
     * Window brightness captured in onViewCreated and written back by recoverFromSystemSetting.
     */
    private float mPreserveBrightness;

    private MediaPlayListV2 mPlayList = null;

    QBU_ViewPager mViewPager = null;
    QBU_CircularViewPagerWrapper mViewPagerWrapper = null;

    boolean allowTouchIntercept = true;
    boolean processAttrDrag = false;

    /**
     * Base for pages hosted in the pager. Because pages are added through this fragment's child
     * fragment manager, getParentFragment returns this fragment and the cast gives the callback;
     * if the cast throws, the trace is printed and mCallback stays null.
     */
    public static abstract class ChildPageFragment extends QBU_CircularViewPagerWrapper.ContentFragment {

        protected PagerChildCallback<PlayInfo> mCallback = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                mCallback = (PagerChildCallback<PlayInfo>) getParentFragment();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Receives only the request codes that handleControllerUIRequest forwards, and only on the
         * page at mIndex.
         */
        public abstract void onUIRequest(PlayCtrl.UIRequestEvent event);

        /**
         * Its result becomes the parent's processBackPress result.
         */
        public abstract boolean processBackPress();

        /**
         * By default nothing is handled; the parent calls this for confirm_rotate and ignores the
         * return value.
         */
        public boolean handleOptionItemClick(MenuItem item) {
            return false;
        }

        /**
         * Called with the current item's mark-delete flag when the delete menu item is clicked.
         */
        public abstract void notifyDeleteSelectStateChange(boolean value);
    }

    /**
     * Supplies pages on demand; the page count follows the play list, so a null list yields zero
     * pages and no fragments.
     */
    private QBU_CircularViewPagerWrapper.FragmentContentProvider mContent = new QBU_CircularViewPagerWrapper.FragmentContentProvider() {

        @Override
        public QBU_CircularViewPagerWrapper.ContentFragment getFragmentByPosition(int position) {

            PlayInfo playInfo;
            if (mPlayList != null) {
                playInfo = mPlayList.get(position);
            } else {
                return null;
            }

            // Any type other than 1 or 2 leaves content null, so the wrapper gets no fragment for
            // that position.
            QBU_CircularViewPagerWrapper.ContentFragment content = null;
            switch (playInfo.type) {
                case 1: // photo
                    content = PhotoViewFragment.newInstance(position);
                    break;
                case 2: // video
                    content = VideoPreviewFragment.newInstance(position);
                    break;
                default:
                    break;
            }
            return content;
        }

        @Override
        public int size() {
            return (mPlayList == null ? 0 : mPlayList.size());
        }

        @Override
        public CharSequence getPageTittle(int position) {
            return null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinstanceState) {
        return inflater.inflate(R.layout.fragment_swipe_wrapper, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Read before any page is shown, so onDestroyView can put back the brightness the window
        // had on entry.
        mPreserveBrightness = getActivity().getWindow().getAttributes().screenBrightness;

        mViewPager = v.findViewById(R.id.player_swipe_viewpager);
        // Pages are created through the child fragment manager, which is what lets
        // ChildPageFragment find this fragment as its parent.
        mViewPagerWrapper = new QBU_CircularViewPagerWrapper(mViewPager, getChildFragmentManager());
        mViewPagerWrapper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                DebugLog.log("onPageSelected index :" + Integer.toString(position));

                if (mPlayList != null) {
                    // Positions outside the list are ignored. The position is reported only when
                    // it differs from mIndex, so a setCurrentItem from onIndexChange, which
                    // updates mIndex first, is not echoed back as a new selection.
                    if (position >= 0 && position < mPlayList.size()) {
                        if (mIndex != position) {
                            mIndex = position;
                            sendUIAction(5, position);
                        }
                        // Any swipe lock a child set through disablePagerWipe is cleared on every
                        // in-range selection, even when the index did not change.
                        mViewPager.disableParentSwipeControl(false); //reset touch control state
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        }, true);
    }

    @Override
    public boolean handleParentPassOptionItemClick(MenuItem item) {

        // Delete is consumed here. confirm_rotate is passed on to the page, but false is returned
        // whatever the page does.
        boolean isConsume = false;
        if (item.getItemId() == R.id.delete) {
            ChildPageFragment child = (ChildPageFragment) mViewPagerWrapper.getFragmentByIndex(mIndex);
            if (child != null) {
                // The page is told whether the current item is now marked for deletion, read from
                // the list at mIndex.
                child.notifyDeleteSelectStateChange(mPlayList.get(mIndex).isMarkDelete());
            }
            isConsume = true;
        } else if (item.getItemId() == R.id.confirm_rotate) {
            ChildPageFragment child = (ChildPageFragment) mViewPagerWrapper.getFragmentByIndex(mIndex);
            if (child != null) {
                child.handleOptionItemClick(item);
            }
        }
        return isConsume;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Action 69 is sent on resume only while no play list has been received.
        if (mPlayList == null) {
            sendUIAction(69, null);
        }
    }

    private void showContent(boolean ready) {
        showContent(ready, false);
    }

    /**
     * The pager starts at mIndex. If the list is not ready, null or empty, the content is cleared
     * and the pager shows no pages.
     */
    private void showContent(boolean ready, boolean animation) {

        if (ready && (mPlayList != null) && (mPlayList.size() > 0)) {
            if (mViewPagerWrapper != null) {
                mViewPagerWrapper.setPagerContent(mContent, mIndex, animation);
            }
        } else {
            mViewPagerWrapper.setPagerContent(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public PlayInfo childGetItemAtPosition(int position) {
        PlayInfo info = null;
        if (mPlayList != null) {
            info = mPlayList.get(position);
        }
        return info;
    }

    @Override
    public void    disablePagerWipe(boolean value) {
        if(mViewPager !=null) {
            mViewPager.disableParentSwipeControl(value);
        }
    }

    @Override
    public int     getPlayState() {
        return mPlayState;
    }

    @Override
    public void    OnTriggerAction(int action, Object... args) {

        switch (action) {
            case 1:   // request pager control to the parent
                sendUIAction(1, null);
                break;
            case 68:
                sendUIActionToParent(68, args);
                break;
        }
    }

    @Subscribe
    @Override
    public void handlePlayStateChange(PlayStateEvent event) {

        int index = event.playIdx;
        int status = event.state;

        if (mPlayState != status) {
            mPlayState = status;
        }

        // An index change from the controller moves the pager without a fake drag, because the
        // direction is NONE.
        if (index != mIndex) {
            mIndex = index;
            onIndexChange(index, false, DIRECTION_NONE);
        }
    }

     @Subscribe
     @Override
     public void handlePlayListChange(PlayListChangeEvent event) {

        switch (event.state) {
            case 0:     // list cleared
                mPlayList = null;
                mIndex = -1;
                showContent(false);
                break;
            case 1:
                mPlayList = event.playList;
                mIndex = event.index;
                showContent(true, true);
                break;
            case 2:     // shown without animation
                mPlayList = event.playList;
                mIndex = event.index;
                showContent(true, false);
                break;
            case 3:
                mPlayList = event.playList;
                mIndex = event.index;
                showContent(true, true);
                break;
        }
        // This runs for every event state, so the pager is always moved to mIndex after the list
        // is applied.
        onIndexChange(mIndex, false, DIRECTION_NONE);
     }

    /**
     * Example: with autoSwipe true, direction POSITIVE and a photo item, this calls
     * fakeDragPage(true); for a video item, or with direction NONE, it calls
     * setCurrentItem(index). Every call shown here passes autoSwipe false.
     */
    private void onIndexChange(int index, boolean autoSwipe, int direction) {

        PlayInfo playInfo = null;
        boolean videoWithControlOnBottom = false;

        if (mPlayList != null) {
            // playInfo stays null when no list is held, leaving videoWithControlOnBottom false.
            playInfo = mPlayList.get(index);
        }

        if (playInfo != null) {
            allowTouchIntercept = (playInfo.type == 2);
            videoWithControlOnBottom = (playInfo.type == 2);
        }

        if (autoSwipe && (direction != DIRECTION_NONE) && (!videoWithControlOnBottom)) {
            mViewPagerWrapper.fakeDragPage((direction == DIRECTION_POSITIVE ? true : false));
        } else {
            mViewPagerWrapper.setCurrentItem(index);
        }
    }


     @Subscribe
     @Override
     public void handleControllerUIRequest(PlayCtrl.UIRequestEvent event) {

         // Only the listed request codes reach the page; all others are ignored here.
         switch (event.request) {
             case 10:
             case 11:
             case 12:
             case 14:
             case 15:
             case 1024:
             case 1025:
             case 1026:
             case 1027:
                 // forward to the current page
                 Fragment fragment = mViewPagerWrapper.getFragmentByIndex(mIndex);
                 // The instanceof check also skips a null fragment when no page exists at mIndex.
                 if (fragment instanceof ChildPageFragment) {
                     ((ChildPageFragment) fragment).onUIRequest(event);
                 }
                 break;

             default:
                 break;
         }
     }

    @Override
    public boolean processBackPress() {

        ChildPageFragment child = (ChildPageFragment) mViewPagerWrapper.getFragmentByIndex(mIndex);
        // Returns false when no page exists at mIndex, so the back press is not consumed.
        return (child != null)? child.processBackPress(): false;
    }

    public boolean     popViewPagerChild() {

        ChildPageFragment child = (ChildPageFragment) mViewPagerWrapper.getFragmentByIndex(mIndex);
        // Only video pages get the pop request, tagged with TAG; false is returned in every case.
        if (child != null && child instanceof VideoPreviewFragment) {
            VideoPreviewFragment videoPlayer = (VideoPreviewFragment) child;
            videoPlayer.doPopUpChildFragmentWithCheck(TAG);
        }

         return  false;
    }


    @Override
    public void onDestroyView() {
        // Brightness is restored before the pages are torn down.
        recoverFromSystemSetting();

        // Clearing the content and notifying the wrapper removes the page fragments before this
        // view goes away.
        mViewPagerWrapper.setPagerContent(null);
        mViewPagerWrapper.notifyDataSetChange();

        super.onDestroyView();
    }

    public void recoverFromSystemSetting() {
        // Does nothing once the fragment is detached from its activity.
        if(getActivity() != null){
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.screenBrightness = mPreserveBrightness;
            getActivity().getWindow().setAttributes(lp);
        }
    }
}
