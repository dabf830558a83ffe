/*
 * Holds a from and to time in epoch milliseconds, with -1 meaning unset. Each time can be
 * formatted as yyyy/MM/dd, or as a dashed placeholder when it is unset.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateRangePickDialogItem extends BaseDialogItem {
    public Long fromTime = -1L;
    public Long toTime = -1L;

    /**
     * The item is marked initialized even if one or both times passed in are -1.
     */
    public DateRangePickDialogItem(String title, Long from, Long to) {
        super(title);
        fromTime = from;
        toTime = to;

        initialized = true;
    }

    /**
     * The copy keeps the source's initialized flag instead of forcing it to true.
     */
    public DateRangePickDialogItem(DateRangePickDialogItem item) {
        super(item.title);
        fromTime = item.fromTime;
        toTime = item.toTime;

        initialized = item.isDataInitialized();
    }

    public DateRangePickDialogItem(String title) {
        super(title);
    }

    /**
     * The log string shows only the start date, never the end date.
     */
    @Override
    public String getLogString() {
        return getFromTimeString();
    }

    public String getFromTimeString() {
        // The unboxed value is compared with -1; the format uses the default locale and time zone.
        if (fromTime != -1) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            return format.format(new Date(fromTime)).toString();
        }
        return "----/--/--";
    }

    public String getToTimeString() {
        if (toTime != -1) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            return format.format(new Date(toTime)).toString();
        }
        return "----/--/--";
    }

    /**
     * Clears the flag and returns both times to the unset value, -1.
     */
    @Override
    public void resetData() {
        super.resetData();
        fromTime = -1L;
        toTime = -1L;
    }
}
