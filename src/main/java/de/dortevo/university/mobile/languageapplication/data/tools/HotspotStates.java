/*
 * Holds the status strings a hotspot can report and a null-tolerant check for the running status.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.HotspotState;

public class HotspotStates {

    public static final String RUNNING = "running";
    public static final String OFFLINE = "offline";
    public static final String ERROR = "error";

    private HotspotStates() {}

    public static boolean isRunning(final HotspotState hotspotState) {
        // Only a null object is tolerated; the state field itself must be non-null, because equals
        // is called on it.
        return hotspotState != null && hotspotState.state.equals(RUNNING);
    }

}
