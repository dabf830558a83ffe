package com.lanmetro.common.library.util;

/**
 * Compares dotted version strings such as "4.3.6" or "5.0.1.2345": part by part as numbers,
 * a missing part counting as 0. Anything after the first character that is neither a digit nor
 * a dot (a build date, a suffix) is ignored.
 */
public class QCL_FirmwareParserUtil {
    /** True when the NAS firmware is at least the required version. */
    public static boolean validNASFWversion(String requiredVersion, String firmwareVersion) {
        return compareNASFWversion(requiredVersion, firmwareVersion) >= 0;
    }

    /** Below 0 when version is older than baseVersion, 0 when equal, above 0 when newer. */
    public static int compareNASFWversion(String baseVersion, String version) {
        return compare(version, baseVersion);
    }

    /** True when the version of an app installed on the NAS is at least the required version. */
    public static boolean validQpkgVersion(String requiredVersion, String qpkgVersion) {
        return compare(qpkgVersion, requiredVersion) >= 0;
    }

    /** As compareNASFWversion, for the version of the NAS's photo app. */
    public static int validAPPversion(String baseVersion, String appVersion) {
        return compare(appVersion, baseVersion);
    }

    private static int compare(String version, String baseVersion) {
        long[] a = parse(version);
        long[] b = parse(baseVersion);
        if (a.length == 0) {
            return -1;
        }
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0;
            long y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long[] parse(String version) {
        if (version == null) {
            return new long[0];
        }
        String text = version.trim().replaceFirst("[^0-9.].*$", "");
        if (text.isEmpty()) {
            return new long[0];
        }
        String[] parts = text.split("\\.");
        long[] numbers = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = parts[i].isEmpty() ? 0 : Long.parseLong(parts[i]);
        }
        return numbers;
    }
}
