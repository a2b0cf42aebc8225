/*
 * Acts as the WorkManager worker for every task the scheduler starts. On the IO dispatcher it
 * reads the handler class name from the input data, builds that BackgroundTask by reflection and
 * passes it the whole input map. The handler's result maps to success or failure, and any
 * exception is logged and reported as failure. Below S_V2 the worker supplies its own foreground
 * notification, which clearNotification removes once the work ends.
 */
package de.dortevo.university.mobile.languageapplication.backgroundtasks

import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.backgroundtasks.tasks.BackgroundTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

class WorkExecutor(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    // Older versions need an explicit foreground notification
    override suspend fun getForegroundInfo() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) super.getForegroundInfo()
        else createForegroundInfo()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        if (isStopped) Result.failure()
        else try {
            // The task handler is instantiated reflectively from its qualified class name
            val handlerType = inputData.getString(BackgroundTaskScheduler.HANDLER_TYPE)!!
            val handlerClass = Class.forName(handlerType)
            val handler =
                handlerClass.kotlin.constructors.first().call() as BackgroundTask

            // The map still contains the HANDLER_TYPE entry alongside the request's own arguments.
            handler.execute(applicationContext, inputData.keyValueMap as Map<String, Any>)
                .run {
                    clearNotification(applicationContext)
                    if (isFailure) Result.failure()
                    else Result.success()
                }
        } catch (error: Exception) {
            Timber.d(error)
            clearNotification(applicationContext)
            Result.failure()
        }
    }

    private fun clearNotification(context: Context) {
        // Only earlier versions post the notification built below, so newer ones have nothing to
        // cancel; errors while cancelling are ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) {
            try {
                NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
            } catch (e: Exception) {}
        }
    }

    private fun createForegroundInfo(): ForegroundInfo {
        val notification =
            NotificationCompat.Builder(applicationContext, "channelGeneral")
                .setContentTitle(applicationContext.getString(R.string.app_name))
                .setContentText(applicationContext.getString(R.string.sync))
                .setSmallIcon(R.drawable.ic_a_dark_blue_24dp)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build()

        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val NOTIFICATION_ID = 1000
    }
}
