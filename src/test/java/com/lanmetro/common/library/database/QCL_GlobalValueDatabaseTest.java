/*
 * Writes a version-3 database by hand, holding a single row in an older serverlist layout. It then
 * opens the file through QBW_ServerController at version 4 so the newer schema is applied. Finally
 * it checks that the row survives, that its fields read back as strings, and that it can be saved
 * again.
 */
package com.lanmetro.common.library.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QCL_GlobalValueDatabaseTest {

    @Test
    public void upgradeKeepsTheServersOfAnOlderTable() {
        Context context = RuntimeEnvironment.getApplication();
        // The file name old_db matches the one passed to the controller below, so the controller
        // opens this same file.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old_db"), null);
        old.execSQL("CREATE TABLE serverlist (_id INTEGER primary key autoincrement, unique_id text not null UNIQUE, "
                + "name text not null, hostip text not null, login_id text, remember_password BOOLEAN not null, "
                + "port INTEGER not null, time_used DATETIME not null)");
        old.execSQL("INSERT INTO serverlist (unique_id, name, hostip, login_id, remember_password, port, time_used) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{"old-1", "Old NAS", "10.0.0.9", "admin", 1, 8080, 1});
        // Version 3 is lower than the 4 the controller asks for, so opening the file treats it as
        // an older database.
        old.setVersion(3);
        old.close();

        QBW_ServerController controller = new QBW_ServerController(context, "old_db", 4);
        QCL_Server server = controller.getServer("old-1");
        assertEquals("Old NAS", server.getName());
        assertEquals("10.0.0.9", server.getHost());
        // The boolean stored as integer 1 and the port 8080 both come back as the strings "1" and
        // "8080".
        assertEquals("1", server.getDoRememberPassword());
        assertEquals("8080", server.getPort());
        // Exactly one server is listed, so the upgrade keeps the old row without copying it twice.
        assertEquals(1, controller.getServerList().size());
        // Saving writes every column of today's table, which only an upgraded table has.
        assertTrue(controller.updateServer("old-1", server));
    }
}
