/*
 * Supplies the inherited folder-list screen with this app's ListFolderFragment, building a new one
 * on each request and remembering it.
 */
package com.zendavel.qphoto.login.mmc;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.mmc.QBU_ListFolderActivity;

public class ListFolderActivity extends QBU_ListFolderActivity {

    private ListFolderFragment mFileListFragment = null;

    public ListFolderActivity() {
        super();
    }

    @Override
    protected Fragment getFileListFragment() {
        mFileListFragment = new ListFolderFragment();
        return mFileListFragment;
    }

}
