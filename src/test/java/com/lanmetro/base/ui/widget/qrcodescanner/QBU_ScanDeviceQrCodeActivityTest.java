/*
 * Robolectric test that runs the QR scanner page end to end without a camera. It starts the
 * scanner with the intent a caller would send and encodes a JSON server description as a QR
 * bitmap. It decodes that bitmap with the decoder the page's BarcodeView is configured to use,
 * then posts the result to the view's handler as a decoded frame. The page must then finish with
 * RESULT_OK and a QCL_Server parcelable built from the JSON fields.
 */
package com.lanmetro.base.ui.widget.qrcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class QBU_ScanDeviceQrCodeActivityTest {

    /** The NAS's QR code, read by the scanner's own zxing decoder, becomes a server entry. */
    @Test
    public void qrCodeOfNasFillsServerEntry() throws Exception {
        // Granted on the application before the page is created, so any camera permission check
        // made during setup passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        QBU_ScanDeviceQrCodeActivity.gotoScanQRcodePage(caller);
        // The scanner is built from the very intent that gotoScanQRcodePage started, so any extras
        // the caller sets reach the page.
        Intent scan = shadowOf(caller).getNextStartedActivityForResult().intent;
        QBU_ScanDeviceQrCodeActivity scanner = Robolectric.buildActivity(QBU_ScanDeviceQrCodeActivity.class, scan).setup().get();

        String json = "{\"cuid\":\"0123ABCD\",\"hostname\":\"Attic\",\"username\":\"alice\","
                + "\"current_url\":\"https://192.168.1.20:5001/\",\"http_port\":\"8080\",\"https_port\":\"5001\","
                + "\"local_ip_list\":\"192.168.1.20\",\"external_ip_list\":\"\",\"ddns_list\":\"\"}";
        BitMatrix code = new QRCodeWriter().encode(json, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[300 * 300];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Each module of the 300 by 300 matrix becomes one opaque black or white ARGB
                // pixel, stored row by row at index y * 300 + x, which is the layout
                // RGBLuminanceSource reads.
                pixels[y * 300 + x] = code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        BarcodeView camera = ((DecoratedBarcodeView) scanner.findViewById(com.lanmetro.base.ui.R.id.layout_qrcode_scanner)).getBarcodeView();
        // Using the view's own decoder factory keeps the page's decoding settings. No camera frame
        // exists, so the source data of the BarcodeResult is null.
        BarcodeResult read = new BarcodeResult(camera.getDecoderFactory().createDecoder(new HashMap<>())
                .decode(new RGBLuminanceSource(300, 300, pixels)), null);
        // handed to the view the way its decoder thread hands a decoded frame
        Field results = BarcodeView.class.getDeclaredField("resultHandler");
        results.setAccessible(true);
        // The view's private result handler is read by reflection, so a rename of that field
        // breaks the test. The message carries the success id and the result as its object, and
        // idling the looper delivers it on the main thread.
        Message.obtain((Handler) results.get(camera), com.google.zxing.client.android.R.id.zxing_decode_succeeded, read).sendToTarget();
        ShadowLooper.idleMainLooper();

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        QCL_Server server = shadowOf(scanner).getResultIntent().getParcelableExtra(QBU_ScanDeviceQrCodeFragment.KEY_QRCODE_SERVER);
        // The JSON maps as follows: hostname becomes the name, cuid and username are copied, SSL
        // is flagged "1", and the https_port value becomes the internal HTTPS port.
        assertEquals("Attic", server.getName());
        assertEquals("192.168.1.20", server.getHost());
        assertEquals("1", server.getSSL());
        assertEquals("0123ABCD", server.getCuid());
        assertEquals("alice", server.getUsername());
        assertEquals(5001, server.getInternalHttpsPort());
    }
}
