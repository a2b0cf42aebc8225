/*
 * Immutable snapshot of connectivity flags: whether offline mode was forced, whether a connection
 * exists, and which transports are active.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

@SuppressWarnings("unused")
public class NetworkStatus implements DataEntity {

    /**
     * Kept apart from isOnline, so one instance can report online while offline mode is forced.
     * Callers decide how to combine the two.
     */
    public final boolean forcedOfflineMode;

    public final boolean isOnline;

    public final boolean isWifi;

    public final boolean isMobile;

    public final boolean isEthernet;

    public NetworkStatus(
            final boolean forcedOfflineMode,
            final boolean isOnline,
            final boolean isWifi,
            final boolean isMobile,
            final boolean isEthernet) {

        this.forcedOfflineMode = forcedOfflineMode;
        this.isOnline = isOnline;
        this.isWifi = isWifi;
        this.isMobile = isMobile;
        this.isEthernet = isEthernet;
    }
}
