/*
 * Runs a background job that posts a personal coach notification when the app may show
 * notifications. getQuote chains lookups of the active user, that user's active subject and its
 * latest chapter, then starts a coach chat whose message becomes the notification text. Along the
 * way the chain stores a launch URL in shortcutUri. execute reads that URL only after awaiting the
 * chain, so the notification must be built after getQuote finishes.
 */
package de.dortevo.university.mobile.languageapplication.backgroundtasks.tasks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.dto.StartChatResponse
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable
import de.dortevo.university.mobile.languageapplication.observable.personalcoach.PersonalCoachObservable
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.pushnotification.PushNotificationUi
import de.dortevo.university.mobile.languageapplication.shortcuts.ShortcutCreator

import io.reactivex.rxjava3.core.Maybe

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.awaitSingle
import kotlinx.coroutines.withContext

import org.jalvavo.instancefactory.Fi

import timber.log.Timber

class PersonalCoachNotificationTask : BackgroundTask {

    private val personalCoach: PersonalCoachObservable by lazy { Fi.get(PersonalCoachObservable::class.java) }
    private val userObservable: UserObservable by lazy { Fi.get(UserObservable::class.java) }
    private val subjectsObservable: SubjectObservable by lazy { Fi.get(SubjectObservable::class.java) }
    private val pushNotification: PushNotificationUi by lazy { Fi.get(PushNotificationUi::class.java) }
    private val chapterObservable: ChapterObservable by lazy { Fi.get(ChapterObservable::class.java) }

    /**
     * This is written on whatever thread runs the Rx chain and read on the main dispatcher, which
     * is why it is Volatile; it stays empty until a chain reaches its last stage.
     */
    @Volatile
    private var shortcutUri = ""

    override suspend fun execute(context: Context, params: Map<String, Any>): Result<Unit> {
        val notificationsEnabled = notificationsEnabled(context)

        // When notifications are disabled, execute returns a failure holding a bare Throwable
        // without fetching anything.
        return if (notificationsEnabled) {
            // If any lookup in the chain completes empty, awaitSingle throws
            // NoSuchElementException, so execute throws rather than returning a failure.
            val quote = getQuote().awaitSingle()

            // The notification is built on the main thread, and by now the awaited chain has
            // already set shortcutUri.
            withContext(Dispatchers.Main){
                createUserNotification(context, quote.message, shortcutUri)
            }

            Timber.d("Created Personal Coach Notification")
            Result.success(Unit)
        } else {
            Timber.d("Ignored Personal Coach Notification Job -> Notifications are disabled in settings")
            Result.failure(Throwable())
        }
    }

    private fun notificationsEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    private fun createUserNotification(context: Context, message: String, url: String) {
        // Tapping the notification opens the URL with ACTION_VIEW; FLAG_IMMUTABLE is required when
        // targeting Android 12 or later.
        val contentIntent = PendingIntent.getActivity(
            context, 0, Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Posts on the channel id channelGeneral; auto cancel dismisses it after a tap, and
        // only-alert-once keeps updates silent.
        val notificationBuilder = NotificationCompat.Builder(context, "channelGeneral")
            .setContentTitle(context.getString(R.string.personal_coach_title))
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_a_dark_blue_24dp)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)

        pushNotification.showNotification(notificationBuilder)
    }

    private fun getQuote(): Maybe<StartChatResponse> {
        // Each flatMap stage receives only the previous value, so user and subject are kept here
        // for the later stages.
        val user = AtomicReference<User>()
        val subject = AtomicReference<Subject>()

        return userObservable
            .fetchActive()
            .flatMap {
                user.set(it)
                subjectsObservable.fetchActiveFor(it)
            }
            .flatMap {
                subject.set(it)
                chapterObservable.fetchLatest(user.get(), it)
            }
            .flatMap {
                // This must be set before startChat so that execute reads the URL belonging to
                // this quote.
                shortcutUri =
                    ShortcutCreator.createLaunchUrlForPersonalCoach(subject.get(), it)
                personalCoach.startChat(user.get(), subject.get().language, it.id)
            }
    }
}
