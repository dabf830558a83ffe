/*
 * Builds the developer screen from its layout each time the view is created. The checkbox mirrors
 * and writes the debug-mode flag held by DebugLog. The portal row's visibility is fixed by whether
 * enableCustomerPortal had been called by then.
 */
package com.lanmetro.base.ui.activity.debuglog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.debugtools.DebugLog;

/**
 * The developer settings: the debug mode (which also shows the developer entry in the settings)
 * and, when enabled, a button that opens the customer portal.
 */
public class QBU_DevelopFragment extends Fragment {

    public interface OnCustomerPortal {
        void onStart();
    }

    private OnCustomerPortal mOnCustomerPortal = null;

    public QBU_DevelopFragment() {
    }

    public void enableCustomerPortal(OnCustomerPortal onCustomerPortal) {
        // Must be called before the view is created; a later call does not show the row.
        mOnCustomerPortal = onCustomerPortal;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qbu_develop, container, false);
        CheckBox debugMode = view.findViewById(R.id.qbu_develop_debug_mode);
        debugMode.setChecked(DebugLog.isEnableDebugMode(requireContext(), false));
        // Each change of the checkbox is written to DebugLog at once, with no confirmation.
        debugMode.setOnCheckedChangeListener((button, checked) -> DebugLog.setEnable(requireContext(), checked));
        View portal = view.findViewById(R.id.qbu_develop_customer_portal);
        portal.setVisibility(mOnCustomerPortal != null ? View.VISIBLE : View.GONE);
        // The row is gone when no handler was set, so a click only arrives once a handler exists.
        portal.setOnClickListener(v -> mOnCustomerPortal.onStart());
        return view;
    }
}
