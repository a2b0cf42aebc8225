package de.dortevo.university.mobile.languageapplication.qrcode;

import de.dortevo.university.mobile.languageapplication.qrcode.exceptions.QrCodeDetailedException;
import de.dortevo.university.mobile.languageapplication.qrcode.exceptions.QrResultFailureException;

import io.reactivex.rxjava3.core.Maybe;

/**
 * Outcome of one handler. isDone true ends the handler chain, and false (reject) lets the next
 * handler try. Failures are emitted as errors, which end the chain and skip the remaining
 * handlers.
 */
public class QrResult {

    public final boolean isDone;

    public QrResult(final boolean isDone) {
        this.isDone = isDone;
    }

    public static Maybe<QrResult> success() {
        return Maybe.just(new QrResult(true));
    }

    public static Maybe<QrResult> reject() {
        return Maybe.just(new QrResult(false));
    }

    public static Maybe<QrResult> failure() {
        // emit an error so that it is not evaluated by the "filter" step
        // of the rxjava chain
        return Maybe.error(new QrResultFailureException());
    }

    public static Maybe<QrResult> detailedFailure(final QrCodeDetailedException qrCodeDetailedException) {
        // emit an error so that it is not evaluated by the "filter" step
        // of the rxjava chain
        return Maybe.error(qrCodeDetailedException);
    }

}
