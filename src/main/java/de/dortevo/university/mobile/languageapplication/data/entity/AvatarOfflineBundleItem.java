package de.dortevo.university.mobile.languageapplication.data.entity;

public class AvatarOfflineBundleItem implements DataEntity {

    public final long id;

    public final String name;
    public final double price;
    public final long assetId;
    /**
     * Boxed so it can be null. The constructor always leaves it null, so it must be set
     * separately.
     */
    public Long slotAssetId;
    public final long slotId;

    public final boolean hidden;

    public boolean active;

    public AvatarOfflineBundleItem(long id, String name, double price, long assetId, long slotId, boolean hidden, boolean active) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.assetId = assetId;
        this.slotAssetId = null;
        this.slotId = slotId;
        this.hidden = hidden;
        this.active = active;
    }
}
