/*
 * Keeps a row's root view public so that subclasses can find its child views.
 */
package com.zendavel.qphoto.common.component;

import android.view.View;

public class ViewWrapper {
	
	public View base;

	public ViewWrapper(View base) {
		this.base = base;
	}
	
}
