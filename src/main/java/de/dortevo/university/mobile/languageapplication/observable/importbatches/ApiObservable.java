/*
 * Wraps each ImportBatchesRao request in a Maybe that defers the blocking call to the io scheduler
 * until subscription, while ImportBatchesObservable builds the endpoint URLs and adds error checks
 * on top. Every method follows one pattern: a null return completes the Maybe empty, a thrown
 * exception becomes its error, and each new subscription repeats the request.
 */
package de.dortevo.university.mobile.languageapplication.observable.importbatches;

import de.dortevo.university.mobile.languageapplication.api.rao.ImportBatchesRao;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchComplete;
import de.dortevo.university.mobile.languageapplication.data.entity.ImportBatchIdentify;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final ImportBatchesRao importBatchesRao;

    public ApiObservable(final ImportBatchesRao importBatchesRao) {
        this.importBatchesRao = importBatchesRao;
    }

    public ApiObservable() {
        this(Fi.get(ImportBatchesRao.class));
    }

    /**
     * Yields the raw page body as a string; ImportBatchesObservable.check uses it only to learn
     * whether an address answers.
     */
    public Maybe<String> homepage(final String apiEndpointImportBatchesHomepage) {
        return Maybe.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return importBatchesRao.homepage(apiEndpointImportBatchesHomepage);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Unlike proceed, batches, finalize and fail, this request takes no token or extraSalt.
     */
    public Maybe<ImportBatchIdentify> identify(final String apiEndpointImportBatchesIdentify) {
        return Maybe.fromCallable(new Callable<ImportBatchIdentify>() {
            @Override
            public ImportBatchIdentify call() throws Exception {
                return importBatchesRao.identify(apiEndpointImportBatchesIdentify);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * A null Boolean makes the Maybe complete empty rather than emit false, so callers must treat
     * empty as its own outcome.
     */
    public Maybe<Boolean> proceed(final String apiEndpointImportBatchesProceed,
                                  final String token, final String extraSalt) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return importBatchesRao.proceed(apiEndpointImportBatchesProceed, token, extraSalt);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Only this request also receives the User, passed with token and extraSalt to
     * ImportBatchesRao.batches.
     */
    public Maybe<List<CreationBatchComplete>> batches(final String apiEndpointImportBatchesProceed,
                                                            final String token,
                                                            final String extraSalt,
                                                            final User user) {
        return Maybe.fromCallable(new Callable<List<CreationBatchComplete>>() {
            @Override
            public List<CreationBatchComplete> call() throws Exception {
                return importBatchesRao.batches(apiEndpointImportBatchesProceed, token, extraSalt, user);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * This finalize takes three arguments, so it overloads Object.finalize() rather than
     * overriding it.
     */
    public Maybe<Boolean> finalize(final String apiEndpointImportBatchesFinalize,
                                   final String token, final String extraSalt) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return importBatchesRao.finalize(apiEndpointImportBatchesFinalize, token, extraSalt);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same shape as finalize; the endpoint passed selects the fail request and the Boolean reply
     * is forwarded as is.
     */
    public Maybe<Boolean> fail(final String apiEndpointImportBatchesFinalize,
                               final String token, final String extraSalt) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return importBatchesRao.fail(apiEndpointImportBatchesFinalize, token, extraSalt);
            }
        }).subscribeOn(Schedulers.io());
    }
}
