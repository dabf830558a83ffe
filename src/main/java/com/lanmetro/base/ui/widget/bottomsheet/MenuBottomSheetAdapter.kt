/*
 * Supplies rows for a ListView-style menu. Each position shows a title and, when icons are given,
 * an icon. A tap closes the bottom sheet and reports the matching id through callback. idList and
 * a non-empty iconList are read at the same index as titleList, so they need at least as many
 * entries.
 */
package com.lanmetro.base.ui.widget.bottomsheet

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lanmetro.base.ui.R

class MenuBottomSheetAdapter(
    val mContext: Context,
    val idList :List<Int>,
    val titleList: List<CharSequence>,
    val iconList: List<Drawable>,
    val callback:IMenuBottomSheet,
    val bottomDialogView: BottomSheetDialog?
) : BaseAdapter() {


    override fun getCount(): Int {
        return titleList.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Inflates a new row on every call without reusing contentView. The icon is set and shown on
     * every row whenever iconList has any entry, and hidden on all rows when it is empty.
     */
    override fun getView(position: Int, contentView: View?, viewGroup: ViewGroup?): View {
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.qbu_base_bottom_sheet_adapter, viewGroup, false)

        view.findViewById<TextView>(R.id.tv_bottom_sheet).text = titleList[position]
        if(iconList.isNotEmpty())
        {
            view.findViewById<ImageView>(R.id.iv_bottom_sheet).setImageDrawable(iconList[position])
        }
        view.findViewById<ImageView>(R.id.iv_bottom_sheet).visibility = if (iconList.isEmpty()){
            View.GONE
        }else{
            View.VISIBLE
        }
        // The dialog is dismissed before the callback runs. With a null dialog, only the callback
        // runs.
        view.setOnClickListener {
            bottomDialogView?.dismiss()
            callback.itemCallback(idList[position])
        }
        return view
    }
}
