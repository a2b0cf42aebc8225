/*
 * Builds feedback records for a content unit and passes them to submitFeedback on the feedback
 * observable. It can also trigger processAllLocal for feedback that was stored earlier. Each
 * record carries a marker hashed from today's date and the user ID, plus the country of the first
 * locale and a tablet flag, both read once at construction. Subscriptions go through Dispenser's
 * subscription() into compositeDisposable, which onDestroy clears. All work is skipped when the
 * settings flag captured at construction is off.
 */
package de.dortevo.university.mobile.languageapplication.management

import android.content.Context
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.Settings
import de.dortevo.university.mobile.languageapplication.data.entity.ActivityFeedback
import de.dortevo.university.mobile.languageapplication.observable.userfeedback.UserFeedbackObservable
import de.dortevo.university.mobile.languageapplication.tools.Dispenser
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.FeedbackType
import de.dortevo.university.mobile.languageapplication.ui.util.toSHA256
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.jalvavo.instancefactory.Fi
import timber.log.Timber
import java.lang.ref.WeakReference
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class UserFeedbackManager : Dispenser {

    private val context: WeakReference<Context> by lazyWeakContext()
    private val feedbackObservable = Fi.get(UserFeedbackObservable::class.java)
    override val compositeDisposable = CompositeDisposable()

    /**
     * Null when the context is gone, when any link in the chain is null, or when the lookup
     * throws. Records then carry a null country.
     */
    private val countryCode: String? = try {
        context.get()
            ?.resources
            ?.configuration
            ?.locales
            ?.get(0)
            ?.country
    } catch (e: Exception) {
        null
    }

    /**
     * The !! turns a missing context into an exception, which the catch maps to false.
     */
    private val isTablet = try {
        context.get()!!.resources.getBoolean(R.bool.isTablet)
    } catch (e: Exception) {
        false
    }

    /**
     * Read only once, at construction; later changes to the setting do not affect this instance.
     */
    private var isEnabled = Settings.isUserFeedbackManagerEnabled

    fun isEnabled() = isEnabled

    fun activityFeedback(
        userId: String,
        type: FeedbackType,
        contentUnitId: Long,
        typedFeedback: String?,
        feedbackSelection: String?
    ) {
        if (!isEnabled) return

        val result = mutableListOf<ActivityFeedback>()

        when (type) {
            FeedbackType.POSITIVE -> {
                result.add(createFeedbackModel(userId, type, contentUnitId, null))
            }

            // A negative vote can produce two records, one for the typed text and one for the
            // selection, each placed in the feedback field. If both are given, two records result;
            // if neither is given, one record with null feedback results.
            FeedbackType.NEGATIVE -> {
                typedFeedback?.let {
                    result.add(
                        createFeedbackModel(
                            userId,
                            type,
                            contentUnitId,
                            typedFeedback
                        )
                    )
                }
                feedbackSelection?.let {
                    result.add(
                        createFeedbackModel(
                            userId,
                            type,
                            contentUnitId,
                            feedbackSelection
                        )
                    )
                }

                if (feedbackSelection == null && typedFeedback == null) {
                    result.add(createFeedbackModel(userId, type, contentUnitId, null))
                }
            }
        }

        // Errors are only logged at debug level and are not passed back to the caller.
        feedbackObservable.submitFeedback(result)
            .subscribe(
                {},
                { Timber.d("Error submitting feedback: $it") }
            )
            .subscription()
    }

    fun processPending() {
        if (isEnabled) {
            feedbackObservable.processAllLocal()
                .subscribe(
                    {},
                    { Timber.d("Error processing local feedback: $it") }
                )
                .subscription()
        }
    }

    fun onDestroy() {
        compositeDisposable.clear()
    }

    private fun createFeedbackModel(
        userId: String,
        type: FeedbackType,
        contentUnitId: Long,
        feedback: String?
    ): ActivityFeedback {
        // The ISO date (yyyy-MM-dd) is prefixed to the user ID before hashing and the hash is cut
        // to 49 characters, so the same user gets a new marker each day. feedbackSelection is
        // always null here, because selection text travels in feedback instead.
        return ActivityFeedback(
            dailyUserMarker = LocalDate.now().format(DateTimeFormatter.ISO_DATE)
                .plus(userId)
                .toSHA256()
                .take(49),
            contentUnitId = contentUnitId.toLong(),
            feedback = feedback,
            countryCode = countryCode,
            eventType = type,
            feedbackSelection = null,
            timestamp = Instant.now().toString(),
            isTablet = isTablet,
        )
    }
}
