package de.dortevo.university.mobile.languageapplication.data.entity;

public class AvatarOfflineBundleBodyItem implements DataEntity {

    public final long id;
    /**
     * bodyId and itemId stay writable after construction; id and assetId do not.
     */
    public long bodyId;
    public long itemId;
    public final long assetId;

    public AvatarOfflineBundleBodyItem(long id, long bodyId, long itemId, long assetId) {
        this.id = id;
        this.bodyId = bodyId;
        this.itemId = itemId;
        this.assetId = assetId;
    }
}
