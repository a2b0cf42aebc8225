/*
 * Builds the index screen's subject tree and turns the user's selections into navigation events.
 * initialize runs one sequential chain: it fetches the active user's subject, the subject index
 * for that subject's language, all languages, all methods, localized method titles and method and
 * chapter bitmaps. Each step's result is kept in an atomic reference, and the final list of
 * SubjectData is built from these references. resetTree and search re-emit from these cached
 * values without fetching. The three select methods store the chosen subject in the user's
 * preferences and then emit a fixed sequence of events that tells the view where to navigate;
 * onResume later writes the initial subject back.
 */
package de.dortevo.university.mobile.languageapplication.ui.index

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.Language
import de.dortevo.university.mobile.languageapplication.data.entity.Method
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.entity.index.SubjectIndex
import de.dortevo.university.mobile.languageapplication.data.tools.Resources
import de.dortevo.university.mobile.languageapplication.management.ContentManager
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable
import de.dortevo.university.mobile.languageapplication.observable.index.IndexObservable
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable
import de.dortevo.university.mobile.languageapplication.observable.methods.MethodsObservable
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.chapter.ChapterActivity
import de.dortevo.university.mobile.languageapplication.ui.chapter.MissingMethodTextException
import de.dortevo.university.mobile.languageapplication.ui.content.ContentUnitsGroupActivity
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.ChapterData
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.ContentUnitData
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.MethodData
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.SubjectData
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.toSubjectData
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.subjects.PublishSubject

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

import org.jalvavo.instancefactory.Fi

/**
 * The subscription(...) wrapper and messages.top.error come from BaseViewModel; every Rx chain
 * here goes through subscription, and every user-facing failure goes through that error message
 * stream.
 */
class IndexViewModel : BaseViewModel() {

    /**
     * Values pushed on nextAction just before the payload, so a subscriber can tell whether
     * chapterData, methodData or contentData carries the current selection.
     */
    companion object {
        const val NEXT_ACTION_CHAPTER: String = "NEXT_ACTION_CHAPTER"
        const val NEXT_ACTION_METHOD: String = "NEXT_ACTION_METHOD"
        const val NEXT_ACTION_CONTENT: String = "NEXT_ACTION_CONTENT"
    }

    /**
     * Every service below is resolved through Fi on first access, so nothing is looked up until a
     * method actually needs it.
     */
    private val indexObservable: IndexObservable by lazy {
        Fi.get(IndexObservable::class.java)
    }

    internal val userObservable: UserObservable by lazy {
        Fi.get(UserObservable::class.java)
    }

    private val subjectObservable: SubjectObservable by lazy {
        Fi.get(SubjectObservable::class.java)
    }

    private val languageObservable: LanguageObservable by lazy {
        Fi.get(LanguageObservable::class.java)
    }

    private val methodsObservable: MethodsObservable by lazy {
        Fi.get(MethodsObservable::class.java)
    }

    private val assetsObservable: AssetsObservable by lazy {
        Fi.get(AssetsObservable::class.java)
    }

    private val chapterObservable: ChapterObservable by lazy {
        Fi.get(ChapterObservable::class.java)
    }

    private val contentManager: ContentManager by lazy {
        Fi.get(ContentManager::class.java)
    }

    private val crashlyticsManager: CrashlyticsManager by lazy {
        Fi.get(CrashlyticsManager::class.java)
    }

    /**
     * Held weakly, so each use goes through get() with safe calls; if the Context is gone,
     * resource lookups yield null or 0 instead of throwing.
     */
    private val weakContext: WeakReference<Context> by lazyWeakContext()

    /**
     * These references hold the results of each initialize step. They stay empty until the first
     * successful run, which is why resetTree checks initialized before reading them.
     */
    private val subjectsAtomicReference: AtomicReference<List<SubjectIndex>> by lazy { AtomicReference<List<SubjectIndex>>() }
    private val languagesAtomicReference: AtomicReference<List<Language>> by lazy { AtomicReference<List<Language>>() }
    private val methodsAtomicReference: AtomicReference<List<Method>> by lazy { AtomicReference<List<Method>>() }
    private val methodTitlesAtomicReference: AtomicReference<Map<String, String?>> by lazy { AtomicReference<Map<String, String?>>() }
    private val bitmapsAtomicReference: AtomicReference<Map<String, Bitmap?>> by lazy { AtomicReference<Map<String, Bitmap?>>() }

