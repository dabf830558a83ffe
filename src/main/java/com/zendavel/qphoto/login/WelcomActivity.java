/*
 * Shows the welcome screen and starts the download and upload services when created, then hands
 * off to the tutorial when its button is pressed. The back key instead marks the process to exit,
 * which onDestroy carries out with System.exit(0).
 */
package com.zendavel.qphoto.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;

public class WelcomActivity extends Activity{

	SharedPreferences preferences;
	private int secondLaunch = 0;
	private boolean mSystemExit= false;

	private View.OnClickListener startbtnEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(WelcomActivity.this, TutorialActivity.class);
			// Finishing after the start keeps this screen off the back stack, so back from the
			// tutorial does not return here.
			startActivity(intent);
			finish();
		}
	};

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_welcome);
		
		mSystemExit = false;
	
		Button btnStart = (Button)findViewById(R.id.button_Goto);
		btnStart.setOnClickListener(startbtnEvent);

		CommonResource.startDownloadService(this);
		CommonResource.startUploadService(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mSystemExit == true)
		{
			DebugLog.log("onDestroy   System.exit(0)");
			System.exit(0);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Unlike TutorialActivity, this exits on every back press, not only on the first run.
			mSystemExit = true;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
