/*
 * Settings screen with a single switch backed by the "enable_touch_id" boolean in the
 * "qbw_passcode" preferences. initMainFrameControl loads the saved value, and every toggle writes
 * straight back. isTouchIdEnabled reads the same key, defaulting to false, so other code can check
 * the setting without opening this screen.
 */
package com.lanmetro.base.wrapper.fingerprint

import android.content.Context
import android.os.Bundle
import androidx.appcompat.widget.SwitchCompat
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar
import com.lanmetro.base.wrapper.R

/**
 * The passcode lock's settings: whether a fingerprint may unlock it.
 */
class QBW_PasscodeSettingActivity : QBU_Toolbar() {

    override fun getIdMainContentLayout(): Int = R.layout.qbw_passcode_setting

    override fun initMainFrameControl(savedInstanceState: Bundle?): Boolean {
        setTitle(R.string.qbw_passcode_setting_title)
        val touchId = findViewById<SwitchCompat>(R.id.qbw_passcode_touch_id)
        // The saved state is set before the listener is attached, so loading it does not write it
        // back.
        touchId.isChecked = isTouchIdEnabled(this)
        touchId.setOnCheckedChangeListener { _, checked ->
            getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_TOUCH_ID, checked).apply()
        }
        return true
    }

    override fun processBackPressed(): Boolean = false

    companion object {
        private const val PREFERENCES = "qbw_passcode"
        private const val KEY_TOUCH_ID = "enable_touch_id"

        fun isTouchIdEnabled(context: Context): Boolean =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_TOUCH_ID, false)
    }
}
