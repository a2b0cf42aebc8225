/*
 * Resolves a user's nickname by asking the remote API first, storing any result locally, and
 * falling back to the stored copy. The public fetch loads the API endpoints and builds the
 * nickname address with the user's id before calling the remote source. When no nickname is found,
 * the inner fetch and fetchLocal emit one built from the username instead of completing empty.
 */
package de.dortevo.university.mobile.languageapplication.observable.nickname;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.HashMap;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class NicknameObservable {

    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;

    public NicknameObservable(ApiObservable apiObservable, DataObservable dataObservable, ApiEndpointsObservable apiEndpointsObservable) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
    }

    public NicknameObservable() {
        this(Fi.get(ApiObservable.class), Fi.get(DataObservable.class), Fi.get(ApiEndpointsObservable.class));
    }

    /**
     * Passes the nickname endpoint and a map holding the user's id under the key userId to
     * Hal.safe and uses its result as the address; if the endpoints Maybe completes empty, so does
     * this one.
     */
    public Maybe<Nickname> fetch(final User user) {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<Nickname>>() {
            @Override
            public MaybeSource<Nickname> apply(final ApiEndpoints apiEndpoints) {
                return fetch(Hal.safe(apiEndpoints.nickname, new HashMap<String, Object>() {{
                    put("userId", user.userId);
                }}), user);
            }
        });
    }

    private Maybe<Nickname> fetch(final String apiEndpointNickname, final User user) {
        final Maybe<Nickname> local = dataObservable.fetch(user.userId);
        // An empty API result lets concat fall through to the local copy. An error while storing
        // keeps the fetched nickname. An API error instead yields an empty nickname for the
        // username, which then wins over the local copy.
        final Maybe<Nickname> remoteOrEmpty =
                apiObservable.fetch(apiEndpointNickname, user)
                        .flatMap(new Function<Nickname, MaybeSource<Nickname>>() {
                            @Override
                            public MaybeSource<Nickname> apply(Nickname nickname) {
                                return dataObservable.store(nickname).onErrorReturnItem(nickname);
                            }
                        })
                        .onErrorResumeWith(Maybe.just(Nickname.empty(user.username)));
        // The local source is subscribed only if the remote branch completes empty; defaultIfEmpty
        // turns the Maybe into a Single, hence toMaybe, and guarantees one nickname.
        return Maybe.concat(remoteOrEmpty, local)
                .firstElement()
                .defaultIfEmpty(Nickname.empty(user.username))
                .toMaybe();
    }

    /**
     * Reads only the database; a missing row yields an empty nickname for the user's username.
     */
    public Maybe<Nickname> fetchLocal(final User user) {
        final Maybe<Nickname> local = dataObservable.fetch(user.userId);
        return local
                .defaultIfEmpty(Nickname.empty(user.username))
                .toMaybe();
    }

    /**
     * Persists the given nickname as is and emits it back.
     */
    public Maybe<Nickname> store(final Nickname secretCode) {
        return dataObservable.store(secretCode);
    }
}
