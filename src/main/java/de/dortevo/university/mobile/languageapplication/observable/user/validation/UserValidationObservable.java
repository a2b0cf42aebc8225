/*
 * Validates a user id and access token pair against stored users and wraps the outcome in a
 * UserValidationResult tagged with a status string. It tries four lookups in a fixed order: id and
 * token together, id alone, token alone, and an id obtained from the token through
 * Users.getUserId. The first lookup that yields a user decides the tag. If every lookup comes back
 * empty or any step errors, the result is INVALID with a null user.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.validation;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserValidationResult;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.observable.user.DataObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class UserValidationObservable {
    /**
     * Source of every user lookup; all four fallback steps in validate query it.
     */
    private final DataObservable dataObservable;

    public UserValidationObservable(final DataObservable dataObservable) {
        this.dataObservable = dataObservable;
    }

    public UserValidationObservable() {
        this(Fi.get(DataObservable.class));
    }

    /**
     * Always emits exactly one result and never completes empty or with an error, because both the
     * empty case and the error case are replaced by an INVALID result.
     */
    public Maybe<UserValidationResult> validate(final String userId,
                                                final String accessToken) {
        // Lookups run whenever at least one argument is non-null, so a call with only a token
        // still reaches the id-based steps with a null id. Only when both arguments are null does
        // the method skip the lookups.
        if (userId != null || accessToken != null) {
            // Maybe.concat subscribes to each source only after the previous one completes empty,
            // and firstElement stops at the first emitted result. A later, weaker lookup therefore
            // never runs once an earlier one has found a user. defaultIfEmpty yields a Single, so
            // toMaybe converts it back to match the return type.
            return Maybe
                    .concat(
                            dataObservable
                                    .fetchByUserIdAndAccessToken(userId, accessToken)
                                    .flatMap(new Function<User, MaybeSource<? extends UserValidationResult>>() {
                                        @Override
                                        public MaybeSource<? extends UserValidationResult> apply(final User user) {
                                            // Both the id and the token matched a single stored
                                            // user, so the strongest tag is used.
                                            return Maybe
                                                    .just(new UserValidationResult(
                                                            "VALID_STRONG",
                                                            userId,
                                                            accessToken,
                                                            user
                                                    ));
                                        }
                                    }),
                            dataObservable
                                    .fetch(userId)
                                    .flatMap(new Function<User, MaybeSource<? extends UserValidationResult>>() {
                                        @Override
                                        public MaybeSource<? extends UserValidationResult> apply(final User user) {
                                            // Reached only if the combined lookup found nothing;
                                            // the user matched by id alone.
                                            return Maybe
                                                    .just(new UserValidationResult(
                                                            "VALID_WEAK",
                                                            userId,
                                                            accessToken,
                                                            user
                                                    ));
                                        }
                                    }),
                            dataObservable
                                    .fetchByAccessToken(accessToken)
                                    .flatMap(new Function<User, MaybeSource<? extends UserValidationResult>>() {
                                        @Override
                                        public MaybeSource<? extends UserValidationResult> apply(final User user) {
                                            // Reached only if both earlier lookups were empty; the
                                            // user matched by the token alone.
                                            return Maybe
                                                    .just(new UserValidationResult(
                                                            "VALID_WEAK",
                                                            userId,
                                                            accessToken,
                                                            user
                                                    ));
                                        }
                                    }),
                            Maybe.
                                    fromCallable(new Callable<String>() {
                                        @Override
                                        public String call() {
                                            // Runs on the computation scheduler. A null return
                                            // makes fromCallable complete empty, which moves the
                                            // chain on to the INVALID default.
                                            return Users.getUserId(accessToken);
                                        }
                                    })
                                    .subscribeOn(Schedulers.computation())
                                    .flatMap(new Function<String, MaybeSource<? extends User>>() {
                                        @Override
                                        public MaybeSource<? extends User> apply(final String userId) {
                                            // This parameter shadows the method's userId only
                                            // inside this function; the id passed on here is the
                                            // one returned for the token.
                                            return dataObservable.fetch(userId);
                                        }
                                    })
                                    .flatMap(new Function<User, MaybeSource<? extends UserValidationResult>>() {
                                        @Override
                                        public MaybeSource<? extends UserValidationResult> apply(final User user) {
                                            // The result carries the caller's original userId and
                                            // token, not the id that was looked up from the token,
                                            // so callers can compare the two.
                                            return Maybe
                                                    .just(new UserValidationResult(
                                                            "VALID_OUTDATED",
                                                            userId,
                                                            accessToken,
                                                            user
                                                    ));
                                        }
                                    })
                    )
                    .firstElement()
                    .defaultIfEmpty(new UserValidationResult(
                            "INVALID",
                            userId,
                            accessToken,
                            null
                    ))
                    .toMaybe()
                    .onErrorResumeWith(Maybe.just(new UserValidationResult(
                            "INVALID",
                            userId,
                            accessToken,
                            null
                    )));
        } else {
            // Both arguments are null, so no lookup is attempted.
            return Maybe.just(new UserValidationResult(
                    "INVALID",
                    userId,
                    accessToken,
                    null
            ));
        }
    }
}
