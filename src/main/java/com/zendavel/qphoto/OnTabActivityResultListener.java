/*
 * Callback with one method that receives a request code, a result code and an Intent.
 */
package com.zendavel.qphoto;

import android.content.Intent;

public interface OnTabActivityResultListener
{
	public void onTabActivityResult(int requestCode, int resultCode, Intent data);
}
