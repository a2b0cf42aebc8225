/*
 * Tracks one enabled flag, so the body of enable runs only once until disable clears the flag
 * again.
 */
package de.dortevo.university.mobile.languageapplication.management

import de.dortevo.university.mobile.languageapplication.Settings

class FacebookManager {

    private var initialized = false

    fun enable() {
        if (initialized) {
            return
        }

        initialized = true

        if (Settings.enableFacebookInDebug) {
        }
    }

    fun disable() {
        initialized = false
    }

}
