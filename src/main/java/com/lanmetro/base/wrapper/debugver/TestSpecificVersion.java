package com.lanmetro.base.wrapper.debugver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where the software update check reads the release list, kept in the "software_update"
 * preferences: "release_site_enabled" ("1" uses "release_site", any other value the built-in
 * sites) and "release_site", the address of the release XML. By default the check reads it from
 * this machine.
 */
public class TestSpecificVersion {
    public static final String KEY_ENABLED = "release_site_enabled";
    public static final String KEY_SITE = "release_site";
    public static final String DEFAULT_SITE = "http://127.0.0.1/SoftwareReleaseS.xml";
    private final SharedPreferences mPreferences;

    public TestSpecificVersion(Context context) {
        mPreferences = context.getSharedPreferences("software_update", Context.MODE_PRIVATE);
    }

    /**
     * @return the switch ("1" = on) and the address of the release XML
     */
    public String[] getTestWeb() {
        return new String[]{mPreferences.getString(KEY_ENABLED, "1"), mPreferences.getString(KEY_SITE, DEFAULT_SITE)};
    }
}
