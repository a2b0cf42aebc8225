/*
 * Contract for the personal coach feature: a synchronous availability check, an asynchronous
 * per-user enabled check, notification scheduling, and the notification configuration it uses.
 */
package de.dortevo.university.mobile.languageapplication.management.personalcoach

import de.dortevo.university.mobile.languageapplication.data.tools.PersonalCoachNotificationConfiguration
import io.reactivex.rxjava3.core.Maybe

interface AssistantManager {
    fun isFeatureAvailable(): Boolean

    fun isEnabled(): Maybe<Boolean>

    fun schedulePersonalCoachNotification()

    val notificationConfiguration: PersonalCoachNotificationConfiguration
}
