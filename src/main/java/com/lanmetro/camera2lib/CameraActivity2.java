/*
 * Hosts the camera screen. It reads the start mode, the open state and the connected server from
 * the launching intent, builds a CameraFragmentV2 from them and keeps the screen on. Between
 * onStart and onStop it is registered with the QCamera2 singleton, which can close it through
 * closeActivityWithDialog. On a real destroy it resets the camera close settings and tells
 * QCamera2 whether the close was normal.
 */
package com.lanmetro.camera2lib;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class CameraActivity2 extends AppCompatActivity {
    private int mode = 0;
    private CameraFragmentV2 cameraFragment;


    public static final String START_MODE = "START_MODE";
    public static final String OPEN_STATE = "CAMERA_OPEN_STATE";
    public static final String CONNECT_SERVER = "CURRENT_SERVER";

    private QCamera2.OpenState mOpenState;

    boolean closeActivityOnFail = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        QCL_Server currentServer = null;

        if(getIntent() != null)
        {
            // Missing extras leave mode 0 and a null open state and server. QCamera2 adds the open
            // state and server only when its state check ran.
            mode = getIntent().getIntExtra(START_MODE, 0);
            mOpenState = getIntent().getParcelableExtra(OPEN_STATE);
            currentServer = getIntent().getParcelableExtra(CONNECT_SERVER);
        }

        if (cameraFragment == null) {
            String ver = "'";
            if(currentServer != null)
            {
                ver = currentServer.getPhotoStationAppVersion();
            }
            cameraFragment = CameraFragmentV2.newInstance(mode, mOpenState, ver);
            getSupportFragmentManager().beginTransaction().replace(R.id.camera_fragment_replace_target, cameraFragment).commit();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState)
    {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Both volume keys are handed to the fragment and consumed by returning true, even with no
        // fragment, so they never reach the default key handling.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            if(cameraFragment != null)
                cameraFragment.doKeyDownFromParentActivity(keyCode ,event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // The singleton sees this activity only between onStart and onStop, so its close and
        // notification calls do nothing while the activity is stopped.
        QCamera2.getInstance(this).registerCameraActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        QCamera2.getInstance(this).unRegisterCameraActivity();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreation for a configuration change is no close: the new instance goes on with the
        // same settings, and QCamera2 hears of the close only when the camera really closes.
        if (isChangingConfigurations())
            return;
        CameraPreference.doCameraCloseSettingReset(this);

        // Reports a normal close unless closeActivityWithDialog ran first. For example, a close
        // that follows a failure dialog passes false.
        QCamera2.getInstance(this).notifyActivityClosed(!closeActivityOnFail);
    }

    public void closeActivityWithDialog(String message)
    {
        // Set before the dialog is shown, so onDestroy reports a failed close however the activity
        // closes afterwards.
        closeActivityOnFail = true;
        QBU_DialogManagerV2.showMessageDialog(this ,getString(R.string.app_name),message,R.string.str_ok , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
}
