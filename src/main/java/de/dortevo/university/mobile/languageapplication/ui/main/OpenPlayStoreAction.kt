/*
 * Function object that, when invoked, opens the app's Play Store page through the main activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import de.dortevo.university.mobile.languageapplication.ui.util.openAppPlayStore

class OpenPlayStoreAction(
    private val mainActivity: MainActivity
) : () -> Unit {
    override fun invoke() {
        mainActivity.openAppPlayStore()
    }
}
