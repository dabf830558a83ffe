package com.lanmetro.base.ui.widget.swipeview.transferview;

/**
 * What a task row shows: the kind of transfer (1 other, 2 upload, 4 download, 8 instant upload)
 * and the task's status code.
 */
public class QBU_BGTaskStatus {
    public int action;
    public int status;

    public QBU_BGTaskStatus(int action, int status) {
        this.action = action;
        this.status = status;
    }
}
