/*
 * Drives the import-batch exchange with a server on port 8192. check probes candidate addresses,
 * and the other request methods append a fixed path to a base URL before calling ApiObservable.
 * Each request method turns an empty or unsuccessful reply into an ImportBatchesException, so
 * subscribers see either a usable value or an error. token and extraSalt pass through unchanged to
 * proceed, batches, finalize and fail.
 */
package de.dortevo.university.mobile.languageapplication.observable.importbatches;

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchComplete;
import de.dortevo.university.mobile.languageapplication.data.entity.ImportBatchIdentify;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ImportBatchesException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class ImportBatchesObservable {
    private final ApiObservable apiObservable;

    public ImportBatchesObservable(final ApiObservable apiObservable) {
        this.apiObservable = apiObservable;
    }

    public ImportBatchesObservable() {
        this(Fi.get(ApiObservable.class));
    }

    public String url(final String ip) {
        return "http://" + ip + ":8192";
    }

    // Tries each address in order and emits the first one whose homepage responds.
    public Maybe<String> check(final List<String> ipList) {
        // One Maybe per address, each swallowing its own error so that one unreachable address
        // cannot end the search.
        List<Maybe<String>> result = new ArrayList<>();

        for (String ip : ipList) {
            result.add(homepage(url(ip))
                    .onErrorResumeWith(Maybe.<String>empty()));
        }

        // concat subscribes to the probes one after another in list order and firstElement keeps
        // the first URL emitted; if none answers, or ipList is empty, the chain completes empty
        // and the check below turns that into an ImportBatchesException with no cause.
        return Maybe.concat(result)
                .firstElement()
                .doOnEvent(new BiConsumer<String, Throwable>() {
                    @Override
                    public void accept(final String url, final Throwable throwable) throws Exception {
                        if (url == null) {
                            throw new ImportBatchesException(throwable);
                        }
                    }
                })
                .flatMap(new Function<String, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final String url) {
                        return Maybe.just(url
                                .replace("http://", "")
                                .replace(":8192", ""));
                    }
                });
    }

    public Maybe<String> homepage(final String url) {
        return apiObservable.homepage(url)
                .doOnEvent(new BiConsumer<String, Throwable>() {
                    @Override
                    public void accept(final String html, final Throwable throwable) throws ImportBatchesException {
                        // A failed request arrives with html null and its throwable, so the new
                        // exception wraps it; an empty reply yields one with a null cause. Inside
                        // check, both cases are turned back into an empty probe.
                        if (html == null) {
                            throw new ImportBatchesException(throwable);
                        }
                    }
                });
    }

    public Maybe<ImportBatchIdentify> identify(final String url) {
        // The base URL must not end in a slash, since "/identify" is appended directly.
        return apiObservable.identify(url + "/identify")
                .doOnEvent(new BiConsumer<ImportBatchIdentify, Throwable>() {
                    @Override
                    public void accept(final ImportBatchIdentify importBatchIdentify,
                                       final Throwable throwable) throws ImportBatchesException {
                        if (importBatchIdentify == null) {
                            throw new ImportBatchesException(throwable);
                        }
                    }
                });
    }

    public Maybe<Boolean> proceed(final String url, final String token, final String extraSalt) {
        return apiObservable.proceed(url + "/export-user-proceed", token, extraSalt)
                .doOnEvent(new BiConsumer<Boolean, Throwable>() {
                    @Override
                    public void accept(final Boolean ok, final Throwable throwable) throws ImportBatchesException {
                        // Only a successful true passes; false, an empty reply and an upstream
                        // error all fail. For example, a server answering false yields an
                        // ImportBatchesException with no cause.
                        if (!(ok != null && ok)) {
                            throw new ImportBatchesException(throwable);
                        }
                    }
                });
    }

    public Maybe<List<CreationBatchComplete>> batches(final String url, final String token, final String extraSalt,
                                                      final User user) {
        return apiObservable.batches(url + "/export-user-batches", token, extraSalt, user)
                .doOnEvent(new BiConsumer<List<CreationBatchComplete>, Throwable>() {
                    @Override
                    public void accept(final List<CreationBatchComplete> complete,
                                       final Throwable throwable) throws ImportBatchesException {
                        // An empty list is non-null and passes; only a missing list or an error
                        // fails.
                        if (complete == null) {
                            throw new ImportBatchesException(throwable);
                        }
                    }
                });
    }

    public Maybe<Boolean> finalize(final String url, final String token, final String extraSalt) {
        return apiObservable.finalize(url + "/export-user-finalize", token, extraSalt)
                .doOnEvent(new BiConsumer<Boolean, Throwable>() {
                    @Override
                    public void accept(final Boolean ok, final Throwable throwable) throws ImportBatchesException {
                        // Same rule as proceed: anything but true ends in an
                        // ImportBatchesException.
                        if (!(ok != null && ok)) {
                            throw new ImportBatchesException(throwable);
                        }
                    }
                });
    }

    public Maybe<Boolean> fail(final String url, final String token, final String extraSalt) {
        return apiObservable.fail(url + "/export-user-fail", token, extraSalt)
                .doOnEvent(new BiConsumer<Boolean, Throwable>() {
                    @Override
                    public void accept(final Boolean ok, final Throwable throwable) throws ImportBatchesException {
                        // fail is held to the same rule, so a rejected fail request is itself
                        // reported as an error.
                        if (!(ok != null && ok)) {
                            throw new ImportBatchesException(throwable);
                        }
                    }
                });
    }
}
