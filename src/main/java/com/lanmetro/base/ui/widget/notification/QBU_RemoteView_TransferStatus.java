/*
 * Builds the summary text from three completion counts. For each count above zero it adds the
 * matching plural string, joined with commas in download, upload, auto-upload order.
 */
package com.lanmetro.base.ui.widget.notification;

import android.content.Context;

import com.lanmetro.base.ui.R;

/**
 * Text of the transfer summary notification.
 */
public class QBU_RemoteView_TransferStatus {

    /**
     * Names each count that is above zero, such as "2 downloads completed, 1 upload completed".
     */
    public static String getTransferStatusMessageString(Context context, int downloadCompleteCount,
                                                        int uploadCompleteCount, int autoUploadCompleteCount) {
        StringBuilder message = new StringBuilder();
        int[] counts = {downloadCompleteCount, uploadCompleteCount, autoUploadCompleteCount};
        // texts[i] is the plural resource for counts[i], and the count is passed both to pick the
        // plural form and as the format argument. Example: counts {0, 3, 1} give the upload text
        // for 3, a comma, then the auto-upload text for 1. All zeros give an empty string.
        int[] texts = {R.plurals.qbu_downloads_completed, R.plurals.qbu_uploads_completed, R.plurals.qbu_auto_uploads_completed};
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                if (message.length() > 0) {
                    message.append(", ");
                }
                message.append(context.getResources().getQuantityString(texts[i], counts[i], counts[i]));
            }
        }
        return message.toString();
    }
}
