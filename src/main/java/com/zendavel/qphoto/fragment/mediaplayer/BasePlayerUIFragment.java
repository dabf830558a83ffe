package com.zendavel.qphoto.fragment.mediaplayer;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zendavel.qphoto.fragment.mediaplayer.component.ControlNotifyCallback;
import com.zendavel.qphoto.fragment.mediaplayer.controller.PlayCtrl;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayListChangeEvent;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayStateEvent;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayerUIEvent;
import com.zendavel.qphoto.fragment.timelineview.ChildFragmentCallback;

/**
 * Base fragment for all mediaplayer UI fragment, only need to override the action from controller
 * to UI (handling), and UI to controller (action)
 */
public abstract class BasePlayerUIFragment extends Fragment{
    /**
     * Set from the parent fragment in onCreate. Stays null if the parent is missing or does not
     * implement the interface.
     */
    ControlNotifyCallback parentCallback = null;
    ChildFragmentCallback<BasePlayerUIFragment> childFragmentCallback = null;

    /** For UI request with its sub UI **/
    protected void sendUIAction(int action, Object data){
        // Posted through the manager, so it reaches the fragments registered there.
        MediaPlayerManagerV2.getInstance().postEvent(new PlayerUIEvent(action, data));
    }

    /** For UI request with its parent UI **/
    protected void sendUIActionToParent(int action, Object data){
        if(parentCallback != null)
            parentCallback.OnTriggerAction(action, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A parent of another type throws ClassCastException, which is caught here, leaving
            // the field null.
            parentCallback = (ControlNotifyCallback) getParentFragment();
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            childFragmentCallback = (ChildFragmentCallback) getParentFragment();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(childFragmentCallback != null)
            childFragmentCallback.onChildViewCreated(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered with the manager only between onStart and onStop.
        MediaPlayerManagerV2.getInstance().register(this);
    }

    @Override
    public void onStop() {
        MediaPlayerManagerV2.getInstance().unRegister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The parent is told before super tears the view down.
        if(childFragmentCallback != null)
            childFragmentCallback.onChildViewDestroy(this);
        super.onDestroyView();
    }

    /**
     * Handle a UI request sent by the controller.
     * @param requestEvent
     */
    public abstract void handleControllerUIRequest(PlayCtrl.UIRequestEvent requestEvent);

    /**
     * Handle a play state change reported by the controller.
     * @param playStateEvent
     */
    public abstract void handlePlayStateChange(PlayStateEvent playStateEvent);

    /**
     * Handle a play list change.
     * @param event
     */
    public abstract void handlePlayListChange(PlayListChangeEvent event);

    /** Process the back press **/
    public abstract boolean processBackPress();

    /** For parent options item click **/
    boolean handleParentPassOptionItemClick(MenuItem item){
        // By default no item is consumed; subclasses override this to handle items passed down by
        // the parent.
        return false;
    }
}
