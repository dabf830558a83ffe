/*
 * Robolectric test of the grid list view through QphotoLocalFileView. It adds three local entries
 * and has the listeners record every callback into one event list. A fixed sequence of taps, an
 * info tap and a long press then checks how touches are routed in and out of action mode. The view
 * is measured and laid out by hand, since nothing draws it, before any rows exist to click.
 */
package com.lanmetro.base.ui.widget.recycleview.gridlsitview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.zendavel.qphoto.uicomponent.QphotoLocalFileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QBU_HeaderGridListViewV2Test {

    /** Outside action mode a tap opens the item and a long press starts selection; in action mode a tap selects. */
    @Test
    public void tapsOpenItemsUntilActionModeThenSelectThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QphotoLocalFileView view = new QphotoLocalFileView(activity);
        activity.setContentView(view, new FrameLayout.LayoutParams(480, 800));
        view.prepare();
        for (String name : new String[]{"a.jpg", "b.mp4", "c.jpg"}) {
            QCL_MediaEntry entry = new QCL_MediaEntry();
            entry.setPictureTitle(name);
            entry.setMediaType(name.endsWith(".mp4") ? "video" : "photo");
            view.addLocalFile(entry, false);
        }
        final ArrayList<String> events = new ArrayList<>();
        view.setOnItemClickListener(new QBU_RecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Object data) {
                events.add("click " + position + " " + ((QCL_MediaEntry) data).getPictureTitle());
            }
        });
        view.setOnItemLongClickListener(new QBU_RecycleView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position, Object data) {
                events.add("long " + position);
                // The long-press listener itself turns on action mode. The expected log puts
                // "select 0 true" right after "long 0", so the long-pressed item comes out
                // selected.
                view.setActionMode(true);
            }
        });
        view.setOnItemSelectListener(new QBU_RecycleView.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position, boolean selected, Object data) {
                events.add("select " + position + " " + selected);
            }
        });
        view.setOnItemInfoClickListener(new QBU_RecycleView.OnItemInfoClickListener() {
            @Override
            public void OnItemInfoClick(int position, View infoView, Object data) {
                events.add("info " + position);
            }
        });
        view.notifyDataSetChanged();
        layout(view);
        // All three entries fit in 480 by 800 and no extra child appears, so child index equals
        // adapter position and child 1 is b.mp4.
        assertEquals(3, view.getChildCount());
        assertEquals("b.mp4", ((TextView) view.getChildAt(1).findViewById(R.id.qbu_base_item_title)).getText().toString());

        view.getChildAt(1).performClick();
        // Outside action mode, the info view on a row reports through OnItemInfoClick and not as
        // an item click.
        view.getChildAt(2).findViewById(R.id.qbu_base_item_info).performClick();
        view.getChildAt(0).performLongClick();
        // Laid out again after action mode starts, so the rows reflect it before the next taps.
        layout(view);
        view.getChildAt(2).performClick();
        // In action mode a tap toggles selection: item 2 becomes selected, and a second tap on
        // item 0 clears it, giving "select 0 false".
        view.getChildAt(0).performClick();

        assertEquals("[click 1 b.mp4, info 2, long 0, select 0 true, select 2 true, select 0 false]", events.toString());
        // In action mode, the info view is hidden with GONE.
        assertEquals(View.GONE, view.getChildAt(0).findViewById(R.id.qbu_base_item_info).getVisibility());
    }

    /**
     * Exact 480 by 800 measure specs and a matching layout are what make the list create and
     * attach its rows in a test with no window drawing.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
