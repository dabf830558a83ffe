/*
 * Shows a toast only when SystemConfig.ENABLE_DEBUG_TOAST is 1 and both the context and the text
 * are non-null.
 */
package com.zendavel.qphoto.common;

import android.content.Context;
import android.widget.Toast;

public class ConfigDebugToast
{
	public static void show(Context ct, String s, int duration)
	{
		if (SystemConfig.ENABLE_DEBUG_TOAST == 1 && ct != null && s != null)
			Toast.makeText(ct, s, duration).show();
	}
}
