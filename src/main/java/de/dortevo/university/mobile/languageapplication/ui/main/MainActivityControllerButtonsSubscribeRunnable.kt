/*
 * On the UI thread, flips controller button visibility by pushing the negation of the current
 * state into its subject.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

class MainActivityControllerButtonsSubscribeRunnable(private val payload: Any, private val mainActivity: MainActivity) : Runnable {

    override fun run() {
        // A payload that is not an Int throws ClassCastException here, before any toggle.
        payload as Int
        mainActivity.controllerButtonsVisibilitySubject.onNext(!mainActivity.controllerButtonsVisibilityState)
    }
}
