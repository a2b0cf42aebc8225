/*
 * Drives a downloads details screen that shows one row per downloadable component, with each row
 * marked as checking, up to date, update available, updating or failed. initialize starts two
 * independent Rx chains. The first fetches the active user and then runs the avatar, APK,
 * keyboard, game pack and wrapper checks in sequence. The second loads subjects, keeps one subject
 * per language, restores the downloadables status and starts the audio feedback check. Every
 * status change goes through updateListItemStatus, which rewrites the shared row list and
 * publishes a copy to downloadDetailsList. downloadItem runs the update for one row and then
 * reruns that row's check, reading the user and subjects fields that only initialize fills.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.downloaddetails

import android.graphics.Bitmap
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.Settings
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable
import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable
import de.dortevo.university.mobile.languageapplication.observable.audiofeedback.AudioFeedbackObservable
import de.dortevo.university.mobile.languageapplication.observable.audiofeedback.AudioFeedbackUpdaterObservable
import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable
import de.dortevo.university.mobile.languageapplication.observable.consumerkitwrapper.ConsumerKitWrapperLibraryObservable
import de.dortevo.university.mobile.languageapplication.observable.downloadable.DownloadableObservable
import de.dortevo.university.mobile.languageapplication.observable.downloadabletypes.DownloadableTypesObservable
import de.dortevo.university.mobile.languageapplication.observable.gamepacks.GamePacksObservable
import de.dortevo.university.mobile.languageapplication.observable.keyboards.KeyboardsObservable
import de.dortevo.university.mobile.languageapplication.observable.releaseapk.ReleaseApkObservable
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlinx.coroutines.flow.MutableStateFlow
import org.jalvavo.instancefactory.Fi
import timber.log.Timber
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

/**
 * Every async result ends in updateListItemStatus, which is synchronized on this instance;
 * initialize takes the same lock when it publishes the first list.
 */
class DownloadsDetailsViewModel : BaseViewModel() {
    /**
     * Emits "loading", "ready" or "error"; being a PublishSubject, it delivers only values emitted
     * after a collector subscribes, so a collector that attaches after initialize starts misses
     * the first "loading".
     */
    val state = PublishSubject.create<String>()

    /**
     * Holds the rows the screen renders; only initialize and updateListItemStatus assign it, in
     * both cases with a copy of downloadDetailsItemsList.
     */
    private val _downloadDetailsList = MutableStateFlow<List<DownloadDetailListItem>>(emptyList())
    /**
     * Mirrors each value pushed to state, but as a flow that keeps the latest one; downloadItem
     * also sets it to "loading" without touching state.
     */
    private val _mainState = MutableStateFlow("loading")
    /**
     * Each value published here is a toList() copy, so collectors never see the later in-place
     * writes to downloadDetailsItemsList.
     */
    val downloadDetailsList
        get() = _downloadDetailsList

    /**
     * Each dependency is looked up through Fi on first use rather than at construction, so
     * building the view model resolves none of them.
     */
    private val releaseApkObservable: ReleaseApkObservable by lazy {
        Fi.get(ReleaseApkObservable::class.java)
    }
    private val keyboardsObservable: KeyboardsObservable by lazy {
        Fi.get(KeyboardsObservable::class.java)
    }
    private val avatarOfflineBundleObservable: AvatarOfflineBundleObservable by lazy {
        Fi.get(AvatarOfflineBundleObservable::class.java)
    }
    private val userObservable: UserObservable by lazy {
        Fi.get(UserObservable::class.java)
    }
    private val downloadableTypesObservable: DownloadableTypesObservable by lazy {
        Fi.get(DownloadableTypesObservable::class.java)
    }
    private val assetsObservable: AssetsObservable by lazy {
        Fi.get(AssetsObservable::class.java)
    }
    private val downloadableObservable: DownloadableObservable by lazy {
        Fi.get(DownloadableObservable::class.java)
    }
    private val subjectObservable: SubjectObservable by lazy {
        Fi.get(SubjectObservable::class.java)
    }
    private val consumerKitWrapperLibraryObservable: ConsumerKitWrapperLibraryObservable by lazy {
        Fi.get(ConsumerKitWrapperLibraryObservable::class.java)
    }
    private val audioFeedbackUpdaterObservable: AudioFeedbackUpdaterObservable by lazy {
        Fi.get(AudioFeedbackUpdaterObservable::class.java)
    }
    private val gamePackObservable: GamePacksObservable by lazy {
        Fi.get(GamePacksObservable::class.java)
    }
    private val audioFeedbackObservable: AudioFeedbackObservable by lazy {
        Fi.get(AudioFeedbackObservable::class.java)
    }

