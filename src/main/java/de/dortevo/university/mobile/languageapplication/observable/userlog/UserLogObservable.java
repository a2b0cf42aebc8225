/*
 * Forwards every user-log request unchanged to the userlog DataObservable, so threading and
 * empty-result behaviour come from there. Only logFor adds logic of its own: it replaces an empty
 * lookup with a placeholder entry.
 */
package de.dortevo.university.mobile.languageapplication.observable.userlog;

import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;

import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class UserLogObservable {
    private final DataObservable dataObservable;

    public UserLogObservable(final DataObservable dataObservable) {
        this.dataObservable = dataObservable;
    }

    public UserLogObservable() {
        this(Fi.get(DataObservable.class));
    }

    public Maybe<UserLog> log(final UserLog userLog) {
        return dataObservable.log(userLog);
    }

    public Maybe<UserLog> log(final String userId, final String event, final String note) {
        return dataObservable.log(userId, event, note);
    }

    public Maybe<UserLog> logOnly(final String userId, final String event, final String note) {
        return dataObservable.logOnly(userId, event, note);
    }

    public Maybe<List<UserLog>> logsFor(final String userId) {
        return dataObservable.logsFor(userId);
    }

    public Maybe<List<UserLog>> logsFor(final String userId, final String event) {
        return dataObservable.logsFor(userId, event);
    }

    public Maybe<UserLog> logsOnlyFor(final String userId, final String event) {
        return dataObservable.logsOnlyFor(userId, event);
    }

    /**
     * defaultIfEmpty turns the Maybe into a Single that emits UserLog.empty() when no entry
     * exists, and toMaybe converts it back. As a result this never completes empty, though errors
     * still pass through.
     */
    public Maybe<UserLog> logFor(final String userId, final String event) {
        return logsOnlyFor(userId, event).defaultIfEmpty(UserLog.empty()).toMaybe();
    }
}
