/*
 * Supplies a UserAvatarObservable whenever the object is called as a function, obtaining it from
 * the Fi instance factory by class.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarObservable

import org.jalvavo.instancefactory.Fi

object UserAvatarObservableProvider : () -> UserAvatarObservable {

    override operator fun invoke(): UserAvatarObservable {
        return Fi.get(UserAvatarObservable::class.java)
    }
}
