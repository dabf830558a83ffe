package com.lanmetro.base.ui.activity.fragment.slidemenudata;

import android.graphics.drawable.Drawable;

/**
 * One row of the slide menu: a group header or an entry of a group. Ids are the caller's own and
 * come back in QBU_MainFrameWithSlideMenu.onSlideMenuItemClick.
 */
public class SlideMenuItem {
    public int mGroupId = 0;
    public int mId = 0;
    /** 0 for none. */
    public int mIconResId = 0;
    /** Shown while the row is selected; 0 keeps mIconResId. */
    public int mSelectedIconResId = 0;
    public String mTitle = "";
    public String mSubtitle = "";
    /** 0 keeps the theme's colours. */
    public int mTitleColor = 0;
    public int mSubtitleColor = 0;
    /** Shown instead of mIconResId when set. */
    public Drawable mIconDrawable = null;
    public Object mTag = null;

    public SlideMenuItem(int id, String title) {
        this(0, id, 0, 0, title, "", 0, 0, null, null);
    }

    public SlideMenuItem(int id, int iconResId, String title) {
        this(0, id, iconResId, 0, title, "", 0, 0, null, null);
    }

    public SlideMenuItem(int groupId, int id, int iconResId, int selectedIconResId, String title, String subtitle,
                         int titleColor, int subtitleColor, Drawable iconDrawable, Object tag) {
        mGroupId = groupId;
        mId = id;
        mIconResId = iconResId;
        mSelectedIconResId = selectedIconResId;
        mTitle = title != null ? title : "";
        mSubtitle = subtitle != null ? subtitle : "";
        mTitleColor = titleColor;
        mSubtitleColor = subtitleColor;
        mIconDrawable = iconDrawable;
        mTag = tag;
    }
}
