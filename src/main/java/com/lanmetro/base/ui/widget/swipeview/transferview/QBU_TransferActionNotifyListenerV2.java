package com.lanmetro.base.ui.widget.swipeview.transferview;

/**
 * Receives the actions chosen on a task row: 1 start, 2 stop, 3 retry, 5 remove, 7 open. data is
 * the object given with the row.
 */
public interface QBU_TransferActionNotifyListenerV2 {
    void actionExecuted(int action, Object data);

    void actionDelayExecuted(int action, Object data);
}
