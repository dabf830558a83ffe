/*
 * Keeps one shared holder, created by the first init call and returned by getInstance (null before
 * that), for capture-end listeners, a camera control callback, an environment-check callback and a
 * one-shot resume-record flag. A finished capture is handed to notifyCaptureEvent, which passes it
 * to the registered listeners one by one until one of them returns true. The Context given to that
 * first init is kept and later used to start the phone-state service.
 */
package com.lanmetro.camera2lib.camera;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.lanmetro.camera2lib.recorder.CaptureEvent;
import com.lanmetro.camera2lib.service.PhoneStateService;

import java.util.HashMap;
import java.util.Iterator;

@Deprecated
public class CameraEventManager {
    final public static String TAG = "CameraEventManager";

    /**
     * Stays null until init runs; getInstance returns it without creating it.
     */
    public static CameraEventManager instance;

    public interface CaptureEventListener {
        /*
        * return true stops notifying the remaining listeners. Otherwise, false lets the next listener be notified
        * */
        boolean OnCaptureEnd(CaptureEvent capturedEvent);
    }

    /**
     * Mutable flags that all default to false; the two-argument constructor leaves
     * isTUTKLowConnectionSpeedEnvironment false, and that flag has a getter but no setter, so only
     * the public field can change it.
     */
    public static final class VideoRecordableState {
        public boolean canStartRecord = false;
        public boolean writeToCameraRoll = false;
        public boolean isTUTKLowConnectionSpeedEnvironment = false;

        public VideoRecordableState() {
        }

        public VideoRecordableState(boolean canStartRecord, boolean writeToCameraRoll) {
            this.canStartRecord = canStartRecord;
            this.writeToCameraRoll = writeToCameraRoll;
        }

        public void setCanStartRecord(boolean canStartRecord) {
            this.canStartRecord = canStartRecord;
        }

        public boolean isCanStartRecord() {
            return canStartRecord;
        }

        public boolean isWriteToCameraRoll() {
            return writeToCameraRoll;
        }

        public void setWriteToCameraRoll(boolean writeToCameraRoll) {
            this.writeToCameraRoll = writeToCameraRoll;
        }

        public boolean isTUTKLowConnectionSpeedEnvironment() {
            return isTUTKLowConnectionSpeedEnvironment;
        }
    }

    /**
     * Only the first call builds the instance; later calls ignore their context, so the first
     * Context is the one startPhoneStateService uses.
     */
    public static final void init(Context context) {
        if (instance == null) {
            instance = new CameraEventManager(context);
        }
    }

    public static final CameraEventManager getInstance() {
        return instance;
    }


    /**
     * Used as a set: the value is always true, and adding the same listener twice keeps a single
     * entry. HashMap order is not insertion order, so which listener is asked first, and can stop
     * the rest, is not fixed.
     */
    private HashMap<CaptureEventListener, Boolean> mListeners = new HashMap<CaptureEventListener, Boolean>();

    private ICameraControlInterface mControlInterface = null;

    private ICameraEnvironmentCheck runningEnviromentCheck = null;

    private Context mContext;
    private boolean resumeRecord = false;

    private CameraEventManager(Context context) {
        mContext = context;
    }

    public void addEventListener(CaptureEventListener listener) {
        if (mListeners != null) {
            mListeners.put(listener, true);
        }
    }

    public void removeEventListener(CaptureEventListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    public ICameraControlInterface getCameraControlInterface() {
        return this.mControlInterface;
    }

    public void setCameraControlInterface(ICameraControlInterface controlInterface) {
        mControlInterface = controlInterface;
    }

    public ICameraEnvironmentCheck getEnvironmentCheck() {
        return this.runningEnviromentCheck;
    }

    public void setCameraRunningEnvironmentCheckInterface(ICameraEnvironmentCheck environmentCheckInterface) {
        runningEnviromentCheck = environmentCheckInterface;
    }

    /**
     * Example: with listeners A, B and C, if the walk reaches B first and B returns true, A and C
     * never see the event. Any exception from a listener, including one caused by adding or
     * removing listeners during the walk, is printed and the remaining listeners are skipped.
     */
    public void notifyCaptureEvent(CaptureEvent event) {
        try {
            Iterator<CaptureEventListener> iterator = mListeners.keySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().OnCaptureEnd(event)) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public interface ICameraControlInterface {
        boolean StopCapture(String saveDir, boolean isFace);

        void UpdateTransferStatus(int index, String filePath, String serverPath);

        void UpdateNetworkStatus(int transferStatus);

        int getCameraState();

        int getCameraRecordMode();
    }

    @Deprecated
    public interface ICameraEnvironmentCheck {
        VideoRecordableState isVideoRecordable();

        void isVideoRecordable(RecordStateRunnable runnable);

        boolean isNetworkAvailable();

        boolean hasTaskExecuting();

        void overlayShowcaseRequest(int action, Activity activity);
    }

    // Returns the pending resume flag and clears it.
    public boolean showResumeRecord() {
        // The return value is read before the finally block runs, so the caller gets the pending
        // value, and later calls return false until notifyResumeRecord sets it again.
        try {
            return resumeRecord;
        } finally {
            resumeRecord = false;
        }
    }

    public void notifyResumeRecord(boolean _resumeRecord) {
        this.resumeRecord = _resumeRecord;
    }

    /**
     * Drops any pending resume request without reporting it.
     */
    public void notifyEnterCameraView() {
        resumeRecord = false;
    }

    public void startPhoneStateService() {
        Log.i("QPhotoManager", "startPhoneStateService");
        ContextWrapper localContextWrapper = new ContextWrapper(mContext);
        localContextWrapper.startService(new Intent(localContextWrapper, PhoneStateService.class));
    }

    /**
     * Takes the caller's Context rather than the stored one; the Intent names the same service
     * class that startPhoneStateService starts.
     */
    public void stopPhoneStateService(Context context) {
        ContextWrapper localContextWrapper = new ContextWrapper(context);
        localContextWrapper.stopService(new Intent(localContextWrapper, PhoneStateService.class));
    }
}
