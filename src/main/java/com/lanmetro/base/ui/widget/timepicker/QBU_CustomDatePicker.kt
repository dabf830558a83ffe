/*
 * Extends the platform date picker so that, once a touch starts on it, enclosing views stop
 * intercepting the gesture and the picker keeps it.
 */
package com.lanmetro.base.ui.widget.timepicker

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.DatePicker

class QBU_CustomDatePicker: DatePicker {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
        }
        // Returning false passes every event on to the child views.
        return false
    }
}
