package com.lanmetro.base.ui.activity.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's pages. The page's layout (getIdFragmentContentLayout) is inflated into a
 * container that init receives; the options menu, configuration changes and the action bar title
 * go through the do* and getActionBar* hooks.
 */
public abstract class QBU_BaseFragment extends Fragment {
    protected Bundle mSavedInstanceState = null;

    protected abstract int getIdFragmentContentLayout();

    /**
     * Called once the page's views exist, and again when populateViewForOrientation rebuilds them.
     */
    protected abstract boolean init(ViewGroup vgContentContainer);

    /** Called when the page's views go away. */
    protected abstract void deinit();

    protected abstract boolean hasFragmentOptionsMenu();

    protected abstract void doCreateOptionsMenu(Menu menu, MenuInflater inflater);

    protected abstract void doPrepareOptionsMenu(Menu menu);

    protected abstract boolean doOptionsItemSelected(MenuItem item);

    protected abstract void doConfigurationChanged(Configuration newConfig);

    /** Null keeps the title the action bar has. */
    public abstract String getActionBarTitleString();

    public abstract String getActionBarSubtitleString();

    /**
     * @return true when the page has handled Back itself
     */
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        setHasOptionsMenu(hasFragmentOptionsMenu());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout contentContainer = new FrameLayout(inflater.getContext());
        int layoutId = getIdFragmentContentLayout();
        if (layoutId != 0) {
            inflater.inflate(layoutId, contentContainer, true);
        }
        return contentContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init((ViewGroup) view);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            refreshActionBarTitle();
        }
    }

    @Override
    public void onDestroyView() {
        deinit();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        doConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        doCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        doPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return doOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the page's views with a fresh inflation of layoutId (for example the layout of the
     * new orientation) and runs init on them.
     */
    protected void populateViewForOrientation(LayoutInflater inflater, ViewGroup contentContainer, int layoutId) {
        contentContainer.removeAllViews();
        inflater.inflate(layoutId, contentContainer, true);
        init(contentContainer);
    }

    protected void refreshActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String title = getActionBarTitleString();
            if (title != null) {
                actionBar.setTitle(title);
            }
            actionBar.setSubtitle(getActionBarSubtitleString());
        }
    }

    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * Home as a cross (close) instead of the back arrow; false restores the arrow.
     */
    public void setActionBarDisplayHomeAsCrossEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(enabled ? android.R.drawable.ic_menu_close_clear_cancel : 0);
        }
    }

    private ActionBar getSupportActionBar() {
        if (getActivity() instanceof AppCompatActivity) {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        return null;
    }
}
