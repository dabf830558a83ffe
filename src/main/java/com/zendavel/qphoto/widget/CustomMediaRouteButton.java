/*
 * Media route button whose remote-indicator icon is dark in FULLSCREEN mode and light otherwise.
 * The chosen drawable is written into MediaRouteButton's private mRemoteIndicator field by
 * reflection. The static mode set through setButtonStyle is read by the constructors that take no
 * mode, so it must be set before such buttons are created or inflated.
 */
package com.zendavel.qphoto.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.util.MediaPlayerDefineValue;

import java.lang.reflect.Field;

public class CustomMediaRouteButton extends MediaRouteButton {

	/**
	 * Static, so one setButtonStyle call affects every button constructed afterward through the
	 * one- or two-argument constructors.
	 */
	static MediaPlayerDefineValue.PlayerDisplayMode mCustomMode = MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN;
    
    public static void setButtonStyle(MediaPlayerDefineValue.PlayerDisplayMode CustomMode){
    	mCustomMode = CustomMode;
    }
    
    public CustomMediaRouteButton(Context context) {
        this(context, null);
    }

    public CustomMediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mediaRouteButtonStyle,mCustomMode);
    }

    public CustomMediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr , MediaPlayerDefineValue.PlayerDisplayMode playerMode) {
        super(context, attrs, defStyleAttr);
        Drawable d;
        // Only FULLSCREEN picks the dark icon; every other mode, including null, gets the light
        // one.
        if(playerMode == MediaPlayerDefineValue.PlayerDisplayMode.FULLSCREEN){
        	d = getResources().getDrawable(
        			R.drawable.mr_ic_media_route_holo_dark);
        }
        else{
        	d = getResources().getDrawable(
        			R.drawable.mr_ic_media_route_holo_light);
        }
        
        setRemoteIndicatorDrawable(d);
    }
    private void setRemoteIndicatorDrawable(Drawable d) {
    	DebugLog.log("[Qphoto]---setRemoteIndicatorDrawable");
        
        
        try {
            // If the field cannot be found or set, the exception is logged and the superclass
            // keeps its own indicator.
            Field field = MediaRouteButton.class.getDeclaredField("mRemoteIndicator");
            field.setAccessible(true);
            Drawable remoteIndicator = (Drawable) field.get(this);

            // Detaching the old drawable's callback and unscheduling it stops it from invalidating
            // or animating this view after replacement.
            if (remoteIndicator != null) {
                remoteIndicator.setCallback(null);
                unscheduleDrawable(remoteIndicator);
            }
            field.set(this, d);
            if (d != null) {
                // The new drawable gets this view as callback, the current drawable state, and
                // visibility matching the view, so it draws like the one it replaces.
                d.setCallback(this);
                d.setState(getDrawableState());
                d.setVisible(getVisibility() == VISIBLE, false);
            }
        } catch (Exception e) {
        	DebugLog.log("[Qphoto]---problem changing drawable:" + e.getMessage());           
        }
        // Runs even when reflection failed, so the view's drawable state is refreshed in both
        // cases.
        refreshDrawableState();
    }
}
