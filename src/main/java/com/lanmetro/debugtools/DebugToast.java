/*
 * Shows toasts only while a static flag, off by default, is enabled. A null context is ignored
 * instead of being passed to Toast.
 */
package com.lanmetro.debugtools;

import android.content.Context;
import android.widget.Toast;

/** Toasts that show only while debug toasts are enabled. */
public class DebugToast {
    private static boolean enable = false;

    public static boolean getEnable() {
        return enable;
    }

    public static void setEnable(boolean value) {
        enable = value;
    }

    public static void show(Context context, String message, int duration) {
        if (enable && context != null) {
            Toast.makeText(context, message, duration).show();
        }
    }
}
