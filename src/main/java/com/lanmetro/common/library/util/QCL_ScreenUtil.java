/*
 * Static helpers that read screen and window state from Android's resources and system services:
 * night mode, orientation, navigation bar height, display size and the toolbar's navigation-icon
 * view, plus hiding the soft keyboard. None of them keeps state, so they can be called in any
 * order.
 */
package com.lanmetro.common.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;

public class QCL_ScreenUtil {

    public static void hideSoftInput(Context context, IBinder windowToken) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing input method service or a null window token makes this a no-op instead of a
        // crash.
        if (manager != null && windowToken != null) {
            manager.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static boolean isDarkMode(Activity activity) {
        // UI_MODE_NIGHT_MASK keeps only the night bits of uiMode, so night set to "no" and night
        // left undefined both count as light.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Content can be drawn under translucent system bars from Android 4.4 on. */
    public static boolean canOverlaySystemBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** The system navigation bar's height for the orientation, in pixels; 0 when it has none. */
    public static int getNavigationBarHeight(Context context, boolean isLandscape) {
        // The dimension is looked up by name in the platform's own resources, and getIdentifier
        // returns 0 when the device defines no such dimension; the next line turns that 0 into a
        // height of 0.
        int id = context.getResources().getIdentifier(isLandscape ? "navigation_bar_height_landscape" : "navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** {width, height} of the display in pixels. */
    public static int[] getScreenSize(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Width and height follow the display's current rotation, so they swap when the device
        // turns.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** The view that shows the toolbar's navigation icon, or null when it shows none. */
    public static View getToolbarNavigationIcon(Toolbar toolbar) {
        // Checked first so that a toolbar without an icon returns null without scanning its
        // children.
        if (toolbar.getNavigationIcon() == null) {
            return null;
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The icon's view is found by identity: it is the child ImageButton whose drawable is
            // the very object that getNavigationIcon returns.
            if (child instanceof android.widget.ImageButton
                    && ((android.widget.ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                return child;
            }
        }
        return null;
    }
}
