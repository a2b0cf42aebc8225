/*
 * Supplies an AvatarOfflineBundleObservable whenever the object is called as a function, by asking
 * the Fi instance factory for that class.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable

import org.jalvavo.instancefactory.Fi

object AvatarOfflineBundleObservableProvider : () -> AvatarOfflineBundleObservable {

    override operator fun invoke(): AvatarOfflineBundleObservable {
        return Fi.get(AvatarOfflineBundleObservable::class.java)
    }
}
