/*
 * Callback that reports a click on a detail item by its position.
 */
package com.zendavel.qphoto.fragment.detail;

public interface OnDetailItemClickListener {
    void onDetailItemClick(int position);
}
