/*
 * Moves failed progress entries back into the regular table. For each failed entry it stores a
 * regular copy made by LrsProgressTracking.toRegular, then deletes the failed entry and emits the
 * stored copy, processing entries strictly one after another.
 */
package de.dortevo.university.mobile.languageapplication.observable.lrs;

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class LrsTransformObservable {
    private final LrsObservable lrsObservable;

    public LrsTransformObservable(
            final LrsObservable lrsObservable
    ) {
        this.lrsObservable = lrsObservable;
    }

    public LrsTransformObservable() {
        this(
                Fi.get(LrsObservable.class)
        );
    }

    /**
     * Each element is a deferred store-then-delete pipeline; nothing runs until the concatenated
     * result is subscribed.
     */
    public Maybe<List<LrsProgress>> toRegular(final List<LrsProgressFailed> lrsProgressFailedList) {
        List<Maybe<LrsProgress>> transformations = new ArrayList<>();

        for (LrsProgressFailed lrsProgressFailed: lrsProgressFailedList) {
            transformations.add(
                    lrsObservable
                            .store(LrsProgressTracking.toRegular(lrsProgressFailed))
                            .flatMap(new Function<LrsProgress, MaybeSource<LrsProgress>>() {
                                @Override
                                public MaybeSource<LrsProgress> apply(final LrsProgress lrsProgress) {
                                    // The regular copy is stored before the failed entry is
                                    // deleted, so if storing fails the failed entry remains.
                                    return lrsObservable
                                            .delete(lrsProgressFailed)
                                            .map(new Function<LrsProgressFailed, LrsProgress>() {
                                                @Override
                                                public LrsProgress apply(final LrsProgressFailed deleted) {
                                                    // The deleted failed entry is dropped and the
                                                    // regular copy stored earlier is emitted instead, so
                                                    // the batch yields the new regular records.
                                                    return lrsProgress;
                                                }
                                            });
                                }
                            })
            );
        }

        // Concat keeps input order and stops at the first error, so entries after a failure stay
        // in the failed table untouched; an empty input emits an empty list.
        return Maybe
                .concat(transformations)
                .toList()
                .toMaybe();
    }

    /**
     * Processes every stored failed entry; if the DAO returns null the fetch completes empty and
     * nothing is moved.
     */
    public Maybe<List<LrsProgress>> toRegular() {
        return lrsObservable
                .fetchAllFailed()
                .flatMap(new Function<List<LrsProgressFailed>, MaybeSource<List<LrsProgress>>>() {
                    @Override
                    public MaybeSource<List<LrsProgress>> apply(final List<LrsProgressFailed> lrsProgressFailedList) {
                        return toRegular(lrsProgressFailedList);
                    }
                });
    }
}
