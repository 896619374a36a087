/*
 * An immutable holder: the constructor fixes url, checksum and type, and the getters return them
 * unchanged, so nothing here checks the checksum or acts on the type.
 */
package net.vallara.autopilot.core.resource;

/**
 * A file a case needs: its url, the lowercase MD5 hex of its content (empty skips the check) and
 * its type (2 = shipped in the app's assets, not downloaded).
 */
public class Resource {
    private final String url;
    private final String checksum;
    private final int type;

    public Resource(String url, String checksum, int type) {
        this.url = url;
        this.checksum = checksum;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getChecksum() {
        return checksum;
    }

    public int getType() {
        return type;
    }
}
