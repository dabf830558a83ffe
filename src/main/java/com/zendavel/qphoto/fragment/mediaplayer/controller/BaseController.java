/*
 * Shared state and event delivery for playback controllers. It keeps the play list, the current
 * index and item, and a numeric play state. Subclasses implement the PlayCtrl commands. State
 * changes go out as PlayStateEvent and UI requests as UIRequestEvent, both through the
 * MediaPlayerManagerV2 singleton. -1 in mState or mIndex means unset.
 */
package com.zendavel.qphoto.fragment.mediaplayer.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManagerV2;
import com.zendavel.qphoto.fragment.mediaplayer.event.PlayStateEvent;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.PlayInfo;

//controller provide information by event
//view fragment listening
public abstract class BaseController implements PlayCtrl{
    protected int mState = -1;
    protected int mIndex = -1;
    protected MediaPlayListV2 mPlayList = null;
    protected PlayInfo mCurrentMedia = null;
    protected Context mContext;
    protected IContentChangeCallback mListCallback;
    protected IActivityContextCallback mActivityCallback;

    public BaseController(Context context, IContentChangeCallback callback, IActivityContextCallback activityCallback){
        mContext = context;
        mListCallback = callback;
        mActivityCallback = activityCallback;
    }

    /**
     * Prefers the context of the activity the player is attached to, and falls back to the
     * constructor's context when there is no callback or it returns null.
     */
    protected Context getContext(){
        Context context = null;
        if(mActivityCallback != null){
            context = mActivityCallback.acquirePlayerAttachedActivity();
            if(context != null){
                return context;
            }
        }
        return mContext;
    }


    @Override
    public void reset() {
        clearPlayList();
    }

    protected boolean checkNoContent(){
        return mPlayList == null;
    }
    @Override
    public boolean hasPlayList() {
        return mPlayList != null;
    }

    @Override
    public void setPlayList(MediaPlayListV2 playList, int startIndex) {
        // Only the list and start index are stored; mCurrentMedia keeps its old value until
        // checkListConsistent or a subclass refreshes it.
        mPlayList = playList;
        mIndex = startIndex;
    }

    @Override
    public void clearPlayList() {
        mPlayList = null;
        mIndex = -1;
        mCurrentMedia = null;
    }

    //check if index is change
    @Override
    public boolean checkListConsistent(){
        // An unset list, index or item counts as consistent. Otherwise the entry now at mIndex is
        // compared by identity with the remembered item. If they differ, mCurrentMedia moves to
        // the new entry and false is returned once, so the next call returns true.
        if(mPlayList == null || mIndex == -1 || mCurrentMedia == null){
            return true;
        }
        PlayInfo pi = mPlayList.get(mIndex);
        if(pi != mCurrentMedia){
            mCurrentMedia = pi;
            return false;
        }
        return true;
    }

    @Override
    public int getCurrentIndex() {
        return mIndex;
    }

    public void postStateEvent(){
        MediaPlayerManagerV2.getInstance().postEvent(new PlayStateEvent(mState,mIndex));
    }

    public void postSeekStateEvent(int progress, int total, boolean show){
        // Request code 1 carries seek progress; postRestSeek sends the same code with null.
        postUIEvent(1,new SeekState(progress,total,show));
    }

    public void postRestSeek(){
        postUIEvent(1,null);
    }

    public void postUIEvent(final int request, final Object obj){
        // On the main thread the event is posted at once; from any other thread it goes through a
        // main-looper Handler, so it always reaches the manager on the main thread.
        if(Looper.myLooper() == (Looper.getMainLooper())){
            MediaPlayerManagerV2.getInstance().postEvent(new UIRequestEvent(request, obj));
        }else{
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MediaPlayerManagerV2.getInstance().postEvent(new UIRequestEvent(request, obj));
                }
            });
        }
    }

    /**
     * Unlike postUIEvent, this always defers through the main-looper Handler, even on the main
     * thread.
     */
    public void postUIEventOnHanler(final int request, final Object obj){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                MediaPlayerManagerV2.getInstance().postEvent(new UIRequestEvent(request, obj));
            }
        });
    }

    @Override
    public void onPlayerUIAttached() {

    }

    @Override
    public void onPlayerUIDetached() {

    }
}
