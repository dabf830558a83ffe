/*
 * Reads the slideshow background-music list from the local database into BGMBean entries and hands
 * it, along with a play-order setting, to the given BGM object. Database errors are printed, and
 * any rows read before the error are kept. An empty result leaves mMyBgm unchanged.
 */
package com.zendavel.qphoto.mediaplayback;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.zendavel.qphoto.common.bean.BGMBean;
import com.zendavel.qphoto.fragment.mediaplayer.BGM;
import com.lanmetro.common.library.database.QCL_SlideshowMusicListDatabaseManager;

import java.util.ArrayList;

public class BGMListHelper {

    public static void loadBGM(Context context, BGM mMyBgm) {
        SharedPreferences settings = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);

        QCL_SlideshowMusicListDatabaseManager mSlideshowMusicListManager = new QCL_SlideshowMusicListDatabaseManager(context, "qhoto_db", null, 4);
        Cursor cursor = null;
        ArrayList<BGMBean> BGMDataList = new ArrayList<BGMBean>();
        try
        {
            cursor = mSlideshowMusicListManager.queryAll();
            if(cursor!=null)
                cursor.moveToFirst();
            BGMDataList.clear();
            String tempName;
            String tempPath;
            BGMBean tempBGMBean;

            if(cursor!=null)
            {
                // Walks exactly getCount rows from the first, reading the Name and Path columns of
                // each into a new bean.
                for (int j = 0; j < cursor.getCount();j++)
                {
                    tempName = cursor.getString(cursor.getColumnIndex("Name"));
                    tempPath = cursor.getString(cursor.getColumnIndex("Path"));
                    tempBGMBean = new BGMBean(tempName,tempPath);
                    BGMDataList.add(tempBGMBean);
                    cursor.moveToNext();
                }
            }
            mSlideshowMusicListManager.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing in finally releases the cursor whether the query succeeded or threw.
            if(cursor != null)
                cursor.close();
        }

        if (!BGMDataList.isEmpty()) {
            // Any stored value other than "seq" turns on random play; a missing preference
            // defaults to "seq", which means sequential order.
            String order = settings.getString("BGMOrder", "seq");
            if (!order.equals("seq")) {
                mMyBgm.setRandomPlay(true);
            } else {
                mMyBgm.setRandomPlay(false);
            }

            mMyBgm.setBGMList(BGMDataList);
        }
    }
}
