/*
 * An abstract toolbar activity that registers itself with the software update manager during
 * main-frame setup and starts an automatic update check on resume. The check runs at most once per
 * process, because a flag in the companion object is cleared before the check starts. The check is
 * given a launcher for intent-sender results.
 */
package com.lanmetro.base.wrapper.softwareupdate

import android.os.Bundle

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar
import com.lanmetro.common.library.util.QCL_SoftwareUpdateHelper

abstract class QBW_ToolbarActivity: QBU_Toolbar() {

    /**
     * This is registered as a property initializer, so it happens at construction, which the
     * Activity Result API requires before the activity reaches STARTED.
     */
    val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()){
        result: ActivityResult ->
    }

    override fun initMainFrameControl(savedInstanceState: Bundle?): Boolean {
        QBW_SoftwareUpdateManager.setAppUpdateObserver(this)
        return true
    }

    override fun onResume() {
        super.onResume()
        // AppInitLaunch lives in the companion object, so it is shared by every subclass and
        // instance. If auto update is disabled, the flag stays true, so a later resume can still
        // check once it is enabled.
        if (AppInitLaunch && QCL_SoftwareUpdateHelper.isAutoSoftwareUpdateEnabled(this)) {
            AppInitLaunch = false
            checkAppUpdate()
        }
    }

    private fun checkAppUpdate(){
        QBW_SoftwareUpdateManager.checkAppUpdateWhenResume(this, activityResultLauncher)
    }

    companion object{
        // the automatic update check runs only on the first resume
        var AppInitLaunch = true
    }
}
