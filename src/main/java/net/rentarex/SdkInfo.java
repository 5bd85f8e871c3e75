/*
 * The library's version, and the report key its user sets: statistics are reported only once a
 * key is set.
 */
package net.rentarex;

public final class SdkInfo {

    private static final String VERSION = "1.0";
    private static volatile String sReportKey = null;

    public static String getVersion() {
        return VERSION;
    }

    public static String getReportKey() {
        return sReportKey;
    }

    public static void setReportKey(String reportKey) {
        sReportKey = reportKey;
    }
}
