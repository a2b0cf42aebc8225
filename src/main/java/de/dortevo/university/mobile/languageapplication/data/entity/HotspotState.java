/*
 * Mutable hotspot status: one constructor sets only a state string and leaves ssid and password
 * null, the other sets state to running with a network name and password.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class HotspotState implements DataEntity {
    public String state;
    public String ssid;
    public String password;

    public HotspotState(final String state) {
        this.state = state;
        ssid = null;
        password = null;
    }

    public HotspotState(final String ssid, final String password) {
        state = "running";
        this.ssid = ssid;
        this.password = password;
    }
}
