/*
 * Queues analytics events and sends them one at a time to AnalyticsManager, adding data looked up
 * from other stores before some of them are logged. addToQueue puts an event on a concurrent queue
 * and tries to start processing. An isProcessing flag lets only one event be in flight at a time.
 * Each branch of processEvent logs its event and then calls processNext, which clears the flag and
 * polls the next event, so the queue drains as a chain of callbacks. The user, subject, chapter
 * and content unit lookups return RxJava streams whose subscriptions are collected in one
 * CompositeDisposable, and every collaborator is resolved lazily through Fi on first use.
 */
package de.dortevo.university.mobile.languageapplication.management.analytics

import com.dortevo.university.statistic.core.dto.SlideshowScoreResult

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.ContentUnits
import de.dortevo.university.mobile.languageapplication.data.tools.Chapters
import de.dortevo.university.mobile.languageapplication.data.tools.Users
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.concurrent.ConcurrentLinkedQueue

import org.jalvavo.instancefactory.Fi

class AnalyticsEventManager {
    /**
     * Set when an event is taken off the queue and cleared only by processNext; while it is set,
     * new events stay queued and are not started.
     */
    private var isProcessing = false

    /**
     * The Fi lookup runs on first access, so building this manager does not require the analytics
     * backend to be registered yet.
     */
    internal val analyticsManager: AnalyticsManager by lazy {
        Fi.get(AnalyticsManager::class.java)
    }
    private val userObservable: UserObservable by lazy {
        Fi.get(UserObservable::class.java)
    }
    internal val subjectObservable: SubjectObservable by lazy {
        Fi.get(SubjectObservable::class.java)
    }
    internal val chapterObservable: ChapterObservable by lazy {
        Fi.get(ChapterObservable::class.java)
    }
    private val contentUnitObservable: ContentUnitObservable by lazy {
        Fi.get(ContentUnitObservable::class.java)
    }

    /**
     * Holds events in arrival order; poll returns null when it is empty, which ends the processing
     * chain until the next addToQueue.
     */
    private val eventQueue: ConcurrentLinkedQueue<AnalyticEvent> = ConcurrentLinkedQueue()
    /**
     * Every lookup subscription started by processEvent is added here.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Offering first and then trying to process means an event added while another is in flight is
     * picked up later by that event's processNext.
     */
    fun addToQueue(event: AnalyticEvent) {
        eventQueue.offer(event)
        processNextEvent()
    }

    /**
     * These three methods only delegate to AnalyticsManager and do not affect the queue or the
     * processing flag.
     */
    fun proceed() {
        analyticsManager.proceed()
    }

    fun enable() {
        analyticsManager.enable()
    }

    fun disable() {
        analyticsManager.disable()
    }

    private fun processNextEvent() {
        // Returns early so that a second event cannot start before the current one reaches
        // processNext.
        if (isProcessing) return
        // With an empty queue nothing happens and the flag stays cleared.
        eventQueue.poll()?.let { event ->
            isProcessing = true
            processEvent(event)
        }
    }

