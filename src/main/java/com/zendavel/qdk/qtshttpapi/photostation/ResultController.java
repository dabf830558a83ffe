package com.zendavel.qdk.qtshttpapi.photostation;

/**
 * Process-wide switches for the photo clients.
 */
public class ResultController {
    private static boolean sExecuteOnBoxDevices = false;

    /**
     * True when the app runs on a TV box that is itself a NAS.
     */
    public static void setExecuteOnBoxDevices(boolean executeOnBoxDevices) {
        sExecuteOnBoxDevices = executeOnBoxDevices;
    }
}
