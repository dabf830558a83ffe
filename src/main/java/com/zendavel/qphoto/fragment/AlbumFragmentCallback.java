/*
 * Callbacks a host receives when an album is added or selected; a selection carries the album's
 * type, owner, sharing details and whether it can be removed.
 */
package com.zendavel.qphoto.fragment;

public interface AlbumFragmentCallback extends ViewPageFragmentCallback {
    public void onAddAlbumFinish(final String albumId, final String albumName);

    public void onAlbumSelected(final int albumType, final String albumId, final String albumName, final String nasUserName, final int shareType, final String sharedName, boolean canRemove);
}
