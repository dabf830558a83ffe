/*
 * Keeps two static in-memory stores, a map from server id to kept certificate and a set of server
 * ids, mirrored into one SharedPreferences file. Each certificate is stored as JSON under the key
 * prefix plus the server id, and the set under a single key. loadCertificateFromDB rebuilds both
 * from that file, and the add and remove calls change memory first and then write through. Every
 * public method is synchronized on the class, so the static collections are not touched by two
 * threads at once.
 */
package com.lanmetro.cerificate;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmetro.debugtools.DebugLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The NAS certificates the user chose to keep trusting, per server, and the servers whose HTTPS
 * login has passed. Both are kept in the app's preferences and loaded at start.
 */
public class CertificateHelper {
    private static final String PREFERENCES = "certificates";
    private static final String KEY_WHITE_LIST = "white_list";
    private static final String KEY_CERTIFICATION = "certification_";

    private static Context sContext = null;
    private static final HashMap<String, SslCertification> sCertifications = new HashMap<>();
    private static final Set<String> sWhiteList = new HashSet<>();

    public static synchronized void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static synchronized void loadCertificateFromDB(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        sCertifications.clear();
        sWhiteList.clear();
        // Copied into sWhiteList rather than kept, because the set returned by getStringSet must
        // not be modified.
        sWhiteList.addAll(preferences.getStringSet(KEY_WHITE_LIST, new HashSet<>()));
        for (String key : preferences.getAll().keySet()) {
            // Only keys with the certificate prefix hold a certificate, and the rest of the key is
            // the server id, e.g. "certification_abc" gives "abc".
            if (key.startsWith(KEY_CERTIFICATION)) {
                try {
                    sCertifications.put(key.substring(KEY_CERTIFICATION.length()),
                            SslCertification.fromJson(new JSONObject(preferences.getString(key, "{}"))));
                } catch (Exception e) {
                    // A value that does not parse is logged and skipped, so one bad entry does not
                    // stop the others from loading.
                    DebugLog.log(e);
                }
            }
        }
    }

    /**
     * The certificate kept for the server, or null when none was kept.
     */
    public static synchronized SslCertification getCertification(String serverUid) {
        // Also null before loadCertificateFromDB has run.
        return sCertifications.get(serverUid);
    }

    public static synchronized void addCertification(String serverUid, SslCertification certification, Context context) {
        // Memory changes even when no store is reachable or the write fails, so the certificate
        // still applies until the next load.
        sCertifications.put(serverUid, certification);
        SharedPreferences preferences = preferences(context);
        try {
            if (preferences != null) {
                preferences.edit().putString(KEY_CERTIFICATION + serverUid, certification.toJson().toString()).apply();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static synchronized void removeCertification(String serverUid, Context context) {
        sCertifications.remove(serverUid);
        // Forgetting a certificate also drops the server from the set of passed logins, and both
        // changes are written in one edit.
        sWhiteList.remove(serverUid);
        SharedPreferences preferences = preferences(context);
        if (preferences != null) {
            preferences.edit().remove(KEY_CERTIFICATION + serverUid).putStringSet(KEY_WHITE_LIST, new HashSet<>(sWhiteList)).apply();
        }
    }

    /**
     * Records that the server's HTTPS login has passed.
     */
    public static synchronized void addWhiteList(String serverUid) {
        sWhiteList.add(serverUid);
        // Passing null makes preferences() fall back to the context from setContext. Before that
        // call only memory changes, and the entry is lost at the next load.
        SharedPreferences preferences = preferences(null);
        if (preferences != null) {
            preferences.edit().putStringSet(KEY_WHITE_LIST, new HashSet<>(sWhiteList)).apply();
        }
    }

    /**
     * The store, through context or else the one set at start; null before either exists.
     */
    private static SharedPreferences preferences(Context context) {
        Context store = context != null ? context : sContext;
        return store != null ? store.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) : null;
    }
}
