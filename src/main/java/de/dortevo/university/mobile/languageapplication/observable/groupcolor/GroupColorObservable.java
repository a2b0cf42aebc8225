/*
 * Supplies a user's group color as a Maybe, caching fetched colors per userId. A lookup first
 * resolves the API endpoints through ApiEndpointsObservable, builds the group-color URL from them,
 * then asks ApiObservable for the color. clearCache drops all stored entries so later calls fetch
 * again.
 */
package de.dortevo.university.mobile.languageapplication.observable.groupcolor;

import android.graphics.Color;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.HashMap;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class GroupColorObservable {
    /**
     * Keyed by User.userId and touched from whichever thread runs the fetch, so every access
     * synchronizes on the map itself.
     */
    private final HashMap<String, Integer> groupColorMap = new HashMap<>();
    private final ApiObservable apiObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;

    public GroupColorObservable(final ApiObservable apiObservable,
                                final ApiEndpointsObservable apiEndpointsObservable) {
        this.apiObservable = apiObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
    }

    public GroupColorObservable() {
        this(Fi.get(ApiObservable.class),
                Fi.get(ApiEndpointsObservable.class));
    }

    // Uses the cached color if there is one, otherwise fetches it; falls back to a default color on error.
    public Maybe<Integer> fetchGroupColorByUserId(final User user) {
        Integer groupColor;
        // The cache is read when this method is called, not when the Maybe is subscribed, so a
        // Maybe built before the color was cached still fetches.
        synchronized (groupColorMap) {
            groupColor = groupColorMap.get(user.userId);
        }

        // firstElement keeps the cached color if one was found; otherwise the fetch chain's value
        // is emitted, and if that chain ends empty the result completes empty.
        return Maybe.concat(
                groupColor != null ? Maybe.just(groupColor) : Maybe.empty(),
                apiEndpointsObservable.fetch()
                        .flatMap(new Function<ApiEndpoints, MaybeSource<Integer>>() {
                            @Override
                            public MaybeSource<Integer> apply(final ApiEndpoints apiEndpoints) {
                                // The anonymous HashMap subclass holds userId as the only entry
                                // Hal.safe receives alongside apiEndpoints.groupColor.
                                return doFetchGroupColorByUserId(Hal.safe(apiEndpoints.groupColor, new HashMap<String, Object>() {{
                                    put("userId", user.userId);
                                }}), user);
                            }
                        })
                        .doOnSuccess(new Consumer<Integer>() {
                            @Override
                            public void accept(final Integer groupColor) {
                                synchronized (groupColorMap) {
                                    groupColorMap.put(user.userId, groupColor);
                                }
                            }
                        })
                        .onErrorResumeWith(Maybe.just(Color.parseColor("#E2E5E8")))
        ).firstElement();
    }

    public void clearCache() {
        synchronized (groupColorMap) {
            groupColorMap.clear();
        }
    }

    private Maybe<Integer> doFetchGroupColorByUserId(final String apiEndpointGroupColor, final User user) {
        return apiObservable.fetchGroupColorByUserId(apiEndpointGroupColor, user);
    }
}
