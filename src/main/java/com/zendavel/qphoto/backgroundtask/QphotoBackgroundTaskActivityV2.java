/*
 * Hosts the background-task screens in one main container. The launch intent's BG_TASK_PAGE_TYPE
 * extra chooses whether the summary, the download detail or the upload detail fragment is shown
 * first, and the summary fragment later swaps in a detail page through getFragmentByCondition and
 * replaceFragmentToMainContainer. The BG_TASK_CAN_BACK_TO_SUMMARY extra decides whether Back on a
 * detail page returns to the summary. playItem opens a single transfer task in the list player.
 */
package com.zendavel.qphoto.backgroundtask;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.medialist.MediaPlayListV2;
import com.zendavel.qphoto.photoplay.QphotoListPlayerActivityV2;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.swipeview.transferview.fragment.QBU_BGTaskSwipeDetailFragment;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;

import java.util.ArrayList;

public class QphotoBackgroundTaskActivityV2 extends QBU_Toolbar
{

    public final static String BG_TASK_PAGE_TYPE ="bg_task_page_type";
    public final static String BG_TASK_CAN_BACK_TO_SUMMARY ="bg_task_back_to_summary";
    public final static int BACKGROUND_TASK_SUMMARY =0;
    public final static int BACKGROUND_TASK_DOWNLOAD_DETAIL =1;
    public final static int BACKGROUND_TASK_UPLOAD_DETAIL =2;

    /**
     * Taken from BG_TASK_CAN_BACK_TO_SUMMARY and defaults to true.
     */
    boolean canBack = true;
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A missing page type falls back to the summary.
        int pageType = intent.getIntExtra(BG_TASK_PAGE_TYPE, BACKGROUND_TASK_SUMMARY);
        canBack = intent.getBooleanExtra(BG_TASK_CAN_BACK_TO_SUMMARY, true);
        getSupportActionBar().setTitle(R.string.qbu_background_task);
        Fragment mainFragment = getFragmentByCondition(pageType);
        replaceFragmentToMainContainer(mainFragment);
        return true;
    }

    /**
     * Maps each of the three page-type constants to a new fragment instance; any other value
     * returns null.
     */
    public Fragment getFragmentByCondition(int condition) {
        Fragment fragment = null;
        switch (condition) {
            case BACKGROUND_TASK_SUMMARY: {
                fragment = new QphotoBackgroundTaskSummaryV2();
            }break;

            case BACKGROUND_TASK_DOWNLOAD_DETAIL: {
                fragment = new QphotoDownloadDetail();
            }break;

            case BACKGROUND_TASK_UPLOAD_DETAIL: {
                fragment = new QphotoUploadDetailV2();
            }break;
        }
        return fragment;
    }

    @Override
    protected boolean processBackPressed() {
        // If the main container's back stack has entries, Back pops one. Otherwise a visible swipe
        // detail fragment is replaced by a fresh summary when canBack is true, and every other
        // case finishes the activity.
        if(getBackStackEntryCountFromMainContainer() == 0) {
            if(getVisibleFragmentFromMainContainer() instanceof QBU_BGTaskSwipeDetailFragment &&canBack) {
                if(canBack)
                    replaceFragmentToMainContainer(getFragmentByCondition(BACKGROUND_TASK_SUMMARY),false);
                else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    }else {
                        finish();
                        System.exit(0);
                    }
                }
            }else
            finish();
        }else {
            popFragmentBackStackFromParentFragment(mMainFrameFragment);
        }
        return true;
    }

    /**
     * Builds a one-item play list at index 0 from the task's media entry and starts the list
     * player with it; nothing happens when the task yields no media entry.
     */
    public void playItem(TransferTask task) {
        QCL_MediaEntry entry = TransferHelper.getMediaEntryFromTransferTask(task);
        if(entry != null) {
            ArrayList<QCL_MediaEntry> playList = new ArrayList<>();
            playList.add(entry);
            // The play list is stored through the player's static setter before the player
            // activity is started.
            QphotoListPlayerActivityV2.setPlayList(MediaPlayListV2.prepareList().withSource(1).setContents(playList).atIndex(0).Build(this),0);
            Intent intent = new Intent(this, QphotoListPlayerActivityV2.class);
            intent.putExtras(new Bundle());
            intent.putExtra("IsFromQphoto", true);
            startActivity(intent);
        }
    }


}