    private fun processEvent(event: AnalyticEvent) {
        // Checks the kind of event: sign-in, sign-up, lesson and level events first look up data
        // asynchronously. Every other kind is logged at once with its own data, including
        // UnpublishedConsumerKitEvent and the generic Event, which reach the else branch.
        when (event) {
            is AnalyticEvent.SignInEvent -> {
                // Logs whether the active user is anonymous, as the string "true" or "false",
                // under KEY_ANONYMOUS.
                val disposable = userObservable.fetchActive()
                    .subscribe { user ->
                        analyticsManager.logEvent(
                            event = event.event,
                            paramsMap = mapOf(
                                AnalyticEvent.KEY_ANONYMOUS to Users.isAnonymous(user).toString()
                            )
                        )
                        // Called inside the success callback, so the next event waits until the
                        // user lookup has produced a value.
                        processNext()
                    }
                compositeDisposable.add(disposable)
            }

            is AnalyticEvent.SignUpEvent -> {
                val disposable = userObservable.fetchActive()
                    .subscribe { user ->
                        analyticsManager.logEvent(
                            event = event.event,
                            paramsMap = mapOf(
                                AnalyticEvent.KEY_ANONYMOUS to Users.isAnonymous(user).toString()
                            )
                        )
                        processNext()
                    }
                compositeDisposable.add(disposable)
            }

            is AnalyticEvent.StoryLineEvent -> {
                // Logged without parameters, because StoryLineEvent carries no data.
                analyticsManager.logEvent(event.event)
                processNext()
            }

            is AnalyticEvent.DeeplinkEvent -> {
                analyticsManager.logEvent(
                    event = event.event,
                    paramsMap = event.data
                )
                processNext()
            }

            is AnalyticEvent.ConsumerKitEvent -> {
                analyticsManager.logEvent(
                    event = event.event,
                    paramsMap = event.data
                )
                processNext()
            }

            is AnalyticEvent.LessonStartEvent -> {
                // The error and complete handlers also call processNext, so a failed or empty
                // lookup drops this event without logging it but still moves on to the next one.
                val disposable = fetchLessonAnalyticsData(event.contentUnitId)
                    .subscribe({ dataMap ->
                        analyticsManager.logEvent(
                            event = event.event,
                            paramsMap = dataMap
                        )
                        processNext()
                    }, { processNext() }, { processNext() })
                compositeDisposable.add(disposable)
            }

            is AnalyticEvent.LessonDropEvent -> {
                val disposable = fetchLessonAnalyticsData(event.contentUnitId)
                    .subscribe({ dataMap ->
                        analyticsManager.logEvent(
                            event = event.event,
                            paramsMap = dataMap
                        )
                        processNext()
                    }, { processNext() }, { processNext() })
                compositeDisposable.add(disposable)
            }

            is AnalyticEvent.LessonCompleteEvent -> {
                val disposable = fetchLessonAnalyticsData(event.contentUnitId)
                    .subscribe({ dataMap ->
                        val params: MutableMap<String, Any?> = HashMap()
                        // Adds the looked-up lesson fields first and the event's own score fields
                        // second, so on a shared key the event's value wins; event.data is never
                        // null here because the LessonCompleteEvent constructor always supplies a
                        // map.
                        params.putAll(dataMap)
                        params.putAll(event.data!!)

                        analyticsManager.logEvent(
                            event = event.event,
                            paramsMap = params
                        )
                        processNext()
                    }, { processNext() }, { processNext() })
                compositeDisposable.add(disposable)
            }

            is AnalyticEvent.SelectLevelEvent -> {
                // The constructor stored the subject id under KEY_LEVEL. For example,
                // SelectLevelEvent(7) holds {"level": 7L}, fetches subject 7 and logs {"level":
                // that subject's title}, so the id is replaced by the title.
                val disposable = subjectObservable.fetch(event.data!!["level"] as Long)
                    .subscribe { subject ->
                        analyticsManager.logEvent(
                            event = event.event,
                            paramsMap = mapOf(AnalyticEvent.KEY_LEVEL to subject.title)
                        )
                        processNext()
                    }
                compositeDisposable.add(disposable)
            }

            else -> {
                // Sends the event name with the data map given at construction, which may be null
                // for events such as MonthlyRacePageOpenEvent.
                analyticsManager.logEvent(
                    event = event.event,
                    paramsMap = event.data
                )
                processNext()
            }
        }
    }

    /**
     * Clearing the flag before polling is required, because processNextEvent returns at once while
     * isProcessing is still true.
     */
    internal fun processNext() {
        isProcessing = false
        processNextEvent()
    }

    /**
     * Chains three lookups in order: content unit from local storage, then its chapter, then the
     * chapter's subject. Each step writes into one shared map, and the map is emitted at the end.
     * If any step is empty, the result completes without a value.
     */
    private fun fetchLessonAnalyticsData(contentUnitId: Long): Maybe<Map<String, Any?>> {
        // Captured and filled in by all three flatMap lambdas; the test flags are kept across
        // steps the same way, because the final decision needs results from two earlier lookups.
        var dataMap: MutableMap<String, Any?> = HashMap()
        var isTestContentUnit = false
        var isTestChapter = false
        return contentUnitObservable.fetchLocal(contentUnitId)
            .flatMap { contentUnit: ContentUnit ->
                dataMap[AnalyticEvent.KEY_CONTENT_UNIT_ID] = contentUnit.id
                dataMap[AnalyticEvent.KEY_LESSON_TITLE] = contentUnit.title
                dataMap[AnalyticEvent.KEY_METHOD] = contentUnit.method
                isTestContentUnit = ContentUnits.isTest(contentUnit)
                // A null chapterId throws inside the mapper, which RxJava passes on as an error
                // signal, so the caller's error handler runs.
                chapterObservable.fetch(contentUnit.chapterId!!)
            }
            .flatMap { chapter: Chapter ->
                dataMap[AnalyticEvent.KEY_CHAPTER] = chapter.title
                isTestChapter =
                    Chapters.isChapterTest(chapter)
                // Test status of the chapter is recorded before the subject is fetched, because
                // the subject step needs it.
                subjectObservable.fetch(chapter.subjectId)
            }
            .flatMap { subject: Subject ->
                if (isTestContentUnit && isTestChapter) {
                    // Set only when both the content unit and its chapter are tests; a null
                    // subject title becomes the literal "subject".
                    dataMap[AnalyticEvent.KEY_TEST_FOR_SUBJECT] =
                        subject.title ?: "subject"
                }
                // Stored even when the title is null, because the map accepts null values.
                dataMap[AnalyticEvent.KEY_LEVEL] = subject.title
                dataMap[AnalyticEvent.KEY_COURSE_LANGUAGE] = subject.language
                // Wraps the same map instance that the earlier steps filled in.
                Maybe.just(dataMap)
            }
    }

