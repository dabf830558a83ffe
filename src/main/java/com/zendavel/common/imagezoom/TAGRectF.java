package com.zendavel.common.imagezoom;

import android.graphics.RectF;

/**
 * A tagged area of an image, in the image's own pixels; its name can be shown beside it.
 */
public class TAGRectF extends RectF {
    private boolean mShowTag = false;
    private String mTagName = "";

    public TAGRectF(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    public boolean isShowTag() {
        return mShowTag;
    }

    public void setShowTag(boolean showTag) {
        mShowTag = showTag;
    }

    public String getTagName() {
        return mTagName;
    }

    public void setTagName(String tagName) {
        mTagName = tagName;
    }
}
