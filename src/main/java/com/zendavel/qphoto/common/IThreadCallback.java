/*
 * Callback contract for a worker thread to report start, completion, cancellation and UI
 * completion.
 */
package com.zendavel.qphoto.common;

public interface IThreadCallback {

    void onThreadCompleted(final Object data, final int status, final int positionID);

    void onThreadCompletedUI();

    void onThreadStart();

    void onCancelled();
}
