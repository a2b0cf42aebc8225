/*
 * A Wi-Fi P2P connection subclass that ignores everything the base class reports: exceptions,
 * security exceptions, protocol events and connection info are dropped and complete does nothing,
 * so subclasses only observe what the base class does.
 */
package de.dortevo.university.mobile.languageapplication.mesh;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;

import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;

/**
 * Wifi P2P connection as spectator, which ignores events and connection info
 */
public abstract class Spectator extends Connection {

    public Spectator() {
    }
    public Spectator(final Context context, final LocationManager locationManager) {
        super(context, locationManager);
    }

    @Override
    protected void handleException(final Exception exception) {
        // do nothing
    }
    @Override
    protected void handleSecurityException(final SecurityException exception) {
        // do nothing
    }

    @Override
    protected void handleEvent(Event event) {
        // do nothing
    }

    @Override
    protected void handleConnectionInfo(final WifiP2pInfo info) {
        // do nothing
    }

    @Override
    public void complete() {
    }
}
