/*
 * Supplies a UserAvatarComposerObservable whenever the object is called as a function, obtaining
 * it from the Fi instance factory by class.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable

import org.jalvavo.instancefactory.Fi

object UserAvatarComposerObservableProvider : () -> UserAvatarComposerObservable {

    override operator fun invoke(): UserAvatarComposerObservable {
        return Fi.get(UserAvatarComposerObservable::class.java)
    }
}
