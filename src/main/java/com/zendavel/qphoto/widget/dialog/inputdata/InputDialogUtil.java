/*
 * Turns match and compare codes into localized label strings read from the app's string resources.
 * Both methods return an empty string when the context is null and when the code has no case, such
 * as the NONE flags or an unknown value. The annotated parameters limit callers to the codes
 * defined in InputDialogDefineValue.
 */
package com.zendavel.qphoto.widget.dialog.inputdata;

import android.content.Context;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.CompareType;
import com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.MatchType;

import static com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.COMPARE_FLAG_EQUAL;
import static com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.COMPARE_FLAG_LESS_THAN;
import static com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.COMPARE_FLAG_MORE_THAN;
import static com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.MATCH_FLAG_ANY;
import static com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.MATCH_FLAG_SELECT;

public class InputDialogUtil {
    /**
     * MATCH_FLAG_SELECT maps to the "match all" resource; MATCH_FLAG_NONE falls through the switch
     * and yields "".
     */
    public static String getMatchTypeString(Context context, @MatchType int matchType) {
        String matchTypeString = "";

        if (context == null) {
            return matchTypeString;
        }

        // There is no default branch, so an unmatched code leaves the initial empty string.
        switch (matchType) {
            case MATCH_FLAG_ANY:
                matchTypeString = context.getString(R.string.str_match_condition_match_any);
                break;
            case MATCH_FLAG_SELECT:
                matchTypeString = context.getString(R.string.str_match_condition_match_all);
                break;
        }
        return matchTypeString;
    }

    /**
     * COMPARE_FLAG_NONE and any code without a case return ""; there is no case for the private
     * combined codes 3 and 5.
     */
    public static String getCompareTypeString(Context context, @CompareType int compareType) {
        String compareTypeString = "";
        if (context == null) {
            return compareTypeString;
        }

        // Each of the three cases selects its own resource string; the order of the cases does not
        // matter.
        switch (compareType) {
            case COMPARE_FLAG_EQUAL:
                compareTypeString = context.getString(R.string.str_compare_condition_equal);
                break;
            case COMPARE_FLAG_LESS_THAN:
                compareTypeString = context.getString(R.string.str_compare_condition_less_than);
                break;
            case COMPARE_FLAG_MORE_THAN:
                compareTypeString = context.getString(R.string.str_compare_condition_more_than);
                break;
        }
        return compareTypeString;
    }
}
