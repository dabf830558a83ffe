/*
 * Inflates an instant-upload-complete refresh banner with the app theme and wraps it in an
 * InstantUploadCompleteRefreshHolder. The banner starts hidden and is attached near the top-right
 * of the parent view. The returned holder lets the caller show the banner later, and taps on its
 * refresh icon reach the given listener.
 */
package com.zendavel.qphoto.widget.instantuploadrefresh;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.widget.viewholder.InstantUploadCompleteRefreshHolder;

public class InstantUploadRefreshHelper {

    public static InstantUploadCompleteRefreshHolder addLayoutToParentView(Context context, ViewGroup parentView, View.OnClickListener refreshListener){
        Context themedContext = new ContextThemeWrapper(context, R.style.AppTheme);
        LayoutInflater mInflater = LayoutInflater.from(themedContext);
        View mLayoutView = null;
        // Inflating with a null root drops the XML root's layout params; for a RelativeLayout
        // parent they are replaced below.
        mLayoutView = mInflater.inflate(R.layout.widget_instant_upload_complete_refresh_layout, null);
        InstantUploadCompleteRefreshHolder mInstantUploadCompleteRefreshHolder = new InstantUploadCompleteRefreshHolder(mLayoutView);
        DisplayMetrics mDisplayMetrics = Resources.getSystem().getDisplayMetrics();
        // System display metrics convert dp to pixels; at density 2.0, 8 dp becomes 16 px.
        int mMarginInDp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mDisplayMetrics);
        float mZValues = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mDisplayMetrics);
        mInstantUploadCompleteRefreshHolder.refreshIcon.setOnClickListener(refreshListener);
        // The banner stays hidden until the caller shows it through the holder.
        mInstantUploadCompleteRefreshHolder.show(false);
        // View.setElevation exists only from API 21, so older devices get no 10 dp elevation.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mLayoutView.setElevation(mZValues);
        }

        if ( parentView instanceof RelativeLayout){
            RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // This gives a 16 dp top margin and an 8 dp right margin; at density 2.0 that is 32 px
            // and 16 px.
            mLayoutParams.setMargins(0,2*mMarginInDp8,mMarginInDp8,0);
            mLayoutView.setLayoutParams(mLayoutParams);
        }
        parentView.addView(mLayoutView);

        return  mInstantUploadCompleteRefreshHolder;
    }
}
