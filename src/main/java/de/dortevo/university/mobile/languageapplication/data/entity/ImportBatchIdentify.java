/*
 * Immutable pairing of a token string with a list of creation batch summaries; the list is kept as
 * the given reference.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.List;

public class ImportBatchIdentify implements DataEntity {
    public final String token;
    public final List<CreationBatchSummary> creationBatchSummaries;

    public ImportBatchIdentify(
            final String token,
            final List<CreationBatchSummary> creationBatchSummaries) {
        this.token = token;
        this.creationBatchSummaries = creationBatchSummaries;
    }
}
