package com.lanmetro.common.library.util;

/** What a NAS request returned besides its status, for the caller to take. */
public class QCL_QTSHttpAPIResult {
    private Object mResultData = null;

    public void setResultData(Object resultData) {
        mResultData = resultData;
    }
}
