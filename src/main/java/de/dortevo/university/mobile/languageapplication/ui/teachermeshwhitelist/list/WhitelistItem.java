/*
 * Row model for the whitelist list: a fixed address and name, plus a status string among three
 * constants that the whitelist view model changes in place.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshwhitelist.list;

public class WhitelistItem {

    public static final String STATUS_ONLINE = "online";
    public static final String STATUS_OFFLINE = "offline";
    public static final String STATUS_UNKNOWN = "unknown";

    public final String macAddress;
    public final String name;
    public String status;

    public WhitelistItem(final String macAddress, final String name, final String status) {
        this.macAddress = macAddress;
        this.name = name;
        this.status = status;
    }

}