    // region output subjects
    val state: PublishSubject<String> by lazy {
        // Carries the screen states used in this class: loading, ready, error (initialize failed
        // or built no subjects), fail (a selection could not be opened) and navigate.
        PublishSubject.create<String>()
    }

    /**
     * Carries the activity class the view should start; it is emitted only after the matching
     * payload.
     */
    val next: PublishSubject<Class<out AppCompatActivity>> by lazy {
        PublishSubject.create<Class<out AppCompatActivity>>()
    }

    val chapterData: PublishSubject<ChapterData> by lazy {
        PublishSubject.create<ChapterData>()
    }

    val methodData: PublishSubject<MethodData> by lazy {
        PublishSubject.create<MethodData>()
    }

    val contentData: PublishSubject<ContentUnitData> by lazy {
        PublishSubject.create<ContentUnitData>()
    }

    val nextAction: PublishSubject<String> by lazy {
        PublishSubject.create<String>()
    }

    /**
     * Carries only the units of the selected method, taken from the fetched chapter and sorted by
     * index.
     */
    val contentUnits: PublishSubject<List<ContentUnit>> by lazy {
        PublishSubject.create<List<ContentUnit>>()
    }

    val subjects: PublishSubject<List<SubjectData>> by lazy {
        PublishSubject.create<List<SubjectData>>()
    }
    // endregion

    // region private data
    private var initialized: Boolean = false

    /**
     * Holds the last list built, which search re-emits without rebuilding it.
     */
    private var subjectList: List<SubjectData> = emptyList()
    private var searchQuery: String = ""

    /**
     * Set during initialize; onResume writes its id back into the user's preferences.
     */
    private var initialSubject: Subject? = null
    // endregion

