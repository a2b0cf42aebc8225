package de.dortevo.university.mobile.languageapplication.data.entity;

public class MeshSettings implements DataEntity {
    public final long id;
    public boolean whitelistEnabled;
    public int autorunAtHours;
    public int autorunAtMinutes;
    public boolean autorunAsServer;
    public boolean autorunEnabled;

    /**
     * Always uses id 1, so every settings object built this way shares that id.
     */
    public MeshSettings(
            final boolean whitelistEnabled,
            final int autorunAtHours,
            final int autorunAtMinutes,
            final boolean autorunAsServer,
            final boolean autorunEnabled) {
        this(1, whitelistEnabled, autorunAtHours, autorunAtMinutes, autorunAsServer, autorunEnabled);
    }

    public MeshSettings(
            final long id,
            final boolean whitelistEnabled,
            final int autorunAtHours,
            final int autorunAtMinutes,
            final boolean autorunAsServer,
            final boolean autorunEnabled) {
        this.id = id;
        this.whitelistEnabled = whitelistEnabled;
        this.autorunAtHours = autorunAtHours;
        this.autorunAtMinutes = autorunAtMinutes;
        this.autorunAsServer = autorunAsServer;
        this.autorunEnabled = autorunEnabled;
    }
}
