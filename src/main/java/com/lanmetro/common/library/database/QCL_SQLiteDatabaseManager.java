/*
 * Opens and prepares one SQLite file per app package, built on the platform's SQLiteOpenHelper.
 * The constructor records a package name from QCL_HelperUtil, and onCreate and onOpen use it to
 * decide which tables to create: serverlist is created for every package, and the other tables
 * only for matching packages. The overridden getReadableDatabase and getWritableDatabase and the
 * overridden close all take the static mDatabaseLock, so the helper callbacks run inside the
 * getters also run under that lock. onUpgrade hands schema migration to QCL_GlobalValueDatabase.
 * The two static methods map the package name to a file name and a version that a caller can pass
 * to the constructor.
 */
package com.lanmetro.common.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses inherit mContext and the shared mDatabaseLock. Which tables an instance creates
 * depends only on the package names read from its context, not on the database name or version it
 * is given.
 */
public class QCL_SQLiteDatabaseManager extends SQLiteOpenHelper {
    /**
     * Starts as an empty string and is replaced in the constructor. The equalsIgnoreCase tests in
     * onCreate and onOpen read it, so a name that matches none of them gets only serverlist, plus
     * MonitorServer when the context's own package passes that separate check.
     */
    private String mAppPackageName = "";
    private static final String TAG = "QCL_SQLiteDatabaseManager - ";
    /**
     * Used for the package-name checks in onCreate and onOpen, and passed to
     * QCL_GlobalValueDatabase during upgrades.
     */
    protected Context mContext;
    /**
     * Static, so every instance of this class and its subclasses in the process synchronizes on
     * this one object, even when they open different files. Java monitors are reentrant, so
     * onCreate and onOpen can take it again while an overridden getter already holds it on the
     * same thread.
     */
    protected static volatile Object mDatabaseLock = new Object();
    /**
     * These are file names handed to SQLiteOpenHelper. Changing a value makes the platform open a
     * different, empty file, and any data in the file under the old name is left behind.
     */
    public static final String DATABASENAME_QMANAGER = "qmanager_universal_db";
    public static final String DATABASENAME_QMANAGER_FUJITSU = "fujitsunasmanager_universal_db";
    public static final String DATABASENAME_QMANAGER_GENERIC = "nassystemmanager_universal_db";
    public static final String DATABASENAME_QSYNC = "qsync_db";
    public static final String DATABASENAME_QMANAGERHD = "qmanagerhd_db";
    public static final String DATABASENAME_QFILEHD = "qfilehd_db";
    public static final String DATABASENAME_QPHOTOHD = "qhotohd_db";
    public static final String DATABASENAME_QPHOTO = "qhoto_db";
    /**
     * Same string as DATABASENAME_QPHOTO, so com.zendavel.qphoto and com.zendavel.mobile.qumagie both get
     * a file with this name.
     */
    public static final String DATABASENAME_QUMAGIE = "qhoto_db";
    public static final String DATABASENAME_QVIDEO = "qvideo_db";
    public static final String DATABASENAME_QFILE = "qfile_universal_db";
    public static final String DATABASENAME_QFILE_FUJITSU = "fujitsunasexplorer_universal_db";
    public static final String DATABASENAME_QFILE_GENERIC = "nasfileexplorer_universal_db";
    public static final String DATABASENAME_QMAIL = "qmail_db";
    public static final String DATABASENAME_QMEDIA = "qmedia_db";
    public static final String DATABASENAME_QMEDIA_TV = "qmedia_tv_db";
    public static final String DATABASENAME_QMUSIC = "qmusic_db";
    public static final String DATABASENAME_QMUSICHD = "qmusichd_db";
    /**
     * This is the only name that getDefaultDatabaseVersion maps to a version other than 4.
     */
    public static final String DATABASENAME_QGET = "QG_db";
    public static final String DATABASENAME_QNAP = "qnap_db";
    public static final String DATABASENAME_QVR = "qvr_db";
    public static final String DATABASENAME_QULALA = "qulala_db";
    public static final String DATABASENAME_KOICAST = "koicast_db";
    public static final String DATABASENAME_QREMOTE = "qremote_db";
    /**
     * This name is never returned by getDefaultDatabaseName, and neither are DATABASENAME_QNAP,
     * DATABASENAME_QMUSICHD or DATABASENAME_QFILEHD. A caller that uses one of them passes it to
     * the constructor itself.
     */
    public static final String DATABASENAME_SYNCED_VIEW = "synced_view_db";
    public static final String DATABASENAME_QVPN = "qvpn_db";

