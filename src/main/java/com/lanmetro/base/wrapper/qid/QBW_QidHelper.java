package com.lanmetro.base.wrapper.qid;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;

/**
 * Stand-in for refreshing the signed-in cloud accounts (QID): their names, tokens and devices
 * come from the maker's cloud service, which this project does not reach, so there is nothing to
 * refresh.
 */
public class QBW_QidHelper {

    public static void updateAllQIDInfoByThread(Context context) {
        DebugLog.log("QBW_QidHelper: no cloud account service to refresh from");
    }
}
