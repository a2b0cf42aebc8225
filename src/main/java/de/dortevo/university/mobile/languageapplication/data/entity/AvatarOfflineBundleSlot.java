package de.dortevo.university.mobile.languageapplication.data.entity;

public class AvatarOfflineBundleSlot implements DataEntity {

    public final long id;

    public final String name;
    /**
     * Stored as given, with no range check.
     */
    public final int viewOrder;
    public final long assetId;

    public AvatarOfflineBundleSlot(long id, String name, int viewOrder, long assetId) {
        this.id = id;
        this.name = name;
        this.viewOrder = viewOrder;
        this.assetId = assetId;
    }
}
