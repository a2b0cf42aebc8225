/*
 * Exposes application profile entries keyed by an operation string. Every call is delegated
 * unchanged to the profile DataObservable, which does the database work on the IO scheduler.
 */
package de.dortevo.university.mobile.languageapplication.observable.applicationprofile;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.entity.ApplicationProfile;

import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class ApplicationProfileObservable {
    @NonNull
    private final DataObservable dataObservable;

    public ApplicationProfileObservable(@NonNull final DataObservable dataObservable) {
        this.dataObservable = dataObservable;
    }

    public ApplicationProfileObservable() {
        this(Fi.get(DataObservable.class));
    }

    @NonNull
    public Maybe<ApplicationProfile> store(@NonNull final ApplicationProfile applicationProfile) {
        return dataObservable.store(applicationProfile);
    }

    @NonNull
    public Maybe<ApplicationProfile> store(@NonNull final String operation,
                                           @NonNull final String value) {
        return dataObservable.store(operation, value);
    }

    /**
     * storeOnly first clears the entries for the operation and then adds one new entry, whereas
     * store(operation, value) adds another entry alongside the existing ones.
     */
    @NonNull
    public Maybe<ApplicationProfile> storeOnly(@NonNull final String operation,
                                               @NonNull final String value) {
        return dataObservable.storeOnly(operation, value);
    }

    @NonNull
    public Maybe<List<ApplicationProfile>> fetch(@NonNull final String operation) {
        return dataObservable.fetch(operation);
    }

    /**
     * fetchOnly yields a single entry, or completes empty when there is none, while fetch yields
     * the whole list for the operation.
     */
    @NonNull
    public Maybe<ApplicationProfile> fetchOnly(@NonNull final String operation) {
        return dataObservable.fetchOnly(operation);
    }

    @NonNull
    public Maybe<List<ApplicationProfile>> fetchAll() {
        return dataObservable.fetchAll();
    }
}
