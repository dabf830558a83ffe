package com.lanmetro.base.ui.activity.drawertoolbar;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * A toolbar activity with a drawer on the right (an item's details, for example). The drawer
 * holds one fragment (replaceFragmentToRightDrawer) and opens and closes with openRightDrawer.
 * When defaultOnRightDrawerLocked is true it does not open by a swipe, only by code.
 */
public abstract class QBU_DrawerWithRight extends QBU_Toolbar {
    /** onDrawerOpened's side of the left drawer. */
    public static final int DRAWER_LEFT = 1;
    /** onDrawerOpened's side of the right drawer. */
    public static final int DRAWER_RIGHT = 2;

    protected DrawerLayout mDrawerLayout = null;

    @Override
    protected int getIdMainFrameLayout() {
        return R.layout.qbu_drawer_with_right;
    }

    /**
     * @return true to keep the right drawer from opening by a swipe
     */
    protected boolean defaultOnRightDrawerLocked() {
        return false;
    }

    /**
     * @return true for an activity that always shows its content under dimmed system bars
     */
    public boolean isFullScreenOnly() {
        return false;
    }

    /**
     * Called when a drawer has opened.
     *
     * @param side DRAWER_LEFT or DRAWER_RIGHT
     */
    protected void onDrawerOpened(int side, boolean isRight) {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        DrawerLayout drawerLayout = getDrawerLayout();
        if (drawerLayout == null) {
            return;
        }
        lockRightDrawer(defaultOnRightDrawerLocked());
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                boolean isRight = drawerView.getId() == R.id.qbu_right_drawer;
                QBU_DrawerWithRight.this.onDrawerOpened(isRight ? DRAWER_RIGHT : DRAWER_LEFT, isRight);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                if (drawerView.getId() == R.id.qbu_right_drawer) {
                    lockRightDrawer(defaultOnRightDrawerLocked());
                }
            }
        });
        if (isFullScreenOnly()) {
            enableSystemBarDimmedMode(true);
        }
    }

    protected DrawerLayout getDrawerLayout() {
        if (mDrawerLayout == null) {
            mDrawerLayout = findViewById(R.id.qbu_drawer_layout);
        }
        return mDrawerLayout;
    }

    public void replaceFragmentToRightDrawer(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.qbu_right_drawer, fragment).commitAllowingStateLoss();
    }

    public void openRightDrawer(boolean open) {
        DrawerLayout drawerLayout = getDrawerLayout();
        if (drawerLayout == null) {
            return;
        }
        if (open) {
            // Opened by code, it may be closed by a swipe or a tap beside it.
            lockRightDrawer(false);
            drawerLayout.openDrawer(GravityCompat.END);
        } else {
            drawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    public boolean isRightDrawerOpened() {
        DrawerLayout drawerLayout = getDrawerLayout();
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END);
    }

    private void lockRightDrawer(boolean locked) {
        getDrawerLayout().setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
    }

    /** An open drawer closes first. */
    @Override
    public void onBackPressed() {
        if (isRightDrawerOpened()) {
            openRightDrawer(false);
            return;
        }
        super.onBackPressed();
    }
}
