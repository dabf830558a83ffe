/*
 * Notifies a listener when a data load starts and when it completes.
 */
package com.zendavel.qphoto.fragment;

public interface BaseFragmentCallback {
    public void onDataStart();

    public void onDataComplete();
}
