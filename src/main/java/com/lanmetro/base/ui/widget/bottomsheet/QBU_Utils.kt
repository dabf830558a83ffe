/*
 * Builds and shows a bottom-sheet menu dialog. Each show call inflates a fresh dialog layout,
 * collects ids, titles and icons from a menu, and hands them to a RecyclerView adapter that closes
 * the dialog and reports the tapped id. The dialog and its views are held in public fields that
 * initBottomSheetUI overwrites, so initListAdapter works only after those fields have been set up.
 * An optional item decoration separates the first row from the rest.
 */
package com.lanmetro.base.ui.widget.bottomsheet

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lanmetro.base.ui.R

class QBU_Utils {
    var bottomSheetDialog: BottomSheetDialog? = null
    var mRecyclerView: RecyclerView? = null
    var divider : LinearLayout? = null
    var headerTitle: TextView? = null
    companion object{
        @JvmStatic
        fun newInstance() = QBU_Utils().apply {  }

    }

    /**
     * The context must be an Activity, because its layout inflater is taken by a cast that throws
     * otherwise. Each call replaces the dialog and view fields left by an earlier call.
     */
    private fun initBottomSheetUI(context:Context){
        bottomSheetDialog =
            BottomSheetDialog(context, R.style.QBU_QUMAGIE_BottomSheetDialog)
        val view = (context as Activity).layoutInflater.inflate(R.layout.qbu_bottom_dialog_qumagie_base_ui, null)
        bottomSheetDialog?.setContentView(view)
        headerTitle = view.findViewById(R.id.tv_header)
        mRecyclerView = view.findViewById(R.id.lv_option)
        divider = view.findViewById(R.id.divider)
    }

    /**
     * Reads the current bottomSheetDialog and mRecyclerView fields. If initBottomSheetUI has not
     * run, both are null, and nothing is attached or shown. The three lists are passed to the
     * adapter as given and must line up by index.
     */
    fun initListAdapter(
        context: Context,
        menuIDList:ArrayList<Int>,
        menuTitleList:ArrayList<CharSequence>,
        menuIconList:ArrayList<Drawable?>,
        callback: IMenuBottomSheet,
        addDecoration : Boolean = false
    ){
        val adapter = RVMenuBottomSheetAdapter(
            context,
            menuIDList,
            menuTitleList,
            menuIconList,
            callback,
            bottomSheetDialog
        )
        mRecyclerView?.adapter = adapter
        // Each call with addDecoration adds another decorator to the current RecyclerView.
        if(addDecoration){
            mRecyclerView?.addItemDecoration(MenuItemDecorator(context))
        }
        bottomSheetDialog?.show()
    }

    /**
     * Shows the items of the given menu resource in a bottom sheet.
     */
    fun showBottomSheetDialog(context: Context, menuID:Int,callback: IMenuBottomSheet){
        initBottomSheetUI(context)
        val menuIDList = ArrayList<Int>()
        val menuTitleList = ArrayList<CharSequence>()
        val menuIconList = ArrayList<Drawable?>()

        // Inflate the menu XML resource into a MenuBuilder
        val menuBuilder = MenuBuilder(context)
        val inflater = MenuInflater(context)
        inflater.inflate(menuID, menuBuilder)
        //setup bottom sheet content.
        menuBuilder.forEach { it ->
            menuIDList.add(it.itemId)
            // A null title becomes the text "null" through the string template.
            menuTitleList.add("${it.title}")
            // Items without an icon add null, so the icon list stays aligned with the rows.
            menuIconList.add(it.icon)
        }
        //setup adapter
        initListAdapter(context, menuIDList,menuTitleList,menuIconList,callback)
    }

