package com.lanmetro.base.ui.activity.splash;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Splash page: shows the splash image of the current orientation, waits the timeout, then starts
 * the page that getNextPageIntent gives and finishes. An intent without a target only finishes.
 */
public abstract class QBU_Splash extends AppCompatActivity {
    private int mTimeout = 1500;
    private ImageView mSplashImage = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mGoNext = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            Intent next = getNextPageIntent();
            if (next != null && next.getComponent() != null) {
                startActivity(next);
            }
            finish();
        }
    };

    protected abstract Intent getNextPageIntent();

    protected abstract int getIDimgProtraitSplash();

    protected abstract int getIDimgLandscapeSplash();

    /** How long the splash shows, in milliseconds, counted from when the page becomes visible. */
    protected void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSplashImage = new ImageView(this);
        mSplashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(mSplashImage);
        showSplashImage(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showSplashImage(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHandler.postDelayed(mGoNext, mTimeout);
    }

    /** A splash sent to the background (Home) does not open the next page behind the user's back. */
    @Override
    protected void onStop() {
        mHandler.removeCallbacks(mGoNext);
        super.onStop();
    }

    private void showSplashImage(Configuration config) {
        mSplashImage.setImageResource(config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getIDimgLandscapeSplash() : getIDimgProtraitSplash());
    }
}
