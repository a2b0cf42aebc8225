/*
 * Supplies a UserObservable whenever the object is called as a function, obtaining it from the Fi
 * instance factory by class.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable

import org.jalvavo.instancefactory.Fi

object UserObservableProvider : () -> UserObservable {

    override operator fun invoke(): UserObservable {
        return Fi.get(UserObservable::class.java)
    }
}
