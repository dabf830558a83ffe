/*
 * Shows one background-task page inside a toolbar activity, chosen by an int intent extra that
 * defaults to the summary page. getFragmentByCondition turns a page code into a fragment, both at
 * start-up and when the summary fragment opens a detail page. Pressing back on a detail page with
 * an empty back stack swaps in a new summary instead of closing the activity.
 */
package com.zendavel.qphoto.backgroundtask;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zendavel.qphoto.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

public class QphotoBackgroundTaskActivity extends QBU_Toolbar {
    public final static String BG_TASK_PAGE_TYPE="bg_task_page_type";
    public final static int BACKGROUND_TASK_SUMMARY=0;
    public final static int BACKGROUND_TASK_DOWNLOAD_DETAIL=1;
    public final static int BACKGROUND_TASK_UPLOAD_DETAIL=2;


    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        int pageType=getIntent().getIntExtra(BG_TASK_PAGE_TYPE,BACKGROUND_TASK_SUMMARY);
        getSupportActionBar().setTitle(R.string.qbu_background_task);
        Fragment currentPage =  getFragmentByCondition(pageType);
        replaceFragmentToMainContainer(currentPage);
        return true;
    }

    /**
     * Codes map as 0 to the summary, 1 to a detail fragment built with argument 1, and 2 to one
     * built with argument 0. Any other code matches no case, so the method returns null.
     */
    public Fragment getFragmentByCondition(int pageCode){
        Fragment tFragment=null;
        switch (pageCode){
            case BACKGROUND_TASK_SUMMARY:
                tFragment=new QphotoBackgroundTaskSummary();
                break;
            case BACKGROUND_TASK_DOWNLOAD_DETAIL:
                tFragment=QphotoBackGroundTaskDetail.newInstance(1);
                break;

            case BACKGROUND_TASK_UPLOAD_DETAIL:
                tFragment=QphotoBackGroundTaskDetail.newInstance(0);
                break;
        }
        return tFragment;
    }

    @Override
    protected boolean processBackPressed(){
        // An empty back stack means the visible page was the first one shown, for example a detail
        // page opened straight from the intent. That page goes back to the summary, while the
        // summary itself closes the activity.
        if(getBackStackEntryCountFromMainContainer()==0){
            if(getVisibleFragmentFromMainContainer() instanceof QphotoBackGroundTaskDetail){
                replaceFragmentToMainContainer(getFragmentByCondition(BACKGROUND_TASK_SUMMARY), false);
            }else{
                finish();
            }

        }else{
            // Pages added on top of the first one are popped one at a time. Returning true reports
            // the back press as handled in every branch.
            popFragmentBackStackFromParentFragment(mMainFrameFragment);
        }
        return true;
    }
}
