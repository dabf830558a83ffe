/*
 * Callback for an info icon click, handing over the entry, whether it is local, its position and a
 * menu callback.
 */
package com.zendavel.qphoto.fragment.detail;

import com.lanmetro.common.library.datastruct.QCL_MediaEntry;

public interface QphotoInfoIconClickInterface {
    public void OnInfoIconClick(QCL_MediaEntry imageEntry, boolean isLocalImage, int itemPosition, QphotoDetailFragmentMenuItemClickCallback mQphotoDetailFragmentMenuItemClick);
}
