/*
 * Turns the flat list of release notes into one list per version, with each version's notes
 * ordered by page. fetchAll regroups the DataObservable result inside a flatMap, while store and
 * markRead pass straight through. The shared comparator looks only at the page, which works
 * because it is applied only within a single version's list.
 */
package de.dortevo.university.mobile.languageapplication.observable.releasenotes;

import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class ReleaseNotesObservable {

    /**
     * Integer.compare is used instead of subtraction, so extreme page numbers cannot overflow into
     * a wrong sign.
     */
    private final static Comparator<ReleaseNote> comparator = new Comparator<ReleaseNote>() {
        @Override
        public int compare(final ReleaseNote o1, final ReleaseNote o2) {
            return Integer.compare(o1.page, o2.page);
        }
    };

    private final DataObservable dataObservable;

    public ReleaseNotesObservable(final DataObservable dataObservable) {
        this.dataObservable = dataObservable;
    }

    public ReleaseNotesObservable() {
        this(Fi.get(DataObservable.class));
    }

    /**
     * If the DataObservable Maybe completes empty, the flatMap is skipped and this Maybe is empty
     * too. An empty list instead yields an empty outer list.
     */
    public Maybe<List<List<ReleaseNote>>> fetchAll(final Date validUntil) {
        return dataObservable.fetchAll(validUntil).flatMap(new Function<List<ReleaseNote>, MaybeSource<List<List<ReleaseNote>>>>() {
            @Override
            public MaybeSource<List<List<ReleaseNote>>> apply(final List<ReleaseNote> releaseNotes) {
                final Map<String, List<ReleaseNote>> map = new HashMap<>();

                // For example, notes (v1, page 2), (v2, page 1), (v1, page 1) are grouped into v1
                // → [page 2, page 1] and v2 → [page 1] before sorting.
                for (final ReleaseNote releaseNote: releaseNotes) {
                    if (!map.containsKey(releaseNote.version)) {
                        map.put(
                                releaseNote.version,
                                new ArrayList<ReleaseNote>() {{
                                    // The first note of a version starts a new list; later notes
                                    // of that version are appended in input order.
                                    add(releaseNote);
                                }}
                        );
                    } else {
                        map.get(releaseNote.version).add(releaseNote);
                    }
                }

                for (Map.Entry<String, List<ReleaseNote>> entry: map.entrySet()) {
                    // Sorting each group by page turns v1 into [page 1, page 2]. Notes with equal
                    // pages keep their input order because Collections.sort is stable.
                    Collections.sort(
                            entry.getValue(),
                            comparator
                    );
                }

                // The outer order follows HashMap iteration, which is unspecified, so the version
                // groups come back in no guaranteed order.
                return Maybe.just(
                        new ArrayList<>(map.values())
                );
            }
        });
    }

    public Maybe<ReleaseNote> store(final ReleaseNote releaseNote) {
        return dataObservable.store(releaseNote);
    }

    public Maybe<Boolean> markRead(final String version) {
        return dataObservable.markRead(version);
    }

}
