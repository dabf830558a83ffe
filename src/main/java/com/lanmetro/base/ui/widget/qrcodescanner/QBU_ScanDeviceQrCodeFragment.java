/*
 * Scans a device QR code and turns its JSON text into a QCL_Server that is returned as the
 * activity result. init wires the DecoratedBarcodeView into a QBU_ScanCaptureManager, registers
 * mCaptureResultListener and starts decoding, and the camera resumes only once permission 131 is
 * held. Each decoded text goes through parseQrCodeResult. A parse failure restarts the scanner
 * once silently and shows an error dialog on the next failure, while a success finishes the
 * activity with the server. mDialog and alreadyTryScanAgain are shared between the listener and
 * onResume, and the options menu can swap in the nested hint fragment.
 */
package com.lanmetro.base.ui.widget.qrcodescanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class QBU_ScanDeviceQrCodeFragment extends QBU_BaseFragment {
    /**
     * Extra key under which the parsed QCL_Server is placed in the result intent, so callers read
     * it from the returned data.
     */
    public static final String KEY_QRCODE_SERVER = "qcl_server_from_qrcode";

    /**
     * JSON tag names looked up in the scanned text by parseQrCodeResult.
     */
    final String KEY_DISPLAY_MODEL_NAME = "display_model_name";
    final String KEY_OS = "os";
    final String KEY_HOSTNAME = "hostname";
    final String KEY_CUID = "cuid";
    final String KEY_USERNAME = "username";
    final String KEY_CURRENT_URL = "current_url";
    final String KEY_QNAP_ID = "qnap_id";
    final String KEY_MYQNAPCLOUD_DEVICE_NAME = "myqnapcloud_device_name";
    final String KEY_MYQNAPCLOUD_DEVICE_NAME_V2 = "myqnapcloud_device_name_v2";
    final String KEY_DDNS_LIST = "ddns_list";
    final String KEY_EXTERNAL_IP_LIST = "external_ip_list";
    final String KEY_LOCAL_IP_LIST = "local_ip_list";
    final String KEY_HTTP_PORT = "http_port";
    final String KEY_HTTPS_PORT = "https_port";
    final String KEY_EXT_HTTP_PORT = "external_http_port";
    final String KEY_EXT_HTTPS_PORT = "external_https_port";

    private Context mContext = null;
    private QBU_ScanCaptureManager mCaptureMgr = null;
    private DecoratedBarcodeView mBarcodeScannerView = null;
    private Dialog mDialog = null;
    /**
     * True after one unparseable scan was retried silently, so the next failure shows the error
     * dialog, after which the flag resets.
     */
    private boolean alreadyTryScanAgain = false;

    @Override
    public String getActionBarTitleString() {
        return mContext.getString(R.string.qbu_scan_device_qrcode_title);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_scan_device_qrcode_decorated_view;
    }

    @Override
    protected boolean init(ViewGroup vgContentContainer) {
        if (getActivity() != null) {
            // Passing the same value as flag and mask turns on only hardware acceleration and
            // leaves the other window flags unchanged.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // The launching intent and the saved state go to the capture manager so it can set itself
        // up from them.
        Intent intent = getActivity().getIntent();
        mContext = getContext();
        mBarcodeScannerView = (DecoratedBarcodeView) vgContentContainer.findViewById(R.id.layout_qrcode_scanner);
        mBarcodeScannerView.getViewFinder().setVisibility(View.INVISIBLE);

        mCaptureMgr = new QBU_ScanCaptureManager(getActivity(), mBarcodeScannerView);

        // The listener is set before decode() so the first decoded result already reaches
        // mCaptureResultListener.
        mCaptureMgr.setResultListener(mCaptureResultListener);
        mCaptureMgr.initializeFromIntent(intent, mSavedInstanceState);

        // Decoding is armed even without permission; the camera itself starts later, from onResume
        // or from the grant callback.
        mCaptureMgr.decode();

        if (!hasCameraPermission(getActivity())) {
            checkCameraPermission();
        }

        return true;
    }

    /**
     * Installs a QBU_DynamicPermission with a callback on the host, replacing any callback-less
     * one made by hasCameraPermission. A grant resumes the capture manager, and a denial shows a
     * toast on the UI thread. Any exception is only logged, which leaves the scanner without a
     * camera; a host that is not a QBU_Toolbar gets no request at all.
     */
    private void checkCameraPermission() {
        if (getActivity() != null && getActivity() instanceof QBU_Toolbar) {
            try {
                final QBU_Toolbar activity = (QBU_Toolbar) getActivity();
                activity.setQbuDynamicPermission(new QBU_DynamicPermission(getActivity(), new QBU_DynamicPermissionCallback() {
                    @Override
                    public void onPermissionsGranted() {
                        mCaptureMgr.onResume();
                    }

                    @Override
                    public void onPermissionsDenied(ArrayList<Integer> permissions) {
                        activity.runOnUiThread(() -> {
                            Toast.makeText(activity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
                        });
                    }
                }));
                activity.getQbuDynamicPermission().checkPermission(131,
                        "",
                        null,
                        null);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Creates a callback-less QBU_DynamicPermission on the host if none exists yet, then checks
     * code 131. A host that is not a QBU_Toolbar always yields false, and then onResume never
     * starts the capture manager.
     */
    private boolean hasCameraPermission(Activity activity) {
        if (activity instanceof QBU_Toolbar) {
            QBU_Toolbar toolbar = (QBU_Toolbar) activity;
            if (toolbar.getQbuDynamicPermission() == null) {
                toolbar.setQbuDynamicPermission(new QBU_DynamicPermission(activity, null));
            }
            return toolbar.getQbuDynamicPermission().hasPermission(activity, 131);
        }
        return false;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.qbu_scan_device_qrcode, menu);

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The hint item opens the hint fragment in the main container and is reported as handled;
        // any other item returns false.
        if (itemId == R.id.qbu_action_qrcode_hint) {
            if (getActivity() instanceof QBU_Toolbar) {
                QBU_Toolbar toolbar = (QBU_Toolbar) getActivity();
                toolbar.replaceFragmentToMainContainer(new QBU_ScanDeviceQrCodeHintFragment(), true);
            }
            return true;
        }

        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarDisplayHomeAsUpEnabled(true);
        // The camera is not resumed while the error dialog is showing; that dialog's OK button
        // calls restartScanner instead. It also stays off until the permission is held.
        if ((mDialog == null || !mDialog.isShowing())) {
            if (hasCameraPermission(getActivity()))
                mCaptureMgr.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and destroy are forwarded so the capture manager's lifecycle follows this
        // fragment's.
        mCaptureMgr.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCaptureMgr.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the capture manager writes into outState here; super is not called.
        mCaptureMgr.onSaveInstanceState(outState);
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    /**
     * This is not a framework callback, so key events reach the scanner view only if some caller
     * forwards them here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mBarcodeScannerView.onKeyDown(keyCode, event);
    }

    /**
     * For example, a bad scan restarts silently and sets the flag, a second bad scan shows the
     * dialog and clears the flag, and a third bad scan restarts silently again. A good scan sets
     * RESULT_OK and finishes the activity.
     */
    private final QBU_ScanCaptureManager.ResultListener mCaptureResultListener = new QBU_ScanCaptureManager.ResultListener() {
        @Override
        public void onCaptureResult(BarcodeResult rawResult) {
            String qrcodeText = rawResult.getText();
            QCL_Server server = parseQrCodeResult(qrcodeText);
            if (server == null) {
                if (alreadyTryScanAgain == false) {
                    restartScanner();
                    alreadyTryScanAgain = true;
                } else {
                    try {
                        QBU_DialogMgr.getInstance()
                                .createDialog(mContext, QBU_DialogDef.MessageDialog)
                                .setTitle("")
                                .setMessage(mContext.getString(R.string.qbu_scan_device_qrcode_error_msg))
                                .setCancelable(false)
                                .setPositiveBtnStringResId(R.string.ok)
                                .setPositiveBtnClickListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        restartScanner();
                                    }
                                })
                                .setShowPositiveBtn(true)
                                .showAndGetDialog(dialog -> mDialog = dialog);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    alreadyTryScanAgain = false;
                }
            } else {
                DebugLog.log("New Server " + server.getName() + " is created.");

                // If the fragment is already detached, the server is dropped and only the retry
                // flag is reset.
                if (getActivity() != null) {
                    Intent intent = new Intent();
                    intent.putExtra(KEY_QRCODE_SERVER, server);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
                alreadyTryScanAgain = false;
            }
        }
    };

    /**
     * The view and the manager are resumed first and decode() is called last, so the next scan
     * result reaches the listener again.
     */
    public void restartScanner() {
        mBarcodeScannerView.resume();
        mCaptureMgr.onResume();
        mCaptureMgr.decode();
    }

    public QCL_Server parseQrCodeResult(String qrcodeText) {
        QCL_Server server = new QCL_Server();
        QCL_JsonParser jsonParser = new QCL_JsonParser(qrcodeText);

        if (!jsonParser.hasTagValue(KEY_CUID)) {
            return null;
        }

        String hostname = jsonParser.getTagValue(KEY_HOSTNAME);
        String current_url = jsonParser.getTagValue(KEY_CURRENT_URL);
        jsonParser.getTagValue(KEY_OS);
        String tag_myQnapCloudDevieName = jsonParser.getTagValue(KEY_MYQNAPCLOUD_DEVICE_NAME);
        String tag_myQnapCloudDevieNameV2 = jsonParser.getTagValue(KEY_MYQNAPCLOUD_DEVICE_NAME_V2);
        // Comma-separated lists are stored with semicolons, so "a,b" becomes "a;b".
        String tag_ddnsList = jsonParser.getTagValue(KEY_DDNS_LIST).replaceAll(",", ";");
        String tag_localIpList = jsonParser.getTagValue(KEY_LOCAL_IP_LIST).replaceAll(",", ";");

        // Only the first external IP is kept; an empty list leaves the external IP as "".
        ArrayList<String> externalIPlist = server.converStringToIPArrayList(jsonParser.getTagValue(KEY_EXTERNAL_IP_LIST));
        String externalPublicIP = "";
        if (!externalIPlist.isEmpty()) {
            externalPublicIP = externalIPlist.get(0);
        }

        server.setName(hostname);
        server.setRememberPassword("1");
        server.setDisplayModelName(jsonParser.getTagValue(KEY_DISPLAY_MODEL_NAME));
        server.setCuid(jsonParser.getTagValue(KEY_CUID));
        server.setUsername(jsonParser.getTagValue(KEY_USERNAME));
        server.setExternalIP(externalPublicIP);
        // The older device-name tag is appended to the DDNS list, so a list of "a;b" and a tag of
        // "c" give "a;b;c".
        server.setDdnsListString(tag_ddnsList + ";" + tag_myQnapCloudDevieName);

        // The v2 device-name tag wins; otherwise a name is derived from the older tag by a helper,
        // and if both are empty no device name is set.
        if (!TextUtils.isEmpty(tag_myQnapCloudDevieNameV2)) {
            server.setDeviceName(tag_myQnapCloudDevieNameV2);
        } else if (!TextUtils.isEmpty(tag_myQnapCloudDevieName)) {
            server.setDeviceName(QCL_QNAPCommonResource.getDeviceNameFromMyqnapcloudDDNS(tag_myQnapCloudDevieName));
        }
        server.setLocalIPstring(tag_localIpList);

        // The same port tags are stored twice, once as strings for the system ports and once as
        // integers for the internal ports.
        server.setSystemPort(jsonParser.getTagValue(KEY_HTTP_PORT));
        server.setSystemSSLPort(jsonParser.getTagValue(KEY_HTTPS_PORT));

        server.setInternalHttpPort(jsonParser.getTagIntegerValue(KEY_HTTP_PORT));
        server.setInternalHttpsPort(jsonParser.getTagIntegerValue(KEY_HTTPS_PORT));

        server.setExternalHttpPort(jsonParser.getTagIntegerValue(KEY_EXT_HTTP_PORT));
        server.setExternalHttpsPort(jsonParser.getTagIntegerValue(KEY_EXT_HTTPS_PORT));

        // Make a fake host by myqnapcloud_device_name or the information in current_url
        if (current_url.startsWith("https://")) {
            server.setSSL("1");
        }
        if (TextUtils.isEmpty(server.getDeviceName())) {
            try {
                server.setHost(current_url.split("://")[1].split(":")[0]);
            } catch (Exception ex) {
                // if current_url is unusual, just replace the host to empty.
                server.setHost("");
            }
        } else {
            server.setHost(server.getDeviceName());
        }

        return server;
    }

    /**
     * Help screen opened from the scanner's menu item. It has no options menu and shows the hint
     * text filled in with the application's name.
     */
    public static class QBU_ScanDeviceQrCodeHintFragment extends QBU_BaseFragment {

        @Override
        public String getActionBarTitleString() {
            return getString(R.string.qbu_scan_device_qrcode_hint_title);
        }

        @Override
        public String getActionBarSubtitleString() {
            return null;
        }

        @Override
        protected boolean hasFragmentOptionsMenu() {
            return false;
        }

        @Override
        protected int getIdFragmentContentLayout() {
            return R.layout.qbu_scan_device_qrcode_hint;
        }

        @Override
        protected boolean init(ViewGroup vgContentContainer) {
            // The cross icon is undone in deinit, which calls setActionBarHomeAsUpIndicator(0)
            // when this fragment is torn down.
            setActionBarDisplayHomeAsCrossEnabled(true);

            TextView textView = (TextView) vgContentContainer.findViewById(R.id.tv_scan_device_qrcode_hint_des2);
            // The second hint text is a format string, and the application's name is filled into
            // its placeholder.
            textView.setText(getString(R.string.qbu_scan_device_qrcode_hint_des2, QCL_HelperUtil.getApplicationName(vgContentContainer.getContext())));
            return true;
        }

        @Override
        protected void deinit() {
            if (getActivity() instanceof QBU_Toolbar) {
                ((QBU_Toolbar) getActivity()).setActionBarHomeAsUpIndicator(0);
            }

        }

        @Override
        protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        }

        @Override
        protected boolean doOptionsItemSelected(MenuItem menuItem) {
            return false;
        }

        @Override
        protected void doPrepareOptionsMenu(Menu menu) {

        }

        @Override
        protected void doConfigurationChanged(Configuration newConfig) {

        }

        @Override
        public boolean processBackPressed() {
            return false;
        }
    }


}
