/*
 * Callback reporting the index of the selected file type.
 */
package com.zendavel.qphoto.uicomponent;

public interface OnFileTypeListener {
	void invokeFileTypeSelect( int atFileTypeIdx );
}
