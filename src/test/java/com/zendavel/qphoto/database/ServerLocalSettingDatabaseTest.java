/*
 * Checks that ServerLocalSettingDatabase keys settings by server name. A path, a password and a
 * notification flag set for "nas-1" all read back, and deleteServer("nas-1") clears them while
 * leaving "nas-2" unchanged.
 */
package com.zendavel.qphoto.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerLocalSettingDatabaseTest {
    @Test
    public void settingsOfOneServerShareOneRowUntilItIsDeleted() {
        ServerLocalSettingDatabase db = new ServerLocalSettingDatabase(RuntimeEnvironment.getApplication());
        db.setInstantUploadPath("nas-1", "/Multimedia/Camera");
        db.setPassword("nas-1", "secret");
        db.setFW4_3PS_5_4InstantUploadUpgradeNotificationShowed("nas-1");
        db.setInstantUploadPath("nas-2", "/home/Camera");

        assertEquals("/Multimedia/Camera", db.getInstantUploadPath("nas-1"));
        assertEquals("secret", db.getPassword("nas-1"));
        assertTrue(db.isFW4_3PS_5_4InstantUploadUpgradeNotificationShowed("nas-1"));

        db.deleteServer("nas-1");
        assertNull(db.getInstantUploadPath("nas-1"));
        // After deletion the two getters report absence differently: the path as null, the
        // password as an empty string.
        assertEquals("", db.getPassword("nas-1"));
        assertEquals("/home/Camera", db.getInstantUploadPath("nas-2"));
    }
}
