/*
 * Wraps each ConsumerKitWrapperRao call in a Maybe that runs on the IO scheduler once subscribed.
 * Every method catches any Exception from the rao. For the string, list and library calls this
 * gives null, which makes the Maybe complete empty, while the two Boolean calls emit false.
 * Subscribers therefore never see a rao Exception as an error, and they cannot tell a failed
 * request from an empty or null reply.
 */
package de.dortevo.university.mobile.languageapplication.observable.consumerkitwrapper;

import de.dortevo.university.mobile.languageapplication.api.rao.ConsumerKitWrapperRao;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapperLibrary;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final ConsumerKitWrapperRao consumerKitWrapperRao;

    /**
     * This is the main constructor; the no-argument constructor delegates here with the instance
     * from Fi.get.
     */
    public ApiObservable(final ConsumerKitWrapperRao consumerKitWrapperRao) {
        this.consumerKitWrapperRao = consumerKitWrapperRao;
    }

    public ApiObservable() {
        this(
                Fi.get(ConsumerKitWrapperRao.class)
        );
    }

    /**
     * Passes consumerKitWrapperVersion straight to the rao; a null reply or any exception gives an
     * empty Maybe.
     */
    public Maybe<String> fetchVersion(final String consumerKitWrapperVersion) {
        return Maybe.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                try {
                    return consumerKitWrapperRao.fetchVersion(consumerKitWrapperVersion);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The endpoint string comes in ready-built from the caller and is passed on unchanged along
     * with user.
     */
    public Maybe<List<ConsumerKitWrapperLibrary>> fetchLibraryVersions(final String apiEndpointsConsumerKitWrapperLibrary, final User user) {
        return Maybe.fromCallable(new Callable<List<ConsumerKitWrapperLibrary>>() {
            @Override
            public List<ConsumerKitWrapperLibrary> call() {
                try {
                    return consumerKitWrapperRao.fetchLibraryVersions(apiEndpointsConsumerKitWrapperLibrary, user);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * ConsumerKitWrapperLibraryObservable turns the empty result from a failure here into
     * ConsumerKitWrapperLibraryActiveUndefinedException.
     */
    public Maybe<ConsumerKitWrapperLibrary> fetchLibraryActive(final String apiEndpointsConsumerKitWrapperActive, final String tag, final User user) {
        return Maybe.fromCallable(new Callable<ConsumerKitWrapperLibrary>() {
            @Override
            public ConsumerKitWrapperLibrary call() {
                try {
                    return consumerKitWrapperRao.fetchLibraryActive(apiEndpointsConsumerKitWrapperActive, tag, user);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * On failure this emits false, so a subscriber cannot distinguish a refused action from a
     * request that failed.
     */
    public Maybe<Boolean> libraryManage(final String apiEndpointsConsumerKitWrapperManage, final long id, final String tag, final String action, final User user) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return consumerKitWrapperRao.libraryManage(apiEndpointsConsumerKitWrapperManage, id, tag, action, user);
                } catch (Exception e) {
                    return false;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * A failure completes empty, and createLibraryTag in ConsumerKitWrapperLibraryObservable
     * treats that empty result as an empty tag list.
     */
    public Maybe<List<String>> fetchLibraryTags(final String apiEndpointsConsumerKitWrapperTagList, final User user) {
        return Maybe.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                try {
                    return consumerKitWrapperRao.fetchLibraryTags(apiEndpointsConsumerKitWrapperTagList, user);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Also emits false on failure; its caller skips this request entirely when the tag is already
     * listed.
     */
    public Maybe<Boolean> createLibraryTag(final String apiEndpointsConsumerKitWrapperTagCreate, final User user) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return consumerKitWrapperRao.createLibraryTag(apiEndpointsConsumerKitWrapperTagCreate, user);
                } catch (Exception e) {
                    return false;
                }
            }
        }).subscribeOn(Schedulers.io());
    }

}
