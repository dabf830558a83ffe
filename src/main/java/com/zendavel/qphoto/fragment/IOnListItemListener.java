/*
 * Listener for list item events: changes in sub-thumbnail count, refresh requests, item removal
 * and progress for each item.
 */
package com.zendavel.qphoto.fragment;

import com.zendavel.qphoto.common.component.FileItem;

public interface IOnListItemListener {
    void onListSubThumbnailChanged(String itemPath, int imgCount);

    void onListRefresh(boolean isForce);

    void onItemRemove(FileItem fileItem);

    void onItemProgress(String itemPath, int percent);
}
