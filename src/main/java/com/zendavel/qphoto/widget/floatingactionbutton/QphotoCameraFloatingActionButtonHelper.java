/*
 * Decides whether a page accepts camera uploads and builds a bottom-right row of two floating
 * buttons for taking a photo or a video. isPageSupportCameraUpload checks the page's menu type,
 * and for some types it also requires a folder path or an album id.
 * addFloatingCameraButtonToParentView creates the two buttons with the same tint, elevation and
 * size and attaches their row to the given parent. It returns the row so the caller can hide or
 * remove both buttons together.
 */
package com.zendavel.qphoto.widget.floatingactionbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.lanmetro.common.library.util.QCL_AndroidDevice;

public class QphotoCameraFloatingActionButtonHelper {
    /**
     * These fixed ids are used only below API 17, where View.generateViewId is unavailable.
     */
    public static final int FAB_CAMERA_PHOTO_ID = 1024;
    public static final int FAB_CAMERA_VIDEO_ID = 1025;


    /**
     * Returns false for a null entry or when isKoibotDevice() is true, before the menu type is
     * looked at.
     */
    public static boolean isPageSupportCameraUpload(PSPageWrapperEntry psPageWrapperEntry){
        boolean isSupport = false;
        if ( psPageWrapperEntry == null){
            return  isSupport;
        }

        if ( QCL_AndroidDevice.isKoibotDevice()){
            return isSupport;
        }

        // Only these menu types accept camera uploads
        switch ( psPageWrapperEntry.getMenuType()){
            case 0:
            case 1:
            case 2:
                isSupport = true;
                break;
            case 3:
                // Needs a folder path to upload into
                if (psPageWrapperEntry.getPathInfo() != null ){
                    // Menu type 3 is supported only when pathInfo exists and its path list is
                    // non-empty; a null pathInfo leaves the result false.
                    isSupport = psPageWrapperEntry.getPathInfo().getPathList().size() != 0;
                }
                break;
            case 4:
            case 5:
                // Needs an existing album to upload into
                if( psPageWrapperEntry.getAlbumContent() != null && psPageWrapperEntry.getAlbumContent().getAlbumId() != null
                        && !psPageWrapperEntry.getAlbumContent().getAlbumId().isEmpty()){
                    isSupport = true;
                }
                break;
            // Menu type 30 is supported with no further checks, and any unlisted type returns
            // false.
            case 30:
                isSupport = true;
                break;
            default:
                break;
        }

        return isSupport;
    }

    public static ViewGroup addFloatingCameraButtonToParentView(Context context, ViewGroup parentView, View.OnClickListener photoClickListener, View.OnClickListener videoClickListener){
        // Wrapping the context in AppTheme lets the Material buttons resolve their theme
        // attributes whatever theme the caller's context carries.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AppTheme);
        LinearLayout mLayoutView = new LinearLayout(themedContext);
        mLayoutView.setOrientation(LinearLayout.HORIZONTAL);
        int mIconColor = ContextCompat.getColor(context,R.color.qbu_ActionBarColor);
        ColorStateList mIconColorStateList = ColorStateList.valueOf(mIconColor);

        FloatingActionButton mPhotoFloatingActionButton = new FloatingActionButton(themedContext);
        mPhotoFloatingActionButton.setImageResource(R.drawable.view_photo);
        mPhotoFloatingActionButton.setSize(FloatingActionButton.SIZE_NORMAL);
        mPhotoFloatingActionButton.setUseCompatPadding(true);
        mPhotoFloatingActionButton.setCompatElevation(16);
        mPhotoFloatingActionButton.setBackgroundTintList(mIconColorStateList);
        mPhotoFloatingActionButton.setOnClickListener(photoClickListener);
        // A generated id is unique within the view hierarchy, while the fixed fallback could clash
        // if this method runs twice in one parent.
        mPhotoFloatingActionButton.setId( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : FAB_CAMERA_PHOTO_ID);

        FloatingActionButton mVideoFloatingActionButton = new FloatingActionButton(themedContext);
        mVideoFloatingActionButton.setImageResource(R.drawable.view_video);
        mVideoFloatingActionButton.setSize(FloatingActionButton.SIZE_NORMAL);
        mVideoFloatingActionButton.setUseCompatPadding(true);
        mVideoFloatingActionButton.setCompatElevation(16);
        mVideoFloatingActionButton.setBackgroundTintList(mIconColorStateList);
        mVideoFloatingActionButton.setOnClickListener(videoClickListener);
        mVideoFloatingActionButton.setId( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : FAB_CAMERA_VIDEO_ID);

        // For any other parent type no layout params are set here, so the parent's defaults from
        // addView decide placement.
        if ( parentView instanceof RelativeLayout){
            RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mLayoutView.setLayoutParams(mLayoutParams);

        }
        // The video button is added first, so in the horizontal row the photo button sits on the
        // right, nearest the screen edge.
        mLayoutView.addView(mVideoFloatingActionButton);
        mLayoutView.addView(mPhotoFloatingActionButton);
        parentView.addView(mLayoutView);

        return mLayoutView;
    }
}
