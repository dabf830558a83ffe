/*
 * Lets each implementing object report whether it counts as a section.
 */
package com.zendavel.qphoto.widget;

public interface Item {
	public boolean isSection();
}
