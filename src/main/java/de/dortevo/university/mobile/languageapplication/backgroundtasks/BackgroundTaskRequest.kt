/*
 * Describes background jobs to schedule. Each subclass fixes its delay, identifier, uniqueness,
 * network need and the BackgroundTask class that runs it. The scheduler reads these fields to
 * build a work request. The allArgument list becomes the work's input data, which always carries
 * the handler's qualified name under HANDLER_TYPE so the executor can instantiate it.
 */
package de.dortevo.university.mobile.languageapplication.backgroundtasks

import de.dortevo.university.mobile.languageapplication.backgroundtasks.tasks.BackgroundTask
import de.dortevo.university.mobile.languageapplication.backgroundtasks.tasks.PersonalCoachNotificationTask

import java.util.concurrent.TimeUnit

import kotlin.reflect.KClass

sealed class BackgroundTaskRequest() {
    abstract val delayTime: Long
    abstract val delayType: TimeUnit
    abstract val identifier: String
    abstract val isUnique: Boolean
    abstract val requiresNetwork: Boolean

    protected abstract val arguments: List<Pair<String, Any>>
    abstract val handler: KClass<out BackgroundTask>

    // The handler type is appended so the worker can instantiate the matching task
    val allArgument: List<Pair<String, Any>>
        get() = arguments + listOf(Pair(BackgroundTaskScheduler.HANDLER_TYPE, handler.qualifiedName!!))

    //region Task Requests
    data class PersonalCoachNotification(
        override val delayTime: Long,
        override val delayType: TimeUnit,
    ) : BackgroundTaskRequest() {

        // The identifier is the class name, so every instance shares it; because the request is
        // unique, a newly enqueued one replaces any pending one.
        override val identifier: String
            get() = this::class.qualifiedName!!

        override val isUnique: Boolean
            get() = true

        override val requiresNetwork: Boolean
            get() = true

        override val handler: KClass<out BackgroundTask>
            get() = PersonalCoachNotificationTask::class

        override val arguments: List<Pair<String, Any>>
            get() = listOf()
    }

    //endregion
}
