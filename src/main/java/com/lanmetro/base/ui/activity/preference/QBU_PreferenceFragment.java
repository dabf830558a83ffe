package com.lanmetro.base.ui.activity.preference;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.fix.PreferenceFragmentCompat;

/**
 * A preference screen of a QBU_PreferenceActivity. A tapped preference that names a fragment goes
 * to the activity's onPreferenceStartFragment; a dialog preference shows the dialog that
 * onDisplayCustomPreferenceDialogFragment gives, or the standard one when that is null.
 */
public abstract class QBU_PreferenceFragment extends PreferenceFragmentCompat {

    public abstract DialogFragment onDisplayCustomPreferenceDialogFragment(Preference preference);

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference.getFragment() != null && getActivity() instanceof QBU_PreferenceActivity) {
            ((QBU_PreferenceActivity) getActivity()).onPreferenceStartFragment(this, preference);
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment dialog = onDisplayCustomPreferenceDialogFragment(preference);
        if (dialog == null) {
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), preference.getKey());
    }
}
