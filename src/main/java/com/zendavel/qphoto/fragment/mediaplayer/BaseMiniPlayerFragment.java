/*
 * Holds state shared by mini media player fragments: the host activity, session, current media
 * type, layout and control views, the photo and video containers and panels, the galleries, and
 * the callbacks. The fields are protected or package-private for subclasses to fill. This class
 * itself only clears most of them when the fragment is destroyed, so a destroyed fragment no
 * longer holds views, the activity or callbacks.
 */
package com.zendavel.qphoto.fragment.mediaplayer;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.media.DefaultPlayListPlayerPanel;
import com.zendavel.media.QnapPlayListPlayerFragment;
import com.zendavel.qphoto.common.component.CustomizeGallery;
import com.zendavel.qphoto.fragment.detail.QphotoInfoIconClickInterface;
import com.zendavel.qphoto.fragment.mediaplayer.component.MiniPlayerFragmentCallback;
import com.zendavel.qphoto.fragment.mediaplayer.component.PhotoGalleryController;
import com.zendavel.qphoto.fragment.mediaplayer.component.PhotoPlayerContorlPanel;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayList;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;

public class BaseMiniPlayerFragment extends Fragment {
    protected AppCompatActivity mActivity;
    protected QCL_Session session;
    /**
     * Volatile so a write on one thread is seen by reads on others without further locking.
     */
    protected volatile MediaPlayerDefineValue.QphotoMediaType currentMediaType;
    protected View mRootView;
    protected ViewGroup mRootContainer;
    protected MediaPlayList.ListSource listSource;
    protected String playListName;
    protected View playerMenuBarLayout;
    protected View controlPanelLayout;
    protected View playContentLayout;
    protected View mVideoControlPanel=null;
    protected View mPhotoControlPanel=null;
    protected FrameLayout videoContainer;
    protected FrameLayout photoContainer;
    protected FrameLayout mBlockLayout;
    protected FrameLayout mBlackCoverLayout;
    protected RelativeLayout mMiniPlayerBusyCursor;
    protected TextView mDeviceNameTextView=null;
    protected TextView mTextTitle;
    protected ImageButton mButtonPlay;
    protected ImageButton mButtonPrev;
    protected ImageButton mButtonNext;
    protected ImageButton mButtonClose;
    protected RelativeLayout mNoContentLayout;
    protected FrameLayout paddingToolBarLayout;
    protected FrameLayout noContentMiniPlayerLayout;

    /**
     * Package-private and starts empty. onDestroy does not clear it.
     */
    String remotedeviceName="";
    /**
     * Created with the fragment, and kept across onDestroy.
     */
    protected QBW_CommandResultController mCommandResultController=new QBW_CommandResultController();
    protected MenuItem mediaRouteMenuItem;
    protected Menu mMenu;
    protected CustomizeGallery galleryHorizontal;
    protected GridView galleryVertical;
    protected MiniPlayerFragmentCallback mCallbacks=null;
    protected QphotoInfoIconClickInterface mDetailCallbacks=null;
    protected PhotoGalleryController mGalleryController=null;

    protected PhotoPlayerContorlPanel mPhotoDisplayPanel;
    protected PhotoDisplayFragment mPhotoPlayerFragment;
    protected DefaultPlayListPlayerPanel mVLCPlayerPanel;
    protected QnapPlayListPlayerFragment mVideoPlayerFragment;
    protected boolean mIsFromQphoto=true;

    public static final int ITEM_SELECTED_FROM_LISTVIEW=0;
    public static final int ITEM_SELECTED_FROM_GALLERTY=0;
    /**
     * Default values hold until a subclass changes them.
     */
    protected int mMiniPlayerSize=100;
    protected int mVolumeValue=0;
    protected int mSelectedQuality;



    @Override
    public void onDestroy(){
        super.onDestroy();
        mActivity=null;
        session=null;
        playerMenuBarLayout=null;
        controlPanelLayout=null;
        playContentLayout=null;
        mVideoControlPanel=null;
        mPhotoControlPanel=null;
        videoContainer=null;
        photoContainer=null;
        mBlockLayout=null;
        noContentMiniPlayerLayout=null;
        mBlackCoverLayout=null;
        mMiniPlayerBusyCursor=null;
        mDeviceNameTextView=null;
        mTextTitle=null;
        mButtonPlay=null;
        mButtonPrev=null;
        mButtonNext=null;
        mButtonClose=null;
        paddingToolBarLayout=null;
        mNoContentLayout=null;
        mediaRouteMenuItem=null;
        mMenu=null;
        mRootView=null;
        mRootContainer=null;
        galleryHorizontal=null;
        galleryVertical=null;
        mCallbacks=null;
        mDetailCallbacks=null;
        mPhotoPlayerFragment=null;
        mPhotoDisplayPanel=null;
    }

}
