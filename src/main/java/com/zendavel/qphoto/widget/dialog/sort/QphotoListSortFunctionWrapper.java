/*
 * Converts sort settings between the string keys used for sort fields and directions and the
 * integer positions used by the sort dialog. It also stores those positions in the private
 * "qphoto_preferences" file under "sort_by" and "sort_order". Position 0 means "name" for the
 * field and "ASC" for the direction, and 0 is also the default when nothing has been saved.
 * showSortDialog reads the saved positions to preselect the dialog. When the user picks, it
 * commits the new positions first and then reports them to the caller as strings.
 */
package com.zendavel.qphoto.widget.dialog.sort;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendavel.qphoto.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.listener.QBU_SortingDialogOnClickListener;

public class QphotoListSortFunctionWrapper {
    /**
     * The dialog reports a position in this array, and getSortByStringByIndex turns that position
     * into a key, so the array's item order has to follow the 0–7 mapping below.
     */
    public static final int SORT_ARRAY_RES_ID = R.array.sort_items;


    /**
     * Any unlisted string, including "name", maps to 0; for example "size" gives 5. The argument
     * must not be null, because a Java switch on a null String throws NullPointerException.
     */
    public static int getSortIndexBySortByItemString(String sortByItem){

        int returnIndex = 0;
        switch (sortByItem){
            case "type":
                returnIndex = 1;
                break;
            case "dbtime":
                returnIndex = 2;
                break;
            case "modify":
                returnIndex = 3;
                break;
            case "time":
                returnIndex = 4;
                break;
            case "size":
                returnIndex = 5;
                break;
            case "color":
                returnIndex = 6;
                break;
            case "rating":
                returnIndex = 7;
                break;
        }
        return returnIndex;
    }

    /**
     * The match is case-sensitive: only "DESC" gives 1, while "desc", "ASC" or anything else gives
     * 0.
     */
    public static int getSortOrderIndexByOrderString(String sortOrder){
        int returnIndex = 0;
        switch (sortOrder){
            case "DESC":
                returnIndex = 1;
                break;
        }

        return returnIndex;
    }

    /**
     * This is the inverse of getSortIndexBySortByItemString. Index 0, negatives and anything above
     * 7 fall back to "name", so "name" round-trips through 0.
     */
    public static String getSortByStringByIndex(int index){


        String sortBy = "";
        switch (index){
            case 1 :
                sortBy = "type";
                break;
            case 2 :
                sortBy = "dbtime";
                break;
            case 3 :
                sortBy = "modify";
                break;
            case 4 :
                sortBy = "time";
                break;
            case 5 :
                sortBy = "size";
                break;
            case 6 :
                sortBy = "color";
                break;
            case 7 :
                sortBy = "rating";
                break;
            default:
                sortBy = "name";
                break;
        }
        return sortBy;
    }
    
    
    /**
     * Unlike the sort-field mapping there is no default here, so any index other than 0 or 1
     * returns an empty string.
     */
    public static String getSortOrderStringByOrderIndex(int orderIndex){
        String sortOrderString = "";
        switch (orderIndex){
            case 0 :
                sortOrderString = "ASC";
                break;
            case 1 : 
                sortOrderString = "DESC";
                break;
        }
        return sortOrderString;
    }

    public static int getPreferenceSortByIndex(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("qphoto_preferences",Context.MODE_PRIVATE);
        // Returns 0, meaning "name", when nothing has been saved yet.
        return sharedPreferences.getInt("sort_by",0);
    }


    public static String getPreferenceSortByString(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("qphoto_preferences",Context.MODE_PRIVATE);
        int sortByIndex = sharedPreferences.getInt("sort_by",0);
        // For example, a stored 4 comes back as "time".
        return getSortByStringByIndex(sortByIndex);
    }

    public static int getPreferenceSortOrder(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("qphoto_preferences",Context.MODE_PRIVATE);
        // Returns 0, meaning ascending, when nothing has been saved yet.
        return sharedPreferences.getInt("sort_order",0);
    }

    public static String getPreferenceSortOrderString(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("qphoto_preferences",Context.MODE_PRIVATE);
        int orderIndex = sharedPreferences.getInt("sort_order",0);
        // Follows the same rule as getSortOrderStringByOrderIndex, so a stored value other than 0
        // or 1 yields an empty string.
        return getSortOrderStringByOrderIndex(orderIndex);
    }

    /**
     * Callback interface invoked when the sort settings (sort by, sort order) change.
     */
    public interface OnSortItemListener{
        /**
         *
         * @param sortByItem sort by base item
         * @param sortOrderItem sort order item
         */
        void OnSortInvoke(String sortByItem, String sortOrderItem);
    }

    /**
     * Show sort dialog.
     * @param context activity context
     * @param onSortItemListener This listener is called when the user picks a sort option.
     */
    public static void showSortDialog(final Context context, final OnSortItemListener onSortItemListener){
        final SharedPreferences mSharedPreferences = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);

        // The saved positions preselect the current choice in the dialog.
        final int preSetSortIndex = mSharedPreferences.getInt("sort_by",0);
        int preSetOrderIndex = mSharedPreferences.getInt("sort_order",0);

        QBU_SortingDialogOnClickListener mSortListenr = new QBU_SortingDialogOnClickListener() {
            @Override
            public void onDirectionButtonClick(String sortItem, int sortIndex, int orderIndex) {
                // commit() writes synchronously, so the getPreference* methods already see the new
                // values inside the listener.
                mSharedPreferences.edit().putInt( "sort_by",sortIndex)
                        .putInt("sort_order",orderIndex)
                        .commit();

                // The preferences are saved even when no listener is given; the listener only
                // receives the string form.
                if (onSortItemListener != null){
                    String sortByItemString = QphotoListSortFunctionWrapper.getSortByStringByIndex(sortIndex);
                    String sortOrderItemString = QphotoListSortFunctionWrapper.getSortOrderStringByOrderIndex(orderIndex);
                    onSortItemListener.OnSortInvoke(sortByItemString, sortOrderItemString);
                }
            }
        };


        // The dialog takes its item labels from SORT_ARRAY_RES_ID and its starting selection from
        // the two saved positions.
        QBU_DialogManagerV2.showSortingDialog(context, SORT_ARRAY_RES_ID,
                preSetSortIndex,preSetOrderIndex, mSortListenr);

    }
}
