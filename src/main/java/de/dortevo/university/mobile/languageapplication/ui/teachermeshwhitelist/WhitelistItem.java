/*
 * Holds one whitelist entry: a macAddress that cannot be reassigned, plus a name and status that
 * can change.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshwhitelist;

public class WhitelistItem {

    /**
     * Status values declared here; the status field is a plain String and accepts any value,
     * including null.
     */
    public static final String STATUS_ONLINE = "online";
    public static final String STATUS_OFFLINE = "offline";
    public static final String STATUS_UNKNOWN = "unknown";

    public final String macAddress;
    public String name;
    public String status;

    public WhitelistItem(final String macAddress, final String name,
                         final String status) {
        this.macAddress = macAddress;
        this.name = name;
        this.status = status;
    }

}
