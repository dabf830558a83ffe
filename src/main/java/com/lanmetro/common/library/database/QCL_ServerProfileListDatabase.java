package com.lanmetro.common.library.database;

/**
 * The schema of the per-server profiles that the file-sync apps keep: a table of profile values
 * by server, and a view that joins each profile to its server's name and host.
 */
public class QCL_ServerProfileListDatabase {
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists serverprofilelist ("
            + "_id INTEGER primary key autoincrement, "
            + "server_unique_id text not null, "
            + "profile_key text not null, "
            + "profile_value text);";

    public static final String CREATE_VIEW_SQL = "CREATE VIEW if not exists serverprofilelistview AS "
            + "SELECT serverprofilelist._id, serverprofilelist.server_unique_id, serverlist.name, serverlist.hostip, "
            + "serverprofilelist.profile_key, serverprofilelist.profile_value "
            + "FROM serverprofilelist JOIN serverlist ON serverprofilelist.server_unique_id = serverlist.unique_id;";
}
