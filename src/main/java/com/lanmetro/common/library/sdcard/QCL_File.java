package com.lanmetro.common.library.sdcard;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/** A file on the phone's storage, with a check that the app may write there and offset writes. */
public class QCL_File extends File {

    public QCL_File(Context context, String path) {
        super(path);
    }

    public QCL_File(Context context, String parent, String child) {
        super(parent, child);
    }

    public QCL_File(Context context, File file) {
        super(file.getPath());
    }

    /**
     * 1 when the file exists and the app may write it, 0 when it does not exist yet but may be
     * made, and -1 when the app has no write access to it or to the folder it would go in.
     */
    public int existsAndPermission() {
        if (exists()) {
            return canWrite() ? 1 : -1;
        }
        File folder = getAbsoluteFile().getParentFile();
        while (folder != null && !folder.exists()) {
            folder = folder.getParentFile();
        }
        return (folder != null && folder.canWrite()) ? 0 : -1;
    }

    public OutputStream getOutputStream(boolean append) throws IOException {
        return new FileOutputStream(this, append);
    }

    /** With append, writing starts at offset: what the file holds beyond it is cut off first. */
    public OutputStream getOutputStream(boolean append, long offset) throws IOException {
        if (append && exists() && length() > offset) {
            try (RandomAccessFile file = new RandomAccessFile(this, "rw")) {
                file.setLength(Math.max(offset, 0));
            }
        }
        return getOutputStream(append);
    }
}
