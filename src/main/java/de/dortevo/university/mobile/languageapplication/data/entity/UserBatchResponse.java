package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.List;

/**
 * A batch of generated users; see UserBatchResponses for the status values.
 */
public class UserBatchResponse implements DataEntity {
    public final long id;
    public final String status;
    public final List<UserBatch> userBatchList;

    public UserBatchResponse(final long id, final String status, final List<UserBatch> userBatchList) {
        this.id = id;
        this.status = status;
        this.userBatchList = userBatchList;
    }
}
