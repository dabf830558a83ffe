package com.lanmetro.base.wrapper.autotest;

import androidx.fragment.app.Fragment;

/**
 * The automated-test login page that the developer page may offer; it has no content of its own.
 */
public class QBW_AutoTestLoginFragment extends Fragment {
}
