/*
 * Maps QCL_Server objects to rows of the serverlist table and back. toContentValues and fromCursor
 * are the two halves of that mapping. text, number and flag read columns leniently, so a missing
 * column or an odd value falls back to a default instead of throwing. Each public call takes
 * mDatabaseLock, opens the database and closes it in finally, so no connection stays open between
 * calls. Errors are logged and turned into "", 0, null or the list read so far, except in
 * getColumnValueByUniqueId, which lets them through.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The saved servers, one row each in the serverlist table that QCL_SQLiteDatabaseManager creates.
 * Rows are found by unique_id; the list is ordered by time_used, most recently used first. Each
 * call opens the database under the shared lock and closes it again.
 */
public class QCL_ServerListDatabaseManager extends QCL_SQLiteDatabaseManager {
    private static final String TABLE = "serverlist";
    private static final String COLUMN_UNIQUE_ID = "unique_id";
    private static final String COLUMN_TIME_USED = "time_used";
    private static final String COLUMN_CLOUD_QID = "cloud_qid";
    private static final String COLUMN_CLOUD_ACCESS_PERMISSION = "cloud_access_permission";
    /** Columns that must be given on insert and that QCL_Server has no value for. */
    private static final String[] OTHER_NOT_NULL_COLUMNS = {"web_port", "is_guest_login", "system_cmd_process_failed",
            "qsync", "pair_status", "unpair_status", "need_to_update_pair_at_next_login", "is_openin_nas",
            "is_newserver", "is_support_sleep_mode", "is_monitorfolder_nas", "cloud_device_type",
            "is_qts_hero_server", "is_logged_out", "myqnapcloudlink_enable"};

    public QCL_ServerListDatabaseManager(Context context) {
        this(context, getDefaultDatabaseName(context), getDefaultDatabaseVersion(context));
    }

