package com.lanmetro.base.ui.widget.bottomsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
        ShadowLooper.idleMainLooper();

        RecyclerView rows = sheet.getMRecyclerView();
        assertEquals(4, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();

        assertEquals(List.of(R.id.stop_all), tapped);
        assertFalse(sheet.getBottomSheetDialog().isShowing());
    }
}
