/*
 * Callbacks a fragment uses to report events to its host: data and next-page loading start and
 * end, deletion, item selection, collection actions, video upload and download, mini-player
 * refresh, the view-mode dialog and search.
 */
package com.zendavel.qphoto.fragment;

import android.os.Bundle;
import android.os.Message;

import com.zendavel.qdk.qtshttp.videostation.VideoEntry;

import java.util.ArrayList;

public interface FragmentCallback {
    void onDataStart();
    void onDataComplete();
    void onNextPageStart();
    void onNextPageComplete();
    void onGetNextPage();
    void onDeleteComplete();
    void onItemSelected(int position);
    void onAddCollectionFinish(Message msg);
    void enterCollection(Bundle bundle);
    void uploadVideoItem();
    void downloadVideoItem(ArrayList<VideoEntry> mgList);
    void onMiniPlayerDataRefresh(ArrayList<VideoEntry> mgList);
    void onCreateViewModeDialog();
    void onSearch(int type);
}
