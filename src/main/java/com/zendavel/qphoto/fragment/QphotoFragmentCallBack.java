package com.zendavel.qphoto.fragment;

import android.os.Message;

public interface QphotoFragmentCallBack {

	/**
	 * UI Fragment thread send message to UI layer thread
	 * 
	 * @param msg
	 */
	public void sendCallbackMessage(Message msg);

	/**
	 * Signals the fragment returning to screen, with no Message payload.
	 */
	public void onFragmentBackToScreen();
}
