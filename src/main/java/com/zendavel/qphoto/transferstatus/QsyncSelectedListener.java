/*
 * Declares one callback that receives a QsyncTransferListItem through notifyItemSelected.
 */
package com.zendavel.qphoto.transferstatus;

import com.zendavel.qphoto.uicomponent.QsyncTransferListItem;

public interface QsyncSelectedListener {
	public void notifyItemSelected(QsyncTransferListItem item);
}
