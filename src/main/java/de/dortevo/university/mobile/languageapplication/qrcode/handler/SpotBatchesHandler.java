/*
 * Handles codes starting with the spot share-batches URL prefix. After the debounce delay it
 * strips the prefix, requires exactly three slash-separated parts, and sends the comma-separated
 * batch ids from the first part to ImportBatchesObservable.check. When check emits a value, a
 * success QrState for TeacherImportBatchesActivity carries the whole remainder under extra, and
 * the result is success. A check error becomes a plain failure result. Codes with another prefix,
 * or with the wrong part count, are rejected.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.handler;

import de.dortevo.university.mobile.languageapplication.observable.importbatches.ImportBatchesObservable;
import de.dortevo.university.mobile.languageapplication.qrcode.QrCode;
import de.dortevo.university.mobile.languageapplication.qrcode.QrResult;
import de.dortevo.university.mobile.languageapplication.qrcode.QrState;
import de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches.TeacherImportBatchesActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import org.jalvavo.instancefactory.Fi;

public class SpotBatchesHandler extends QrHandler {


    private final ImportBatchesObservable importBatchesObservable;


    public SpotBatchesHandler(final int priority,
                              final PublishSubject<QrState> state,
                              final ImportBatchesObservable importBatchesObservable) {
        super(priority, state);

        this.importBatchesObservable = importBatchesObservable;
    }

    public SpotBatchesHandler(final int priority,
                              final PublishSubject<QrState> state) {
        this(
                priority,
                state,
                Fi.get(ImportBatchesObservable.class)
        );
    }


    @Override
    public Maybe<QrResult> get(final String codeToProcess) {
        if (!codeToProcess.startsWith("https://spot.languageapp.example/share/batches/")) {
            return QrResult.reject();
        }

        return handle(codeToProcess);
    }

    private Maybe<QrResult> handle(final String codeToProcess) {
        return Maybe.just(codeToProcess)
                .delay(QrCode.DEFAULT_DEBOUNCE, QrCode.DEFAULT_TIME_UNIT)
                .flatMap(new Function<String, MaybeSource<QrResult>>() {
                    @Override
                    public MaybeSource<QrResult> apply(final String codeToProcess) {
                        String[] ss = codeToProcess.replace("https://spot.languageapp.example/share/batches/", "").split("/");
                        // split drops trailing empty strings, so a remainder like a,b/x/ gives two
                        // parts and is rejected, while a,b/x/y gives three parts with batches a
                        // and b.
                        if (ss.length != 3) {
                            return QrResult.reject();
                        }

                        // Commas separate batch ids, so a first part of a,b yields the list [a,
                        // b]; an empty first part yields a single empty id.
                        String[] batches = ss[0].split(",");
                        return importBatchesObservable
                                .check(Arrays.asList(batches))
                                .flatMap(new Function<String, MaybeSource<QrResult>>() {
                                    @Override
                                    public MaybeSource<QrResult> apply(final String ip) {
                                        // The extra value is the full remainder, e.g. a,b/x/y, not
                                        // only the batch list, and the state is sent before
                                        // success is returned.
                                        state.onNext(QrState.success(new HashMap<String, Serializable>(){{
                                            put("extra", codeToProcess.replace("https://spot.languageapp.example/share/batches/", ""));
                                        }}, TeacherImportBatchesActivity.class, null));

                                        return QrResult.success();
                                    }
                                })
                                .onErrorResumeNext(new Function<Throwable, MaybeSource<QrResult>>() {
                                    // Errors from check or from the state step become
                                    // QrResult.failure(); an empty completion from check passes
                                    // through as an empty Maybe.
                                    @Override
                                    public MaybeSource<QrResult> apply(final Throwable throwable) {
                                        return QrResult.failure();
                                    }
                                });
                    }
                });
    }
}
