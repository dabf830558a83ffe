package com.lanmetro.base.wrapper.fingerprint

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.lanmetro.common.library.util.QCL_HelperUtil

/**
 * The unlock page of the app's passcode lock. Its arguments give the mode ("mode": 2 unlocks the
 * app, 3 unlocks the passcode settings); fingerprint unlock is offered when the passcode settings
 * switched it on.
 */
open class QBW_PasscodeInputFragment : Fragment() {
    var mode: Int = 2
    var enableTouchId: Boolean = false
    lateinit var mActivity: Activity
    var mAppName: String = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = requireActivity()
        mode = arguments?.getInt("mode", 2) ?: 2
        enableTouchId = QBW_PasscodeSettingActivity.isTouchIdEnabled(context)
        mAppName = QCL_HelperUtil.getApplicationName(context)
    }

    /** Tells the page that opened the lock that it was passed. */
    fun notifyPasscodePass() {
        mActivity.setResult(Activity.RESULT_OK)
    }
}
