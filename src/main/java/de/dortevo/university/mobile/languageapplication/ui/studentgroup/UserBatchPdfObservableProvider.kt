/*
 * Supplies a UserBatchPdfObservable whenever the object is called as a function, obtaining it from
 * the Fi instance factory by class.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchPdfObservable

import org.jalvavo.instancefactory.Fi

object UserBatchPdfObservableProvider : () -> UserBatchPdfObservable {

    override operator fun invoke(): UserBatchPdfObservable {
        return Fi.get(UserBatchPdfObservable::class.java)
    }
}
