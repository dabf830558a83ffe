package com.lanmetro.base.ui.widget.permission;

import java.util.ArrayList;

/**
 * Result of a QBU_DynamicPermission request. Denied types are the app's integer permission types
 * (120 to 250), not manifest names.
 */
public abstract class QBU_DynamicPermissionCallback {

    public abstract void onPermissionsGranted();

    public abstract void onPermissionsDenied(ArrayList<Integer> deniedPermissionTypes);

    /**
     * Returning true keeps QBU_DynamicPermission from showing its redirect-to-settings dialog when
     * a permission is permanently denied.
     */
    public boolean ignoreDeniedDialog() {
        return false;
    }
}