    /**
     * Shows the visible items of an existing menu in a bottom sheet, with a divider below the first item.
     */
    fun showBottomSheetDialog(context: Context, menuBuilder: MenuBuilder,callback: IMenuBottomSheet){
        initBottomSheetUI(context)
        val menuIDList = ArrayList<Int>()
        val menuTitleList = ArrayList<CharSequence>()
        val menuIconList = ArrayList<Drawable?>()

        menuBuilder.forEach { it ->
            if(it.isVisible){
                menuIDList.add(it.itemId)
                menuTitleList.add("${it.title}")
                menuIconList.add(it.icon)
            }
        }
        //setup adapter
        initListAdapter(context, menuIDList,menuTitleList,menuIconList,callback, addDecoration = true)
    }

    /**
     * Same as showing a menu resource, but with a header title and divider shown.
     */
    fun showBottomSheetWithHeaderTextDialog(context: Context, title:String,menuID:Int, callback: IMenuBottomSheet){
        initBottomSheetUI(context)
        // Only this show method switches the header and divider on; the others leave them as the
        // layout inflates them.
        headerTitle?.visibility = View.VISIBLE
        headerTitle?.text = title
        divider?.visibility = View.VISIBLE
        val menuIDList = ArrayList<Int>()
        val menuTitleList = ArrayList<CharSequence>()
        val menuIconList = ArrayList<Drawable?>()

        // Inflate the menu XML resource into a MenuBuilder
        val menuBuilder = MenuBuilder(context)
        val inflater = MenuInflater(context)
        inflater.inflate(menuID, menuBuilder)

        //setup bottom sheet content.
        menuBuilder.forEach { it ->
            menuIDList.add(it.itemId)
            menuTitleList.add("${it.title}")
            menuIconList.add(it.icon)
        }
        //setup adapter
        initListAdapter(context, menuIDList,menuTitleList,menuIconList,callback)
    }



    /**
     * Marks the boundary between the first and second rows. getItemOffsets reserves the divider's
     * intrinsic height above adapter position 1, and onDraw paints the divider for that row. Other
     * rows get no offset or drawing.
     */
    inner class MenuItemDecorator(ctx: Context) : RecyclerView.ItemDecoration() {
        private val mDivider: Drawable? = ctx.getDrawable(R.drawable.qbu_line_divider)

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val left = parent.paddingLeft
            val right = parent.width - parent.paddingRight
            val childCount = parent.childCount
            // Only attached children are visited, so the divider is drawn only while the second
            // row is laid out.
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)

                if(parent.getChildAdapterPosition(child) == 1){
                    val params = child.layoutParams as RecyclerView.LayoutParams
                    val top = child.top - params.topMargin
                    val bottom = top - mDivider!!.intrinsicHeight
                    mDivider.setBounds(left, bottom, right, top)
                    mDivider.draw(c)
                }
            }
        }

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            if(parent.getChildAdapterPosition(view) == 1){
                // A missing drawable adds 0, which leaves the row unshifted.
                outRect.top = outRect.top + (mDivider?.intrinsicHeight ?: 0)
            }
        }

    }



    /**
     * Walks items by index from 0 to size() - 1. As a member extension, it can be called only
     * where a QBU_Utils instance is the receiver in scope.
     */
    fun Menu.forEach(action: (MenuItem) -> Unit){
        for (index in 0 until size()) {
            action(getItem(index))
        }
    }

    /**
     * Resolves a theme attribute. When it points at a colour resource, that resource is loaded;
     * otherwise the attribute's raw data is returned, which for an inline colour is the colour
     * itself.
     */
    fun getColorFromResource(mContext: Context, res: Int): Int {
        val typedValue = TypedValue()
        val theme = mContext.theme
        theme.resolveAttribute(res, typedValue, true)
        return if (typedValue.resourceId != 0) ContextCompat.getColor(mContext, typedValue.resourceId) else typedValue.data
    }

    /**
     * Truncates rather than rounds: 10 dp at density 1.5 gives 15, while 3 dp gives 4.5 and
     * returns 4. A null context throws.
     */
    fun convertDpToPixels(context: Context?, dps: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dps, context!!.resources.displayMetrics
        ).toInt()
    }
}
