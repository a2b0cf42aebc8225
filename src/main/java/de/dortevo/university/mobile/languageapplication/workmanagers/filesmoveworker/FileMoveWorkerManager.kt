package de.dortevo.university.mobile.languageapplication.workmanagers.filesmoveworker

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

import java.io.File
import java.util.UUID

/**
 * Keeps one move job's id in SharedPreferences so a new instance can reattach to it after a
 * restart.
 */
class FileMoveWorkerManager(
    context: Context,
) {

    companion object {
        const val PREFERENCE_NAME = "FileMoveWorkerManagerPreference"
        const val LAST_UUID = "LAST_UUID"
    }

    // Retrieve the WorkManager instance
    private val workManager = WorkManager.getInstance(context)

    // Retrieve the SharedPreferences instance
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    // UUID of the last enqueued worker
    private var uuid: UUID? = null

    // LiveData the observer is currently attached to
    private var observedWorkInfo: LiveData<out WorkInfo?>? = null

    /**
     * Only one listener is held; addListener replaces the previous one.
     */
    private var callback: FileMoveProgressCallback? = null
    /**
     * Set only by the observer. It stays false until the first WorkInfo arrives, and while the
     * work is ENQUEUED.
     */
    var isRunning: Boolean = false
        private set

    private val workInfoObserver = Observer<WorkInfo?> { workInfo ->
        workInfo?.let {
            isRunning = it.state == WorkInfo.State.RUNNING
            val progress = FileMoveProgress(
                progress = it.progress.getInt(FileMoveWorker.ARG_COPIED, 0),
                total = it.progress.getInt(FileMoveWorker.ARG_TOTAL, 0),
                state = it.state,
            )
            callback?.onProgressUpdate(progress)
        }
    }

    init {
        retrieveLastUUID()
    }

    // Add a listener to observe worker progress
    fun addListener(callback: FileMoveProgressCallback) {
        this.callback = callback
        observeWorkerChanges()
    }

    // Remove the listener to stop observing worker progress
    fun removeListener() {
        this.callback = null
        removeObserveWorkerChanges()
    }

    // Start the worker to move files from source to destination
    fun moveFiles(sourceDir: File, destinationDir: File) {
        // While not RUNNING, a new request cancels the stored work and replaces it.
        if (this.isRunning) return // ignore new moveFile request if there is already something running
        val sourcePath = sourceDir.absolutePath
        val destPath = destinationDir.absolutePath
        // Pass data to the worker
        val data = Data.Builder()
            .putString(FileMoveWorker.SOURCE_DIR_KEY, sourcePath)
            .putString(FileMoveWorker.DEST_DIR_KEY, destPath)
            .build()

        val workRequest = OneTimeWorkRequestBuilder<FileMoveWorker>()
            .setInputData(data)
            .build()

        cancelPreviousWorkAndEnqueue(workRequest)
    }

    // Retrieve the UUID of the last worker from SharedPreferences
    private fun retrieveLastUUID() {
        val uuidString = sharedPreferences.getString(LAST_UUID, null)
        // A malformed stored value becomes null, so no earlier work is cancelled or observed.
        uuid = try {
            uuidString?.let { UUID.fromString(it) }
        } catch (e: IllegalArgumentException) {
            // Invalid UUID format
            null
        }
    }

    // Save the UUID of the last worker to SharedPreferences
    private fun saveLastUUID() {
        sharedPreferences.edit { putString(LAST_UUID, uuid?.toString()) }
    }

    private fun cancelPreviousWorkAndEnqueue(workRequest: OneTimeWorkRequest) {
        uuid?.let {
            // Cancelling work that already finished has no effect.
            workManager.cancelWorkById(it)
        }
        workManager.enqueue(workRequest)
        // The new id is stored after enqueue so the next instance cancels or observes this run.
        uuid = workRequest.id
        saveLastUUID()
        observeWorkerChanges()
    }


    // Observe changes in worker progress
    private fun observeWorkerChanges() {
        removeObserveWorkerChanges()
        // Does nothing when no id has been stored yet.
        uuid?.let { uuid ->
            observedWorkInfo = workManager.getWorkInfoByIdLiveData(uuid)
                .also { it.observeForever(workInfoObserver) }
        }
    }

    private fun removeObserveWorkerChanges() {
        observedWorkInfo?.removeObserver(workInfoObserver)
        observedWorkInfo = null
    }
}