    fun initialize() {
        // Emitted synchronously, before the chain is subscribed, so the view shows loading even
        // while cached data is being replaced.
        state.onNext("loading")

        // Each flatMap starts its fetch only after the previous step has emitted, so the fetches
        // run strictly one after another, and an error in any step jumps to the error handler.
        subscription(

            userObservable.fetchActive()
                .flatMap {
                    subjectObservable.fetchActiveFor(it)
                }
                .flatMap {
                    // Kept for onResume. The subject index is then fetched in this subject's
                    // language.
                    initialSubject = it

                    // defaultIfEmpty turns a missing index into an empty list, so the chain
                    // continues instead of stopping here.
                    indexObservable.fetchAll(initialSubject!!.language)
                        .defaultIfEmpty(emptyList())
                        .toMaybe()
                }
                .flatMap {
                    // flatMap passes on only the latest value, so each result is stored before the
                    // next fetch starts and is read back in the success handler.
                    subjectsAtomicReference.set(it)

                    languageObservable.fetchAll()
                }
                .flatMap {
                    languagesAtomicReference.set(it)

                    methodsObservable.fetchAll()
                }
                .flatMap {
                    methodsAtomicReference.set(it)

                    // Builds the mapping from method name to title. For a method it looks up a
                    // string resource named "chapter_" followed by the method's name made
                    // resource-safe. If the lookup finds it, the localized text is used; if not,
                    // the method name itself is used and the missing resource is logged.
                    val methodTitleMap = HashMap<String, String?>()

                    it.forEach { method ->

                        val resourceId =
                            weakContext.get()
                                ?.resources
                                ?.getIdentifier(
                                    "chapter_" + Resources.toResourceSafeString(method.name),
                                    "string",
                                    weakContext.get()?.packageName
                                ) ?: 0

                        // getIdentifier returns 0 when no such resource exists, and the elvis also
                        // yields 0 when the Context is gone, so only a positive id counts as
                        // found.
                        if (resourceId > 0) {
                            methodTitleMap[method.name] = weakContext.get()?.getString(resourceId) ?: method.name
                        } else {
                            methodTitleMap[method.name] = method.name

                            logMissingMethodTextException(
                                method.name,
                                "chapter_" + Resources.toResourceSafeString(method.name),
                                method.id
                            )
                        }
                    }

                    methodTitlesAtomicReference.set(methodTitleMap)

                    // Passes on the mutable map from method name to bitmap, which the next steps
                    // extend.
                    fetchMethodAssets(it)
                }
                .flatMap {
                    // Adds the same bundled drawable under the keys "TEST" and "test", replacing
                    // any method bitmap stored under those names.
                    it.put("TEST", BitmapFactory.decodeResource(weakContext.get()?.resources, R.drawable.ic_gauge_binary))
                    it.put("test", BitmapFactory.decodeResource(weakContext.get()?.resources, R.drawable.ic_gauge_binary))

                    Maybe.just(it)
                }
                .flatMap { result ->
                    val subjects = subjectsAtomicReference.get()
                    // Collects one Maybe per chapter icon. Each one stores its bitmap in the
                    // shared result map under "chapter-" plus the chapter id, for example
                    // "chapter-7".
                    val imageNames: MutableList<Maybe<Boolean>> = mutableListOf()
                    val names = listOf("TEST", "SUBJECT_AUDIO_BOOKS")

                    // chapter icons are fetched only for chapters of these sections
                    subjects.forEach {
                        it.chapterIndex?.forEach { chapterIndex ->
                            if (chapterIndex.iconUrl != null && names.contains(chapterIndex.section)) {
                                // onErrorReturn turns a failed icon fetch into false, so one
                                // broken icon leaves that key unset instead of failing initialize.
                                imageNames.add(
                                    assetsObservable.fetchAsset(chapterIndex.iconUrl)
                                        .flatMap { bitmap ->
                                            result.put("chapter-" + chapterIndex.id, bitmap)

                                            Maybe.just(bitmap)
                                        }
                                        .flatMap { _ ->
                                            Maybe.just(true)
                                        }
                                        .onErrorReturn { false }
                                )
                            }
                        }
                    }

                    // concat subscribes to the icon fetches one at a time. toList waits for all of
                    // them, and its Boolean values are discarded: only completion matters, and the
                    // map filled by side effect is passed on.
                    Maybe.concat(imageNames)
                        .toList()
                        .toMaybe()
                        .flatMap {
                            Maybe.just(result)
                        }
                }
                .subscribe(
                    {
                        // Marks the cached references as usable for resetTree before building the
                        // list from them.
                        initialized = true

                        bitmapsAtomicReference.set(it)

                        val languages = languagesAtomicReference.get()
                        val methods = methodsAtomicReference.get()
                        val methodNames = methodTitlesAtomicReference.get()
                        val bitmaps = bitmapsAtomicReference.get()
                        val subjects = subjectsAtomicReference.get()

                        subjectList = getSubjectDataList(languages, methods, methodNames, bitmaps, subjects)

                        // An empty subject list is reported as error rather than ready, so the
                        // view never shows an empty ready tree.
                        if (subjectList.isNotEmpty()) {
                            this.subjects.onNext(subjectList)
                            state.onNext("ready")
                        } else {
                            state.onNext("error")
                        }
                    },
                    {
                        state.onNext("error")
                    }
                )
        )
    }

    /**
     * Rebuilds new SubjectData objects from the cached fetch results and emits them without any
     * network or storage calls. Before the first successful initialize it does nothing.
     */
    fun resetTree() {
        if (initialized) {
            val languages = languagesAtomicReference.get()
            val methods = methodsAtomicReference.get()
            val methodNames = methodTitlesAtomicReference.get()
            val bitmaps = bitmapsAtomicReference.get()
            val subjects = subjectsAtomicReference.get()

            subjectList = getSubjectDataList(languages, methods, methodNames, bitmaps, subjects)
            this.subjects.onNext(subjectList)
        }
    }

