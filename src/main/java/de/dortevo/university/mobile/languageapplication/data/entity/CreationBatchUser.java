package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * id and qrCode are fixed. creationBatchId and userId can be reassigned after construction.
 */
public class CreationBatchUser implements DataEntity {
    public final long id;
    public long creationBatchId;
    public String userId;
    public final String qrCode;

    public CreationBatchUser(final long id, final long creationBatchId, final String userId, final String qrCode) {
        this.id = id;
        this.creationBatchId = creationBatchId;
        this.userId = userId;
        this.qrCode = qrCode;
    }
}
