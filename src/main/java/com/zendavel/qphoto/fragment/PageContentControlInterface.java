/*
 * Tells a page to refresh, load more or rebuild from data held in memory, chosen by one of three
 * constants, and to show its contents.
 */
package com.zendavel.qphoto.fragment;

public interface PageContentControlInterface {
    final public int CONTENT_REFRESH = 0;
    final public int CONTENT_LOAD_MORE = 1;
    final public int CONTENT_REFRESH_DATA_FROM_MEMORY = 2;

    public void refreshContents(int refreshType);

    public void showContents();
}
