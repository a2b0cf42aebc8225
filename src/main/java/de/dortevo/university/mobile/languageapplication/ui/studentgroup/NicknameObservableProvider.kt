/*
 * Supplies a NicknameObservable whenever the object is called as a function, obtaining it from the
 * Fi instance factory by class.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.observable.nickname.NicknameObservable

import org.jalvavo.instancefactory.Fi

object NicknameObservableProvider : () -> NicknameObservable {

    override operator fun invoke(): NicknameObservable {
        return Fi.get(NicknameObservable::class.java)
    }
}
