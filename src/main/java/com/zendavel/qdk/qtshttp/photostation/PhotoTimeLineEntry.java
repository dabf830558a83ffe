package com.zendavel.qdk.qtshttp.photostation;

import org.w3c.dom.Element;

import java.util.ArrayList;

/**
 * One month of the timeline with its days and their item counts.
 */
public class PhotoTimeLineEntry {
    private String displayYear = "";
    private String displayYearMonth = "";
    private ArrayList<Date> mTimelineDateList = new ArrayList<>();

    public String getDisplayYear() {
        return displayYear;
    }

    public String getDisplayYearMonth() {
        return displayYearMonth;
    }

    public ArrayList<Date> getTimelineDateList() {
        return mTimelineDateList;
    }

    /**
     * The month whose values and day elements are the children of item in an XML answer.
     */
    static PhotoTimeLineEntry parse(Element item) {
        PhotoTimeLineEntry month = new PhotoTimeLineEntry();
        month.displayYear = PhotoStationXml.value(item, "displayYear");
        month.displayYearMonth = PhotoStationXml.value(item, "displayYearMonth");
        for (Element day : PhotoStationXml.items(item)) {
            Date date = new Date();
            date.displayDate = PhotoStationXml.value(day, "displayDate");
            String count = PhotoStationXml.value(day, "dateItemCount");
            if (count != null && !count.isEmpty()) {
                date.displayDateItemCount = count;
            }
            month.mTimelineDateList.add(date);
        }
        return month;
    }

    /**
     * One day of the month: its display text and how many items it holds.
     */
    public static class Date {
        private String displayDate = "";
        private String displayDateItemCount = "0";

        public String getDisplayDate() {
            return displayDate;
        }

        public int getDateItemCount() {
            return Integer.parseInt(displayDateItemCount);
        }
    }
}
