/*
 * Supplies a UserBatchProcessObservable whenever the object is called as a function, obtaining it
 * from the Fi instance factory by class.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable

import org.jalvavo.instancefactory.Fi

object UserBatchProcessObservableProvider : () -> UserBatchProcessObservable {

    override operator fun invoke(): UserBatchProcessObservable {
        return Fi.get(UserBatchProcessObservable::class.java)
    }
}
