/*
 * Switches a user's selected subject and reports the visit to the server. selectSubject sets the
 * new subject id on the User, then runs a fixed sequence: log SUBJECT_CHANGE, store the
 * preferences, load the Subject, and post the visit to the visitedSubject endpoint. Each step
 * starts only after the previous one emits, and an empty step skips the rest.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.subject;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.userlog.UserLogObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class UserSubjectObservable {

    private final UserObservable userObservable;
    private final UserLogObservable userLogObservable;
    private final SubjectObservable subjectObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final ApiObservable apiObservable;

    public UserSubjectObservable(final UserObservable userObservable,
                                 final UserLogObservable userLogObservable,
                                 final SubjectObservable subjectObservable,
                                 final ApiEndpointsObservable apiEndpointsObservable,
                                 final ApiObservable apiObservable) {
        this.userObservable = userObservable;
        this.userLogObservable = userLogObservable;
        this.subjectObservable = subjectObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.apiObservable = apiObservable;
    }

    public UserSubjectObservable() {
        this(Fi.get(UserObservable.class),
                Fi.get(UserLogObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(ApiObservable.class));
    }

    /**
     * The preference changes on the caller's User at call time, before anything subscribes. It
     * stays changed even if the returned Maybe is never subscribed to or fails.
     */
    public Maybe<UserOnlineProfile> selectSubject(final User user, final long subjectId) {
        user.preferences.subjectId = subjectId;

        // If logOnly completes empty, none of the later steps run: the new subjectId is not
        // stored, and the result falls through to the default profile.
        return userLogObservable.logOnly(user.userId, "SUBJECT_CHANGE", null)
                .flatMap(new Function<UserLog, MaybeSource<UserPreferences> >() {
                    @Override
                    public MaybeSource<UserPreferences> apply(final UserLog userLog) {
                        // Saves the preferences object changed above, which now carries the new
                        // subjectId.
                        return userObservable.storeUserPreferences(user.preferences);
                    }
                })
                .flatMap(new Function<UserPreferences, MaybeSource<Subject> >() {
                    @Override
                    public MaybeSource<Subject> apply(final UserPreferences userPreferences) {
                        // Looks the subject up by the id passed in, not from the stored
                        // preferences.
                        return subjectObservable.fetch(subjectId);
                    }
                })
                .flatMap(new Function<Subject, MaybeSource<UserOnlineProfile> >() {
                    @Override
                    public MaybeSource<UserOnlineProfile> apply(final Subject subject) {
                        // A failed visit already arrives as empty from the subject ApiObservable.
                        // defaultIfEmpty then substitutes UserOnlineProfile.empty(), and toMaybe
                        // converts the resulting Single back. On any path without an error, the
                        // returned Maybe therefore emits a profile.
                        return visitSubject(subject, user);
                    }
                })
                .defaultIfEmpty(UserOnlineProfile.empty())
                .toMaybe();
    }

    /**
     * Can be called without changing preferences. If the endpoint fetch completes empty, no visit
     * is sent and the result is empty, without the default profile that selectSubject adds.
     */
    public Maybe<UserOnlineProfile> visitSubject(final Subject subject, final User user) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<UserOnlineProfile> >() {
                    @Override
                    public MaybeSource<UserOnlineProfile> apply(final ApiEndpoints apiEndpoints)  {
                        return visitSubject(Hal.safe(apiEndpoints.visitedSubject), subject, user);
                    }
                });
    }

    /**
     * Forwards the visitedSubject link, after Hal.safe, to the subject-package ApiObservable.
     */
    private Maybe<UserOnlineProfile> visitSubject(final String apiEndpointsVisitedSubject, final Subject subject, final User user) {
        return apiObservable.visitSubject(apiEndpointsVisitedSubject, subject, user);
    }
}
