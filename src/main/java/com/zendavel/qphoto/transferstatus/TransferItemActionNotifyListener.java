package com.zendavel.qphoto.transferstatus;

import com.zendavel.qphoto.uicomponent.TransferListItem;

/**
 * Interface definition for a callback to be invoked when an action has been
 * executed on a transfer item.
 */
public interface TransferItemActionNotifyListener {
    /**
     * Callback method to be invoked when an action has been executed on a
     * transfer item.
     *
     * @param action        The executed action.
     * @param position      The position of the view in the list
     * @param transferItem  The transferItem.
     */
    public void actionExecuted(final int action, final int position, final TransferListItem transferItem);
}
