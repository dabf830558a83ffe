/*
 * Plugs the app's tutorial pages into the toolbar tutorial base activity, returning a new
 * QphotoTutorialFragment each time one is requested.
 */
package com.zendavel.qphoto.login;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialWithToolbar;

public class QphotoTutorialActivity extends QBU_TutorialWithToolbar {

    @Override
    protected Fragment getTutorialFragment() {
        return new QphotoTutorialFragment();
    }
}
