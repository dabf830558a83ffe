/*
 * Callback for a detail menu click, passing the media entry with either the MenuItem or an int
 * menu id.
 */
package com.zendavel.qphoto.fragment.detail;

import android.view.MenuItem;

import com.lanmetro.common.library.datastruct.QCL_MediaEntry;

public interface QphotoDetailFragmentMenuItemClickCallback {
    public void OnDetailMenuItemClick(MenuItem menuId, QCL_MediaEntry mediaEntry);
    public void OnDetailMenuItemClick(int menuId, QCL_MediaEntry mediaEntry);
}
