/*
 * Source-only int constants for a list update: empty, new, updated, or updated with a forced
 * layout refresh.
 */
package com.zendavel.qphoto.fragment.mediaplayer.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ListState {
    int EmptyList=0 ;
    int NewList=1;
    int UpdateList=2;
    int UpdateListForceLayoutRefresh=3;
}
