/*
 * Callback that receives an updated session.
 */
package com.zendavel.qphoto.wrapper.stationapi;

import com.lanmetro.common.library.datastruct.QCL_Session;

public interface QphotoSessionUpdateListener {
    public void updateSession(QCL_Session sessionId);
}
