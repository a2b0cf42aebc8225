/*
 * Runnable that carries one item and the profile activity for execution on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

class UiThreadRunnable4(
    private val item: Any,
    private val profileActivity: UserProfileActivity
) : Runnable {
    override fun run() {}
}