    /**
     * The fetched chapters are not used; the chain goes on to load the active user and store the
     * chapter's subject id as the preferred subject.
     */
    fun selectChapter(chapter: ChapterData) {
        if (chapter.subjectId != null) {
            state.onNext("loading")

            subscription(
                chapterObservable.fetchAll(chapter.subjectId)
                    .flatMap {
                        userObservable.fetchActive()
                    }
                    .flatMap {
                        // Mutates the fetched user's preferences object in place, then persists
                        // that same object.
                        it.preferences.subjectId = chapter.subjectId

                        userObservable.storeUserPreferences(it.preferences)
                    }
                    .subscribe(
                        {
                            // Emission order is ready, nextAction, payload, activity class,
                            // navigate. Each PublishSubject delivers at once, so a subscriber
                            // reacting to navigate has already received all the earlier values.
                            state.onNext("ready")
                            nextAction.onNext(NEXT_ACTION_CHAPTER)
                            chapterData.onNext(chapter)
                            next.onNext(ChapterActivity::class.java)
                            state.onNext("navigate")
                        },
                        {
                            messages.top.error.onNext(
                                ParameterizedMessage(
                                    R.string.index_open_error
                                )
                            )

                            state.onNext("fail")
                        }
                    )
            )
        } else {
            // Without a subject id no request is made; the error message and fail are emitted
            // straight away, with no loading state.
            messages.top.error.onNext(
                ParameterizedMessage(
                    R.string.index_open_error
                )
            )

            state.onNext("fail")
        }
    }

    fun selectMethod(method: MethodData) {
        // A method carries no ids of its own, so the ids of its first content entry choose the
        // subject and chapter. An empty content list gives null and takes the fail branch.
        val firstContent = method.contentDataList.firstOrNull()

        if (firstContent?.chapterId != null && firstContent.subjectId != null) {
            state.onNext("loading")

            subscription(
                chapterObservable.fetchAll(firstContent.subjectId)
                    .flatMap { userObservable.fetchActive() }
                    .flatMap {
                        it.preferences.subjectId = firstContent.subjectId

                        userObservable.storeUserPreferences(it.preferences)
                    }
                    .flatMap {
                        // Loads the full chapter so its content units can be filtered for this
                        // method.
                        chapterObservable.fetch(firstContent.chapterId)
                    }
                    .subscribe(
                        {
                            state.onNext("ready")
                            nextAction.onNext(NEXT_ACTION_METHOD)
                            methodData.onNext(method)
                            // Keeps units whose method equals the method's keyName, ordered by
                            // index. For example, matching units with indexes 3 and 1 are emitted
                            // as [1, 3]; a chapter with no units yields an empty list.
                            contentUnits.onNext(it.contentUnits.orEmpty().filter { contentUnit -> contentUnit.method == method.keyName }.sortedBy { contentUnit -> contentUnit.index })
                            next.onNext(ContentUnitsGroupActivity::class.java)
                            state.onNext("navigate")
                        },
                        {
                            messages.top.error.onNext(
                                ParameterizedMessage(
                                    R.string.index_open_error
                                )
                            )

                            state.onNext("fail")
                        }
                    )
            )
        } else {
            messages.top.error.onNext(
                ParameterizedMessage(
                    R.string.index_open_error
                )
            )

            state.onNext("fail")
        }
    }

