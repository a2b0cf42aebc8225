/*
 * Runs a ReleaseApkRao version lookup on the RxJava io scheduler and turns every failure into an
 * empty result rather than an error. Callers therefore see a string on success and plain
 * completion otherwise. They cannot tell a failed request apart from a missing value.
 */
package de.dortevo.university.mobile.languageapplication.observable.releaseapk;

import de.dortevo.university.mobile.languageapplication.api.rao.ReleaseApkRao;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {

    private final ReleaseApkRao releaseApkRao;

    public ApiObservable(final ReleaseApkRao releaseApkRao) {
        this.releaseApkRao = releaseApkRao;
    }

    public ApiObservable() {
        this(Fi.get(ReleaseApkRao.class));
    }

    public Maybe<String> fetchVersion(final String releaseApkVersion) {
        return Maybe.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                // Catching Exception here makes the callable return null, which Maybe.fromCallable
                // signals as empty completion. A rao exception therefore never reaches onError.
                try {
                    return releaseApkRao.fetchVersion(releaseApkVersion);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(
                Schedulers.io()
        );
    }

}
