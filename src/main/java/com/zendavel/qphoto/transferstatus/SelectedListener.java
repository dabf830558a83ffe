/*
 * Callback reporting which transfer list item the user selected.
 */
package com.zendavel.qphoto.transferstatus;

import com.zendavel.qphoto.uicomponent.TransferListItem;

public interface SelectedListener {
    void notifyItemSelected(TransferListItem item);
}
