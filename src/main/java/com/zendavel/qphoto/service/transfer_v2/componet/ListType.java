/*
 * Holds the int values that select uncompleted, complete or all tasks when a task list is
 * requested.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ListType {
    int UNCOMPLETED = 0;
    int COMPLETE = 1;
    int ALL = 2;
}
