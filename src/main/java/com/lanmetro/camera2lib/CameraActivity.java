/*
 * Hosts a CameraFragment full screen with the screen kept on, starting in photo or video mode as
 * chosen by an int extra on the launching intent. getCameraIntent builds that intent and tells
 * CameraEventManager that the camera view is being entered. onCreate then reads the extra, falling
 * back to photo mode, and swaps the fragment into the layout container. Volume up and down presses
 * go to the fragment and are consumed; every other key falls through to the default activity
 * handling.
 */
package com.lanmetro.camera2lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.lanmetro.camera2lib.camera.CameraEventManager;

@Deprecated
public class CameraActivity extends AppCompatActivity {
    /**
     * Intent extra key holding START_WITH_PHOTO or START_WITH_VIDEO; getCameraIntent writes it and
     * onCreate reads it.
     */
    public static final String ACTIVITY_CAMERA_START_MODE = "ACTIVITY_CAMERA_START_MODE";
    public static final int START_WITH_PHOTO = 0;
    public static final int START_WITH_VIDEO = 1;

    private CameraFragment cameraFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int startWithMode = START_WITH_PHOTO;

        if (getIntent() != null)
            startWithMode = getIntent().getIntExtra(ACTIVITY_CAMERA_START_MODE, START_WITH_PHOTO);

        cameraFragment = (CameraFragment) CameraFragment.newInstance(startWithMode);

        getSupportFragmentManager().beginTransaction().replace(R.id.camera_fragment_replace_target, cameraFragment).commit();

    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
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

    public static Intent getCameraIntent(Context ctx, int openWithMode) {
        Intent cameraIntent = new Intent(ctx, CameraActivity.class);
        cameraIntent.putExtra(CameraActivity.ACTIVITY_CAMERA_START_MODE, openWithMode);
        // The enter-camera notification fires when the intent is built, before the activity is
        // actually started.
        CameraEventManager.getInstance().notifyEnterCameraView();
        return cameraIntent;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("CameraActivty", "keyCode :" + keyCode + "  keyEvent :" + event);
        boolean performed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP: {
                Log.i("CameraActivty", "get volume up or down :" + keyCode);
                if (cameraFragment != null) {
                    cameraFragment.handleKeyDown(keyCode, event);
                }
                // Volume keys are reported as handled even when no fragment exists, so the system
                // volume never changes while this activity has focus.
                performed = true;
                break;
            }

            default:
                performed = super.onKeyDown(keyCode, event);
        }
        return performed;

    }
}