    public QCL_ServerListDatabaseManager(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    /** Adds the server as a new row and returns its unique ID, a new one when it had none. */
    public String insert(QCL_Server server) {
        // Only an empty unique ID gets a new random UUID. An ID the server already has is kept, so
        // inserting it twice gives two rows with the same unique_id unless the table forbids that.
        String uniqueId = server.getUniqueID().isEmpty() ? UUID.randomUUID().toString() : server.getUniqueID();
        // true stamps time_used, so a new server goes to the top of the list.
        ContentValues values = toContentValues(server, true);
        values.put(COLUMN_UNIQUE_ID, uniqueId);
        // Each of these is set to 0 on insert. toContentValues never writes them, so they keep 0
        // unless a caller sets them through update(uniqueId, values).
        for (String column : OTHER_NOT_NULL_COLUMNS) {
            values.put(column, 0);
        }
        synchronized (mDatabaseLock) {
            try {
                // insertOrThrow returns the new row id. A negative id, or an exception such as a
                // constraint failure, gives "" to the caller.
                return getWritableDatabase().insertOrThrow(TABLE, null, values) >= 0 ? uniqueId : "";
            } catch (Exception e) {
                DebugLog.log(e);
                return "";
            } finally {
                // finally runs after the return value is computed, so the database is closed on
                // every path, including the error path.
                close();
            }
        }
    }

    /** Writes the server into its row; keepOrder leaves time_used, and so the list order, alone. */
    public boolean update(String uniqueId, QCL_Server server, boolean keepOrder) {
        // With keepOrder true, toContentValues leaves out time_used. With false, time_used is
        // stamped with the server's modified time or the current time, which moves the server to
        // the top. Returns true when at least one row matched.
        return update(uniqueId, toContentValues(server, !keepOrder)) > 0;
    }

    /** Writes the given columns of one row and returns the number of rows changed. */
    public int update(String uniqueId, ContentValues values) {
        synchronized (mDatabaseLock) {
            try {
                // An id with no row gives 0 changes rather than an error.
                return getWritableDatabase().update(TABLE, values, COLUMN_UNIQUE_ID + " = ?", new String[]{uniqueId});
            } catch (Exception e) {
                DebugLog.log(e);
                return 0;
            } finally {
                close();
            }
        }
    }

    /** Deletes the rows where the column holds the value and returns how many went. */
    private int delete(String column, String value) {
        synchronized (mDatabaseLock) {
            try {
                // The column name is joined into the SQL as it stands; only the two constant names
                // from deleteByUniqueId and deleteByQid reach it.
                return getWritableDatabase().delete(TABLE, column + " = ?", new String[]{value});
            } catch (Exception e) {
                DebugLog.log(e);
                return 0;
            } finally {
                close();
            }
        }
    }

    public int deleteByUniqueId(String uniqueId) {
        return delete(COLUMN_UNIQUE_ID, uniqueId);
    }

    public int deleteByQid(String qid) {
        return delete(COLUMN_CLOUD_QID, qid);
    }

    /** The servers, most recently used first; a qid limits them to that cloud account's. */
    public ArrayList<QCL_Server> query(String qid) {
        ArrayList<QCL_Server> list = new ArrayList<>();
        synchronized (mDatabaseLock) {
            // A null qid means no filter, so every server is listed. On equal time_used, the row
            // added later comes first.
            try (Cursor cursor = getReadableDatabase().query(TABLE, null, (qid != null) ? COLUMN_CLOUD_QID + " = ?" : null,
                    (qid != null) ? new String[]{qid} : null, null, null, COLUMN_TIME_USED + " DESC, _id DESC")) {
                while (cursor.moveToNext()) {
                    list.add(fromCursor(cursor));
                }
            } catch (Exception e) {
                // A failure partway through returns the servers read before it.
                DebugLog.log(e);
            } finally {
                close();
            }
        }
        return list;
    }

    /** The saved server with this unique ID, or null. */
    public QCL_Server queryByUniqueId(String uniqueId) {
        synchronized (mDatabaseLock) {
            try (Cursor cursor = getReadableDatabase().query(TABLE, null, COLUMN_UNIQUE_ID + " = ?",
                    new String[]{uniqueId}, null, null, null)) {
                // Only the first matching row is turned into a server.
                return cursor.moveToFirst() ? fromCursor(cursor) : null;
            } catch (Exception e) {
                DebugLog.log(e);
                return null;
            } finally {
                close();
            }
        }
    }

    /** The unique ID of the server added last, or "" when there is none. */
    public String getLatestUniqueId() {
        synchronized (mDatabaseLock) {
            try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COLUMN_UNIQUE_ID}, null, null,
                    null, null, "_id DESC", "1")) {
                return cursor.moveToFirst() ? cursor.getString(0) : "";
            } catch (Exception e) {
                DebugLog.log(e);
                return "";
            } finally {
                close();
            }
        }
    }

    /** One column of one server's row as text: "" when the row or the value is missing. */
    public String getColumnValueByUniqueId(String uniqueId, String column) {
        synchronized (mDatabaseLock) {
            try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{column}, COLUMN_UNIQUE_ID + " = ?",
                    new String[]{uniqueId}, null, null, null)) {
                // Query errors are not caught here and reach the caller; a missing row or a NULL
                // value gives "".
                return cursor.moveToFirst() ? text(cursor, column) : "";
            } finally {
                close();
            }
        }
    }

    /** Whether a server that is not bound to a cloud account may still use the cloud. */
    public boolean hasCloudAccessPermission(String uniqueId) {
        // Only the stored text "1" counts. "0", a NULL value, "true" or a missing row all read as
        // no permission.
        return "1".equals(getColumnValueByUniqueId(uniqueId, COLUMN_CLOUD_ACCESS_PERMISSION));
    }

    public int setCloudAccessPermission(String uniqueId, boolean permitted) {
        ContentValues values = new ContentValues();
        // Stored as the text "1" or "0", the form that hasCloudAccessPermission compares against.
        values.put(COLUMN_CLOUD_ACCESS_PERMISSION, permitted ? "1" : "0");
        return update(uniqueId, values);
    }

    /**
     * Builds the column values for both insert and update. Booleans go in through ContentValues
     * and come back through flag, while several ints are written as strings that number parses
     * back.
     */
    private static ContentValues toContentValues(QCL_Server server, boolean withTimeUsed) {
        ContentValues values = new ContentValues();
        values.put("name", server.getName());
        values.put("hostip", server.getHost());
        values.put("internetip", server.getExternalIP());
        values.put("localip", server.getLocalIPstring());
        values.put("mycloudnas", server.getMycloudnas());
        values.put("ddns", server.getDdnsListString());
        values.put("login_id", server.getUsername());
        // A password the user did not ask to remember is kept for the session only, not saved.
        boolean rememberPassword = "1".equals(server.getDoRememberPassword());
        // An empty string, not null, is written, so an update also wipes a password stored
        // earlier.
        values.put("login_password", rememberPassword ? server.getPassword() : "");
        values.put("remember_password", rememberPassword);
        values.put("ssl_login", server.isSSL());
        values.put("port", server.getPort());
        values.put("system_port", server.getSystemPort());
        values.put("system_ssl_port", server.getSystemSSLPort());
        values.put("web_ssl_port", server.getWebSSLPort());
        if (withTimeUsed) {
            // A modified time of 0 or less is replaced by the current time, so a server with none
            // sorts first.
            values.put(COLUMN_TIME_USED, (server.getModifiedTime() > 0) ? server.getModifiedTime() : System.currentTimeMillis());
        }
        values.put("fw_version", server.getFWversion());
        values.put("mac0", server.getMAC0());
        values.put("internal_http_port", String.valueOf(server.getInternalHttpPort()));
        values.put("internal_https_port", String.valueOf(server.getInternalHttpsPort()));
        values.put("external_http_port", String.valueOf(server.getExternalHttpPort()));
        values.put("external_https_port", String.valueOf(server.getExternalHttpsPort()));
        values.put("last_connect_address", server.getLastConnectAddr());
        values.put("last_connect_port", server.getLastConnectPort());
        values.put("last_connect_type", String.valueOf(server.getLastConnectType()));
        values.put("remember_login_first_priority", server.isRememberLoginFirstPriority() ? "1" : "0");
        values.put("login_first_priority", String.valueOf(server.getLoginFirstPriority()));
        values.put("login_first_priority_address", server.getLoginFirstPriorityAddress());
        values.put("use_auto_port", server.isUseAutoPort());
        values.put("user_input_internal_port", server.getUserInputInternalPort());
        values.put("user_input_external_port", server.getUserInputExternalPort());
        values.put("user_input_port_mode", server.getHostUseInputPortMode());
        values.put("model_name", server.getModelName());
        values.put("display_model_name", server.getDisplayModelName());
        values.put("is_qgenie", server.isQGenie());
        values.put("unknown_domainip", server.isUnknownDomainIP());
        values.put("user_home", server.isUserHome());
        values.put("qsync_folder", server.isQsyncFolderEnable());
        values.put("ssl_certificate_stored", server.isSslCertificatePass());
        values.put("qtoken", server.getQtoken());
        values.put("tv_remote_devices", server.isTVRemoteServer());
        values.put("has_ssl_login_pass", server.isHasSSLLoginPass());
        values.put(COLUMN_CLOUD_QID, server.getQid());
        values.put("cloud_device_id", server.getDeviceId());
        values.put("cuid", server.getCuid());
        values.put("try_default_port", server.getTryDefaultPort());
        values.put("host_type", server.getHostType());
        values.put("oauth_access_token", server.getOauth_accessToken());
        values.put("oauth_refresh_token", server.getOauth_refreshToken());
        values.put("oauth_token_type", server.getOauth_tokenType());
        values.put("password_ui_shown", server.isPWUIShown());
        values.put("nas_device_name", server.getDeviceName());
        return values;
    }

    private static QCL_Server fromCursor(Cursor cursor) {
        QCL_Server server = new QCL_Server();
        // Every value goes through text, number or flag, so a column the table lacks yields "",
        // the given default or false instead of an exception.
        server.setUniqueID(text(cursor, COLUMN_UNIQUE_ID));
        server.setName(text(cursor, "name"));
        server.setHost(text(cursor, "hostip"));
        server.setExternalIP(text(cursor, "internetip"));
        server.setLocalIPstring(text(cursor, "localip"));
        server.setMycloudnas(text(cursor, "mycloudnas"));
        server.setDDNS(text(cursor, "ddns"));
        server.setUsername(text(cursor, "login_id"));
        server.setPassword(text(cursor, "login_password"));
        server.setRememberPassword(flag(cursor, "remember_password") ? "1" : "0");
        server.setSSL(flag(cursor, "ssl_login") ? "1" : "0");
        server.setPort(text(cursor, "port"));
        server.setSystemPort(text(cursor, "system_port"));
        server.setSystemSSLPort(text(cursor, "system_ssl_port"));
        server.setWebSSLPort(text(cursor, "web_ssl_port"));
        // A missing or non-numeric time_used reads as 0, which sorts the server last.
        server.setModifiedTime(number(cursor, COLUMN_TIME_USED, 0));
        server.setFWversoin(text(cursor, "fw_version"));
        server.setMAC0(text(cursor, "mac0"));
        // Ports that are missing or not numeric become -1.
        server.setInternalHttpPort((int) number(cursor, "internal_http_port", -1));
        server.setInternalHttpsPort((int) number(cursor, "internal_https_port", -1));
        server.setExternalHttpPort((int) number(cursor, "external_http_port", -1));
        server.setExternalHttpsPort((int) number(cursor, "external_https_port", -1));
        server.setLastConnectAddr(text(cursor, "last_connect_address"));
        server.setLastConnectPort(text(cursor, "last_connect_port"));
        server.setLastConnectType((int) number(cursor, "last_connect_type", -1));
        server.setUseAutoPort(flag(cursor, "use_auto_port"));
        server.setUserInputInternalPort(text(cursor, "user_input_internal_port"));
        server.setUserInputExternalPort(text(cursor, "user_input_external_port"));
        server.setHostUseInputPortMode((int) number(cursor, "user_input_port_mode", 0));
        server.setModelName(text(cursor, "model_name"));
        server.setDisplayModelName(text(cursor, "display_model_name"));
        server.setQGenie(flag(cursor, "is_qgenie"));
        server.setUnknownDomainIP(flag(cursor, "unknown_domainip"));
        server.setUserHome(flag(cursor, "user_home"));
        server.setQsyncFolderEnable(flag(cursor, "qsync_folder"));
        server.setSslCertificatePass(flag(cursor, "ssl_certificate_stored"));
        server.setQtoken(text(cursor, "qtoken"));
        server.setTVRemoteServer(flag(cursor, "tv_remote_devices"));
        server.setHasSSLLoginPass(flag(cursor, "has_ssl_login_pass"));
        server.setQid(text(cursor, COLUMN_CLOUD_QID));
        server.setDeviceId(text(cursor, "cloud_device_id"));
        server.setCuid(text(cursor, "cuid"));
        server.setTryDefaultPort(flag(cursor, "try_default_port"));
        server.setHostType(number(cursor, "host_type", 0));
        server.setOauth_accessToken(text(cursor, "oauth_access_token"));
        server.setOauth_refreshToken(text(cursor, "oauth_refresh_token"));
        server.setOauth_tokenType(text(cursor, "oauth_token_type"));
        server.setPWUIShown(flag(cursor, "password_ui_shown"));
        server.setDeviceName(text(cursor, "nas_device_name"));
        return server;
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for an unknown column; both that and an SQL NULL read as "".
        return (index < 0 || cursor.isNull(index)) ? "" : cursor.getString(index);
    }

    private static long number(Cursor cursor, String column, long defaultValue) {
        try {
            // Empty or non-numeric text, e.g. "" or "abc", throws NumberFormatException and yields
            // the default, and so does a decimal such as "12.0"; "8080" gives 8080.
            return Long.parseLong(text(cursor, column));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static boolean flag(Cursor cursor, String column) {
        String value = text(cursor, column);
        // Accepts the two forms a true value may take here: the integer 1 that a Boolean true
        // becomes in SQLite, read back as "1", and the text "true" in any case. Anything else,
        // including "" and "0", is false.
        return value.equals("1") || value.equalsIgnoreCase("true");
    }
}
