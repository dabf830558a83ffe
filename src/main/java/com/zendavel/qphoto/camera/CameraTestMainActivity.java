/*
 * Test screen that starts the photo file transfer service, binds to it while in the foreground and
 * queues three video uploads once it connects. Binding happens in onResume and unbinding in
 * onPause, so the service link only lasts while the screen is visible. putConnectionText lets any
 * thread append a status line, which is posted to the UI thread. onServiceConnected keeps the
 * bound service in mService and adds the tasks for the manager's current server.
 */
package com.zendavel.qphoto.camera;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.service.transfer.QphotoFileTransferService;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

public class CameraTestMainActivity extends BaseActivity implements ServiceConnection {
    private static final String TAG = "CameraTestMainActivity";
    protected TextView connetStatusTexview = null;
    protected ScrollView mScrollView = null;
    protected QCL_Session mSession = null;
    protected QtsHttpCancelController cancelController = new QtsHttpCancelController();

    protected QBW_CommandResultController mCommandResultController = null;
    protected static String lineSeparator = null;

    protected QphotoFileTransferService mService = null;

    static {
        // Set once when the class loads and shared by all instances; on Android this is "\n".
        lineSeparator = System.getProperty("line.separator");
    }

    public CameraTestMainActivity() {

    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_camera_test;
    }

    protected boolean initControl() {
        super.initControl();
        return true;
    }


    /**
     * Looks up the status views and starts the service with the application context; binding is
     * left to onResume.
     */
    protected boolean initMainFrameControl(Bundle savedInstanceState) {

        connetStatusTexview = (TextView) findViewById(R.id.connection_status_textview);
        mScrollView = (ScrollView) findViewById(R.id.connection_status_scroll_parent);
        QPhotoManager.getInstance(this).startTransferService(getApplicationContext());
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unbind in onPause; each connection made by a bind runs
        // onServiceConnected, which queues the test uploads again.
        QPhotoManager.getInstance(this).bindToTransferService(this, this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        QPhotoManager.getInstance(this).unBindTransferService(this, this);
    }

    protected void putConnectionText(final String textContent) {
        // runOnUiThread runs at once when already on the UI thread and otherwise posts, so the
        // views are only touched on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // The views are null until initMainFrameControl finds them, and lines sent before
                // that are dropped.
                if (connetStatusTexview != null) {
                    connetStatusTexview.append(textContent + lineSeparator);
                    // Scrolling after each append keeps the newest line in view.
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        });
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "onServiceConnected, Start upload test");

        // The cast needs the service's local binder, meaning the service runs in this process; any
        // other binder throws ClassCastException.
        QphotoFileTransferService.QphotoFileTransferServiceBinder binder = (QphotoFileTransferService.QphotoFileTransferServiceBinder) service;

        mService = binder.getService();

        // Each file path is built from the app's external cache directory, e.g.
        // "<cache>/testnnn-1.mp4".
        String rootfolderPath = getExternalCacheDir().getPath();

        QCL_Server mServer = QPhotoManager.getInstance(CameraTestMainActivity.this).getCurrentServer();

        // Queue three test video uploads; the last one triggers processing
        mService.addTask(mServer.getUniqueID(), 8, rootfolderPath + "/testnnn-1.mp4", "", 1, false);
        mService.addTask(mServer.getUniqueID(), 8, rootfolderPath + "/testnnn-2.mp4", "", 1, false);
        mService.addTask(mServer.getUniqueID(), 8, rootfolderPath + "/testnnn-3.mp4", "", 1, true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "onServiceDisconnected, Start upload test");
    }
}
