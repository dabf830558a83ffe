/*
 * Callbacks for device output list taps: selecting an output row, the playlist output action and a
 * header refresh, each receiving the shared item list.
 */
package com.zendavel.qphoto.multizone;

import android.view.View;

import java.util.ArrayList;

@Deprecated
public interface DeviceOutputItemClickListener {

    void itemSelectAction(View v, ArrayList<DeviceOutputPopupItemModel> popupItems, int position);

    void playlistOutputToAction(View v, ArrayList<DeviceOutputPopupItemModel> popupItems, int position);

    void refreshAction(View v, ArrayList<DeviceOutputPopupItemModel> popupItems, String title);
}
