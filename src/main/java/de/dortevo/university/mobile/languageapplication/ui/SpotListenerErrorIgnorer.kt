/*
 * Error callback that discards any Throwable it receives without acting on it.
 */
package de.dortevo.university.mobile.languageapplication.ui

internal object SpotListenerErrorIgnorer: Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {}
}
