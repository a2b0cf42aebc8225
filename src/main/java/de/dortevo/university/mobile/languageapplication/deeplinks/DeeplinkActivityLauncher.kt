/*
 * Starts a deeplink target activity with MainActivity placed beneath it, so that leaving the
 * target returns to the main screen. Every handler in the deeplinks package calls launch once it
 * has built its target intent.
 */
package de.dortevo.university.mobile.languageapplication.deeplinks

import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity
import timber.log.Timber

object DeeplinkActivityLauncher {
    @JvmStatic
    fun launch(context: Context, intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)

        val mainActivityIntent = Intent(
            context,
            MainActivity::class.java
        )
        mainActivityIntent.addFlags(IntentParameters.CLEAR_BACK_STACK)

        // The target is added after the main intent, so it opens on top of that stack; any failure
        // is only logged, and the caller is not told.
        try {
            TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(mainActivityIntent)
                .addNextIntent(intent)
                .startActivities()
        } catch (exception: Exception) {
            Timber.e(exception)
        }
    }
}
