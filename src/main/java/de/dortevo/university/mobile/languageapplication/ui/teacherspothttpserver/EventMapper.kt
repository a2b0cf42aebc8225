/*
 * Enriches incoming events with a subject, chapter or content unit that is looked up by id, then
 * hands them to a client event list. process picks the entity type from the event class. get
 * serves the entity from a per-type map, or fetches and caches it. dispatch appends the event to
 * the list and invokes the dispatch callback. initialize must run first, because it supplies the
 * list and the callback, empties all three caches and calls dispose.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.chapter.FetchChapterEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.ScoreLogCompleteEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject.FetchSubjectEvent
import de.dortevo.university.mobile.languageapplication.tools.Dispenser
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.jalvavo.instancefactory.Fi

class EventMapper : Dispenser {
    /**
     * Selects which cache map and which observable get uses for a lookup.
     */
    enum class DataType {
        SUBJECT,
        CHAPTER,
        CONTENT_UNIT
    }

    override val compositeDisposable by lazy { CompositeDisposable() }

    private val subjectObservable: SubjectObservable by lazy {
        Fi.get(SubjectObservable::class.java)
    }
    private val chapterObservable: ChapterObservable by lazy {
        Fi.get(ChapterObservable::class.java)
    }
    private val contentUnitObservable: ContentUnitObservable by lazy {
        Fi.get(ContentUnitObservable::class.java)
    }

    /**
     * Caches keyed by entity id; entries are added only on a successful fetch and removed only by
     * initialize.
     */
    private val subjectMap = mutableMapOf<Long, Subject>()
    private val chapterMap = mutableMapOf<Long, Chapter>()
    private val contentUnitMap = mutableMapOf<Long, ContentUnit>()

    /**
     * Replaced by the caller's list in initialize, so dispatched events land in a list the caller
     * owns.
     */
    private var spotClientEventList = mutableListOf<ClientEvent>()
    /**
     * Null until initialize runs; while it is null, dispatch still adds to the list but invokes
     * nothing.
     */
    private var dispatchClientEventData: (() -> Unit)? = null

    fun initialize(spotClientEventList: MutableList<ClientEvent>, dispatchClientEventData: () -> Unit) {
        this.spotClientEventList = spotClientEventList
        this.dispatchClientEventData = dispatchClientEventData

        subjectMap.clear()
        chapterMap.clear()
        contentUnitMap.clear()

        dispose()
    }

    fun process(event: Event) {
        // The callback runs at once on a cache hit, or later when the fetch finishes, so events
        // can leave in a different order than they came. For example, a cached subject event that
        // arrives after an uncached one is dispatched first.
        when (event) {
            is FetchSubjectEvent -> {
                get(event.subjectId, DataType.SUBJECT) { cachedSubject ->
                    val enrichedEvent = event.cloneWith(cachedSubject as Subject?)
                    // The cast holds because get passes only a Subject or null for SUBJECT; the
                    // enriched event, not the original, is dispatched.
                    dispatch(enrichedEvent)
                }
            }
            is FetchChapterEvent -> {
                get(event.chapterId!!, DataType.CHAPTER) { cachedChapter ->
                    val enrichedEvent = event.cloneWith(cachedChapter as Chapter?)
                    // chapterId is forced non-null above, so a FetchChapterEvent without one
                    // throws before any lookup or dispatch.
                    dispatch(enrichedEvent)
                }
            }
            is ScoreLogCompleteEvent -> {
                get(event.scoreLog.contentUnitId, DataType.CONTENT_UNIT) { cachedContentUnit ->
                    val enrichedEvent = event.cloneWith(cachedContentUnit as ContentUnit?)
                    // The lookup key is the score log's contentUnitId, not an id on the event
                    // itself.
                    dispatch(enrichedEvent)
                }
            }
            else -> {
                // Events of any other class skip enrichment and are dispatched as they are.
                dispatch(event)
            }
        }
    }

    // Serves cached entities directly; otherwise fetches, caches and then calls back, with null
    // when the fetch fails or finds nothing.
    fun get(id: Long, dataType: DataType, callback: (Any?) -> Unit) {
        when(dataType) {
            DataType.SUBJECT -> {
                subjectMap[id]?.let { callback(it); return }
                // The map is filled only on success, so overlapping requests for one id each
                // fetch. After an error or an empty result the callback gets null, so the event is
                // still dispatched, without the entity.
                subscription(
                    subjectObservable.fetch(id).subscribe({
                        subjectMap[id] = it
                        callback(it)
                    }, { callback(null) }, { callback(null) })
                )
            }
            DataType.CHAPTER -> {
                chapterMap[id]?.let { callback(it); return }
                subscription(
                    chapterObservable.fetch(id).subscribe({
                        chapterMap[id] = it
                        callback(it)
                    }, { callback(null) }, { callback(null) })
                )
            }
            // Unlike the other two types, this lookup uses fetchLocal rather than fetch.
            DataType.CONTENT_UNIT -> {
                contentUnitMap[id]?.let { callback(it); return }
                subscription(
                    contentUnitObservable.fetchLocal(id).subscribe({
                        contentUnitMap[id] = it
                        callback(it)
                    }, { callback(null) }, { callback(null) })
                )
            }
        }
    }

    private fun dispatch(event: Event) {
        (event as ClientEvent).ip?.let {
            spotClientEventList.add(event)
            // Runs once per added event and only after the add, so the callback already finds the
            // new event in the list.
            dispatchClientEventData?.invoke()
        }
    }
}
