package com.lanmetro.base.ui.widget.recycleview;

/**
 * How an item of a QBU_HeaderGridListViewV2 is shown: whether its info button shows, and whether
 * it can be selected in action mode.
 */
public class QBU_DisplayConfig {
    public final boolean showInfoIcon;
    public final boolean selectable;

    public QBU_DisplayConfig(boolean showInfoIcon, boolean selectable) {
        this.showInfoIcon = showInfoIcon;
        this.selectable = selectable;
    }
}
