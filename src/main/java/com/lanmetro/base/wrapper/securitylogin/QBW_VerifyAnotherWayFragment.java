package com.lanmetro.base.wrapper.securitylogin;

import com.lanmetro.base.ui.widget.securitylogin.QBU_VerifyAnotherWayFragment;

/**
 * The way picker of the wrapper's verification page.
 */
public class QBW_VerifyAnotherWayFragment extends QBU_VerifyAnotherWayFragment {
}
