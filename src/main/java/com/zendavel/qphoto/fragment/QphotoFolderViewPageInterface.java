/*
 * Asks a folder page to go back to its root, giving a boolean result.
 */
package com.zendavel.qphoto.fragment;

public interface QphotoFolderViewPageInterface {
    public boolean backtoRoot();
}
