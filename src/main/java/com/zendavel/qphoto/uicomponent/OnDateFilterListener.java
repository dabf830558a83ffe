/*
 * Callback taking the display string of a chosen date filter.
 */
package com.zendavel.qphoto.uicomponent;

public interface OnDateFilterListener {
	void invokeDateFilter( String displayString );
}
