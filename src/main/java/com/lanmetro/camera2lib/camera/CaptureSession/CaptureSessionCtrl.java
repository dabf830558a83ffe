/*
 * Base for camera2 capture-session controllers. Subclasses build, start and close a preview
 * session through the abstract methods and report session state through setStateChange. They
 * exchange events over an Otto bus using postEvent, attachBus and detachBus. The nested Focus
 * classes are plain carriers for focus requests, focus responses and touch geometry.
 */
package com.lanmetro.camera2lib.camera.CaptureSession;

import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.util.Log;

import com.lanmetro.camera2lib.camera.CameraCtrl;
import com.lanmetro.camera2lib.camera.Properties.CameraProperties;
import com.squareup.otto.Bus;

public abstract class  CaptureSessionCtrl {

    private static final boolean DEBUG_LOG = true;

    Context mContext;
    private Bus mBus;
    public interface SessionStateListener {
        void onSessionStateChange(int newSessionState);
    }

    /**
     * Starts at 0, so an early setStateChange(0) is treated as no change and notifies nobody.
     */
    int mSessionState = 0;
    CameraCtrl.PreviewCallback mPreviewCallback;
    /**
     * This class never assigns mListener or mPreviewCallback; setStateChange skips the callback
     * while mListener is null.
     */
    SessionStateListener mListener;

    public CaptureSessionCtrl(Context context, Bus bus) {
        mContext = context;
        mBus = bus;
    }

    /**
     * Clears only the bus. The registration flag and the session state are left untouched, and
     * postEvent drops events from then on.
     */
    public void release() {
        mBus = null;
    }

    protected void postEvent(Object event) {
        if (mBus != null) {
            mBus.post(event);
        }
    }

    /**
     * One flag for the whole controller, not one per listener: after one attachBus, later
     * attachBus calls register nothing until detachBus runs, whatever listener they pass.
     */
    private boolean isRegisterBus = false;

    protected void attachBus(Object listener) {
        if (!isRegisterBus) {
            isRegisterBus = true;
            mBus.register(listener);
        }
    }

    protected void detachBus(Object listener) {
        if (isRegisterBus) {
            isRegisterBus = false;
            mBus.unregister(listener);
        }
    }

    /**
     * DEBUG_LOG is a constant true, so every call logs at info level, tagged with the given
     * class's simple name and prefixed with "[QCamera]: ".
     */
    protected void Log(Class clazz, String msg) {
        if (DEBUG_LOG) {
            Log.i(clazz.getSimpleName(), "[QCamera]: " + msg);
        }
    }

    protected void setStateChange(int newState) {
        if (mSessionState != newState) {
            mSessionState = newState;
            if (mListener != null) {
                mListener.onSessionStateChange(newState);
            }
        }
    }

    public abstract void createPreviewSession(CameraProperties properties, CameraDevice cameraDevice, CameraCtrl.PreviewCallback previewCallback, SessionStateListener listener, Handler cbHandler);

    public abstract void closeSession();

    public abstract int getStateCode();

    public abstract void startPreview();

    public abstract void notifyPropertiesChange(int mode);

    public static class FocusEvent {
        public int action;
        public Object obj;

        public FocusEvent(int action, Object obj) {
            this.action = action;
            this.obj = obj;
        }
    }

    public static class FocusResponseEvent {
        public int response;
        public Object obj;
        public FocusResponseEvent(int response, Object obj) {
            this.response = response;
            this.obj = obj;
        }
    }

    public static class FocusPara {
        public int touchX;
        public int touchY;
        public int viewWidth;
        public int viewHeight;
        public int focusSize;
        public FocusPara(int touchX, int touchY, int viewWidth, int viewHeight, int focusSize) {
            this.touchX = touchX;
            this.touchY = touchY;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.focusSize = focusSize;
        }
    }
}
