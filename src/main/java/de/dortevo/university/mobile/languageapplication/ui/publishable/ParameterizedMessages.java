/*
 * Bundles thirteen subjects, one per message kind, named after the methods of OnScreenInformation
 * that take the same payloads.
 */
package de.dortevo.university.mobile.languageapplication.ui.publishable;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Map;

/**
 * The message streams of one on-screen spot. apply, imply and errorWithAction carry a map with
 * the keys "message" and "label"; dismissInfoIndefinite only signals.
 * <p>
 * PublishSubject does not replay, so messages emitted before the screen subscribes are lost.
 */
@SuppressWarnings("WeakerAccess")
public class ParameterizedMessages {

    /**
     * The final fields can't be reassigned, so a subscription taken once stays on the same
     * subject.
     */
    public final PublishSubject<ParameterizedMessage> info;
    public final PublishSubject<ParameterizedMessage> infoIndefinite;
    /**
     * Only the arrival of a value matters; it pairs with
     * OnScreenInformation.dismissInfoIndefinite, which takes no argument.
     */
    public final PublishSubject<Boolean> dismissInfoIndefinite;
    public final PublishSubject<ParameterizedMessage> infoCelebration;
    public final PublishSubject<ParameterizedMessage> success;
    public final PublishSubject<ParameterizedMessage> successCelebration;
    /**
     * For example, StorylineViewModel builds such a map with a retry message under "message" and
     * its button text under "label".
     */
    public final PublishSubject<Map<String, ParameterizedMessage>> apply;
    public final PublishSubject<Map<String, ParameterizedMessage>> imply;
    public final PublishSubject<ParameterizedMessage> warning;
    public final PublishSubject<ParameterizedMessage> warningIndefinite;
    public final PublishSubject<ParameterizedMessage> error;
    public final PublishSubject<ParameterizedMessage> errorIndefinite;
    public final PublishSubject<Map<String, ParameterizedMessage>> errorWithAction;

    /**
     * Each instance builds its own subjects, so two instances never share messages or subscribers.
     */
    public ParameterizedMessages() {
        this.info = PublishSubject.create();
        this.infoIndefinite = PublishSubject.create();
        this.dismissInfoIndefinite = PublishSubject.create();
        this.infoCelebration = PublishSubject.create();
        this.success = PublishSubject.create();
        this.successCelebration = PublishSubject.create();
        this.apply = PublishSubject.create();
        this.imply = PublishSubject.create();
        this.warning = PublishSubject.create();
        this.warningIndefinite = PublishSubject.create();
        this.error = PublishSubject.create();
        this.errorIndefinite = PublishSubject.create();
        this.errorWithAction = PublishSubject.create();
    }
}
