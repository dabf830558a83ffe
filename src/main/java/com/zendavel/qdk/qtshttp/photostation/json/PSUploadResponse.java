package com.zendavel.qdk.qtshttp.photostation.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of upload.php: per uploaded file its status (0 stored, -2 no room) and new id.
 */
public class PSUploadResponse {
    public List<UploadFile> files = new ArrayList<>();

    public List<UploadFile> getFiles() {
        return files;
    }

    public static class UploadFile {
        public int status = -1;
        public String id = "";

        public int getStatus() {
            return status;
        }

        public String getId() {
            return id;
        }
    }
}
