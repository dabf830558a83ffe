package com.lanmetro.common.library.login;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The cloud-service tokens kept on this device: each signed-in account's (qid) access and refresh
 * tokens in the qidinfo table, and the app's public access token, used without an account, in
 * preferences.
 */
public class QCL_CloudUtil {
    private static final String PREFERENCES = "qcl_cloud";
    private static final String KEY_PUBLIC_ACCESS_TOKEN = "public_access_token";
    private static final String KEY_SIGNIN_SITE = "signin_site";

    /**
     * Where the account signs in: the cloud account service's host:port from the "signin_site"
     * preference, or "" for the maker's site.
     */
    public static String getSigninSiteByQid(Context context, String qid) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_SIGNIN_SITE, "");
    }

    /** Joins the entries with commas: ["a", "b"] gives "a,b". */
    public static String converDataListToString(ArrayList<String> dataList) {
        return TextUtils.join(",", dataList);
    }

    /** The account's access token, or the public one for an empty qid; "" when none is kept. */
    public static String getAccessToken(Context context, String qid, String deviceName) {
        if (TextUtils.isEmpty(qid)) {
            return getPublicAccessToken(context);
        }
        return getToken(context, qid, "access_token");
    }

    public static String getRefreshToken(Context context, String qid) {
        return TextUtils.isEmpty(qid) ? "" : getToken(context, qid, "refresh_token");
    }

    public static void updateQidInfoIntoDB(Context context, String qid, String accessToken, String refreshToken) {
        QCL_QidInfoDatabaseManager db = openDatabase(context);
        try {
            db.update(qid, accessToken, refreshToken);
        } finally {
            db.close();
        }
    }

    public static void deleteQidInfoFromDB(Context context, String qid) {
        QCL_QidInfoDatabaseManager db = openDatabase(context);
        try {
            db.delete(qid);
        } finally {
            db.close();
        }
    }

    public static String getPublicAccessToken(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_PUBLIC_ACCESS_TOKEN, "");
    }

    public static void setPublicAccessToken(Context context, String accessToken) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_PUBLIC_ACCESS_TOKEN, accessToken).apply();
    }

    private static QCL_QidInfoDatabaseManager openDatabase(Context context) {
        return new QCL_QidInfoDatabaseManager(context, QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
    }

    private static String getToken(Context context, String qid, String column) {
        QCL_QidInfoDatabaseManager db = openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(qid);
            if (cursor != null && cursor.moveToFirst()) {
                String token = cursor.getString(cursor.getColumnIndexOrThrow(column));
                return token == null ? "" : token;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return "";
    }
}
