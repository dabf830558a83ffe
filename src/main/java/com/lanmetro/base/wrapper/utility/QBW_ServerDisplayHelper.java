package com.lanmetro.base.wrapper.utility;

import android.text.TextUtils;

import com.lanmetro.base.wrapper.R;

/**
 * The icon a NAS is shown with, by its model name.
 */
public class QBW_ServerDisplayHelper {

    /** The NAS icon, or R.drawable.qbu_ic_nas_unknown while the model is not known. */
    public static int getImageIdFromModelName(String modelName) {
        return TextUtils.isEmpty(modelName) ? R.drawable.qbu_ic_nas_unknown : R.drawable.qbu_ic_nas;
    }
}
