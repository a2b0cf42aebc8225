/*
 * Moves the files under a source directory into a matching tree under a destination directory as
 * WorkManager background work. doWork first counts the files so the total stays fixed, then
 * copyAllFiles walks the tree, copying each file, deleting the original and publishing
 * copied/total progress after every file. The counters live in instance fields that doWork resets
 * before each run. When notifications are enabled, a foreground progress notification is shown,
 * refreshed at most about once every 1.2 seconds, and dismissed on success.
 */
package de.dortevo.university.mobile.languageapplication.workmanagers.filesmoveworker

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import de.dortevo.university.mobile.languageapplication.R

import java.io.File
import java.io.IOException

import kotlin.io.copyTo

class FileMoveWorker(
    context: Context,
    workerParams: WorkerParameters,
) : Worker(context, workerParams) {
    companion object {
        /**
         * Keys of the progress data published by setProgress.
         */
        const val ARG_COPIED = "arg_copied"
        const val ARG_TOTAL = "arg_total"

        /**
         * Input data keys whose values are the absolute paths of the two directories.
         */
        const val SOURCE_DIR_KEY = "sourceDir"
        const val DEST_DIR_KEY = "destDir"
        private const val NOTIFICATION_ID = 1
    }

    /**
     * Holds a file count from countFiles, not a size in bytes.
     */
    private var totalFilesSize: Int = 0
    private var copiedFiles: Int = 0
    /**
     * Time in milliseconds of the last notification refresh; starting at 0 lets the first copied
     * file refresh at once.
     */
    private var lastNotificationUpdate: Long = 0

    override fun doWork(): Result {
        copiedFiles = 0
        totalFilesSize = 0

        val sourcePath = inputData.getString(SOURCE_DIR_KEY)
        val destPath = inputData.getString(DEST_DIR_KEY)
        // A missing path ends the work as a failure without any retry.
        val sourceDir = sourcePath?.let { File(it) } ?: return Result.failure()
        val destDir = destPath?.let { File(it) } ?: return Result.failure()

        if (!sourceDir.exists()) return Result.failure()

        totalFilesSize = countFiles(sourceDir)
        setProgress(totalFilesSize, 0)
        // Work runs in the foreground only when notifications can be shown.
        if (checkNotificationPermission()) {
            setForegroundAsync(updateNotification(totalFiles = totalFilesSize, copiedFiles = 0))
        }

        // Any error, including the InterruptedException thrown on stop, gives failure; files moved
        // before it stay at the destination.
        try {
            copyAllFiles(sourceDir, destDir)
        } catch (e: Exception) {
            return Result.failure()
        }
        dismissNotification()
        return Result.success()
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun copyAllFiles(source: File, dest: File) {
        // A null listing, from a non-directory or a read error, moves nothing at this level.
        source.listFiles()?.forEach { file ->
            if (isStopped) throw InterruptedException()

            if (!shouldIgnore(file)) {
                if (file.isDirectory) {
                    // Source subdirectories are left in place (emptied), and only files are
                    // deleted.
                    val destSubDir = File(dest, file.name)
                    destSubDir.mkdirs()
                    copyAllFiles(file, destSubDir)
                } else {
                    // Copy comes before delete, so a failed copy throws and leaves the original in
                    // place; an existing file at the destination is replaced.
                    file.copyTo(File(dest, file.name), overwrite = true)
                    file.delete()

                    copiedFiles++

                    setProgress(totalFilesSize, copiedFiles)

                    // Throttle notification updates
                    if (lastNotificationUpdate + 1200 < System.currentTimeMillis()) {
                        if (checkNotificationPermission()) {
                            // With a refresh at t=5000 ms, the next one happens only for a file
                            // finished after t=6200 ms.
                            lastNotificationUpdate = System.currentTimeMillis()
                            setForegroundAsync(
                                updateNotification(
                                    totalFiles = totalFilesSize,
                                    copiedFiles = copiedFiles
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches by name at any depth, so a directory called datastore is skipped together with its
     * contents.
     */
    private fun shouldIgnore(file: File): Boolean {
        return file.name.startsWith(".com.google.firebase.crashlytics") ||
                file.name == "datastore" ||
                file.name.endsWith("firebase_defaults.json")
    }

    private fun countFiles(dir: File): Int {
        // A plain file or an ignored entry counts as 1. Ignored files inside subdirectories are
        // counted but not moved, so a folder holding a.txt and firebase_defaults.json gives a
        // total of 2 while only 1 file is moved.
        if (!dir.isDirectory || shouldIgnore(dir)) return 1
        return dir.listFiles()?.sumOf { if (it.isDirectory) countFiles(it) else 1 } ?: 0
    }

    /**
     * Publishes the counts to WorkManager, where observers of this work's info can read them.
     */
    private fun setProgress(totalFiles: Int, copiedFiles: Int) {
        setProgressAsync(
            workDataOf(
                ARG_COPIED to copiedFiles,
                ARG_TOTAL to totalFiles,
            )
        )
    }

    private fun updateNotification(
        totalFiles: Int,
        copiedFiles: Int,
    ): ForegroundInfo {
        val context = applicationContext

        // Intent to open the app when the notification is clicked
        val openAppIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across refreshes.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // setOnlyAlertOnce keeps repeated refreshes silent. On Android 8 and later, the
        // notification appears only if a channel with this id is registered.
        val notification = NotificationCompat.Builder(context, "FileMoveChannel")
            .setContentTitle(context.getString(R.string.files_moving_notification_title)) // file moving
            .setContentText(
                context.getString(
                    R.string.files_moving_notification_description,
                    copiedFiles,
                    totalFiles
                )
            )
            .setSmallIcon(R.drawable.ic_dortevo_scores_24dp)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setProgress(totalFiles, copiedFiles, false)
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // A fixed id makes each refresh replace the earlier notification instead of adding a new
        // one.
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    private fun dismissNotification() {
        // Called only after a successful move; a failed run does not reach it.
        NotificationManagerCompat.from(applicationContext).cancel(NOTIFICATION_ID)
    }

    /**
     * Reports false when this app's notifications are turned off for the user.
     */
    private fun checkNotificationPermission(): Boolean =
        NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()

}
