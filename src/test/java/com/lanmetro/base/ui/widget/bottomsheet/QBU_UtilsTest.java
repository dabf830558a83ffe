/*
 * Robolectric tests that show a menu resource as a bottom-sheet dialog through QBU_Utils on a real
 * activity, then reach into the sheet's RecyclerView to tap rows and inspect their icons. Each
 * test idles the main looper after showing the sheet so the dialog's pending work runs before view
 * holders are looked up.
 */
package com.lanmetro.base.ui.widget.bottomsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QBU_UtilsTest {

    /** A menu shown as a bottom sheet hands back the id of the row tapped and closes. */
    @Test
    public void tappedRowReturnsItsMenuItem() {
        AppCompatActivity page = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Integer> tapped = new ArrayList<>();
        QBU_Utils sheet = QBU_Utils.newInstance();
        sheet.showBottomSheetDialog(page, R.menu.transfer_status_menu, tapped::add);
        // Runs the posted show and layout so that findViewHolderForAdapterPosition below finds
        // bound rows.
        ShadowLooper.idleMainLooper();

        RecyclerView rows = sheet.getMRecyclerView();
        // The menu yields four rows, and position 1 is the second item, whose id the callback must
        // receive.
        assertEquals(4, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();

        assertEquals(List.of(R.id.stop_all), tapped);
        // A single tap both reports the item id and dismisses the dialog.
        assertFalse(sheet.getBottomSheetDialog().isShowing());
    }

    /** In a menu where only the first item has an icon, each row shows its own item's icon or none. */
    @Test
    public void iconsStayWithTheirRowsWhenSomeItemsHaveNone() {
        AppCompatActivity page = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        QBU_Utils sheet = QBU_Utils.newInstance();
        sheet.showBottomSheetDialog(page, com.zendavel.qphoto.R.menu.search_menu, id -> { });
        ShadowLooper.idleMainLooper();

        RecyclerView rows = sheet.getMRecyclerView();
        assertEquals(5, rows.getAdapter().getItemCount());
        ImageView first = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_bottom_sheet);
        ImageView second = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_bottom_sheet);
        // The rows are looked up by adapter position, so each assertion checks one specific menu
        // item.
        assertNotNull("the search item's icon", first.getDrawable());
        // The adapter must set no drawable for an item without an icon, rather than reusing
        // another item's icon, and it still leaves the image view visible.
        assertNull("no icon on the next row", second.getDrawable());
        assertEquals(View.VISIBLE, second.getVisibility());
    }
}
