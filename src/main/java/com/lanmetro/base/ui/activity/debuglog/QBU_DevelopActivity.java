package com.lanmetro.base.ui.activity.debuglog;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * The developer page: the app's develop fragment under the toolbar. The NAS and station it was
 * opened for come from the extras "key_server", "key_station_name" and "key_station_version"
 * (each may be absent).
 */
public abstract class QBU_DevelopActivity extends QBU_Toolbar {
    protected QCL_Server server = null;
    protected String stationName = null;
    protected String stationVersion = null;

    protected abstract Fragment getDevelopFragment();

    protected abstract Fragment getAutoTestLoginFragment();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        server = getIntent().getParcelableExtra("key_server");
        stationName = getIntent().getStringExtra("key_station_name");
        stationVersion = getIntent().getStringExtra("key_station_version");
        setTitle(R.string.qbu_developer_mode);
        setActionBarDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            replaceFragmentToMainContainer(getDevelopFragment(), false);
        }
        return true;
    }
}
