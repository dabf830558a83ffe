package com.lanmetro.base.ui.widget.qrcodescanner;

import android.app.Activity;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The scanner's capture manager, which hands a decoded code to the result listener instead of
 * closing the activity with it, so the page can check the code and scan again.
 */
public class QBU_ScanCaptureManager extends CaptureManager {

    public interface ResultListener {
        void onCaptureResult(BarcodeResult rawResult);
    }

    private ResultListener mResultListener = null;

    public QBU_ScanCaptureManager(Activity activity, DecoratedBarcodeView barcodeView) {
        super(activity, barcodeView);
    }

    public void setResultListener(ResultListener resultListener) {
        mResultListener = resultListener;
    }

    @Override
    protected void returnResult(BarcodeResult rawResult) {
        if (mResultListener != null) {
            mResultListener.onCaptureResult(rawResult);
        }
    }
}
