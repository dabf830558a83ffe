/*
 * Hosts the upload file list screen. The launching intent's "MODE" int and "page_content"
 * parcelable build the list fragment, which becomes the main content. Key presses go to that
 * fragment first.
 */
package com.zendavel.qphoto.uploadfile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;

public class UploadFilesActivity extends BaseActivity {

	private UploadFilesListFragment mUploadFilesListFragment = null;

	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The intent must carry extras, because getExtras() is dereferenced without a null check.
		mUploadFilesListFragment = UploadFilesListFragment.newInstance(intent.getExtras().getInt("MODE"), (PSPageWrapperEntry)intent.getExtras().getParcelable("page_content"));
		replaceFragmentToMainContainer(mUploadFilesListFragment);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if (mUploadFilesListFragment != null) {
			boolean result = mUploadFilesListFragment.keyDownEvent(keyCode, event);
			// Only a true result consumes the key; otherwise the activity's default key handling
			// runs.
			if (result)
				return result;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
