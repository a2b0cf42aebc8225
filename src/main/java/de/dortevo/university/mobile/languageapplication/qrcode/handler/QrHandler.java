/*
 * Base for QR handlers: each one holds a priority and the shared PublishSubject on which
 * subclasses publish QrState, and implements get to turn a scanned string into a QrResult Maybe.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.handler;

import de.dortevo.university.mobile.languageapplication.qrcode.QrResult;
import de.dortevo.university.mobile.languageapplication.qrcode.QrState;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.subjects.PublishSubject;

public abstract class QrHandler {


    protected final PublishSubject<QrState> state;
    public final int priority;


    public QrHandler(final int priority, final PublishSubject<QrState> state) {
        this.priority = priority;
        this.state = state;
    }


    public abstract Maybe<QrResult> get(final String codeToProcess);
}
