/*
 * Holds a task's progress as reported in JSON, parsed field by field into status, pid, percent,
 * file name and file size, with predicates that combine status and percent into success,
 * in-progress and completed states.
 */
package com.zendavel.qphoto.controller;

import org.json.JSONException;
import org.json.JSONObject;

public class NasDaemonTaskState {
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_ERROR_RESOURCE_FULL = -2;

    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_PERMISSION_DENIED = 4;
    public static final int STATUS_FILE_NOT_EXIST = 5;
    public static final int STATUS_PROCESSING = 6;

    /**
     * Defaults stand for nothing reported yet: unknown status, pid and percent of -1, and empty
     * strings for the file fields.
     */
    private int status = STATUS_UNKNOWN;
    private int pid = -1;
    private int percent = -1;
    private String filename =  "";
    private String filesize = "";

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public boolean isSuccess() {
        return this.status == STATUS_SUCCESS;
    }

    public boolean isProcessing() {
        // Status 6 always counts as processing, while status 1 counts only while percent is 0 to
        // 99. Status 1 with percent 40 is processing; with percent -1 (none reported) or 100 it is
        // not.
        return this.status == STATUS_PROCESSING || ((this.status == STATUS_SUCCESS) && (this.percent > -1) && (this.percent < 100));
    }

    public boolean hasCompleted() {
        // Needs both the success status and a percent of at least 100, so status 1 with percent -1
        // is successful but not completed.
        return this.status == STATUS_SUCCESS && this.percent >= 100;
    }

    // JSON Parser
    public void parse(String response) throws JSONException {
        // Each key is applied only if present, so parsing into the same instance again keeps
        // earlier values for missing keys. A non-object response or an unreadable value throws
        // JSONException.
        JSONObject node = new JSONObject(response);
        if (node.has("status")) {
            this.setStatus(node.getInt("status"));
        }
        if (node.has("pid")) {
            this.setPid(node.getInt("pid"));
        }
        if (node.has("percent")) {
            this.setPercent(node.getInt("percent"));
        }
        if (node.has("filename")) {
            this.setFilename(node.getString("filename"));
        }
        if (node.has("filesize")) {
            this.setFilesize(node.getString("filesize"));
        }
    }
}
