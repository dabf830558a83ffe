package com.lanmetro.common.library.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;

import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/**
 * The cloud accounts (QIDs) signed in on this device: their tokens (in the app's database) and
 * the token of the account-less "public" sign-in. The cloud account service is reached at the
 * address in the "signin_site" setting (host:port, in the "qid_preferences" preferences) when one
 * is set, and at the maker's site otherwise.
 */
public class QCL_CloudUtil {
    private static final String PREFERENCES = "qid_preferences";
    private static final String KEY_SIGNIN_SITE = "signin_site";
    private static final String KEY_PUBLIC_ACCESS_TOKEN = "public_access_token";

    /** Where the account signs in (host:port), or "" for the maker's site. */
    public static String getSigninSiteByQid(Context context, String qid) {
        return preferences(context).getString(KEY_SIGNIN_SITE, "");
    }

    /** The account's access token, or the public one for an empty qid; "" when there is none. */
    public static String getAccessToken(Context context, String qid, String deviceName) {
        if (qid == null || qid.isEmpty()) {
            return getPublicAccessToken(context);
        }
        return getToken(context, qid, "access_token");
    }

    public static String getRefreshToken(Context context, String qid) {
        return getToken(context, qid, "refresh_token");
    }

    public static void updateQidInfoIntoDB(Context context, String qid, String accessToken, String refreshToken) {
        QCL_QidInfoDatabaseManager database = database(context);
        database.update(qid, accessToken, refreshToken);
        database.close();
    }

    public static void deleteQidInfoFromDB(Context context, String qid) {
        QCL_QidInfoDatabaseManager database = database(context);
        database.delete(qid);
        database.close();
    }

    public static String getPublicAccessToken(Context context) {
        return preferences(context).getString(KEY_PUBLIC_ACCESS_TOKEN, "");
    }

    public static void setPublicAccessToken(Context context, String accessToken) {
        preferences(context).edit().putString(KEY_PUBLIC_ACCESS_TOKEN, accessToken).apply();
    }

    /** The entries joined with ",". */
    public static String converDataListToString(ArrayList<String> list) {
        return list == null ? "" : String.join(",", list);
    }

    /** No nickname of an account is kept on this device: "", and the caller shows the qid. */
    public static String getNickInfo(Context context, String qid) {
        return "";
    }

    /** No account picture is kept or fetched: null, and the caller shows the default icon. */
    public static Drawable getQIDIconDrawable(Context context, String qid, boolean fromNetwork) {
        return null;
    }

    /** The account's cloud devices are the saved servers bound to it; each loses that binding. */
    public static void deleteCloudDeviceListFromDB(Context context, String qid) {
        QBW_ServerController serverController = new QBW_ServerController(context);
        for (QCL_Server server : serverController.getServerList(qid)) {
            server.resetQIDInfo();
            serverController.updateServerNoChangeOrderToDB(server.getUniqueID(), server);
        }
    }

    private static String getToken(Context context, String qid, String column) {
        QCL_QidInfoDatabaseManager database = database(context);
        String token = "";
        try (Cursor cursor = database.query(qid)) {
            if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndexOrThrow(column))) {
                token = cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        }
        database.close();
        return token;
    }

    private static QCL_QidInfoDatabaseManager database(Context context) {
        return new QCL_QidInfoDatabaseManager(context, "qhoto_db", null, 4);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