    /**
     * The private constructor means that only the nested subclasses below can extend this class.
     * Each subclass fixes the event name and turns its constructor arguments into the data map
     * read by processEvent.
     */
    abstract class AnalyticEvent private constructor(event: String, data: Map<String, Any?>? = null) {
        val event: String
        val data: Map<String, Any?>?

        init {
            this.event = event
            this.data = data
        }

        /**
         * The Boolean is stored as its string form, so the logged value is "true" or "false".
         */
        class ConsumerKitEvent(isNative: Boolean) : AnalyticEvent(
            event = EVENT_CONSUMER_KIT,
            data = mapOf(KEY_NATIVE to isNative.toString())
        )

        class UnpublishedConsumerKitEvent(isNative: Boolean) : AnalyticEvent(
            event = EVENT_UN_PUBLISHED_CONSUMER_KIT,
            data = mapOf(KEY_NATIVE to isNative.toString())
        )

        class LessonStartEvent(val contentUnitId: Long) : AnalyticEvent(
            event = EVENT_START_LESSON
        )

        /**
         * Unlike ConsumerKitEvent, the balance is kept as a Double and is not turned into a
         * string.
         */
        class AvatarCustomizationPageOpenEvent(balance: Double) : AnalyticEvent(
            event = EVENT_AVATAR_CUSTOMIZATION_PAGE_OPEN,
            data = mapOf(KEY_BALANCE to balance)
        )

        class LessonDropEvent(val contentUnitId: Long) : AnalyticEvent(
            event = EVENT_LESSON_DROP
        )

        class ClassroomServerUploadEvent(uploadSize: Long) : AnalyticEvent(
            event = EVENT_CLASSROOM_SERVER_UPLOAD,
            data = mapOf(KEY_FILE_UPLOAD to uploadSize)
        )

        /**
         * Only the score fields are stored here; processEvent adds the lesson fields later using
         * contentUnitId. A null scoreResult gives score 0 and score_percentage 0.0, so
         * LessonCompleteEvent(5, null, 3) holds {score: 0, score_percentage: 0.0, score_counter:
         * 3}.
         */
        class LessonCompleteEvent(
            val contentUnitId: Long,
            scoreResult: SlideshowScoreResult?,
            scoreCounter: Int
        ) : AnalyticEvent(
            event = EVENT_LESSON_COMPLETE,
            data = mapOf(
                KEY_SCORE to (scoreResult?.score ?: 0),
                KEY_SCORE_PERCENTAGE to (scoreResult?.scaledScore ?: 0.0),
                KEY_SCORE_COUNTER to scoreCounter
            )
        )

        class LanguageSelectedEvent(languageCode: String) : AnalyticEvent(
            event = EVENT_LANGUAGE_SELECTED,
            data = mapOf(KEY_LANGUAGE_CODE to languageCode)
        )

        class SelectLevelEvent(subjectId: Long) : AnalyticEvent(
            event = EVENT_SELECT_LEVEL,
            data = mapOf(KEY_LEVEL to subjectId)
        )

        /**
         * isBefore picks the "before" or "after" event name. A null content unit still produces
         * every key: KEY_NULL is true, the ids are 0, and the URLs are "no-url" and
         * "no-zipped-url".
         */
        class IncrementalUpdateEvent(contentUnit: ContentUnit?, isBefore: Boolean) : AnalyticEvent(
            event = if (isBefore) EVENT_INCREMENTAL_UPDATE_BEFORE else EVENT_INCREMENTAL_UPDATE_AFTER,
            data = mapOf(
                KEY_NULL to (contentUnit == null),
                KEY_ID to (contentUnit?.id ?: 0L),
                KEY_STORYLINE_ID to (contentUnit?.storylineId ?: 0L),
                KEY_SLIDESHOW_ID to (contentUnit?.slideshowId ?: 0L),
                KEY_URL to (contentUnit?.contentUrl ?: "no-url"),
                KEY_ZIPPED_URL to (contentUnit?.zippedContentUrl ?: "no-zipped-url")
            )
        )

