package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.List;

public class AvatarOfflineBundleBody implements DataEntity {

    public final long id;

    public final String name;
    public final String type;
    public final long assetId;

    public boolean active;

    /**
     * Not set by the constructor; items and slots stay null until assigned.
     */
    public List<AvatarOfflineBundleItem> items;

    public List<AvatarOfflineBundleSlot> slots;

    public AvatarOfflineBundleBody(long id, String name, String type, long assetId, boolean active) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.assetId = assetId;
        this.active = active;
    }
}
