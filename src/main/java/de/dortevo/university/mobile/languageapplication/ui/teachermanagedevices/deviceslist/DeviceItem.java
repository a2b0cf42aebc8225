/*
 * Holds one row of the teacher's device list. The name and MAC address are fixed, the status
 * string is mutable and meant to hold one of the STATUS constants, and three transfer fields track
 * progress. reset clears the transfer fields, and inProgress reports whether any of them is still
 * set.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.deviceslist;

import de.dortevo.university.mobile.languageapplication.protokol.event.Progress;

public class DeviceItem {
    public static final String STATUS_UNDEFINED = "undefined";

    public static final String STATUS_ONLINE = "online";
    public static final String STATUS_OFFLINE = "offline";

    public static final String STATUS_STATED = "stated";
    public static final String STATUS_SKIPPED = "skipped";

    public static final String STATUS_WAITING = "waiting";

    public static final String STATUS_SENDING = "sending";
    public static final String STATUS_RECEIVING = "receiving";

    public final String name;
    public final String macAddress;
    public String status;

    public Progress fileProgress;
    public int totalFiles;
    public int currentFile;

    public DeviceItem(String deviceName, String deviceMacAddress, String status) {
        this.name = deviceName;
        this.macAddress = deviceMacAddress;
        this.status = status;

        reset();
    }

    public void reset() {
        this.fileProgress = null;
        this.totalFiles = 0;
        this.currentFile = 0;
    }

    /**
     * Returns true as soon as any transfer field differs from its reset value. For example,
     * totalFiles 3 with currentFile 0 and no fileProgress still counts as in progress.
     */
    public boolean inProgress() {
        return totalFiles != 0 ||
                currentFile != 0 ||
                fileProgress != null;
    }
}
