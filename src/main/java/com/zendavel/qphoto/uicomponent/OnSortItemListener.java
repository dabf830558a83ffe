/*
 * Callback carrying the chosen sort key and sort direction values.
 */
package com.zendavel.qphoto.uicomponent;

public interface OnSortItemListener {
	void invokeSort( int atSortBy, int atSortDirection );
}
