package de.dortevo.university.mobile.languageapplication.data.entity;

public class AvatarOfflineBundleBodySlot implements DataEntity {

    public final long id;
    /**
     * bodyId and slotId stay writable after construction; id does not.
     */
    public long bodyId;
    public long slotId;

    public AvatarOfflineBundleBodySlot(long id, long bodyId, long slotId) {
        this.id = id;
        this.bodyId = bodyId;
        this.slotId = slotId;
    }
}
