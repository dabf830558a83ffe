package com.lanmetro.base.ui.activity.about;

/**
 * Base of the app's software update manager; the check itself is in QBW_SoftwareUpdateManager.
 */
public class QBU_SoftwareUpdateManager {
}
