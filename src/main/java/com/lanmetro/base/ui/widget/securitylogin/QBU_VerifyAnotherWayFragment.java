/*
 * Shows the verification ways passed in the "EnabledVerifyList" argument as a tappable list and
 * reports the chosen one back to the page underneath. The argument's integer codes are read once
 * in init, turned into labels through getWayName, and kept in the same order as the rows. A tap
 * looks up the code at that row's position, publishes it as a fragment result on the parent
 * fragment manager, and then closes this page with a back press. The remaining overrides only
 * satisfy the base fragment, with no menu and no subtitle.
 */
package com.lanmetro.base.ui.widget.securitylogin;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;

/**
 * Lists the verification ways the NAS allows (argument "EnabledVerifyList"). The picked way goes
 * back as a fragment result under REQUEST_OTHER_VERIFY_TYPE, with the type under
 * KEY_OTHER_VERIFY_TYPE, and the page closes to the verification page it covered.
 */
public class QBU_VerifyAnotherWayFragment extends QBU_BaseFragment {
    /**
     * The request key and result key form a pair, so a listener must register under this key and
     * read the type under KEY_OTHER_VERIFY_TYPE.
     */
    public static final String REQUEST_OTHER_VERIFY_TYPE = "request_other_verify_type";
    public static final String KEY_OTHER_VERIFY_TYPE = "other_verify_type";

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_verify_another_way;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // Missing arguments or a missing list both give null here, which the next line turns into
        // an empty list, so the page shows no rows instead of failing.
        ArrayList<Integer> types = getArguments() == null ? null
                : getArguments().getIntegerArrayList(QBU_SecurityLoginFragment.ENABLED_VERIFY_LIST);
        final ArrayList<Integer> ways = types == null ? new ArrayList<>() : types;
        ArrayList<String> labels = new ArrayList<>();
        // Labels are added in the order of ways, so list position i shows ways.get(i). The click
        // handler relies on this, and duplicate codes give duplicate rows.
        for (int type : ways) {
            labels.add(getString(getWayName(type)));
        }
        ListView listView = rootView.findViewById(R.id.qbu_verify_way_list);
        listView.setAdapter(new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_list_item_1, labels));
        // ways is final so the lambda can capture it, and the position indexes it directly.
        listView.setOnItemClickListener((parent, view, position, id) -> onVerifyTypePicked(ways.get(position)));
        return true;
    }

    protected void onVerifyTypePicked(int verifyType) {
        Bundle result = new Bundle();
        result.putInt(KEY_OTHER_VERIFY_TYPE, verifyType);
        // The result goes to the parent fragment manager before the page closes, so a listener
        // registered there under REQUEST_OTHER_VERIFY_TYPE receives it once its owner is started
        // again.
        getParentFragmentManager().setFragmentResult(REQUEST_OTHER_VERIFY_TYPE, result);
        requireActivity().onBackPressed();
    }

    /**
     * Several codes share one label: 64 and 128 both give the email label, and 2 and 16 both give
     * the QR code label. Any code not listed, such as 1, falls to qbu_2sv_way_code.
     */
    private static int getWayName(int verifyType) {
        switch (verifyType) {
            case 160:
                return R.string.qbu_2sv_way_question;
            case 64:
            case 128:
                return R.string.qbu_2sv_way_email;
            case 2:
            case 16:
                return R.string.qbu_2sv_way_qrcode;
            case 4:
            case 32:
                return R.string.qbu_2sv_way_approve;
            case 8:
                return R.string.qbu_2sv_verification_code;
            case 240:
                return R.string.qbu_2sv_way_password;
            default:
                return R.string.qbu_2sv_way_code;
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_2sv_another_way);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void deinit() {
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }
}
