/*
 * Holds a creation batch with its user batches, or acts as an empty marker made by empty();
 * callers should test isEmpty() first, because the marker has null in both fields.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.List;

public class CreationUserBatch implements DataEntity {
    public final CreationBatch creationBatch;
    public final List<UserBatch> userBatchList;

    private final boolean empty;

    public static CreationUserBatch empty() {
        return new CreationUserBatch();
    }

    /**
     * Private, so the only way to get an empty instance is the static empty() factory.
     */
    private CreationUserBatch() {
        creationBatch = null;
        userBatchList = null;
        empty = true;
    }

    public CreationUserBatch(
            final CreationBatch creationBatch,
            final List<UserBatch> userBatchList
    ) {
        this.creationBatch = creationBatch;
        this.userBatchList = userBatchList;
        empty = false;
    }

    public boolean isEmpty() {
        return empty;
    }
}
