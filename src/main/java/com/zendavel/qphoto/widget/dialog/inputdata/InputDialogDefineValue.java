/*
 * Integer and string codes shared by the dialog items, plus source-retained annotations that limit
 * annotated parameters to those codes. The compare codes 3 and 5 are private and left out of
 * CompareType, so an annotated parameter accepts only 0, 1, 2 and 4.
 */
package com.zendavel.qphoto.widget.dialog.inputdata;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class InputDialogDefineValue {
    /**
     * 0 marks a rating as not chosen; RatingSelectDialogItem starts at this value and returns to
     * it on reset.
     */
    public static final float RATTING_UNDEFINED = 0f;

    public static final String UNIT_KILO_BYTE = "KB";
    public static final String UNIT_MEGA_BYTE = "MB";
    public static final String UNIT_GIGA_BYTE = "GB";

    public static final int MATCH_FLAG_NONE = 0;
    public static final int MATCH_FLAG_ANY = 1;
    public static final int MATCH_FLAG_SELECT = 2;

    public static final int COMPARE_FLAG_NONE = 0;
    public static final int COMPARE_FLAG_EQUAL = 1;
    public static final int COMPARE_FLAG_MORE_THAN = 2;
    /**
     * Its value equals COMPARE_FLAG_EQUAL plus COMPARE_FLAG_MORE_THAN (1 + 2).
     */
    private static final int COMPARE_FLAG_EQUAL_AND_MORE_THAN = 3;
    public static final int COMPARE_FLAG_LESS_THAN = 4;
    private static final int COMPARE_FLAG_EQUAL_AND_LESS_THAN = 5;

    public static final int TAG_OVERWRITE = 0;
    public static final int TAG_APPEND = 1;

    /**
     * With SOURCE retention, the annotation only guides lint and the compiler and does no check at
     * runtime.
     */
    @IntDef({MATCH_FLAG_NONE, MATCH_FLAG_ANY, MATCH_FLAG_SELECT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MatchType {

    }

    @IntDef({COMPARE_FLAG_NONE, COMPARE_FLAG_EQUAL, COMPARE_FLAG_MORE_THAN, COMPARE_FLAG_LESS_THAN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CompareType {

    }

    @StringDef({UNIT_KILO_BYTE, UNIT_MEGA_BYTE, UNIT_GIGA_BYTE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FileSizeUnit {

    }

    @IntDef({TAG_OVERWRITE, TAG_APPEND})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TagType {

    }
}