    /**
     * Only DATABASEVERSION_QGET is read in this class. getDefaultDatabaseVersion returns a literal
     * 4 for every other name, which equals the other two values here. Raising the version given to
     * the constructor is what makes SQLiteOpenHelper call onUpgrade on an existing file.
     */
    public static final int DATABASEVERSION_QNAP = 4;
    public static final int DATABASEVERSION_QMAIL = 4;
    public static final int DATABASEVERSION_QGET = 13;

    /**
     * The constructor only stores its arguments. SQLiteOpenHelper does not open or create the file
     * until getReadableDatabase or getWritableDatabase is first called, so onCreate, onUpgrade and
     * onOpen all run later, inside those calls.
     */
    public QCL_SQLiteDatabaseManager(Context context, String name,
                                 SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
        // This must run after mContext is set, because the helper reads the package from the
        // context. The value then stays fixed for the life of the instance.
        mAppPackageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
    }
    /**
     * SQLiteOpenHelper calls this only when the file has no schema version yet, inside a
     * transaction it opens around the call. Every statement uses if not exists, so it does no harm
     * that onOpen runs the same statements again right afterwards.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // This lock is reentrant here: when onCreate is reached through the overridden getters
        // below, this thread already holds mDatabaseLock.
        synchronized (mDatabaseLock) {
            // unique_id is NOT NULL and UNIQUE, so a second insert with the same value fails with
            // a constraint error unless the insert uses a conflict rule such as replace. Many
            // BOOLEAN and INTEGER columns are NOT NULL with no default, so each insert must supply
            // them; only cloud_access_permission, func_bit and host_type have defaults. Because of
            // if not exists, adding a column to this text does not change a table that already
            // exists. Existing files need such a column through the upgrade path.
            db.execSQL("CREATE TABLE if not exists serverlist ("
                    + "_id INTEGER primary key autoincrement, "
                    + "unique_id text not null UNIQUE, "
                    + "pair_id text, "
                    + "name text not null, "
                    + "hostip text not null, "
                    + "internetip text, "
                    + "localip text, "
                    + "mycloudnas text, "
                    + "ddns text, "
                    + "login_id text, "
                    + "login_password text, "
                    + "remember_password BOOLEAN not null,"
                    + "ssl_login BOOLEAN not null,"
                    + "port INTEGER not null,"
                    + "system_port INTEGER not null,"
                    + "system_ssl_port INTEGER not null,"
                    + "web_port INTEGER not null,"
                    + "web_ssl_port INTEGER not null,"
                    + "time_used DATETIME not null,"
                    + "webdav_port text, "
                    + "login_refresh text, "
                    + "song_cache_number text, "
                    + "photo_auto_upload_path text, "
                    + "nas_uid text, "
                    + "fw_version text, "
                    + "fw_number text, "
                    + "fw_build text, "
                    + "mac0 text, "
                    + "mac_list text, "
                    + "internal_http_port text, "
                    + "internal_https_port text, "
                    + "external_http_port text, "
                    + "external_https_port text, "
                    + "last_connect_address text, "
                    + "last_connect_port text, "
                    + "already_try_address_list text, "
                    + "connect_list text, "
                    + "last_connect_type text, "
                    + "remember_login_first_priority text, "
                    + "use_auto_port BOOLEAN not null,"
                    + "user_input_internal_port text, "
                    + "user_input_external_port text, "
                    + "user_input_port_mode INTEGER not null,"
                    + "model_name text, "
                    + "internal_model_name text, "
                    + "display_model_name text, "
                    + "is_qgenie BOOLEAN not null,"
                    + "is_guest_login BOOLEAN not null,"
                    + "login_first_priority text, "
                    + "unknown_domainip BOOLEAN not null, "
                    + "system_cmd_process_failed BOOLEAN not null, "
                    + "user_home BOOLEAN not null, "
                    + "qsync BOOLEAN not null, "
                    + "qsync_folder BOOLEAN not null, "
                    + "qsync_ver text, "
                    + "ssl_certificate_stored BOOLEAN not null, "
                    + "pair_status INTEGER not null, "
                    + "unpair_status INTEGER not null, "
                    + "need_to_update_pair_at_next_login BOOLEAN not null, "
                    + "qtoken text, "
                    + "group_uid text,"
                    + "tv_remote_devices BOOLEAN, "
                    + "is_openin_nas BOOLEAN not null, "
                    + "openin_upload_path text, "
                    + "has_ssl_login_pass BOOLEAN not null, "
                    + "NasUserUid text, "
                    + "is_newserver BOOLEAN not null, "
                    + "is_support_sleep_mode BOOLEAN not null, "
                    + "is_check_file_system_not_show_again BOOLEAN, "
                    + "is_monitorfolder_nas BOOLEAN not null, "
                    + "monitorfolder_upload_path text, "
                    + "monitorfolder_upload_displaypath text, "
                    + "photo_auto_upload_displaypath text, "
                    + "openin_upload_displaypath text, "
                    + "cloud_qid text, "
                    + "cloud_device_id text, "
                    + "cloud_device_type INTEGER not null, "
                    + "cloud_access_token text, "
                    + "cloud_refresh_token text, "
                    + "cloud_access_permission text DEFAULT '1', "
                    + "func_bit INTEGER DEFAULT 0, "
                    + "cuid text, "
                    + "recycle BOOLEAN, "
                    + "metadata BLOB, "
                    + "try_default_port BOOLEAN not null, "
                    + "is_qts_hero_server BOOLEAN not null, "
                    + "host_type INTEGER DEFAULT 0, "
                    + "oauth_access_token text, "
                    + "oauth_refresh_token text, "
                    + "oauth_token_type text, "
                    + "is_logged_out BOOLEAN not null, "
                    + "login_first_priority_address text, "
                    + "password_ui_shown BOOLEAN not null, "
                    + "organization_id text, "
                    + "organization_name text, "
                    + "nas_device_name text, "
                    + "myqnapcloudlink_enable BOOLEAN not null "

                    + ");");
            // The first test uses the helper's package name, while the other two use the context's
            // own getPackageName. This test is separate from the chain below, so a package can get
            // these tables and the upload tables as well.
            if ((mAppPackageName.equalsIgnoreCase("com.zendavel.qsync")) ||
                    (mContext.getPackageName().equalsIgnoreCase("com.zendavel.qfile.pro")) ||
                    (mContext.getPackageName().equalsIgnoreCase("com.zendavel.qfile"))) {
                // MonitorServer repeats serverlist's leading columns, but unique_id is not UNIQUE
                // here, so several rows can share one unique_id. It also lacks fw_number, fw_build
                // and is_check_file_system_not_show_again, and it ends at
                // openin_upload_displaypath without the cloud columns or any that follow them in
                // serverlist.
                db.execSQL("CREATE TABLE if not exists MonitorServer ("
                        + "_id INTEGER primary key autoincrement, "
                        + "unique_id text not null, "
                        + "pair_id text, "
                        + "name text not null, "
                        + "hostip text not null, "
                        + "internetip text, "
                        + "localip text, "
                        + "mycloudnas text, "
                        + "ddns text, "
                        + "login_id text, "
                        + "login_password text, "
                        + "remember_password BOOLEAN not null,"
                        + "ssl_login BOOLEAN not null,"
                        + "port INTEGER not null,"
                        + "system_port INTEGER not null,"
                        + "system_ssl_port INTEGER not null,"
                        + "web_port INTEGER not null,"
                        + "web_ssl_port INTEGER not null,"
                        + "time_used DATETIME not null,"
                        + "webdav_port text, "
                        + "login_refresh text, "
                        + "song_cache_number text, "
                        + "photo_auto_upload_path text, "
                        + "nas_uid text, "
                        + "fw_version text, "
                        + "mac0 text, "
                        + "mac_list text, "
                        + "internal_http_port text, "
                        + "internal_https_port text, "
                        + "external_http_port text, "
                        + "external_https_port text, "
                        + "last_connect_address text, "
                        + "last_connect_port text, "
                        + "already_try_address_list text, "
                        + "connect_list text, "
                        + "last_connect_type text, "
                        + "remember_login_first_priority text, "
                        + "use_auto_port BOOLEAN not null,"
                        + "user_input_internal_port text, "
                        + "user_input_external_port text, "
                        + "user_input_port_mode INTEGER not null,"
                        + "model_name text, "
                        + "internal_model_name text, "
                        + "display_model_name text, "
                        + "is_qgenie BOOLEAN not null,"
                        + "is_guest_login BOOLEAN not null,"
                        + "login_first_priority text, "
                        + "unknown_domainip BOOLEAN not null, "
                        + "system_cmd_process_failed BOOLEAN not null, "
                        + "user_home BOOLEAN not null, "
                        + "qsync BOOLEAN not null, "
                        + "qsync_folder BOOLEAN not null, "
                        + "qsync_ver text, "
                        + "ssl_certificate_stored BOOLEAN not null, "
                        + "pair_status INTEGER not null, "
                        + "unpair_status INTEGER not null, "
                        + "need_to_update_pair_at_next_login BOOLEAN not null, "
                        + "qtoken text, "
                        + "group_uid text,"
                        + "tv_remote_devices BOOLEAN, "
                        + "is_openin_nas BOOLEAN not null, "
                        + "openin_upload_path text, "
                        + "has_ssl_login_pass BOOLEAN not null, "
                        + "NasUserUid text, "
                        + "is_newserver BOOLEAN not null, "
                        + "is_support_sleep_mode BOOLEAN not null, "
                        + "is_monitorfolder_nas BOOLEAN not null, "
                        + "monitorfolder_upload_path text, "
                        + "monitorfolder_upload_displaypath text, "
                        + "photo_auto_upload_displaypath text, "
                        + "openin_upload_displaypath text "
                        + ");");
                // Both statements come from QCL_ServerProfileListDatabase, and the table statement
                // runs before the view statement. onOpen runs both again on every open for
                // matching packages, so they must succeed when the table and view already exist,
                // or opening fails.
                db.execSQL(QCL_ServerProfileListDatabase.CREATE_TABLE_SQL);
                db.execSQL(QCL_ServerProfileListDatabase.CREATE_VIEW_SQL);
            }

            // Only the first matching branch of this chain runs, so each package gets at most one
            // of these table groups.
            if ((mAppPackageName.equalsIgnoreCase("com.zendavel.qfile")) ||
                    (mAppPackageName.equalsIgnoreCase("com.zendavel.qfilev3"))) {
                // Only display_name and time_used are required in each row; bucket_id and album_id
                // may be left null.
                db.execSQL("CREATE TABLE if not exists autouploadalbumtable ("
                        + "_id INTEGER primary key autoincrement, " + "time_used DATETIME not null, "
                        + "display_name text not null, " + "bucket_id text, " + "album_id text);");
                // QsyncServer is created here only. onOpen has no matching statement, so an
                // existing file that lacks this table does not get it when it is reopened.
                db.execSQL("CREATE TABLE if not exists QsyncServer ("
                        + "_id INTEGER primary key autoincrement, "
                        + "QsyncServerID text not null, "
                        + "time_used DATETIME not null);");
                // Every column besides _id is NOT NULL, so an insert needs server_uniqueid,
                // file_name and both time values. The times are stored as text, so sorting or
                // comparing them in SQL compares strings.
                db.execSQL("CREATE TABLE if not exists cachefilelist ("
                        + "_id INTEGER primary key autoincrement, "
                        + "server_uniqueid text not null, " + "file_name text not null, "
                        + "nas_file_time text not null, " + "cache_file_time text not null);");
            } else if (mAppPackageName.equalsIgnoreCase("com.zendavel.qmusic")) {
                // server_id, FileName, FileType, Extension and time_used are required. The tag
                // columns are optional text, so values such as Tracknumber or Year sort as strings
                // in SQL, where '10' comes before '9'.
                db.execSQL("CREATE TABLE if not exists fileinfolist ("
                        + "_id INTEGER primary key autoincrement, "
                        + "server_id text not null, "
                        + "FileName text not null, "
                        + "FileType text not null, "
                        + "Extension text not null, "
                        + "LinkID text, "
                        + "SongID text, "
                        + "ImagePath text, "
                        + "audio_playtime text, "
                        + "Title text, "
                        + "Artist text, "
                        + "Album text, "
                        + "Tracknumber text, "
                        + "Genre text,"
                        + "Year text,"
                        + "favorite text,"
                        + "time_used DATETIME not null);");
            } else if ((mAppPackageName.equalsIgnoreCase("com.zendavel.qphoto")) ||
                    (mAppPackageName.equalsIgnoreCase("com.zendavel.qphotohd"))) {
                // Both Name and Path are required in each row.
                db.execSQL("CREATE TABLE if not exists bgmList ("
                        + "_id INTEGER primary key autoincrement, "
                        + "Name text not null, "
                        + "Path text not null );");
            }
        }

    }
    /**
     * SQLiteOpenHelper calls onOpen on every open, after onCreate or onUpgrade if either ran. The
     * statements here therefore add any listed table that an existing file lacks; tables that
     * already exist are left untouched.
     */
    @Override
    public void onOpen(SQLiteDatabase db){
        synchronized (mDatabaseLock) {
            super.onOpen(db);
            // This is the same text as in onCreate. A new file gets the onCreate copy, and this
            // copy only takes effect when the table is missing at open. Keep the two identical so
            // that every file ends up with the same columns.
            db.execSQL("CREATE TABLE if not exists serverlist ("
                    + "_id INTEGER primary key autoincrement, "
                    + "unique_id text not null UNIQUE, "
                    + "pair_id text, "
                    + "name text not null, "
                    + "hostip text not null, "
                    + "internetip text, "
                    + "localip text, "
                    + "mycloudnas text, "
                    + "ddns text, "
                    + "login_id text, "
                    + "login_password text, "
                    + "remember_password BOOLEAN not null,"
                    + "ssl_login BOOLEAN not null,"
                    + "port INTEGER not null,"
                    + "system_port INTEGER not null,"
                    + "system_ssl_port INTEGER not null,"
                    + "web_port INTEGER not null,"
                    + "web_ssl_port INTEGER not null,"
                    + "time_used DATETIME not null,"
                    + "webdav_port text, "
                    + "login_refresh text, "
                    + "song_cache_number text, "
                    + "photo_auto_upload_path text, "
                    + "nas_uid text, "
                    + "fw_version text, "
                    + "fw_number text, "
                    + "fw_build text, "
                    + "mac0 text, "
                    + "mac_list text, "
                    + "internal_http_port text, "
                    + "internal_https_port text, "
                    + "external_http_port text, "
                    + "external_https_port text, "
                    + "last_connect_address text, "
                    + "last_connect_port text, "
                    + "already_try_address_list text, "
                    + "connect_list text, "
                    + "last_connect_type text, "
                    + "remember_login_first_priority text, "
                    + "use_auto_port BOOLEAN not null,"
                    + "user_input_internal_port text, "
                    + "user_input_external_port text, "
                    + "user_input_port_mode INTEGER not null,"
                    + "model_name text, "
                    + "internal_model_name text, "
                    + "display_model_name text, "
                    + "is_qgenie BOOLEAN not null,"
                    + "is_guest_login BOOLEAN not null,"
                    + "login_first_priority text, "
                    + "unknown_domainip BOOLEAN not null, "
                    + "system_cmd_process_failed BOOLEAN not null, "
                    + "user_home BOOLEAN not null, "
                    + "qsync BOOLEAN not null, "
                    + "qsync_folder BOOLEAN not null, "
                    + "qsync_ver text, "
                    + "ssl_certificate_stored BOOLEAN not null, "
                    + "pair_status INTEGER not null, "
                    + "unpair_status INTEGER not null, "
                    + "need_to_update_pair_at_next_login BOOLEAN not null, "
                    + "qtoken text, "
                    + "group_uid text,"
                    + "tv_remote_devices BOOLEAN, "
                    + "is_openin_nas BOOLEAN not null, "
                    + "openin_upload_path text, "
                    + "has_ssl_login_pass BOOLEAN not null, "
                    + "NasUserUid text, "
                    + "is_newserver BOOLEAN not null, "
                    + "is_support_sleep_mode BOOLEAN not null, "
                    + "is_check_file_system_not_show_again BOOLEAN, "
                    + "is_monitorfolder_nas BOOLEAN not null, "
                    + "monitorfolder_upload_path text, "
                    + "monitorfolder_upload_displaypath text, "
                    + "photo_auto_upload_displaypath text, "
                    + "openin_upload_displaypath text, "
                    + "cloud_qid text, "
                    + "cloud_device_id text, "
                    + "cloud_device_type INTEGER not null, "
                    + "cloud_access_token text, "
                    + "cloud_refresh_token text, "
                    + "cloud_access_permission text DEFAULT '1', "
                    + "func_bit INTEGER DEFAULT 0, "
                    + "cuid text, "
                    + "recycle BOOLEAN, "
                    + "metadata BLOB, "
                    + "try_default_port BOOLEAN not null, "
                    + "is_qts_hero_server BOOLEAN not null, "
                    + "host_type INTEGER DEFAULT 0, "
                    + "oauth_access_token text, "
                    + "oauth_refresh_token text, "
                    + "oauth_token_type text, "
                    + "is_logged_out BOOLEAN not null, "
                    + "login_first_priority_address text, "
                    + "password_ui_shown BOOLEAN not null, "
                    + "organization_id text, "
                    + "organization_name text, "
                    + "nas_device_name text, "
                    + "myqnapcloudlink_enable BOOLEAN not null "

                    + ");");
            // This is the same mixed package test as in onCreate, so the same packages get
            // MonitorServer and the server-profile objects again on reopen.
            if ((mAppPackageName.equalsIgnoreCase("com.zendavel.qsync")) ||
                    (mContext.getPackageName().equalsIgnoreCase("com.zendavel.qfile.pro")) ||
                    (mContext.getPackageName().equalsIgnoreCase("com.zendavel.qfile"))) {
                db.execSQL("CREATE TABLE if not exists MonitorServer ("
                        + "_id INTEGER primary key autoincrement, "
                        + "unique_id text not null, "
                        + "pair_id text, "
                        + "name text not null, "
                        + "hostip text not null, "
                        + "internetip text, "
                        + "localip text, "
                        + "mycloudnas text, "
                        + "ddns text, "
                        + "login_id text, "
                        + "login_password text, "
                        + "remember_password BOOLEAN not null,"
                        + "ssl_login BOOLEAN not null,"
                        + "port INTEGER not null,"
                        + "system_port INTEGER not null,"
                        + "system_ssl_port INTEGER not null,"
                        + "web_port INTEGER not null,"
                        + "web_ssl_port INTEGER not null,"
                        + "time_used DATETIME not null,"
                        + "webdav_port text, "
                        + "login_refresh text, "
                        + "song_cache_number text, "
                        + "photo_auto_upload_path text, "
                        + "nas_uid text, "
                        + "fw_version text, "
                        + "mac0 text, "
                        + "mac_list text, "
                        + "internal_http_port text, "
                        + "internal_https_port text, "
                        + "external_http_port text, "
                        + "external_https_port text, "
                        + "last_connect_address text, "
                        + "last_connect_port text, "
                        + "already_try_address_list text, "
                        + "connect_list text, "
                        + "last_connect_type text, "
                        + "remember_login_first_priority text, "
                        + "use_auto_port BOOLEAN not null,"
                        + "user_input_internal_port text, "
                        + "user_input_external_port text, "
                        + "user_input_port_mode INTEGER not null,"
                        + "model_name text, "
                        + "internal_model_name text, "
                        + "display_model_name text, "
                        + "is_qgenie BOOLEAN not null,"
                        + "is_guest_login BOOLEAN not null,"
                        + "login_first_priority text, "
                        + "unknown_domainip BOOLEAN not null, "
                        + "system_cmd_process_failed BOOLEAN not null, "
                        + "user_home BOOLEAN not null, "
                        + "qsync BOOLEAN not null, "
                        + "qsync_folder BOOLEAN not null, "
                        + "qsync_ver text, "
                        + "ssl_certificate_stored BOOLEAN not null, "
                        + "pair_status INTEGER not null, "
                        + "unpair_status INTEGER not null, "
                        + "need_to_update_pair_at_next_login BOOLEAN not null, "
                        + "qtoken text, "
                        + "group_uid text,"
                        + "tv_remote_devices BOOLEAN, "
                        + "is_openin_nas BOOLEAN not null, "
                        + "openin_upload_path text, "
                        + "has_ssl_login_pass BOOLEAN not null, "
                        + "NasUserUid text, "
                        + "is_newserver BOOLEAN not null, "
                        + "is_support_sleep_mode BOOLEAN not null, "
                        + "is_monitorfolder_nas BOOLEAN not null, "
                        + "monitorfolder_upload_path text, "
                        + "monitorfolder_upload_displaypath text, "
                        + "photo_auto_upload_displaypath text, "
                        + "openin_upload_displaypath text "
                        + ");");
                db.execSQL(QCL_ServerProfileListDatabase.CREATE_TABLE_SQL);
                db.execSQL(QCL_ServerProfileListDatabase.CREATE_VIEW_SQL);
            }
            // This is the same chain as in onCreate, except that QsyncServer is absent. Reopening
            // restores only autouploadalbumtable and cachefilelist for these packages.
            if ((mAppPackageName.equalsIgnoreCase("com.zendavel.qfile")) ||
                    (mAppPackageName.equalsIgnoreCase("com.zendavel.qfilev3"))) {
                db.execSQL("CREATE TABLE if not exists autouploadalbumtable ("
                        + "_id INTEGER primary key autoincrement, " + "time_used DATETIME not null, "
                        + "display_name text not null, " + "bucket_id text, " + "album_id text);");
                db.execSQL("CREATE TABLE if not exists cachefilelist ("
                        + "_id INTEGER primary key autoincrement, "
                        + "server_uniqueid text not null, " + "file_name text not null, "
                        + "nas_file_time text not null, " + "cache_file_time text not null);");
            } else if (mAppPackageName.equalsIgnoreCase("com.zendavel.qmusic")) {
                // This column list matches the onCreate copy; change both together.
                db.execSQL("CREATE TABLE if not exists fileinfolist ("
                        + "_id INTEGER primary key autoincrement, "
                        + "server_id text not null, "
                        + "FileName text not null, "
                        + "FileType text not null, "
                        + "Extension text not null, "
                        + "LinkID text, "
                        + "SongID text, "
                        + "ImagePath text, "
                        + "audio_playtime text, "
                        + "Title text, "
                        + "Artist text, "
                        + "Album text, "
                        + "Tracknumber text, "
                        + "Genre text,"
                        + "Year text,"
                        + "favorite text,"
                        + "time_used DATETIME not null);");
            } else if ((mAppPackageName.equalsIgnoreCase("com.zendavel.qphoto")) ||
                    (mAppPackageName.equalsIgnoreCase("com.zendavel.qphotohd"))) {
                db.execSQL("CREATE TABLE if not exists bgmList ("
                        + "_id INTEGER primary key autoincrement, "
                        + "Name text not null, "
                        + "Path text not null );");
            }
        }
    }

