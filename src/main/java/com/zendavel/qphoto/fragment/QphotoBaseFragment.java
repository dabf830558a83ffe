/*
 * Base fragment that reads the server from the host activity's intent and looks for a focus
 * notifier in its parent fragment or activity. It keeps the page entry in its own arguments under
 * "page_content". The entry is read from there when the fragment attaches and written back when it
 * pauses, so a fragment rebuilt from its arguments gets the entry back. On each resume, the
 * notifier, if any, is told that this fragment has focus.
 */
package com.zendavel.qphoto.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.zendavel.qphoto.mainpage.QphotoPageFragmentGetFocusNotifyInterface;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

public abstract class QphotoBaseFragment extends QBU_BaseFragment {
    protected ActionBar mActionBar = null;
    protected QCL_Server mServer = null;
    protected PSPageWrapperEntry mPageInfo = null;
    protected QphotoPageFragmentGetFocusNotifyInterface mFocusedNotifier = null;


    @Override
    protected boolean init(ViewGroup rootView) {
        // Needs an attached activity; reads the server parcelled under "server" in that activity's
        // intent.
        mServer = (QCL_Server) getActivity().getIntent().getParcelableExtra("server");
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPageInfo = getCurrentPageInfo(true);
        // A parent fragment that implements the interface takes precedence over the activity. If
        // neither implements it, the notifier stays null and no focus is reported.
        if (getParentFragment() != null && getParentFragment() instanceof QphotoPageFragmentGetFocusNotifyInterface) {
            mFocusedNotifier = (QphotoPageFragmentGetFocusNotifyInterface) getParentFragment();
        } else {
            if (activity instanceof QphotoPageFragmentGetFocusNotifyInterface) {
                mFocusedNotifier = (QphotoPageFragmentGetFocusNotifyInterface) activity;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFocusedNotifier != null) {
            mFocusedNotifier.notifyFragmentOnFocus(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveCurrentPageContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that the destroyed fragment no longer refers to its parent or activity.
        mFocusedNotifier = null;
    }

    public void saveCurrentPageContent() {
        if (mPageInfo != null) {
            Bundle bundle;
            // The existing arguments bundle is reused when there is one, so its other entries are
            // kept.
            if (getArguments() != null) {
                bundle = getArguments();
            } else {
                bundle = new Bundle();
            }
            bundle.putParcelable("page_content", mPageInfo);
            setArguments(bundle);
        }
    }

    public PSPageWrapperEntry getCurrentPageInfo() {
        return getCurrentPageInfo(false);
    }

    public PSPageWrapperEntry getCurrentPageInfo(boolean refresh) {
        // The arguments are read again only when nothing is cached or a refresh is asked for. With
        // no arguments the cached value is kept, while a failed cast sets it to null.
        if (mPageInfo == null || refresh) {
            if (getArguments() != null) {
                try {
                    mPageInfo = (PSPageWrapperEntry) getArguments().getParcelable("page_content");
                } catch (Exception e) {
                    mPageInfo = null;
                }
            }
        }
        return mPageInfo;
    }

    public void logParentAndAttachedActivity() {
        DebugLog.log("Attached Activity :" + (getActivity() != null ? getActivity() : "Not attached to activity"));
        DebugLog.log("Attached parent :" + (getParentFragment() != null ? getParentFragment() : "No parent fragment"));
    }
}
