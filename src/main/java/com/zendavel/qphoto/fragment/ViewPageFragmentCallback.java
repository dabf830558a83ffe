/*
 * Callbacks a paged view fragment raises for item selection, next-page loading and completed
 * deletion.
 */
package com.zendavel.qphoto.fragment;

/// define the fragment call back
public interface ViewPageFragmentCallback extends BaseFragmentCallback{
	
	public void onItemSelected(int position);
	
	public void onNextPageStart();
		
	public void onNextPageComplete();
	
	public void onDeleteComplete();
}
