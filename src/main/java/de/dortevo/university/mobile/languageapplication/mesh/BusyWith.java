/*
 * Tracks whether the mesh is engaged with one peer device, plus invite, connect and stuck-loop
 * progress for that engagement. setBusy and setNotBusy both reset the flags and counter, so every
 * new engagement starts from zero.
 */
package de.dortevo.university.mobile.languageapplication.mesh;

import android.net.wifi.p2p.WifiP2pDevice;

public class BusyWith {

    protected boolean busy = false;

    public boolean invited = false;

    public boolean connected = false;

    public int stuckLoops = 0;

    public WifiP2pDevice with = null;

    public boolean isBusy() {
        return busy;
    }

    /**
     * True only while busy and both devices are non-null with equal deviceAddress strings, so a
     * null argument never matches.
     */
    public boolean isBusyWith(final WifiP2pDevice with) {
        return busy && this.with != null && with != null && this.with.deviceAddress.equals(with.deviceAddress);
    }

    public void setBusy(final WifiP2pDevice with) {
        invited = false;
        connected = false;
        stuckLoops = 0;
        busy = true;
        this.with = with;
    }

    public void setNotBusy() {
        invited = false;
        connected = false;
        stuckLoops = 0;
        busy = false;
        with = null;
    }
}
