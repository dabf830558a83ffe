/*
 * Supplies the inherited share-folder creation screen with this app's CreateShareFolderFragment,
 * making a new one each time the base class asks and keeping a reference to it.
 */
package com.zendavel.qphoto.login.mmc;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.mmc.QBU_CreateShareFolderActivity;

public class CreateShareFolderActivity extends QBU_CreateShareFolderActivity {

    private CreateShareFolderFragment mCreateShareFolderFragment = null;
    public CreateShareFolderActivity() {
        super();
    }

    @Override
    protected Fragment getCreateFolderFragment() {
        mCreateShareFolderFragment = new CreateShareFolderFragment();
        return mCreateShareFolderFragment;
    }
}
