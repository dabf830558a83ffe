/*
 * Binds one checkbox to a boolean preference: the box starts from the stored value, and every
 * toggle writes the new value back at once.
 */
package com.lanmetro.base.ui.activity.startupwizard.userexperience;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;

/**
 * Whether the user joins the user experience programme (anonymous usage data), kept in the
 * "startup_wizard" preferences under "user_experience".
 */
public class QBU_UserExperienceFragment extends Fragment {

    public QBU_UserExperienceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qbu_user_experience, container, false);
        SharedPreferences preferences = requireContext().getSharedPreferences("startup_wizard", Context.MODE_PRIVATE);
        CheckBox join = view.findViewById(R.id.qbu_user_experience_join);
        // With nothing stored yet the box starts unchecked, so the default is not to join.
        join.setChecked(preferences.getBoolean("user_experience", false));
        // The listener is attached after setChecked, so filling in the stored value does not write
        // it again; apply saves in the background without blocking the tap.
        join.setOnCheckedChangeListener((button, checked) -> preferences.edit().putBoolean("user_experience", checked).apply());
        return view;
    }
}
