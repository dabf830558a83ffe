/*
 * One-method callback that receives a boolean flag from a permission status check.
 */
package com.zendavel.qphoto.common;

public interface PermissionCallback {
    void checkPermissionStatus(boolean shouldDismiss);
}