    private val temporaryDataKeeperManager: TemporaryDataKeeperManager by lazy {
        Fi.get(TemporaryDataKeeperManager::class.java)
    }

    /**
     * Holds the first subject per language in index order and is set when initialize's subject
     * chain succeeds; updateAllAudioFeedback and updateAllDownloadables iterate it, so before that
     * point they work on an empty list.
     */
    private var subjects: List<Subject> = listOf()
    /**
     * Set by initialize's first chain once the active user is fetched; checkConsumerKitUpdate
     * passes it on, so it is null there until that has happened.
     */
    private var user: User? = null

    /**
     * Built from ItemType.values() in declaration order, so the row for a type sits at index
     * type.ordinal, which updateListItemStatus relies on; every row starts as NONE.
     */
    private val downloadDetailsItemsList = mutableListOf<DownloadDetailListItem>().also {
        it.addAll(DownloadDetailListItem.ItemType.values().map {
            DownloadDetailListItem(status = DownloadDetailListItem.Status.NONE, type = it)
        })
    }

    init {
        registerForNetworkStatus()
    }

    /**
     * Starts both loading chains; calling it again adds new subscriptions without resetting any
     * row, because the list published first is the current one.
     */
    fun initialize() {
        state.onNext("loading")
        _mainState.value = "loading"
        // Shows every row right away, before any check starts (under updateListItemStatus's lock,
        // so a check still running from an earlier call isn't hidden by this copy).
        synchronized(this) { _downloadDetailsList.value = downloadDetailsItemsList.toList() }

        // Runs the five checks strictly one after another; each doOnError marks only its own row
        // ERROR and onErrorReturnItem(false) turns that failure into a value, so the next check
        // still runs. If fetchActive fails, the avatar row shows ERROR and the chain goes on; if
        // it or any check completes empty, the later flatMaps are skipped, their rows keep their
        // status and this chain publishes nothing to state.
        subscription(
            userObservable
                .fetchActive()
                .flatMap {
                    // Stored for checkConsumerKitUpdate, which runs later in this chain and reads
                    // the field instead of taking a parameter.
                    user = it
                    checkAvatarUpdate(it)
                }
                .doOnSuccess {
                    // A true result from a check marks the row UPDATE_AVAILABLE and false marks it
                    // UPDATED; every check result in this class is mapped the same way.
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.AVATAR,
                        if (it) DownloadDetailListItem.Status.UPDATE_AVAILABLE else DownloadDetailListItem.Status.UPDATED
                    )
                }
                .doOnError {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.AVATAR,
                        DownloadDetailListItem.Status.ERROR
                    )
                }
                .onErrorReturnItem(false)
                .flatMap {
                    // The incoming flag is ignored, so the APK check runs whatever the avatar
                    // result was, including the false substituted for an error.
                    checkApkUpdate()
                }
                .doOnSuccess {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.APK,
                        if (it) DownloadDetailListItem.Status.UPDATE_AVAILABLE else DownloadDetailListItem.Status.UPDATED
                    )
                }
                .doOnError {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.APK,
                        DownloadDetailListItem.Status.ERROR
                    )
                }
                .onErrorReturnItem(false)
                .flatMap {
                    checkKeyboardUpdate()
                }
                .doOnSuccess {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.KEYBOARDS,
                        if (it) DownloadDetailListItem.Status.UPDATE_AVAILABLE else DownloadDetailListItem.Status.UPDATED
                    )
                }
                .doOnError {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.KEYBOARDS,
                        DownloadDetailListItem.Status.ERROR
                    )
                }
                .onErrorReturnItem(false)
                .flatMap {
                    checkGamePackUpdateAvailable()
                }
                .doOnSuccess {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.GAME_PACKS,
                        if (it) DownloadDetailListItem.Status.UPDATE_AVAILABLE else DownloadDetailListItem.Status.UPDATED
                    )
                }
                .doOnError {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.GAME_PACKS,
                        DownloadDetailListItem.Status.ERROR
                    )
                }
                .onErrorReturnItem(false)
                .flatMap {
                    checkConsumerKitUpdate()
                }
                .doOnSuccess {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.WRAPPERS,
                        if (it) DownloadDetailListItem.Status.UPDATE_AVAILABLE else DownloadDetailListItem.Status.UPDATED
                    )
                }
                .doOnError {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.WRAPPERS,
                        DownloadDetailListItem.Status.ERROR
                    )
                }
                .onErrorReturnItem(false)
                .subscribe(
                    {
                        // Reached only after every check has produced a value; the subject chain
                        // also writes state, so whichever of the two finishes last decides the
                        // final value.
                        state.onNext("ready")
                        _mainState.value = "ready"
                    },
                    {
                        Timber.e(it, "Error checking for updates")
                    }
                )
        )

        // Loads subjects independently of the update checks: fetchAll gives the list, then each
        // subject is fetched again by its id.
        subscription(
            subjectObservable
                .fetchAll()
                .flatMap { subjects ->
                    val fetchList = subjects.map { value ->
                        subjectObservable
                            .fetch(value.id)
                    }
                    // concat subscribes to the per-id fetches one at a time and keeps their order;
                    // a fetch that completes empty is left out of the resulting list.
                    Maybe
                        .concat(fetchList)
                        .toList()
                        .toMaybe()
                }
                .map { subjects ->
                    Collections.sort(
                        subjects
                    ) { subject1, subject2 ->
                        when {
                            // Sorts ascending by index; for example, indices 3, 1, 2 come out as
                            // 1, 2, 3.
                            subject1.index > subject2.index -> 1
                            subject1.index < subject2.index -> -1
                            else -> 0
                        }
                    }

                    // keeps only the first subject of each language, in index order
                    val seenLanguages = mutableListOf<String>()
                    val firstSubjectPerLanguage = mutableListOf<Subject>()
                    // Example: after sorting, (1, de), (2, en), (3, en) yield [(1, de), (2, en)],
                    // because the en subject with index 3 is skipped.
                    subjects.forEach { subject ->
                        if (!seenLanguages.contains(subject.language)) {
                            seenLanguages.add(subject.language)
                            firstSubjectPerLanguage.add(subject)
                        }
                    }

                    firstSubjectPerLanguage
                }
                .flatMap { subjects ->
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.DOWNLOADABLES,
                        temporaryDataKeeperManager.allDownloadableDownloadStatus
                    )
                    // The DOWNLOADABLES row takes the status last stored in
                    // temporaryDataKeeperManager by updateAllDownloadables, since this view model
                    // has no check for that row; the subjects pass through unchanged.
                    Maybe.just(subjects)
                }
                .subscribe(
                    {
                        // Assigned before the emptiness test, so the update methods work with the
                        // same list that decided the outcome.
                        subjects = it

                        // An empty result, such as fetchAll returning no subjects, counts as an
                        // error and no audio feedback check starts, so the AUDIO_FEEDBACK row
                        // keeps its previous status.
                        if (subjects.isNotEmpty()) {
                            // Starts its own subscription, so it does not delay the state update
                            // below.
                            checkAudioFeedbackUpdate(subjects)
                            state.onNext("ready")
                            _mainState.value = "ready"
                        } else {
                            state.onNext("error")
                            _mainState.value = "error"
                        }
                    },
                    {
                        // Both subject-dependent rows fail together, because the audio feedback
                        // check needs the subjects.
                        updateListItemStatus(
                            DownloadDetailListItem.ItemType.DOWNLOADABLES,
                            DownloadDetailListItem.Status.ERROR
                        )
                        updateListItemStatus(
                            DownloadDetailListItem.ItemType.AUDIO_FEEDBACK,
                            DownloadDetailListItem.Status.ERROR
                        )
                        // Sends a map with the keys "message" and "label", carrying the failure
                        // text and retry label resource ids, to messages.top.errorWithAction.
                        messages.top.errorWithAction.onNext(
                            object : HashMap<String, ParameterizedMessage>() {
                                init {
                                    put(
                                        "message",
                                        ParameterizedMessage(R.string.language_selection_subject_downloading_failed)
                                    )
                                    put(
                                        "label",
                                        ParameterizedMessage(R.string.language_selection_retry)
                                    )
                                }
                            }
                        )
                        state.onNext("error")
                        _mainState.value = "error"
                    }
                )
        )
    }

    /**
     * Marks the row UPDATING and starts that row's update. Each update ends by rerunning its
     * check, so the row finishes as UPDATE_AVAILABLE, UPDATED or ERROR, or stays at UPDATING or
     * CHECKING_UPDATE if a step completes empty.
     */
    fun downloadItem(
        type: DownloadDetailListItem.ItemType
    ) {
        _mainState.value = "loading"
        updateListItemStatus(type, DownloadDetailListItem.Status.UPDATING)

        when (type) {
            DownloadDetailListItem.ItemType.APK -> updateApk()
            DownloadDetailListItem.ItemType.AVATAR -> updateAvatarBundle()
            DownloadDetailListItem.ItemType.KEYBOARDS -> updateKeyboards()
            DownloadDetailListItem.ItemType.WRAPPERS -> updateWrappers()
            DownloadDetailListItem.ItemType.DOWNLOADABLES -> updateAllDownloadables()
            DownloadDetailListItem.ItemType.AUDIO_FEEDBACK -> updateAllAudioFeedback()
            DownloadDetailListItem.ItemType.GAME_PACKS -> updateAllGamePacks()
        }
    }

    /**
     * Like the other check helpers, marks its row CHECKING_UPDATE when it is called, which inside
     * a chain is when the previous step has emitted, and returns the Maybe without subscribing to
     * it.
     */
    private fun checkConsumerKitUpdate(): Maybe<Boolean> {
        updateListItemStatus(
            DownloadDetailListItem.ItemType.WRAPPERS,
            DownloadDetailListItem.Status.CHECKING_UPDATE
        )
        // The check follows the debug setting, as updateWrappers does when calling ensure.
        val mode = if (Settings.debugModeExperimentalConsumerKitMode) {
            "experimental"
        } else {
            "production"
        }
        // The user comes from the field rather than a parameter, so it is the one stored by
        // initialize, or null if initialize has not fetched it yet.
        return consumerKitWrapperLibraryObservable.checkConsumerKitUpdateAvailable(mode, user)
    }

    private fun checkKeyboardUpdate(): Maybe<Boolean> {
        updateListItemStatus(
            DownloadDetailListItem.ItemType.KEYBOARDS,
            DownloadDetailListItem.Status.CHECKING_UPDATE
        )
        return keyboardsObservable.checkKeyboardUpdateAvailable()
    }

    private fun checkApkUpdate(): Maybe<Boolean> {
        updateListItemStatus(
            DownloadDetailListItem.ItemType.APK,
            DownloadDetailListItem.Status.CHECKING_UPDATE
        )
        return releaseApkObservable.checkForAnotherVersionAvailable()
    }

    private fun checkAvatarUpdate(
        it: User
    ): Maybe<Boolean> {
        updateListItemStatus(
            DownloadDetailListItem.ItemType.AVATAR,
            DownloadDetailListItem.Status.CHECKING_UPDATE
        )
        return avatarOfflineBundleObservable.checkAvatarOfflineBundleUpdateAvailable(it)
    }

    private fun checkGamePackUpdateAvailable(): Maybe<Boolean> {
        updateListItemStatus(
            DownloadDetailListItem.ItemType.GAME_PACKS,
            DownloadDetailListItem.Status.CHECKING_UPDATE
        )
        return gamePackObservable.checkGamePackUpdateAvailable()
    }

    /**
     * Unlike the other checks, this subscribes itself and writes the final status; it takes the
     * subject list as a parameter rather than reading the field.
     */
    private fun checkAudioFeedbackUpdate(subjects: List<Subject>) {
        updateListItemStatus(
            DownloadDetailListItem.ItemType.AUDIO_FEEDBACK,
            DownloadDetailListItem.Status.CHECKING_UPDATE
        )
        subscription(
            Maybe
                .just(true)
                .flatMap {
                    // One check per language, run in sequence; for example, languages de and en
                    // give two checks, and flags [false, true] mark the row UPDATE_AVAILABLE.
                    val list = subjects.map { subject ->
                        audioFeedbackObservable
                            .checkAudioFeedbackUpdate(subject.language)
                    }
                    Maybe
                        .concat(list)
                        .toList()
                        .toMaybe()
                }
                .subscribe(
                    { flags ->
                        updateListItemStatus(
                            DownloadDetailListItem.ItemType.AUDIO_FEEDBACK,
                            if (flags.any { it }) DownloadDetailListItem.Status.UPDATE_AVAILABLE else DownloadDetailListItem.Status.UPDATED
                        )
                    },
                    {
                        // A single failed language check fails the whole concat, so the row shows
                        // ERROR even when other languages were checked successfully.
                        Timber.e(it, "Error checking for updates")
                        updateListItemStatus(
                            DownloadDetailListItem.ItemType.AUDIO_FEEDBACK,
                            DownloadDetailListItem.Status.ERROR
                        )
                    }
                )
        )
    }

    // Synchronized: the checks call this from several threads, and a copy taken before another
    // thread's change but published after that change's copy would hide it for good.
    @Synchronized
    private fun updateListItemStatus(
        itemType: DownloadDetailListItem.ItemType,
        status: DownloadDetailListItem.Status
    ) {
        // Replaces the entry at the type's ordinal index with a new item instead of changing the
        // old one.
        downloadDetailsItemsList[itemType.ordinal] = DownloadDetailListItem(
            status = status,
            type = itemType
        )
        // Publishes a snapshot, so the flow's value is never the list that later calls write into.
        _downloadDetailsList.value = downloadDetailsItemsList.toList()
    }

    /**
     * Calls ensureLatestVersion and then reruns checkApkUpdate, so the row reflects a fresh check
     * after the update rather than an assumed success.
     */
    private fun updateApk() {
        subscription(
            releaseApkObservable
                .ensureLatestVersion()
                .flatMap {
                    checkApkUpdate()
                }
                .doOnError {
                    // The row is marked ERROR here because onErrorComplete then turns the error
                    // into completion and the subscribe below has no error handler; each update
                    // method repeats this pattern.
                    Timber.e(it, "Error updating")
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.APK,
                        DownloadDetailListItem.Status.ERROR
                    )
                }
                .onErrorComplete()
                .subscribe {
                    // Receives only the check's result; if ensureLatestVersion completes empty,
                    // the check never runs and the row stays UPDATING.
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.APK,
                        if (it) DownloadDetailListItem.Status.UPDATE_AVAILABLE else DownloadDetailListItem.Status.UPDATED
                    )
                }
        )
    }

    private fun updateAvatarBundle() {
        // Carries the fetched user into the later flatMap stages, whose lambdas receive only the
        // previous stage's value.
        val userAtomicReference = AtomicReference<User>()
        subscription(
            userObservable
                .fetchActive()
                .flatMap {
                    userAtomicReference.set(it)
                    avatarOfflineBundleObservable.checkAvatarOfflineBundleUpdateAvailable(it)
                }
                .flatMap {
                    // When an update is available, the online bundle is fetched and then
                    // installed; the fetched value itself is discarded.
                    if (it) {
                        avatarOfflineBundleObservable
                            .fetchOnlineAvatarOfflineBundle(userAtomicReference.get())
                            .flatMap { _ ->
                                avatarOfflineBundleObservable.installAvatarOfflineBundle(
                                    userAtomicReference.get()
                                )
                            }
                    } else {
                        // When no update is available, the locally known bundle is read and
                        // installed only if its installed flag is false.
                        avatarOfflineBundleObservable
                            .fetchAvatarOfflineBundle(userAtomicReference.get())
                            .flatMap { value ->
                                if (!value.installed) {
                                    avatarOfflineBundleObservable.installAvatarOfflineBundle(
                                        userAtomicReference.get()
                                    )
                                } else {
                                    // Emits a value so the chain still reaches the final check
                                    // when nothing had to be installed.
                                    Maybe.just(true)
                                }
                            }
                    }
                }
                .flatMap {
                    // Rechecks with the stored user, so the row shows the state after
                    // installation.
                    checkAvatarUpdate(userAtomicReference.get())
                }
                .doOnError {
                    Timber.e(it, "Error updating")
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.AVATAR,
                        DownloadDetailListItem.Status.ERROR
                    )
                }
                .onErrorComplete()
                .subscribe {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.AVATAR,
                        if (it) DownloadDetailListItem.Status.UPDATE_AVAILABLE else DownloadDetailListItem.Status.UPDATED
                    )
                }
        )
    }

    private fun updateWrappers() {
        subscription(
            userObservable
                .fetchActive()
                .flatMap {
                    // Ensures the wrapper library for the same mode string that
                    // checkConsumerKitUpdate uses, with the freshly fetched user; the follow-up
                    // check uses the user field instead.
                    consumerKitWrapperLibraryObservable.ensure(
                        if (Settings.debugModeExperimentalConsumerKitMode) "experimental" else "production",
                        it
                    )
                }
                .flatMap {
                    // Ignores what ensure emitted; if ensure completes empty, this check is
                    // skipped and the row stays UPDATING.
                    checkConsumerKitUpdate()
                }
                .doOnError {
                    Timber.e(it, "Error updating")
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.WRAPPERS,
                        DownloadDetailListItem.Status.ERROR
                    )
                }
                .onErrorComplete()
                .subscribe {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.WRAPPERS,
                        if (it) DownloadDetailListItem.Status.UPDATE_AVAILABLE else DownloadDetailListItem.Status.UPDATED
                    )
                }
        )
    }

    /**
     * Runs keyboardsObservable.fetchAll and then reruns the keyboard check; the fetched keyboards
     * are not kept here.
     */
    private fun updateKeyboards() {
        subscription(
            keyboardsObservable
                .fetchAll()
                .flatMap {
                    checkKeyboardUpdate()
                }
                .doOnError {
                    Timber.e(it, "Error updating")
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.KEYBOARDS,
                        DownloadDetailListItem.Status.ERROR
                    )
                }
                .onErrorComplete()
                .subscribe {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.KEYBOARDS,
                        if (it) DownloadDetailListItem.Status.UPDATE_AVAILABLE else DownloadDetailListItem.Status.UPDATED
                    )
                }
        )
    }

    /**
     * Runs updateAll, then checks each language in the subjects field in sequence; if the field is
     * empty, the flag list is empty, any() is false and the row becomes UPDATED.
     */
    private fun updateAllAudioFeedback() {
        subscription(
            audioFeedbackUpdaterObservable
                .updateAll()
                .flatMap {
                    val list = subjects.map { subject ->
                        audioFeedbackObservable
                            .checkAudioFeedbackUpdate(subject.language)
                    }
                    Maybe
                        .concat(list)
                        .toList()
                        .toMaybe()
                }
                .doOnError {
                    // A failure in updateAll or in any single language check ends up here and
                    // marks the row ERROR.
                    Timber.e(it, "Error updating")
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.AUDIO_FEEDBACK,
                        DownloadDetailListItem.Status.ERROR
                    )
                }
                .onErrorComplete()
                .subscribe {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.AUDIO_FEEDBACK,
                        if (it.any { it }) {
                            DownloadDetailListItem.Status.UPDATE_AVAILABLE
                        } else {
                            DownloadDetailListItem.Status.UPDATED
                        }
                    )
                }
        )
    }

    /**
     * Pre-caches the assets of all game packs, then reruns the game pack check to set the final
     * row status.
     */
    private fun updateAllGamePacks() {
        subscription(
            gamePackObservable
                .preCacheAllGamePacksAssets()
                .flatMap {
                    checkGamePackUpdateAvailable()
                }
                .doOnError {
                    Timber.e(it, "Error updating")
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.GAME_PACKS,
                        DownloadDetailListItem.Status.ERROR
                    )
                }
                .onErrorComplete()
                .subscribe {
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.GAME_PACKS,
                        if (it) DownloadDetailListItem.Status.UPDATE_AVAILABLE else DownloadDetailListItem.Status.UPDATED
                    )
                }
        )
    }

    /**
     * Loads the downloadable types and their assets, then each subject language's downloadables,
     * and persists content that is not stored yet. It then records an overall status in
     * temporaryDataKeeperManager, which initialize reads back for this row.
     */
    private fun updateAllDownloadables() {
        subscription(
            downloadableTypesObservable
                .fetchAllApiPriority()
                .flatMap {
                    // Loads the assets of all types; the next stage does not use the returned
                    // bitmaps.
                    downloadableTypeBitmaps(it)
                }
                .flatMap {
                    // Fetches once per subject language, in order; the result is a list of
                    // downloadable lists, one for each language that emitted.
                    val list = subjects.map {
                        downloadableObservable
                            .fetchAllApiPriority(it.language)
                    }
                    Maybe
                        .concat(list)
                        .toList()
                        .toMaybe()
                }
                .flatMap {
                    // Turns each language's list into one sequential persist step, so languages
                    // are handled one after another.
                    val list = it.map { downloadableList ->
                        downloadableAssetMaybeList(downloadableList)
                    }
                    Maybe
                        .concat(list)
                        .toList()
                        .toMaybe()
                }
                .flatMap {
                    // Failed persists were already turned into empty results, so this stage is
                    // reached even when some downloads failed; connectivity at this moment decides
                    // between ERROR and UPDATED.
                    if (!isConnected()) {
                        temporaryDataKeeperManager.allDownloadableDownloadStatus =
                            DownloadDetailListItem.Status.ERROR
                    } else {
                        temporaryDataKeeperManager.allDownloadableDownloadStatus =
                            DownloadDetailListItem.Status.UPDATED
                    }
                    // Emits so that the subscribe below runs and copies the stored status to the
                    // row.
                    Maybe.just(true)
                }
                .doOnError {
                    Timber.e(it, "Error updating")
                    // Stores ERROR as well as showing it, so the next initialize restores ERROR
                    // for this row.
                    temporaryDataKeeperManager.allDownloadableDownloadStatus =
                        DownloadDetailListItem.Status.ERROR
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.DOWNLOADABLES,
                        DownloadDetailListItem.Status.ERROR
                    )
                }
                .onErrorComplete()
                .subscribe {
                    // Reads the status back from the shared store instead of using the stage's
                    // value, which is always true.
                    updateListItemStatus(
                        DownloadDetailListItem.ItemType.DOWNLOADABLES,
                        temporaryDataKeeperManager.allDownloadableDownloadStatus
                    )
                }
        )
    }

    /**
     * Fetches the asset of every type that has an assetId, one at a time; types without one are
     * skipped and failed fetches become empty. For example, three types, one without an assetId
     * and one whose fetch fails, yield a list of one bitmap.
     */
    private fun downloadableTypeBitmaps(downloadableTypes: List<DownloadableType>): Maybe<List<Bitmap>> {
        val list = downloadableTypes.mapNotNull { downloadableType ->
            downloadableType.assetId?.let {
                assetsObservable
                    .fetchAsset(it)
                    .onErrorResumeWith(Maybe.empty())
            }
        }
        // toList emits even when nothing was fetched, giving an empty list, so the calling flatMap
        // chain continues.
        return Maybe.concat(list).toList().toMaybe()
    }

    /**
     * For each downloadable with a contentUrl, persists the content only if assetExists reports it
     * missing. Items that already exist, have no URL or fail to persist add nothing, so the list
     * holds only the results of successful persists. For example, four downloadables, one without
     * a URL, one already stored and one failing, give a one-element list.
     */
    private fun downloadableAssetMaybeList(downloadableList: List<Downloadable>): Maybe<List<String>> {
        val list = downloadableList.mapNotNull { downloadable ->
            downloadable.contentUrl?.let {
                assetsObservable
                    .assetExists(it)
                    .flatMap { exists ->
                        if (exists) {
                            Maybe.empty()
                        } else {
                            assetsObservable
                                .persistAsset(it)
                                .onErrorResumeWith(Maybe.empty())
                        }
                    }
            }
        }
        return Maybe.concat(list).toList().toMaybe()
    }
}
