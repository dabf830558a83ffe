/*
 * Supplies the tutorial's five pages and picks the screen shown after it. A static block pairs
 * each picture with its title and detail string, by index, into one shared list.
 * getTutorialPageInfo returns a page by index, or null past the end. getStartPageClass starts the
 * transfer service, then returns QPhotoLogin when isTASDevice is true and QphotoSearchLocalServer
 * otherwise.
 */
package com.zendavel.qphoto.login;

import android.content.SharedPreferences;

import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.servermanager.QphotoSearchLocalServer;
import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialFragment;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;

import java.util.ArrayList;

public class QphotoTutorialFragment extends QBU_TutorialFragment {
    /**
     * The three arrays are matched by index. The loop runs over the pictures array, so a shorter
     * title or detail array would throw while the class loads.
     */
    private static final int[] mTutirialPics = new int[]{R.drawable.ic_about_introduction_p1, R.drawable.ic_about_introduction_p2, R.drawable.ic_about_introduction_p3, R.drawable.ic_about_introduction_p4, R.drawable.ic_about_introduction_p5};
    private static final int[] mTextTitle = new int[]{R.string.tutorial_title_page1, R.string.tutorial_title_page2, R.string.tutorial_title_page3, R.string.tutorial_title_page4, R.string.tutorial_title_page5};
    private static final int[] mTextDetail = new int[]{R.string.tutorial_detail_page1, R.string.tutorial_detail_page2, R.string.tutorial_detail_page3, R.string.tutorial_detail_page4, R.string.tutorial_detail_page5};

    /**
     * Static and filled once when the class loads, so every instance shares the same pages.
     */
    private static ArrayList<TutorialPageInfo> mPage = new ArrayList<>();

    SharedPreferences preferences;

    static {
        for (int i = 0; i < mTutirialPics.length; i++) {
            mPage.add(new TutorialPageInfo(mTextTitle[i], mTutirialPics[i], mTextDetail[i]));
        }
    }

    @Override
    protected Class<?> getStartPageClass() {
        QPhotoManager manager = QPhotoManager.getInstance();
        // The transfer service is started on every call, before the next screen is chosen.
        manager.initTransferService();
        if(QCL_BoxServerUtil.isTASDevice()) {
            return QPhotoLogin.class;
        }else{
            return QphotoSearchLocalServer.class;
        }
    }

    @Override
    protected TutorialPageInfo getTutorialPageInfo(int pageIndex) {
        // For example, index 4 gives the fifth page and index 5 gives null.
        if (pageIndex < mPage.size()) {
            return mPage.get(pageIndex);
        } else {
            return null;
        }
    }
}
