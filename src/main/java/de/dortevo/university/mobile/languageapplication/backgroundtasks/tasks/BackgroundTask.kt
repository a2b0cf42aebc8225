/*
 * Declares one suspending task contract that returns success or failure.
 */
package de.dortevo.university.mobile.languageapplication.backgroundtasks.tasks

import android.content.Context

interface BackgroundTask {
    suspend fun execute(context: Context, params: Map<String, Any>): Result<Unit>
}
