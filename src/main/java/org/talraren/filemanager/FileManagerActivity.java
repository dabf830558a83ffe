/*
 * Hosts a single download-folder browsing screen chosen by an integer mode, and turns its
 * fragment's data-loading callbacks into show and hide messages for a waiting dialog. Callers
 * build the launch intent with getIntent, which stores the mode and server as extras. onCreate
 * reads the mode back, and initMainFrameControl uses it to pick the fragment and create the dialog
 * handler.
 */
package org.talraren.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.fragment.ViewPageFragmentCallback;
import com.zendavel.qphoto.fragment.localfolder.QphotoDownloadFolderFragmentV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class FileManagerActivity extends BaseActivity implements ViewPageFragmentCallback {
    private static final String MODE = "mode";
    /**
     * Defaults to 0, the same value as BROWSE_DOWNLOAD_FOLDER, both as an unset field and as the
     * fallback when the intent has no mode extra.
     */
    private int mode;
    public final static int BROWSE_DOWNLOAD_FOLDER  = 0x00;
    private Handler mLoadingDialogHandler;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        if (intent != null) {
            mode = intent.getIntExtra(MODE, BROWSE_DOWNLOAD_FOLDER);
        }
    }
    public static Intent getIntent(int mode, QCL_Server server, Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, FileManagerActivity.class);
        intent.putExtra("server", server);
        intent.putExtra(MODE, mode);
        return intent;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        QphotoDownloadFolderFragmentV2 fragment = null;
        // Any mode other than BROWSE_DOWNLOAD_FOLDER leaves fragment null, so nothing is placed in
        // the main container, but the dialog handler below is still created.
        switch (this.mode){
            case BROWSE_DOWNLOAD_FOLDER:
                fragment = new QphotoDownloadFolderFragmentV2();
                setHomeAsUpAtZeroStack(true);
                break;
            default:
                break;
        }
        if(fragment != null) {
            replaceFragmentToMainContainer(fragment);
        }
        // onDataStart and onDataComplete test this handler for null, so callbacks that arrive
        // before this line has run are dropped rather than shown.
        mLoadingDialogHandler = QBU_DialogManagerV2.getWaitingDialogHandler(this, "", false, null);
        return true;
    }

    @Override
    public void onDataStart() {
        // 1 shows the waiting dialog
        if(mLoadingDialogHandler != null)
            mLoadingDialogHandler.sendEmptyMessage(1);
    }
    @Override
    public void onDataComplete() {
        // 2 closes the waiting dialog
        if(mLoadingDialogHandler != null)
            mLoadingDialogHandler.sendEmptyMessage(2);
    }

    /**
     * The paging, selection and delete callbacks need no action in this screen and are left empty.
     */
    @Override
    public void onNextPageStart() {

    }

    @Override
    public void onNextPageComplete() {

    }

    @Override
    public void onItemSelected(int action_mode) {

    }

    @Override
    public void onDeleteComplete() {

    }
}
