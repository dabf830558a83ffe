/*
 * Checks MediaStoreUtil on an empty Robolectric media store: the latest image record id is -1, and
 * a lookup of any id, here 42, gives an empty path rather than null.
 */
package com.zendavel.qphoto.common.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreUtilTest {
    @Test
    public void noMediaGivesNoRecordAndNoPath() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(-1, MediaStoreUtil.getLatestMediaRecordId(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertEquals("", MediaStoreUtil.getFilePathById(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 42));
    }
}
