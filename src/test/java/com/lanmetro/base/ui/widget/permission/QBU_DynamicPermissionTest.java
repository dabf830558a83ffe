/*
 * Robolectric test of QBU_DynamicPermission on the tutorial activity. A permission check asks for
 * the camera permission. A denial is delivered through the activity's result handler, and the
 * callback then receives the denied type. The alert dialog that follows opens the app's details
 * screen in system settings.
 */
package com.lanmetro.base.ui.widget.permission;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.zendavel.qphoto.login.QphotoTutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QBU_DynamicPermissionTest {

    @Test
    public void aPermissionDeniedForGoodIsReportedAndLeadsToTheAppSettings() {
        QphotoTutorialActivity page = Robolectric.buildActivity(QphotoTutorialActivity.class).setup().get();
        final ArrayList<Integer> denied = new ArrayList<>();
        page.setQbuDynamicPermission(new QBU_DynamicPermission(page, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> deniedPermissionTypes) {
                denied.addAll(deniedPermissionTypes);
            }
        }));
        // The type number given here is expected back unchanged in onPermissionsDenied, as the
        // assertion below checks.
        page.getQbuDynamicPermission().checkPermission(130);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Drains any activity the page started during setup, so the later getNextStartedActivity
        // returns only the settings screen.
        Shadows.shadowOf(page).getNextStartedActivity();

        // Sends a denial back through the page's own result handler, using the request code and
        // permissions the helper requested, as the system would.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(130, (int) denied.get(0));
        // Pressing the dialog's positive button is what starts the settings activity checked next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }
}