    fun selectContentUnit(contentUnit: ContentUnitData) {
        if (contentUnit.chapterId != null && contentUnit.subjectId != null) {
            state.onNext("loading")

            subscription(
                chapterObservable.fetchAll(contentUnit.subjectId)
                    .flatMap { userObservable.fetchActive() }
                    .flatMap {
                        it.preferences.subjectId = contentUnit.subjectId

                        userObservable.storeUserPreferences(it.preferences)
                    }
                    .flatMap {
                        chapterObservable.fetch(contentUnit.chapterId)
                    }
                    .subscribe(
                        {
                            // Looks up the chapter's unit with the same id as the selection, then
                            // asks ContentManager for the activity that shows it. If the id is
                            // absent, find passes null.
                            val clazz = contentManager.getContentActivity(it.contentUnits.orEmpty().find { _contentUnit -> _contentUnit.id == contentUnit.id })

                            // A null activity class means there is nowhere to navigate, so this is
                            // reported like a failed fetch.
                            if (clazz != null) {
                                state.onNext("ready")
                                nextAction.onNext(NEXT_ACTION_CONTENT)
                                contentData.onNext(contentUnit)
                                next.onNext(clazz)
                                state.onNext("navigate")
                            } else {
                                messages.top.error.onNext(
                                    ParameterizedMessage(
                                        R.string.index_open_error
                                    )
                                )

                                state.onNext("fail")
                            }
                        },
                        {
                            messages.top.error.onNext(
                                ParameterizedMessage(
                                    R.string.index_open_error
                                )
                            )

                            state.onNext("fail")
                        }
                    )
            )
        } else {
            messages.top.error.onNext(
                ParameterizedMessage(
                    R.string.index_open_error
                )
            )

            state.onNext("fail")
        }
    }

    /**
     * Stores the query and re-emits the cached subjectList; nothing is fetched or rebuilt.
     */
    fun search(searchQuery: String) {
        this.searchQuery = searchQuery

        subjects.onNext(subjectList)
    }

    /**
     * Clears the query and reruns the whole load chain, which emits loading again and replaces
     * every cached reference.
     */
    fun retry() {
        searchQuery = ""

        initialize()
    }

    override fun onResume() {
        super.onResume()

        // Each select method stores the chosen subject as the preferred one. On resume this writes
        // the subject found during initialize back into the preferences; both result and error are
        // ignored. Before initialize has reached that step, nothing happens.
        initialSubject?.let { subject ->
            subscription(
                userObservable.fetchActive()
                    .flatMap {
                        it.preferences.subjectId = subject.id

                        userObservable.storeUserPreferences(it.preferences)
                    }
                    .subscribe({ }, { })
            )
        }
    }

    // region private methods
    private fun fetchMethodAssets(methodList: List<Method>): Maybe<MutableMap<String, Bitmap?>> {
        // The map is filled as a side effect of each fetch and keyed by method name. Methods
        // without an assetId get no entry, and a fetch that completes empty leaves its key unset.
        val bitmaps = mutableMapOf<String, Bitmap?>()
        val assets = mutableListOf<Maybe<Bitmap>>()

        methodList.forEach {
            it.assetId?.let { assetId ->
                assets.add(
                    assetsObservable.fetchAsset(assetId)
                        .flatMap { bitmap ->
                            bitmaps[it.name] = bitmap

                            Maybe.just(bitmap)
                        }
                )
            }
        }

        // Fetches run one after another through concat, and the collected list is discarded in
        // favour of the shared map. With no assets, concat completes at once and an empty map is
        // returned. There is no error fallback here, so a failed fetch fails initialize.
        return Maybe.concat(assets)
            .toList()
            .toMaybe()
            .flatMap {
                Maybe.just(bitmaps)
            }
    }

    private fun getSubjectDataList(
        languages: List<Language>,
        methods: List<Method>,
        methodNames: Map<String, String?>,
        bitmaps: Map<String, Bitmap?>,
        subjects: List<SubjectIndex>
    ): List<SubjectData> {
        // Maps language code to name for toSubjectData; if two languages share a code, the later
        // one in the list wins.
        val languageNames: MutableMap<String, String> = mutableMapOf()

        languages.forEach { languageNames[it.code] = it.name }

        // Each SubjectIndex becomes one SubjectData, keeping the order of the fetched index.
        return subjects.map { it.toSubjectData(methods, methodNames, bitmaps, languageNames) }
    }
    // endregion

    private fun logMissingMethodTextException(methodName: String, methodStringName: String, methodId: Long) {
        // Reports the missing title resource as a non-fatal exception, with the method name, id
        // and expected resource name attached as log lines.
        crashlyticsManager.logException(MissingMethodTextException(methodName),
                "method = $methodName",
                "methodId = $methodId",
                "message = resource wasn't found for this method, please add manually for next versions",
                "missing string_name = $methodStringName")
    }
}
