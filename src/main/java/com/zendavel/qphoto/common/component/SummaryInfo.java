/*
 * Holds transfer summary counts as strings that default to empty; the constructor keeps only
 * non-null arguments. The transfer rate is parsed as a number, formatted through
 * QCL_FileSizeConvert and suffixed with "/s".
 */
package com.zendavel.qphoto.common.component;

import com.lanmetro.common.library.util.QCL_FileSizeConvert;

public class SummaryInfo {
    private String mTotalCount = "";
    private String mCompletedCount = "";
    private String mFailedCount = "";
    private String mIncompleteCount = "";
    private String mTransferRate = "";

    public SummaryInfo() {
    }

    public SummaryInfo(String totalCount, String completedCount, String failedCount, String incompleteCount, String transferRate) {
        if (totalCount != null)
            mTotalCount = totalCount;
        if (completedCount != null)
            mCompletedCount = completedCount;
        if (failedCount != null)
            mFailedCount = failedCount;
        if (incompleteCount != null)
            mIncompleteCount = incompleteCount;
        if (transferRate != null)
            mTransferRate = QCL_FileSizeConvert.convertToStringRepresentation((long) Float.parseFloat(transferRate)) + "/s";
    }

    public String getTotalCount() {
        return mTotalCount;
    }

    public String getCompletedCount() {
        return mCompletedCount;
    }

    public String getFailedCount() {
        return mFailedCount;
    }

    public String getIncompleteCount() {
        return mIncompleteCount;
    }

    public String getTransferRate() {
        return mTransferRate;
    }

    /**
     * In-queue equals total minus completed minus failed; the incomplete count is ignored. For
     * example, 10, 6 and 1 give "3". An empty field, including any left at its default, makes
     * Integer.valueOf throw NumberFormatException.
     */
    public String getInQueueCount() {
        int totalCount = Integer.valueOf(mTotalCount);
        int completedCount = Integer.valueOf(mCompletedCount);
        int failedCount = Integer.valueOf(mFailedCount);

        int inqueueCount = totalCount - completedCount - failedCount;
        return Integer.toString(inqueueCount);

    }
}