    /**
     * close takes the instance monitor and then mDatabaseLock, the same order the two getters use.
     * Because the lock is static, closing cannot run while another thread is inside either getter
     * of any instance.
     */
    @Override
    public synchronized void close(){
        synchronized (mDatabaseLock) {
            super.close();
        }
    }

    /**
     * SQLiteOpenHelper calls onUpgrade inside the getters when the stored version is lower than
     * the one given to the constructor, and onOpen runs after it. onUpgrade takes no lock of its
     * own, but the overridden getters already hold mDatabaseLock when it runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper sends lower target versions to onDowngrade, so this test holds whenever
        // the framework calls onUpgrade. A direct call with equal or lower versions does nothing.
        if (oldVersion < newVersion) {
            // A new QCL_GlobalValueDatabase is made for each upgrade and given the open db handle.
            // The migration therefore works on the same connection, inside the transaction
            // SQLiteOpenHelper holds around onUpgrade.
            QCL_GlobalValueDatabase globalValueDatabase = new QCL_GlobalValueDatabase();
            // The list starts empty. beforeUpgradeVersion gets this same list object, so whatever
            // it adds is what afterUpgradeVersion receives.
            ArrayList<HashMap<String, Object>> serverListInfoArrayList = new ArrayList<>();
            boolean isExistServerInfo = globalValueDatabase.beforeUpgradeVersion(db, mContext, serverListInfoArrayList, oldVersion, newVersion);

            // When beforeUpgradeVersion returns false, the second step is skipped and the list is
            // not used again here.
            if (isExistServerInfo) {
                // If either step throws, the framework's transaction rolls back and the stored
                // version stays at oldVersion, so the upgrade is tried again on the next open.
                globalValueDatabase.afterUpgradeVersion(db, mContext,serverListInfoArrayList, oldVersion,newVersion);
            }
        }
    }

    /**
     * The base getter is tried once. On any exception the method logs it, closes the helper first
     * only when the message contains DatabaseObjectNotClosedException, and tries once more. A
     * second failure is logged and swallowed, so callers must handle a null return.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        synchronized (mDatabaseLock) {
            SQLiteDatabase readableDatabase = null;
            try {
                // Failures in onCreate, onUpgrade or onOpen surface here too, because the base
                // getter runs those callbacks.
                readableDatabase = super.getReadableDatabase();
            } catch (Exception e) {
                DebugLog.log(e);
                String errorMessage = e.getMessage();
                DebugLog.log("QCL_SQLiteDatabaseManager - Exception handle - getReadableDatabase again");
                try {
                    // If the exception has no message, errorMessage is null and this call throws
                    // inside the inner try. That exception is caught below, so no retry happens
                    // and null is returned.
                    if (errorMessage.contains("DatabaseObjectNotClosedException")) {
                        // This closes through super, so the overridden close is not entered again;
                        // both locks are already held at this point.
                        super.close();
                    }
                    // The retry runs whether or not close was called, so exceptions with other
                    // messages also get one more attempt.
                    readableDatabase = super.getReadableDatabase();
                } catch (Exception er) {
                    DebugLog.log(er);
                }
            }
            // The result is null only when the first attempt threw and the retry either threw or
            // was skipped.
            return readableDatabase;
        }
    }

    /**
     * Same scheme as getReadableDatabase, for the writable handle: one retry, a close only for the
     * DatabaseObjectNotClosedException message, and null when the first attempt fails and the
     * second fails or is skipped.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        synchronized (mDatabaseLock) {
            SQLiteDatabase writableDatabase = null;
            try {
                writableDatabase = super.getWritableDatabase();
            } catch (Exception e) {
                DebugLog.log(e);
                String errorMessage = e.getMessage();
                DebugLog.log("QCL_SQLiteDatabaseManager - Exception handle - getWritableDatabase again");
                try {
                    if (errorMessage.contains("DatabaseObjectNotClosedException")) {
                        super.close();
                    }
                    writableDatabase = super.getWritableDatabase();
                } catch (Exception er) {
                    DebugLog.log(er);
                }
            }

            return writableDatabase;
        }
    }

    /**
     * Get default database name which is base on app package name
     *
     * @param context get package name from the context
     * @return database name
     */
    public static String getDefaultDatabaseName(Context context) {
        // Package names compare case-insensitively, in the order listed; the first match wins.
        // com.zendavel.qfile and com.zendavel.qfilev3 share one file name. A package not listed throws
        // RuntimeException, and getDefaultDatabaseVersion passes that on.
        if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmusic")) {
            // The helper is called again in each test rather than once. A package near the end of
            // the chain, or an unknown one that reaches the throw, causes one call per branch
            // tried, and two in the branch that checks two names.
            return DATABASENAME_QMUSIC;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphoto")) {
            return DATABASENAME_QPHOTO;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qvideo")) {
            return DATABASENAME_QVIDEO;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphotohd")) {
            return DATABASENAME_QPHOTOHD;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmanager")) {
            return DATABASENAME_QMANAGER;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.fujitsu.fujitsumanager")) {
            return DATABASENAME_QMANAGER_FUJITSU;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.mynasapp.genericqmanager")) {
            return DATABASENAME_QMANAGER_GENERIC;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmanagerhd")) {
            return DATABASENAME_QMANAGERHD;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qsync")) {
            return DATABASENAME_QSYNC;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qfile") || QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qfilev3")) {
            return DATABASENAME_QFILE;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.fujitsu.nasexplorer")) {
            return DATABASENAME_QFILE_FUJITSU;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.mynasapp.genericqfile")) {
            return DATABASENAME_QFILE_GENERIC;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmail")) {
            return DATABASENAME_QMAIL;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmedia")) {
            return DATABASENAME_QMEDIA;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmediatv")) {
            return DATABASENAME_QMEDIA_TV;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.com.qgetpro")) {
            // getDefaultDatabaseVersion looks for this name to return DATABASEVERSION_QGET.
            return DATABASENAME_QGET;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qvrproclient")) {
            return DATABASENAME_QVR;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qulala")) {
            return DATABASENAME_QULALA;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.koicast")) {
            return DATABASENAME_KOICAST;
        }
        else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.mobile.qumagie")) {
            return DATABASENAME_QUMAGIE;
        }
        else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qremote")) {
            return DATABASENAME_QREMOTE;
        } else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qvpn.android.2017")) {
            return DATABASENAME_QVPN;
        } else {
            throw new RuntimeException("You should assign default database name for your current package name !!");
        }
    }

    /**
     * Get default database version which is base on app package name
     *
     * @param context get package name from the context
     * @return database version
     */
    public static int getDefaultDatabaseVersion(Context context) {
        // This compares the resolved name, not the package, so any package mapped to
        // DATABASENAME_QGET gets 13. For example, a package mapped to DATABASENAME_QMUSIC fails
        // the test and gets 4. An unlisted package throws from getDefaultDatabaseName before any
        // version is chosen.
        if (getDefaultDatabaseName(context).equalsIgnoreCase(DATABASENAME_QGET))
            return DATABASEVERSION_QGET;
        else
            return 4;
    }
}
