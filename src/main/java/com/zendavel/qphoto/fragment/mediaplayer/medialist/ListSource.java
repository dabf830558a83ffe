/*
 * Source-only int codes for a playlist's origin; FROM_OTHER_APP is 1 << 10, that is 1024, apart
 * from NONE (-1) and the small sequential values.
 */
package com.zendavel.qphoto.fragment.mediaplayer.medialist;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ListSource {

    int NONE = -1;
    int NAS_PAGE = 0;
    int DEVICES_LOCAL_FILE = 1;
    int MULTI_ZONE = 2;
    int FROM_OTHER_APP = 1 << 10;
}
