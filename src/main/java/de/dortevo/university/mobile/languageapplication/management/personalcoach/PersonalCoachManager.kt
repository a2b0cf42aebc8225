/*
 * Decides whether the personal coach is on for the active user and schedules its reminder
 * notification as a background task. isEnabled checks the user, local settings, remote config and
 * connection state, then stores the result in enabled. notificationConfiguration reads that stored
 * value together with the interval getters. schedulePersonalCoachNotification first cancels the
 * existing task, then registers a new one from that configuration. isEnabled must therefore have
 * emitted before scheduling, or the default false produces no task.
 */
package de.dortevo.university.mobile.languageapplication.management.personalcoach

import de.dortevo.university.mobile.languageapplication.Settings
import de.dortevo.university.mobile.languageapplication.backgroundtasks.BackgroundTaskRequest
import de.dortevo.university.mobile.languageapplication.backgroundtasks.BackgroundTaskScheduler
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.PersonalCoachNotificationConfiguration
import de.dortevo.university.mobile.languageapplication.data.tools.Users
import de.dortevo.university.mobile.languageapplication.management.LocalCdnManager
import de.dortevo.university.mobile.languageapplication.management.NetworkManager
import de.dortevo.university.mobile.languageapplication.management.RemoteConfig
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient
import io.reactivex.rxjava3.core.Maybe
import org.jalvavo.instancefactory.Fi
import java.util.concurrent.TimeUnit

class PersonalCoachManager(
        private val taskScheduler: BackgroundTaskScheduler = Fi.get(BackgroundTaskScheduler::class.java),
        private val userObservable: UserObservable = Fi.get(UserObservable::class.java),
        private val networkManager: NetworkManager = Fi.get(NetworkManager::class.java),
        private val localCdnManager: LocalCdnManager = Fi.get(LocalCdnManager::class.java),
        private val remoteConfig: RemoteConfig = Fi.get(RemoteConfig::class.java),
        private val spotClient: SpotClient = Fi.get(SpotClient::class.java)
) : AssistantManager {
    /**
     * Last result of isEnabled; stays false until that Maybe emits, and keeps its previous value
     * if fetchActive completes empty.
     */
    private var enabled: Boolean = false

    override fun isFeatureAvailable(): Boolean {
        return isCoachConfigEnabled()
    }

    override fun isEnabled(): Maybe<Boolean> {
        return userObservable.fetchActive().map {
            // The && chain stops at the first false, so for an anonymous user with anonymous AI
            // disabled, no token, config or connection checks run.
            enabled = supportsUserType(it)
                    && it.accessToken != null
                    && isCoachConfigEnabled()
                    && !isConnectedToSpotServer()
                    && !isLocalCdnConnected()
                    && !spotClient.isConnected()
                    && networkManager.isConnected()

            enabled
        }
    }

    /**
     * A zero or negative interval turns notifications off even when the coach is enabled.
     */
    private val canSendNotificationsConfigured: Boolean
        get() {
            return notificationInterval > 0
        }

    private val notificationInterval: Long
        get() {
            // In debug mode this gives 10, paired with SECONDS below, so a reminder comes every 10
            // seconds; otherwise a remote value of 24 means every 24 hours. A null remote value
            // throws here.
            return if (Settings.debugPersonalCoachNotification) {
                10
            } else {
                remoteConfig.getAiNotificationsInterval()!!
            }
        }

    private val notificationIntervalType: TimeUnit
        get() {
            return if (Settings.debugPersonalCoachNotification) {
                TimeUnit.SECONDS
            } else {
                TimeUnit.HOURS
            }
        }

    private fun isCoachConfigEnabled(): Boolean {
        // Both flags must be set: when the local setting is false it is returned as is, and the
        // remote flag is never read.
        return if (Settings.personalCoachEnabled) {
            remoteConfig.hasAiPersonalCoach()
        } else {
            Settings.personalCoachEnabled
        }
    }

    private fun isConnectedToSpotServer(): Boolean {
        val spotClient = Fi.get(SpotClient::class.java)
        return spotClient.isConnected()
    }

    private fun isLocalCdnConnected(): Boolean {
        return localCdnManager.isLocalCdnEnabled()
    }

    private fun supportsUserType(user: User): Boolean {
        // Registered users are always supported; anonymous ones only when remote config allows it.
        return if (Users.isAnonymous(user)) {
            remoteConfig.isAnonymousAIEnabled()
        } else {
            true
        }
    }

    override fun schedulePersonalCoachNotification() {
        // Cancelling first means rescheduling replaces the task rather than adding a second one,
        // and a disabled configuration leaves no task at all.
        cancelExistingPersonalCoachNotification()

        val configuration = notificationConfiguration.takeIf { it.enabled }

        configuration?.let {
            val taskRequest = BackgroundTaskRequest.PersonalCoachNotification(
                    it.notificationInterval,
                    it.notificationIntervalType!!
            )
            taskScheduler.register(taskRequest, true)
        }
    }

    override val notificationConfiguration: PersonalCoachNotificationConfiguration
        get() {
            return if (enabled && canSendNotificationsConfigured) {
                PersonalCoachNotificationConfiguration(
                        true,
                        notificationInterval,
                        notificationIntervalType
                )
            } else {
                PersonalCoachNotificationConfiguration()
            }
        }

    /**
     * Builds a request from the current interval values only to obtain its identifier and
     * uniqueness flag for cancelTask.
     */
    private fun cancelExistingPersonalCoachNotification() {
        val taskRequest = BackgroundTaskRequest.PersonalCoachNotification(
                notificationInterval,
                notificationIntervalType
        )

        taskScheduler.cancelTask(
                taskRequest.identifier,
                taskRequest.isUnique
        )
    }
}
