package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * Pairs a MAC address with a display name.
 */
public class MeshWhitelist implements DataEntity {
    public final String macAddress;
    public final String name;

    public MeshWhitelist(final String macAddress, final String name) {
        this.macAddress = macAddress;
        this.name = name;
    }
}
