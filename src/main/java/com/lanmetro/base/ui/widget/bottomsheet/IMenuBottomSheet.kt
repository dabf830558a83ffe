package com.lanmetro.base.ui.widget.bottomsheet

/**
 * Told which menu item of a bottom sheet was tapped.
 */
interface IMenuBottomSheet {
    fun itemCallback(id: Int)
}
