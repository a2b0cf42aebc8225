/*
 * Holds the mesh defaults and the whitelist lookup. getDefaultSettings builds a fresh MeshSettings
 * on each call, and checkIfExists scans a whitelist for a device.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshSettings;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;

import java.util.List;

/** @noinspection BooleanMethodIsAlwaysInverted, unused */
public final class Meshed {
    public static final boolean WHITELIST_ENABLED = true;
    /**
     * Marks a time that has not been set; getDefaultSettings passes it for both time arguments.
     */
    public static final int TIME_NOT_SET = -1;
    public static final String MODE_SERVER = "server";
    public static final String MODE_CLIENT = "client";

    private Meshed() {
    }

    public static MeshSettings getDefaultSettings() {
        return new MeshSettings(true, TIME_NOT_SET, TIME_NOT_SET, false, false);
    }

    /**
     * Scans the list in order and stops at the first entry whose macAddress equals the given one
     * exactly, case included. A null list gives false, and each entry's macAddress must be
     * non-null.
     */
    public static boolean checkIfExists(final String macAddress, final String deviceName, final List<MeshWhitelist> whitelisted) {
        if (whitelisted != null) {
            for (final MeshWhitelist w : whitelisted) {
                if (w.macAddress.equals(macAddress)) {
                    return true;
                }
            }
        }
        return false;
    }
}
