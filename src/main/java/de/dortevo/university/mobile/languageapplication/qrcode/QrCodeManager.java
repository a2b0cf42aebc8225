/*
 * Coordinates QR code handling. A scanned code is offered to a priority-sorted list of QrHandler
 * objects, and progress is published as QrState values on the state subject. processCode admits
 * one code at a time, emits processing, waits the debounce delay and then tries the handlers in
 * order until one reports done. If none does, or one errors, repeatAfterFail publishes a failure,
 * waits and returns to scanning. onDestroy cancels pending work.
 */
package de.dortevo.university.mobile.languageapplication.qrcode;

import de.dortevo.university.mobile.languageapplication.qrcode.exceptions.QrCodeDetailedException;
import de.dortevo.university.mobile.languageapplication.qrcode.handler.AddTeacherPermissionHandler;
import de.dortevo.university.mobile.languageapplication.qrcode.handler.AdvancedSettingsHandler;
import de.dortevo.university.mobile.languageapplication.qrcode.handler.LoginHandler;
import de.dortevo.university.mobile.languageapplication.qrcode.handler.MeshClientHandler;
import de.dortevo.university.mobile.languageapplication.qrcode.handler.MeshScanHandler;
import de.dortevo.university.mobile.languageapplication.qrcode.handler.QrHandler;
import de.dortevo.university.mobile.languageapplication.qrcode.handler.SpotBatchesHandler;
import de.dortevo.university.mobile.languageapplication.qrcode.handler.SpotClientHandler;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class QrCodeManager {

    /**
     * PublishSubject delivers only to current subscribers, so observers must subscribe before
     * initialize or they miss the scanning event. It must stay declared before qrHandlers, since
     * field initializers run in order and the handlers receive it.
     */
    public final PublishSubject<QrState> state = PublishSubject.create();

    /**
     * List.sort is stable, so the six handlers at priority 0 keep this order and LoginHandler at
     * 99 is tried last.
     */
    protected final List<QrHandler> qrHandlers = sortByPriority(new ArrayList<QrHandler>() {{
        add(new MeshClientHandler(0, state));
        add(new MeshScanHandler(0, state));
        add(new SpotClientHandler(0, state));
        add(new SpotBatchesHandler(0, state));
        add(new AddTeacherPermissionHandler(0, state));
        add(new AdvancedSettingsHandler(0, state));
        add(new LoginHandler(99, state));
    }});

    /**
     * Set under the lock in processCode but cleared from the delayed retry callback or onDestroy,
     * which may run on another thread, hence volatile.
     */
    private volatile boolean isProcessing;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * The given list is sorted in place before copying, so it must be mutable.
     */
    public void reset(final List<QrHandler> qrHandlers) {
        this.qrHandlers.clear();
        this.qrHandlers.addAll(sortByPriority(qrHandlers));
    }

    public void initialize() {
        state.onNext(QrState.scanning());
    }

    /**
     * clear disposes pending chains but leaves the composite usable for later codes; resetting the
     * flag lets the next code in.
     */
    public void onDestroy() {
        compositeDisposable.clear();
        isProcessing = false;
    }

    public void processCode(final String code) {
        // The check-and-set under the lock admits one code; codes arriving meanwhile are dropped,
        // not queued. A successful result never clears the flag, so after success only onDestroy
        // reopens processing.
        synchronized (this) {
            if (isProcessing) {
                return;
            }

            isProcessing = true;
        }

        compositeDisposable.add(Maybe
                .just(code)
                .doOnSuccess(new Consumer<String>() {
                    @Override
                    public void accept(final String code) {
                        state.onNext(QrState.processing());
                    }
                })
                .delay(QrCode.DEFAULT_DEBOUNCE, QrCode.DEFAULT_TIME_UNIT)
                .flatMap(new Function<String, MaybeSource<QrResult>>() {
                    // Runs after DEFAULT_DEBOUNCE (500 ms) on the delay's scheduler, so handler
                    // work and later state events are off the caller's thread.
                    @Override
                    public MaybeSource<QrResult> apply(
                            final String code
                    ) {
                        return handlers(code);
                    }
                })
                .subscribe(
                        new Consumer<QrResult>() {
                            @Override
                            public void accept(
                                    final QrResult qrResult
                            ) {
                                // nothing to do here
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(
                                    final Throwable throwable
                            ) {
                                // Any error, including no handler reporting done, leads to a
                                // failure state and a delayed return to scanning.
                                QrCodeManager.this.repeatAfterFail(throwable);
                            }
                        }
                )
        );
    }

    /**
     * Every handler's get is called here to build its Maybe, but concat subscribes to them one at
     * a time. filter drops results whose isDone is false, and firstOrError takes the first done
     * result, so later handlers are never subscribed. Example: reject, success, LoginHandler
     * yields the second result. No done result gives NoSuchElementException; a handler error ends
     * the sequence at once.
     */
    private Maybe<QrResult> handlers(
            final String codeToProcess
    ) {
        final List<Maybe<QrResult>> results = new ArrayList<>();

        for (QrHandler qrHandler : qrHandlers) {
            results.add(qrHandler.get(codeToProcess));
        }

        return Maybe
                .concat(results)
                .filter(new Predicate<QrResult>() {
                    @Override
                    public boolean test(final QrResult qrResult) {
                        return qrResult.isDone;
                    }
                })
                .firstOrError()
                .toMaybe();
    }

    private void repeatAfterFail(
            final Throwable throwable
    ) {
        // Emits detailedFailure carrying the throwable under key exception for a
        // QrCodeDetailedException, else plain failure. After DEFAULT_DELAY (1500 ms) it clears the
        // flag and emits scanning.
        compositeDisposable.add(Maybe
                .just(true)
                .doOnSuccess(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean aBoolean) {
                        if (throwable instanceof QrCodeDetailedException) {
                            state.onNext(
                                    QrState.detailedFailure(new HashMap<String, Object>() {{
                                        put("exception", throwable);
                                    }})
                            );
                        } else {
                            state.onNext(QrState.failure());
                        }
                    }
                })
                .delay(QrCode.DEFAULT_DELAY, QrCode.DEFAULT_TIME_UNIT)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean aBoolean) {
                        isProcessing = false;

                        state.onNext(QrState.scanning());
                    }
                })
        );
    }

    /**
     * Sorts the given list in place by ascending priority and returns that same instance.
     */
    private List<QrHandler> sortByPriority(final List<QrHandler> qrHandlers) {
        qrHandlers.sort(Comparator.comparingInt(handler -> handler.priority));

        return qrHandlers;
    }

}
