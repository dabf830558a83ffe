/*
 * Holds the int reasons for which a transfer is cancelled; note that the declaration order does
 * not follow the numbers, since USER_CANCEL is 1 and NETWORK_CHANGE is 2.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CancelReason {

    int NONE =-1;
    int NOT_SPECIFIC = 0;
    int NETWORK_CHANGE = 2;
    int USER_CANCEL = 1;
    int NETWORK_POLICY_CHANGE = 3;
    int TASK_DELETED = 4;
    int TASK_DELETED_ON_UPLOAD_RULE =5;
    int SERVICE_DESTROYED =6;
}
