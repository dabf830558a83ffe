/*
 * Builds SQL selection fragments as plain strings: an IN or NOT IN list from int or long values,
 * and an inclusive range test on one column. Values are appended as numbers, with no quoting or
 * parameter binding.
 */
package com.zendavel.qphoto.database;

public class DBStringHelper {
    /**
     * The entries are joined with commas inside parentheses. For example, {3,5} with isIn true
     * gives "IN (3,5)" and with false gives "NOT IN(3,5)". An empty array gives "IN ()".
     */
    public static String getInSelectString(int[] targetValues, boolean isIn) {
        StringBuilder tempBuilder = new StringBuilder();
        tempBuilder.append((isIn)? "IN " : "NOT IN");
        tempBuilder.append("(");
        for (int i=0; i<targetValues.length; i++) {
            if(i != 0)
                tempBuilder.append(",");
            tempBuilder.append(targetValues[i]);
        }
        tempBuilder.append(")");

        return tempBuilder.toString();
    }

    public static String getInSelectString(int targetValue, boolean isIn) {
        return getInSelectString(new int[] {targetValue}, isIn);
    }

    public static String getInSelectString(long[] targetValues, boolean isIn) {
        StringBuilder tempBuilder = new StringBuilder();
        tempBuilder.append((isIn)? "IN " : "NOT IN");
        tempBuilder.append("(");
        for (int i=0; i<targetValues.length; i++) {
            if(i != 0)
                tempBuilder.append(",");
            tempBuilder.append(targetValues[i]);
        }
        tempBuilder.append(")");

        return tempBuilder.toString();
    }

    /**
     * Both ends are inclusive, so ("size", 1, 5) gives "size >= 1 AND size <= 5". columnKey goes
     * into the string as given.
     */
    public static String getColumnValueInRange(String columnKey, int startValue, int endValue) {
        return String.format("%s >= %d AND %s <= %d", columnKey, startValue, columnKey, endValue);
    }
}
