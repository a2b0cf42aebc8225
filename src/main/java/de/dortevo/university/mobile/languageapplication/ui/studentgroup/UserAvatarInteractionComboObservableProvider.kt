/*
 * Supplies a UserAvatarInteractionComboObservable whenever the object is called as a function,
 * obtaining it from the Fi instance factory by class.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarInteractionComboObservable

import org.jalvavo.instancefactory.Fi

object UserAvatarInteractionComboObservableProvider : () -> UserAvatarInteractionComboObservable {

    override operator fun invoke(): UserAvatarInteractionComboObservable {
        return Fi.get(UserAvatarInteractionComboObservable::class.java)
    }
}
