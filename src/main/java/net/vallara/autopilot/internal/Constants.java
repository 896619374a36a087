/*
 * Supplies the fixed configuration server base address and a version key string.
 */
package net.vallara.autopilot.internal;

public class Constants {

    public static String getServerUrl() {
        return "https://config.service.example";
    }

    public static String getVersionKey() {
        return "net.vallara.autopilot.version";
    }
}
