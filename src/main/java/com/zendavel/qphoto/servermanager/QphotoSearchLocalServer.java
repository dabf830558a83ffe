/*
 * Sets up the device search screen by extending QBW_SearchNas and answering its hooks with this
 * app's page classes and feature flags. initControl runs the base setup and then hands the
 * application context to CloudAPIController. Adding or editing a device opens EditServer with
 * request code 0, and a successful result there closes this screen with RESULT_OK. A successful
 * QID login sets SystemConfig.UPDATE_SERVERLIST and, like the back key, opens the QPhoto login
 * page unless the intent extra "startFromLoginPage" is true. While the screen is started, device
 * icon changes refresh the server list adapter.
 */
package com.zendavel.qphoto.servermanager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.login.QPhotoLogin;
import com.zendavel.qphoto.setting.QphotoAboutActivity;
import com.zendavel.qphoto.startupwizard.StartupWizardActivity;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.base.wrapper.searchnas.QBW_SearchNas;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class QphotoSearchLocalServer extends QBW_SearchNas {

	@Override
	protected boolean initControl() {
		super.initControl();

		// Runs after super.initControl so the base setup is done first; the application context is
		// passed rather than the activity.
		CloudAPIController.getInstance().SetSide(getApplicationContext());
		return true;
	}

	@Override
	protected Class<?> getRegionSettingPageClass() {
		return null;
	}

	@Override
	protected Class<?> getAboutPageClass() {
		return QphotoAboutActivity.class;
	}

	@Override
	protected Class<?> getServerEditPageClass() {
		return EditServer.class;
	}

	@Override
	protected Class<?> getQidLoginPageClass() {
		return QBW_QidLogin.class;
	}

    @Override
    protected Class<?> getStartupWizardPageClass() {
        return StartupWizardActivity.class;
    }

    /**
     * QID login is required, and the app is flagged as end-of-service but not end-of-life.
     */
    @Override
	protected boolean isNeedQidLogin() {
		return true;
	}

    @Override
    protected boolean isEndOfServiceApp() {
        return true;
    }

    @Override
    protected boolean isEndOfLifeApp() {
        return false;
    }

	@Override
	protected boolean isSupportScanDeviceQrCode() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the one goToEditNASPage uses; any result other than RESULT_OK leaves
		// this screen open.
		if (requestCode == 0) {
			if(resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else if (requestCode == REQUEST_QID_LOGIN) {
			// A cancelled login, or any result other than RESULT_OK, leaves this screen open and
			// unchanged.
			if(resultCode == RESULT_CANCELED) {

				return;
			}

			if(resultCode == RESULT_OK) {
				SystemConfig.UPDATE_SERVERLIST = true;
				if(!getIntent().getBooleanExtra("startFromLoginPage", false))
					startActivity(QPhotoLogin.createIntent(this));
				finish();
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void goToEditNASPage(QCL_Server server) {
		// Both branches open EditServer with request code 0; a null server means a new device is
		// being added.
		if(server != null) { //Edit
			startActivityForResult(EditServer.createIntent(this, server, true, 0), 0);
		} else { //Add
			startActivityForResult(EditServer.createIntent(this, null, true, 0), 0);
		}
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {}


	@Override
	public void onBackPressed() {
		// Without the extra, this screen is replaced by the QPhoto login page; with it, the
		// default back handling runs.
		if(!getIntent().getBooleanExtra("startFromLoginPage", false)) {
			startActivity(QPhotoLogin.createIntent(this));
			finish();
		} else {
			super.onBackPressed();
		}
	}

    @Override
    protected int getIDimgIcon(){
        return 0;
    }
    @Override
    protected int getBottomBottonStateBackground(){
        return 0;
    }
    @Override
    protected int getServerStateBackground(){
        return 0;
    }

    @Override
    protected ArrayList<Integer> getDynamicPermissionList(){
        return null;
    }

	@Override
	protected void onStart() {
		super.onStart();
		// A callback is registered again on every onStart; the adapter refresh is posted to the
		// main looper so it runs on the UI thread whichever thread delivers the callback.
		QnapDeviceIcon.observeDataChange(this, new IDeviceIcon.DataChangeCallback() {
			@Override
			public void onDeviceIconDataChanged() {
				DebugLog.log("DeviceIcon DB changed!!");
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						mServerListAdapter.notifyDataSetChanged();
					}
				});
			}

		});
	}
}
