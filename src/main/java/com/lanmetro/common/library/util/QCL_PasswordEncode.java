package com.lanmetro.common.library.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class QCL_PasswordEncode {
    /** The password in the form the NAS login takes: Base64 of its UTF-8 bytes, on one line. */
    public static String ezEncode(String password) {
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
