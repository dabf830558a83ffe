package com.lanmetro.base.ui.activity.toolbar;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * An activity with its own Toolbar as the action bar and a main container under it.
 * onCreate shows the bar, inflates getIdMainContentLayout into the container (when not 0) and
 * then calls initMainFrameControl. Pages are put in the container with
 * replaceFragmentToMainContainer / addFragmentToMainContainer. Back goes first to the page shown
 * (QBU_BaseFragment.processBackPressed), then to processBackPressed, then to the default.
 */
public abstract class QBU_Toolbar extends AppCompatActivity {

    public enum StatusBarState {
        /** dark bar, light icons */
        Dark,
        /** light bar, dark icons */
        Light
    }

    /** The page last put in the main container, when it is a QBU_BaseFragment. */
    protected QBU_BaseFragment mMainFrameFragment = null;
    /** The permission request that this activity's permission results go to. */
    protected QBU_DynamicPermission qbuDynamicPermission = null;
    private Toolbar mToolbar = null;
    private View mMainContainer = null;
    private int mMainContainerTopMargin = 0;
    private boolean mSystemBarDimmedMode = false;

    /**
     * Sets up the activity once the toolbar and the content layout are in place.
     *
     * @return false to close the activity
     */
    protected abstract boolean initMainFrameControl(Bundle savedInstanceState);

    /**
     * @return true when Back is handled
     */
    protected abstract boolean processBackPressed();

    /**
     * @return the layout inflated into the main container, or 0 for none (pages only)
     */
    protected int getIdMainContentLayout() {
        return 0;
    }

    /**
     * @return the view that pages are put in: the main container, or a view of the content layout
     */
    protected int getIdMainContainerView() {
        return R.id.qbu_main_container;
    }

    /**
     * @return the activity's frame: it holds qbu_toolbar and qbu_main_container
     */
    protected int getIdMainFrameLayout() {
        return R.layout.qbu_toolbar_main_frame;
    }

    /** First set-up step of onCreate, before any view exists; false closes the activity. */
    protected boolean initBase() {
        return true;
    }

    /** Second set-up step, after initBase. */
    protected boolean initControl() {
        return true;
    }

    /** Last step before the layout is built. */
    protected boolean preLoadLayout() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar below is the action bar, whatever the theme says.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!initBase() || !initControl() || !preLoadLayout()) {
            finish();
            return;
        }
        setContentView(getIdMainFrameLayout());
        mToolbar = findViewById(R.id.qbu_toolbar);
        setSupportActionBar(mToolbar);
        mMainContainer = findViewById(R.id.qbu_main_container);
        mMainContainerTopMargin = ((ViewGroup.MarginLayoutParams) mMainContainer.getLayoutParams()).topMargin;
        if (getIdMainContentLayout() != 0) {
            getLayoutInflater().inflate(getIdMainContentLayout(), (ViewGroup) mMainContainer, true);
        }
        if (!initMainFrameControl(savedInstanceState)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment page = getVisibleFragmentFromMainContainer();
        if (page instanceof QBU_BaseFragment && ((QBU_BaseFragment) page).processBackPressed()) {
            return;
        }
        if (!processBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (qbuDynamicPermission != null) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, qbuDynamicPermission);
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public QBU_DynamicPermission getQbuDynamicPermission() {
        return qbuDynamicPermission;
    }

    public void setQbuDynamicPermission(QBU_DynamicPermission dynamicPermission) {
        qbuDynamicPermission = dynamicPermission;
    }

    // ----- main container -----

    public void replaceFragmentToMainContainer(Fragment fragment) {
        replaceFragmentToMainContainer(fragment, false);
    }

    /**
     * @param addToBackStack true to come back to the current page with Back
     */
    public void replaceFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(getIdMainContainerView(), fragment);
        commit(transaction, fragment, addToBackStack);
    }

    /**
     * @param clearBackStack true to drop the pages stacked before, so that this one is the root
     */
    public void replaceFragmentToMainContainer(Fragment fragment, boolean addToBackStack, boolean clearBackStack) {
        if (clearBackStack && getBackStackEntryCountFromMainContainer() > 0) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        replaceFragmentToMainContainer(fragment, addToBackStack);
    }

    /**
     * Puts the page over the current one, which stays (hidden, paused) and shows again on Back.
     */
    public void addFragmentToMainContainer(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment current = getVisibleFragmentFromMainContainer();
        if (current != null) {
            // Covered, it pauses; shown again by Back, it resumes and takes the focus back.
            transaction.hide(current).setMaxLifecycle(current, Lifecycle.State.STARTED);
        }
        commit(transaction.add(getIdMainContainerView(), fragment), fragment, addToBackStack);
    }

    private void commit(FragmentTransaction transaction, Fragment fragment, boolean addToBackStack) {
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
        mMainFrameFragment = fragment instanceof QBU_BaseFragment ? (QBU_BaseFragment) fragment : null;
    }

    public Fragment getVisibleFragmentFromMainContainer() {
        return getSupportFragmentManager().findFragmentById(getIdMainContainerView());
    }

    public int getBackStackEntryCountFromMainContainer() {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    /**
     * Goes back one step in the back stack that holds the given page.
     */
    public void popFragmentBackStackFromParentFragment(Fragment fragment) {
        FragmentManager manager = fragment != null && fragment.isAdded() ? fragment.getParentFragmentManager() : getSupportFragmentManager();
        manager.popBackStackImmediate();
        Fragment page = getVisibleFragmentFromMainContainer();
        mMainFrameFragment = page instanceof QBU_BaseFragment ? (QBU_BaseFragment) page : null;
    }

    // ----- action bar -----

    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * @param resId the home indicator, 0 for the theme's back arrow
     */
    public void setActionBarHomeAsUpIndicator(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(resId);
        }
    }

    public void setActionBarSubtitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(resId);
        }
    }

    /**
     * With overlay on, the main container reaches under the action bar.
     */
    public void enableActionBarOverlay2(boolean enabled) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mMainContainer.getLayoutParams();
        params.topMargin = enabled ? 0 : mMainContainerTopMargin;
        mMainContainer.setLayoutParams(params);
    }

    // ----- system bars -----

    public void setStatusBarTextColor(StatusBarState state) {
        getInsetsController().setAppearanceLightStatusBars(state == StatusBarState.Light);
    }

    /**
     * In dimmed mode the content lies under the bars, and fullscreenOnSystemBarDimmedMode hides
     * and shows them. Leaving it shows the bars again.
     */
    public void enableSystemBarDimmedMode(boolean enabled) {
        if (!enabled) {
            fullscreenOnSystemBarDimmedMode(false);
        }
        mSystemBarDimmedMode = enabled;
        enableActionBarOverlay2(enabled);
    }

    public boolean isSystemBarDimmedModeEnabled() {
        return mSystemBarDimmedMode;
    }

    /**
     * Hides (true) or shows (false) the system bars and the action bar; only in dimmed mode.
     */
    public void fullscreenOnSystemBarDimmedMode(boolean fullscreen) {
        if (!mSystemBarDimmedMode) {
            return;
        }
        WindowInsetsControllerCompat controller = getInsetsController();
        ActionBar actionBar = getSupportActionBar();
        if (fullscreen) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    private WindowInsetsControllerCompat getInsetsController() {
        return WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    }
}