        /**
         * Same payload as IncrementalUpdateEvent, but with one fixed event name.
         */
        class ContentUnitEvent(contentUnit: ContentUnit?) : AnalyticEvent(
            event = EVENT_CONTENT_UNIT,
            data = mapOf(
                KEY_NULL to (contentUnit == null),
                KEY_ID to (contentUnit?.id ?: 0L),
                KEY_STORYLINE_ID to (contentUnit?.storylineId ?: 0L),
                KEY_SLIDESHOW_ID to (contentUnit?.slideshowId ?: 0L),
                KEY_URL to (contentUnit?.contentUrl ?: "no-url"),
                KEY_ZIPPED_URL to (contentUnit?.zippedContentUrl ?: "no-zipped-url")
            )
        )

        class DeeplinkEvent(deepLinkPath: String) : AnalyticEvent(
            event = EVENT_DEEP_LINK,
            data = mapOf(KEY_PATH to deepLinkPath)
        )

        class MonthlyRacePageOpenEvent : AnalyticEvent(
            event = EVENT_MONTHLY_RACE_PAGE_OPEN
        )

        class SignUpEvent : AnalyticEvent(
            event = EVENT_SIGN_UP
        )

        class SignInEvent : AnalyticEvent(
            event = EVENT_LOGIN
        )

        class SignUpWithEmailEvent : AnalyticEvent(
            event = EVENT_SIGN_UP_WITH_EMAIL
        )

        class StoryLineEvent : AnalyticEvent(
            event = EVENT_STORYLINE
        )

        class ChapterClickLearningMethodEvent(method: String) : AnalyticEvent(
            event = EVENT_CHAPTER_CLICK_LEARNING_METHOD,
            data = mapOf(KEY_METHOD to method)
        )

        /**
         * Lets a caller log any event name and map without a dedicated subclass; processEvent
         * sends it unchanged through its else branch.
         */
        class Event(eventName: String, values: Map<String, Any?>? = null) : AnalyticEvent(
            event = eventName,
            data = values
        )

        /**
         * The event names are private, so they can be used only through the subclasses above.
         */
        companion object {
            private const val EVENT_CONTENT_UNIT: String = "content_unit"
            private const val EVENT_INCREMENTAL_UPDATE_BEFORE: String = "incremental_update_before"
            private const val EVENT_INCREMENTAL_UPDATE_AFTER: String = "incremental_update_after"
            private const val EVENT_START_LESSON: String = "start_lesson"
            private const val EVENT_LESSON_DROP: String = "lesson_drop"
            private const val EVENT_LESSON_COMPLETE: String = "lesson_complete"
            private const val EVENT_SELECT_LEVEL: String = "select_level"
            private const val EVENT_DEEP_LINK: String = "deep_link"
            private const val EVENT_STORYLINE: String = "storyline"
            private const val EVENT_CONSUMER_KIT: String = "consumer_kit"
            private const val EVENT_UN_PUBLISHED_CONSUMER_KIT: String = "un_published_consumer_kit"
            private const val EVENT_SIGN_UP: String = "sign_up"
            private const val EVENT_CLASSROOM_SERVER_UPLOAD: String = "classroom_server_upload"
            private const val EVENT_LANGUAGE_SELECTED: String = "language_selected"
            private const val EVENT_CHAPTER_CLICK_LEARNING_METHOD: String =
                "chapter_click_learning_method"
            private const val EVENT_SIGN_UP_WITH_EMAIL: String = "sign_up_with_email"
            private const val EVENT_LOGIN: String = "login"
            private const val EVENT_MONTHLY_RACE_PAGE_OPEN: String = "monthly_race_page_open"
            private const val EVENT_AVATAR_CUSTOMIZATION_PAGE_OPEN: String =
                "avatar_customization_page_open"

            // These parameter keys are public so that callers building an Event and the lookup
            // code in this class use the same key strings.
            const val KEY_CONTENT_UNIT_ID = "contentUnitId"
            const val KEY_LESSON_TITLE = "lessonTitle"
            const val KEY_METHOD = "method"
            const val KEY_CHAPTER = "chapter"
            const val KEY_TEST_FOR_SUBJECT = "testForSubject"
            const val KEY_LEVEL = "level"
            const val KEY_COURSE_LANGUAGE = "courseLanguage"
            const val KEY_STORYLINE_ID = "storyline_id"
            const val KEY_SLIDESHOW_ID = "slideshow_id"
            const val KEY_PATH = "path"
            const val KEY_SCORE = "score"
            const val KEY_SCORE_PERCENTAGE = "score_percentage"
            const val KEY_SCORE_COUNTER = "score_counter"
            const val KEY_LANGUAGE_CODE = "languageCode"
            const val KEY_ZIPPED_URL = "zipped_url"
            const val KEY_URL = "url"
            const val KEY_ID = "id"
            const val KEY_FILE_UPLOAD = "file_upload"
            const val KEY_NATIVE = "native"
            const val KEY_ANONYMOUS = "anonymous"
            const val KEY_BALANCE = "balance"
            const val KEY_COINS = "coins"
            const val KEY_NULL = "null"
        }
    }
}
