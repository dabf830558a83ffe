/*
 * Runs the QR-code scan screen as the capture activity of the ZXing IntentIntegrator.
 * gotoScanQRcodePage starts a scan with this class as the capture screen and with
 * REQUEST_CODE_SCAN_DEVICE_QRCODE as the request code. initMainFrameControl then puts a new
 * QBU_ScanDeviceQrCodeFragment in the main container, and that fragment sets the activity result.
 */
package com.lanmetro.base.ui.widget.qrcodescanner;

import android.app.Activity;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

public class QBU_ScanDeviceQrCodeActivity extends QBU_Toolbar {
    /**
     * Callers match this in onActivityResult; it is public and not final, so any code can reassign
     * it before a scan is started.
     */
    public static int REQUEST_CODE_SCAN_DEVICE_QRCODE = 0x21;

    /**
     * A null activity starts nothing; otherwise the scan runs with orientation locked and the beep
     * off.
     */
    public static void gotoScanQRcodePage(Activity activity) {
        if (activity != null) {
            new IntentIntegrator(activity).setOrientationLocked(true)
                    .setBeepEnabled(false)
                    .setRequestCode(REQUEST_CODE_SCAN_DEVICE_QRCODE)
                    .setCaptureActivity(QBU_ScanDeviceQrCodeActivity.class)
                    .initiateScan();
        }
    }

    private QBU_ScanDeviceQrCodeFragment mScanQrCodeFragment = null;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        mScanQrCodeFragment = new QBU_ScanDeviceQrCodeFragment();
        replaceFragmentToMainContainer(mScanQrCodeFragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
