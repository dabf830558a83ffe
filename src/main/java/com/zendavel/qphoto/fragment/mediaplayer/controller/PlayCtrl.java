/*
 * Defines the contract between a media player controller and its UI. The controller takes a
 * playlist with a start index, drives playback through prepare, play, pause, seek and list
 * navigation, and reports its current state. The UI and the controller exchange integer-coded
 * request and response events, each with an optional payload, along with seek-bar state. Two
 * callback interfaces let the controller ask for the hosting activity's context and hand over a
 * replacement playlist with its start point.
 */
package com.zendavel.qphoto.fragment.mediaplayer.controller;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zendavel.qphoto.fragment.mediaplayer.event.PlayStateEvent;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface PlayCtrl {

    /**
     * Equals REQUEST_VIDEO_SURFACE_VIEW, the first REQUEST_* code, so request values from 0x400 up
     * sit in a separate band from the display codes 0x1 to 0xF.
     */
    int UI_REQUEST_SHIFT = 0x00000400;

    /**
     * Source retention means the annotation only checks int arguments at compile time; at runtime
     * the constructors accept any int.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface UIResponse
    {
        int VIDEO_SURFACE_AVAILABLE = 0x00000001;
        int VIDEO_SURFACE_DESTROY = 0x00000002;
        int VIDEO_VR_VIEW_AVAILABLE = 0x00000003;
        int VIDEO_VR_VIEW_DESTROY = 0x00000004;

        int PHOTO_VR_VIEW_AVAILABLE = 0x00000005;
        int PHOTO_VR_VIEW_DESTROY = 0x00000006;
        int PHOTO_GOT_ROTATE_WHEN_BROWSE = 0x00000007;

        int PHOTO_ROTATION_APPLIED = 0x00000008;
    }

    /**
     * UIResponse and UIRequest both number from 1, so the event class, not the int alone, tells
     * which set a code belongs to.
     */
    class UIResponseEvent
    {
        public final int response;
        public final Object object;

        public UIResponseEvent(@UIResponse int response, Object object)
        {
            this.response = response;
            this.object = object;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface UIRequest
    {
        int UPDATE_SEEK_STATE = 0x00000001;

        int SHOW_PROGRESS = 0x00000002;
        int HIDE_PROGRESS = 0x00000003;
        int SHOW_COMPONENT_PROGRESS = 0x00000004;
        int HIDE_COMPONENT_PROGRESS = 0x00000005;

        int UPDATE_ACTIONBAR = 0x00000006;

        int SHOW_UI_OVERLAY = 0x00000007;
        int HIDE_UI_OVERLAY = 0x00000008;
        int DO_OVERLAY_SHOW_HIDE = 0x00000009;

        int DO_ROTATE_IMAGE = 0x0000000A;
        int SHOW_FACE_RECT = 0x0000000B;
        int HIDE_FACE_RECT = 0x0000000C;
        int SHOW_REMOTE_DEVICE_TITTLE = 0x0000000D;
        int SHOW_SEEK_BAR_DRAG_INFO = 0x0000000E;
        int IMAGE_ROTATE_RESET = 0x0000000F;

        int REQUEST_VIDEO_SURFACE_VIEW = 0x00000400;
        int REQUEST_VR_VIEW_VIDEO = 0x00000401;
        int REQUEST_VR_VIEW_PHOTO = 0x00000402;
        int REQUEST_LEAVE_VR_MODE = 0x00000403;
    }

    class UIRequestEvent
    {
        public final int request;
        public final Object object;

        public UIRequestEvent(@UIRequest int request, Object object)
        {
            this.request = request;
            this.object = object;
        }
    }
    class SeekState
    {
        public final int progress;
        public final int duration;
        public final boolean allowChange;

        public final boolean isPostSeekMode;


        /**
         * The two-argument form leaves allowChange and isPostSeekMode false. The three-argument
         * form always sets isPostSeekMode true, so SeekState(10, 100, false) still counts as
         * post-seek mode.
         */
        public SeekState(int p, int d){ this(p, d, false, false); }
        public SeekState(int p, int d, boolean allow){ this(p, d, allow, true); }
        public SeekState(int p, int d, boolean allow, boolean isBackforward){
            progress = p;
            duration = d;
            allowChange = allow;
            isPostSeekMode = isBackforward;
        }
    }
    interface IActivityContextCallback
    {
        Context acquirePlayerAttachedActivity();
    }
    interface IContentChangeCallback
    {
        /**
         * Receives the calling controller, so the handler knows which controller should take the
         * new list and start index.
         */
        void acquireNewList(PlayCtrl ctrl, MediaPlayListV2 newContent, int startPoint);
    }

    void setPlayList(MediaPlayListV2 plist, int targetIndex);
    boolean hasPlayList();
    void clearPlayList();
    boolean checkListConsistent();

    boolean prepare();
    void play();
    void pause();
    void stop();
    void release();
    void reset();
    void seek(int pos);
    void next();
    void prev();
    void jump(int transTo);

    void savePlayInfo();

    void onPlayerUIAttached();
    void onPlayerUIDetached();

    PlayStateEvent getCurrentPlayState();

    void OnUIResponse(UIResponseEvent event);

    int getCurrentIndex();

    boolean isEnableVolumeControl();
    boolean handleVolumeDialog(Activity callFrom);

    boolean adjustMenuByState(Menu menu, MenuInflater inflater);
    boolean handleOptionItemSelect(MenuItem item);
    boolean handleOptionDialog(int itemID, Activity dialogBase);
}
