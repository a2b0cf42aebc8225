/*
 * Exposes one PublishSubject of Dialogue values; subscribers receive only dialogues emitted after
 * they subscribe.
 */
package de.dortevo.university.mobile.languageapplication.ui.publishable;

import io.reactivex.rxjava3.subjects.PublishSubject;

@SuppressWarnings("WeakerAccess")
public class ParameterizedDialogues {

    public final PublishSubject<Dialogue> info;

    public ParameterizedDialogues() {
        this.info = PublishSubject.create();
    }
}
