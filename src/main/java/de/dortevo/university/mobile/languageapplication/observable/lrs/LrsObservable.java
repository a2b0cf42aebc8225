/*
 * Facade over the progress tables and the upload endpoint: reads, single stores and deletes,
 * imports and uploads are forwarded to the data or API wrapper unchanged, and the only logic of
 * its own is batching deletes. Nothing runs until a returned Maybe is subscribed, because every
 * forwarded call is a lazy source.
 */
package de.dortevo.university.mobile.languageapplication.observable.lrs;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsUploadResult;

import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class LrsObservable {
    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;

    public LrsObservable(
            final ApiObservable apiObservable,
            final DataObservable dataObservable
    ) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
    }

    public LrsObservable() {
        this(
            Fi.get(ApiObservable.class),
            Fi.get(DataObservable.class)
        );
    }

    public Maybe<List<LrsProgress>> fetchByUserId(final String userId) {
        return dataObservable.fetchByUserId(userId);
    }

    public Maybe<List<LrsProgress>> fetchAll() {
        return dataObservable.fetchAll();
    }

    public Maybe<List<LrsProgressFailed>> fetchAllFailed() {
        return dataObservable.fetchAllFailed();
    }

    public Maybe<List<LrsProgressFailed>> fetchAllFailedByUserId(final String userId) {
        return dataObservable.fetchAllFailedByUserId(userId);
    }

    public Maybe<List<LrsProgressFailed>> fetchAllFailedAfter(final Date after) {
        return dataObservable.fetchAllFailedAfter(after);
    }

    public Maybe<List<LrsProgressFailed>> fetchAllFailedBefore(final Date before) {
        return dataObservable.fetchAllFailedBefore(before);
    }

    public Maybe<List<LrsProgressFailed>> fetchAllFailedBetween(final Date before, final Date after) {
        return dataObservable.fetchAllFailedBetween(before, after);
    }

    public Maybe<LrsProgress> store(final LrsProgress lrsProgress) {
        return dataObservable.store(lrsProgress);
    }

    public Maybe<LrsProgressFailed> store(final LrsProgressFailed lrsProgressFailed) {
        return dataObservable.store(lrsProgressFailed);
    }

    public Maybe<LrsProgress> delete(final LrsProgress lrsProgress) {
        return dataObservable.delete(lrsProgress);
    }

    public Maybe<LrsProgressFailed> delete(final LrsProgressFailed lrsProgressFailed) {
        return dataObservable.delete(lrsProgressFailed);
    }

    /**
     * Collects one deferred delete per record; building the list does not touch the database,
     * since each Maybe runs only on subscription.
     */
    public Maybe<List<LrsProgress>> deleteRegular(final List<LrsProgress> lrsProgressList) {
        List<Maybe<LrsProgress>> deletions = new ArrayList<>();

        for (LrsProgress lrsProgress: lrsProgressList) {
            deletions.add(delete(lrsProgress));
        }

        // Concat runs the deletes one after another in list order and toList gathers the emitted
        // records, so the result is always a list, and empty input gives an empty list. If one
        // delete fails, the later ones are not started and the whole Maybe errors.
        return Maybe
                .concat(deletions)
                .toList()
                .toMaybe();
    }

    /**
     * Same sequential batch for failed entries.
     */
    public Maybe<List<LrsProgressFailed>> deleteFailed(final List<LrsProgressFailed> lrsProgressFailedList) {
        List<Maybe<LrsProgressFailed>> deletions = new ArrayList<>();

        for (LrsProgressFailed lrsProgressFailed: lrsProgressFailedList) {
            deletions.add(delete(lrsProgressFailed));
        }

        return Maybe
                .concat(deletions)
                .toList()
                .toMaybe();
    }

    /**
     * Only uploads; the record stays in its table, so removing it after a successful upload is
     * left to the caller.
     */
    public Maybe<LrsUploadResult> upload(final LrsProgress lrsProgress) {
        return apiObservable.upload(lrsProgress);
    }

    /**
     * Merges without duplicating a user id and updatedAt pair already stored.
     */
    public Maybe<List<LrsProgress>> importLrsProgress(final List<LrsProgress> lrsProgress) {
        return dataObservable.importLrsProgress(lrsProgress);
    }

    public Maybe<List<LrsProgressFailed>> importLrsProgressFailed(final List<LrsProgressFailed> lrsProgressFailed) {
        return dataObservable.importLrsProgressFailed(lrsProgressFailed);
    }
}
