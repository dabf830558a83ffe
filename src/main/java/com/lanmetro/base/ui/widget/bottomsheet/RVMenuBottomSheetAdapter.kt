/*
 * Binds menu rows for a RecyclerView inside a bottom sheet. Each bound row shows its title and
 * icon, and a tap dismisses the dialog, when one is set, then reports the row's id through
 * callback.
 */
package com.lanmetro.base.ui.widget.bottomsheet

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lanmetro.base.ui.R

/**
 * Rows follow titleList. idList needs an id per title, and iconList must be empty or indexed like
 * titleList, with null for a row without an icon. The icon column is hidden when no row has one.
 */
class RVMenuBottomSheetAdapter(
    val mContext: Context,
    val idList: List<Int>,
    val titleList: List<CharSequence>,
    val iconList: List<Drawable?>,
    val callback: IMenuBottomSheet,
    val bottomDialogView: BottomSheetDialog?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.qbu_base_bottom_sheet_adapter, parent, false)
        return BottomSheetViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_bottom_sheet).text = titleList[position]
        if(iconList.isNotEmpty()){
            // The drawable is set even when it is null, which clears any icon left on a recycled
            // row.
            holder.itemView.findViewById<ImageView>(R.id.iv_bottom_sheet).setImageDrawable(iconList[position])
        }
        // all returns true for an empty list too, so an empty iconList also hides the icon. A list
        // with at least one icon shows the icon view on every row, left blank where the entry is
        // null.
        holder.itemView.findViewById<ImageView>(R.id.iv_bottom_sheet).visibility = if (iconList.all { it == null }){
            View.GONE
        }else{
            View.VISIBLE
        }
        // The click reads idList at the position captured during this bind.
        holder.itemView.setOnClickListener {
            bottomDialogView?.dismiss()
            callback.itemCallback(idList[position])
        }
    }

    override fun getItemCount(): Int {
        return titleList.size
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    class BottomSheetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_bottom_sheet)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_bottom_sheet)
    }
}
