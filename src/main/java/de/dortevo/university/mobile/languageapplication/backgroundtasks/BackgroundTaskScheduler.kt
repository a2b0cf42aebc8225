/*
 * Turns BackgroundTaskRequests into WorkManager one-time jobs that run WorkExecutor. A request
 * either starts at once or is held in a map until processPending is called. Held requests are
 * keyed by identifier, so holding a second request with the same identifier overwrites the first.
 * Unique requests are enqueued as unique work and cancelled by name, and the others are tagged
 * with the identifier and cancelled by tag. The public methods are synchronized on the scheduler.
 */
package de.dortevo.university.mobile.languageapplication.backgroundtasks

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.workDataOf

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.HashMap

import org.jalvavo.instancefactory.Fi

class BackgroundTaskScheduler {
    private val queue: MutableMap<String, BackgroundTaskRequest> =
        Collections.synchronizedMap(HashMap<String, BackgroundTaskRequest>())

    private val context by lazy {
        WeakReference<Context>(Fi.get(ApplicationContext::class.java))
    }

    @Synchronized
    fun cancelTask(identifier: String, isUnique: Boolean) {
        // Blocks until WorkManager reports the cancel result. The cast throws if the state is not
        // SUCCESS, and in that case the held request is not removed; a cleared context also throws
        // here.
        WorkManager.getInstance(context.get()!!)
            .run {
                if (isUnique) cancelUniqueWork(identifier)
                else cancelAllWorkByTag(identifier)
            }.result.get() as Operation.State.SUCCESS
        queue.remove(identifier)
    }

    @Synchronized
    fun processPending() {
        queue.forEach { _, request -> beginTask(request) }
        queue.clear()
    }

    @Synchronized
    fun register(
        task: BackgroundTaskRequest,
        enqueueTask: Boolean = false,
    ) {
        if (enqueueTask) queue[task.identifier] = task
        else beginTask(task)
    }

    private fun beginTask(task: BackgroundTaskRequest) {
        OneTimeWorkRequest.Builder(WorkExecutor::class.java).run {
            setInputData(workDataOf(*task.allArgument.toTypedArray()))

            setConstraints(
                Constraints.Builder()
                    .apply {
                        if (task.requiresNetwork) setRequiredNetworkType(NetworkType.CONNECTED)
                    }.build()
            )

            setInitialDelay(task.delayTime, task.delayType)

            // If the weak context reference has been cleared, instance is null and the task is not
            // enqueued.
            val instance = context.get()?.let { WorkManager.getInstance(it) }

            instance?.let {
                if (task.isUnique)
                    // With REPLACE, any pending work under the same name is cancelled in favour of
                    // this request.
                    it.enqueueUniqueWork(task.identifier, ExistingWorkPolicy.REPLACE, build())
                else
                    it.enqueue(addTag(task.identifier).build())
            }
        }
    }

    companion object {
        const val HANDLER_TYPE = "handler-type"
    }
}
