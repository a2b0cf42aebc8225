/*
 * Backs the downloads screen: it loads the local and remote subject lists, tracks which subject's
 * chapters are shown, and reports download, offline, disk-size, icon and update state to the
 * screen through a set of PublishSubjects. initialize() fetches the active user and subjects, then
 * chains into populateIcons, populateAvailableOffline and populateAvailableOfflineSubjects; the
 * first complete availability pass subscribes once to the mass downloader, the subject update
 * checker and the chapter action keeper. Per-chapter and per-subject state lives in
 * ConcurrentHashMaps that are edited in place and re-emitted whole after each change. Subject
 * changes clear groupChangeDisposables, so icon, availability and chapter loads for the previous
 * selection are dropped before new ones start.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.content.Context
import android.graphics.Bitmap

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.Chapters
import de.dortevo.university.mobile.languageapplication.data.tools.Dates
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.data.tools.Users
import de.dortevo.university.mobile.languageapplication.download.ChapterDownloadKeeperKeyGenerator
import de.dortevo.university.mobile.languageapplication.download.ChapterDownloader
import de.dortevo.university.mobile.languageapplication.download.DownloadKeeper
import de.dortevo.university.mobile.languageapplication.download.Downloader
import de.dortevo.university.mobile.languageapplication.download.MassDownloader
import de.dortevo.university.mobile.languageapplication.download.MassDownloaderProgress
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager
import de.dortevo.university.mobile.languageapplication.management.SessionDataKeeperManager
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager
import de.dortevo.university.mobile.languageapplication.notification.Notification
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable
import de.dortevo.university.mobile.languageapplication.observable.audiofeedback.AudioFeedbackUpdaterObservable
import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable
import de.dortevo.university.mobile.languageapplication.observable.consumerkitwrapper.ConsumerKitWrapperLibraryObservable
import de.dortevo.university.mobile.languageapplication.observable.downloadable.DownloadableObservable
import de.dortevo.university.mobile.languageapplication.observable.downloadabletypes.DownloadableTypesObservable
import de.dortevo.university.mobile.languageapplication.observable.gamepacks.GamePacksObservable
import de.dortevo.university.mobile.languageapplication.observable.index.IndexObservable
import de.dortevo.university.mobile.languageapplication.observable.keyboards.KeyboardsObservable
import de.dortevo.university.mobile.languageapplication.observable.releaseapk.ReleaseApkObservable
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable
import de.dortevo.university.mobile.languageapplication.tools.lazyInject
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.chapter.ChapterActivity
import de.dortevo.university.mobile.languageapplication.ui.cleanup.CleanupActivity
import de.dortevo.university.mobile.languageapplication.ui.downloads.downloaddetails.DownloadsDetailsActivity
import de.dortevo.university.mobile.languageapplication.ui.downloads.update.DownloadsChildData
import de.dortevo.university.mobile.languageapplication.ui.downloads.update.DownloadsData
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity
import de.dortevo.university.mobile.languageapplication.ui.publishable.DownloadStatus
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.publishable.UpdateStatus
import de.dortevo.university.mobile.languageapplication.update.ChapterAction
import de.dortevo.university.mobile.languageapplication.update.ChapterActionKeeper
import de.dortevo.university.mobile.languageapplication.update.ChapterActionNotificationRequest
import de.dortevo.university.mobile.languageapplication.update.ChapterUpdateStatus
import de.dortevo.university.mobile.languageapplication.update.ChaptersUpdateDifference
import de.dortevo.university.mobile.languageapplication.update.SubjectUpdateChecker
import de.dortevo.university.mobile.qrcode.BitmapUtil

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Every public getter hands out the live PublishSubject, so the screen must subscribe before the
 * matching call; values emitted earlier are not replayed.
 */
class DownloadsViewModel : BaseViewModel() {
    /**
     * Carries screen states as plain strings; this class emits loading, error, ready, navigate,
     * navigateWithResult, cleanRedirect and restart.
     */
    private val state = PublishSubject.create<String>()
    /**
     * The next activity to open; it is always emitted just before a navigate or redirect state, so
     * the screen can read it when the state arrives.
     */
    private val next = PublishSubject.create<Class<out AppCompatActivity>>()
    private val nextChapter = PublishSubject.create<Chapter>()
    /**
     * True when the network is reported online, false otherwise, as set by triggerNetworkStatus.
     */
    private val active = PublishSubject.create<Boolean>()
    /**
     * selectedSubjects carries the current selection; dataSubjects carries the local subjects
     * sorted by subjectComparator; apiSubjects carries the remote list, which is empty when the
     * remote fetch gives nothing.
     */
    private val selectedSubjects = PublishSubject.create<List<Subject>>()
    private val dataSubjects = PublishSubject.create<List<Subject>>()
    private val apiSubjects = PublishSubject.create<List<Subject>>()
    private val language = PublishSubject.create<String>()
    private val languages = PublishSubject.create<List<PredefinedContentLanguage>>()
    private val chapters = PublishSubject.create<List<Chapter>>()
    /**
     * Maps chapter id to its icon; only test and audio book chapters, plus chapters an update will
     * add, get entries.
     */
    private val icons = PublishSubject.create<Map<Long, Bitmap>>()
    /**
     * Chapter id to true for each chapter found offline; chapters that are not offline are absent
     * rather than mapped to false.
     */
    private val availableOffline = PublishSubject.create<Map<Long, Boolean>>()
    /**
     * Subject id to true when every chapter of that subject is offline.
     */
    private val availableOfflineSubjects = PublishSubject.create<Map<Long, Boolean>>()
    /**
     * Subject id to true when at least one chapter of that subject is offline.
     */
    private val availableAnyOfflineSubjects = PublishSubject.create<Map<Long, Boolean>>()
    /**
     * Bytes on disk per chapter id, filled only for chapters marked offline.
     */
    private val sizeOnDisk = PublishSubject.create<Map<Long, Long>>()
    /**
     * Summed chapter sizes per subject id, for subjects in the current language.
     */
    private val sizeOnDiskSubject = PublishSubject.create<Map<Long, Long>>()
    /**
     * Chapter id to its live DownloadStatus while a ChapterDownloader for it is being tracked.
     */
    private val currentlyDownloading = PublishSubject.create<Map<Long, DownloadStatus>>()
    private val currentlyUpdating = PublishSubject.create<Map<Long, UpdateStatus>>()
    /**
     * Download notifications paired with the download keeper key, so the screen can answer one
     * through approveMobileDownload or cancelDownload.
     */
    private val downloadingNotification = PublishSubject.create<ChapterDownloadNotificationRequest>()
    private val downloadingException = PublishSubject.create<Throwable>()
    private val updatingNotification = PublishSubject.create<ChapterActionNotificationRequest>()
    private val multipleDeleteMode = PublishSubject.create<Boolean>()
    /**
     * The chapter ids marked for deletion while multiple delete mode is on.
     */
    private val multipleDeleteIds = PublishSubject.create<List<Long>>()
    private val checkingForUpdates = PublishSubject.create<Boolean>()
    /**
     * Per-subject update check results, as one of the UPDATE_STATUS_* strings.
     */
    private val updatesAvailable = PublishSubject.create<UpdatesAvailableStatus>()
    private val updatesAvailableData = PublishSubject.create<List<DownloadsData>>()
    /**
     * The subject id whose chapter actions were just queued or are running.
     */
    private val updateInProgress = PublishSubject.create<Long>()
    /**
     * Subject id to its pending chapter changes; the same difference map instance is emitted each
     * time.
     */
    private val updateChangelog = PublishSubject.create<Map<Long, ChaptersUpdateDifference>>()
    private val updateComplete = PublishSubject.create<Boolean>()
    /**
     * One of the APPROVE_SUBJECT_* strings, emitted when validate refuses a subject change.
     */
    private val confirmationRequest = PublishSubject.create<String>()
    private val massDownloaderStatus = PublishSubject.create<Int>()
    private val massDownloaderProgress = PublishSubject.create<MassDownloaderProgress>()
    private val massDownloaderProgressSubjectMap =
        PublishSubject.create<Map<Long, MassDownloaderProgress>>()
    /**
     * The count of broken records reported by the mass downloader.
     */
    private val brokenRecords = PublishSubject.create<Int>()
    private val canGoToTeacherMode = PublishSubject.create<Boolean>()

    /**
     * Local subjects sorted by language and then index; filled by initialize and read by validate,
     * update checks and mass downloads.
     */
    private var localSubjects: List<Subject> = emptyList()
    /**
     * Remote subjects from the last initialize; when empty, validate skips the removed and updated
     * checks.
     */
    private var remoteSubjects: List<Subject> = emptyList()
    /**
     * Language of the selected subject; update checks, per-subject aggregates and language-wide
     * downloads only cover subjects whose language equals this value.
     */
    private var currentLanguage: String? = null
    /**
     * Only the DOWNLOADS tab changes behaviour: handleChangeSubject then holds back the chapter
     * list until the offline pass is done.
     */
    private var currentTab = DownloadsActivity.DownloadTabs.ALL_CONTENTS
    /**
     * The chapters shown now; positions passed in by the screen index into this list.
     */
    private val currentChapters: ArrayList<Chapter> = ArrayList()
    /**
     * Subjects whose chapters are currently listed; in single-select mode it holds at most one.
     */
    private val currentlySelectedSubjects: ArrayList<Subject> = ArrayList()
    /**
     * Backing maps for the PublishSubjects of the same names; emitting the map itself means
     * subscribers always see the latest contents, not a copy taken at emission time.
     */
    private val availableOfflineMap: ConcurrentHashMap<Long, Boolean> = ConcurrentHashMap()
    private val availableOfflineSubjectsMap: ConcurrentHashMap<Long, Boolean> = ConcurrentHashMap()
    private val availableAnyOfflineSubjectsMap: ConcurrentHashMap<Long, Boolean> =
        ConcurrentHashMap()
    private val sizeOnDiskMap: ConcurrentHashMap<Long, Long> = ConcurrentHashMap()
    private val sizeOnDiskSubjectMap: ConcurrentHashMap<Long, Long> = ConcurrentHashMap()
    private val currentlyDownloadingMap: ConcurrentHashMap<Long, DownloadStatus> =
        ConcurrentHashMap()
    private val currentlyUpdatingMap: ConcurrentHashMap<Long, UpdateStatus> = ConcurrentHashMap()
    /**
     * Icon cache by chapter id; populateIcons skips ids already present, so an icon is fetched
     * once until its chapter is dropped or the language changes.
     */
    private val iconsMap: ConcurrentHashMap<Long, Bitmap> = ConcurrentHashMap()
    /**
     * Last update-check status per subject id; checkForUpdates reads it to dispose a check that is
     * still running before starting a new one.
     */
    private val checkForUpdatesStatus: ConcurrentHashMap<Long, String> = ConcurrentHashMap()
    /**
     * While true, deleteChapter toggles ids in currentMultipleDeleteIds instead of deleting at
     * once.
     */
    private var currentMultipleDeleteMode = false
    private val currentMultipleDeleteIds = ArrayList<Long>()
    /**
     * Pending chapter changes per subject id, filled from the update checker and read by
     * selectChapter, updateChapter, updateAll and getUpdatesAvailableList.
     */
    private val difference = HashMap<Long, ChaptersUpdateDifference>()
    /**
     * Set when chapters finish loading on the DOWNLOADS tab; populateAvailableOffline then emits
     * the chapter list once and resets the flag.
     */
    private var dispatchChaptersOnReady = false
    /**
     * Guards initializeListeners so the mass downloader, update checker and action keeper streams
     * are subscribed to only once, although the availability pass that calls it runs many times.
     */
    private var listenersInitialized = false
    /**
     * Orders by language string first, then by ascending index; for example de index 2 comes
     * before de index 5, and both come before any en subject.
     */
    private val subjectComparator =
        Comparator<Subject> { subject1, subject2 ->
            val languageComparator = subject1.language.compareTo(subject2.language)
            when {
                languageComparator != 0 -> languageComparator
                subject1.index > subject2.index -> 1
                subject1.index < subject2.index -> -1
                else -> 0
            }
        }
    /**
     * Orders chapters by ascending index only; equal indexes compare as 0, so the stable
     * Collections.sort keeps their input order.
     */
    private val chapterComparator =
        Comparator<Chapter> { s1, s2 ->
            when {
                s1.index > s2.index -> 1
                s1.index < s2.index -> -1
                else -> 0
            }
        }
    /**
     * Holds icon, availability and chapter-load work for the current selection; clearing it on a
     * subject change drops that work so late results do not land in the new list.
     */
    private val groupChangeDisposables = CompositeDisposable()
    /**
     * Separate from groupChangeDisposables so per-subject aggregates survive a selection change
     * and are only restarted by populateAvailableOfflineSubjects itself.
     */
    private val availableOfflineSubjectsDisposables = CompositeDisposable()

    /**
     * Collaborators resolved through lazyInject; assetsObservable and
     * avatarOfflineBundleObservable are internal rather than private.
     */
    private val userObservable: UserObservable by lazyInject()
    private val userSubjectObservable: UserSubjectObservable by lazyInject()
    private val subjectObservable: SubjectObservable by lazyInject()
    private val chapterObservable: ChapterObservable by lazyInject()
    internal val assetsObservable: AssetsObservable by lazyInject()
    private val audioFeedbackUpdaterObservable: AudioFeedbackUpdaterObservable by lazyInject()
    internal val avatarOfflineBundleObservable: AvatarOfflineBundleObservable by lazyInject()
    private val consumerKitWrapperLibraryObservable: ConsumerKitWrapperLibraryObservable by lazyInject()
    private val releaseApkObservable: ReleaseApkObservable by lazyInject()
    private val gamePackObservable: GamePacksObservable by lazyInject()
    private val keyboardsObservable: KeyboardsObservable by lazyInject()
    private val downloadableObservable: DownloadableObservable by lazyInject()
    private val downloadableTypesObservable: DownloadableTypesObservable by lazyInject()
    private val indexObservable: IndexObservable by lazyInject()
    private val massDownloader: MassDownloader by lazyInject()
    private val temporaryDataKeeperManager: TemporaryDataKeeperManager by lazyInject()
    private val sessionDataKeeperManager: SessionDataKeeperManager by lazyInject()
    private val crashlyticsManager: CrashlyticsManager by lazyInject()

    private val downloadKeeper: DownloadKeeper by lazyInject()
    private val subjectUpdateChecker: SubjectUpdateChecker by lazyInject()
    private val chapterActionKeeper: ChapterActionKeeper by lazyInject()
    /**
     * Held weakly; the fallback icon code dereferences it with !!, so it needs a live context at
     * the time an icon fetch fails.
     */
    private val context: WeakReference<Context> by lazyWeakContext()

    /**
     * Network status updates reach this class through triggerNetworkStatus once registered here.
     */
    init {
        registerForNetworkStatus()
        massDownloader.limits.limitGroup = 0
    }

    /**
     * Trivial accessors follow; each returns its subject so the activity can subscribe to it.
     */
    fun getState(): PublishSubject<String> {
        return state
    }

    fun getNext(): PublishSubject<Class<out AppCompatActivity>> {
        return next
    }

    fun getNextChapter(): PublishSubject<Chapter> {
        return nextChapter
    }

    fun getActive(): PublishSubject<Boolean> {
        return active
    }

    fun getSelectedSubjects(): PublishSubject<List<Subject>> {
        return selectedSubjects
    }

    fun getDataSubjects(): PublishSubject<List<Subject>> {
        return dataSubjects
    }

    fun getApiSubjects(): PublishSubject<List<Subject>> {
        return apiSubjects
    }

    fun getLanguage(): PublishSubject<String> {
        return language
    }

    fun getLanguages(): PublishSubject<List<PredefinedContentLanguage>> {
        return languages
    }

    fun getChapters(): PublishSubject<List<Chapter>> {
        return chapters
    }

    fun getIcons(): PublishSubject<Map<Long, Bitmap>> {
        return icons
    }

    fun getAvailableOffline(): PublishSubject<Map<Long, Boolean>> {
        return availableOffline
    }

    fun getAvailableOfflineSubjects(): PublishSubject<Map<Long, Boolean>> {
        return availableOfflineSubjects
    }

    fun getAvailableAnyOfflineSubjects(): PublishSubject<Map<Long, Boolean>> {
        return availableAnyOfflineSubjects
    }

    fun getSizeOnDisk(): PublishSubject<Map<Long, Long>> {
        return sizeOnDisk
    }

    fun getSizeOnDiskSubject(): PublishSubject<Map<Long, Long>> {
        return sizeOnDiskSubject
    }

    fun getCurrentlyDownloading(): PublishSubject<Map<Long, DownloadStatus>> {
        return currentlyDownloading
    }

    fun getCurrentlyUpdating(): PublishSubject<Map<Long, UpdateStatus>> {
        return currentlyUpdating
    }

    fun getDownloadingNotification(): PublishSubject<ChapterDownloadNotificationRequest> {
        return downloadingNotification
    }

    fun getDownloadingException(): PublishSubject<Throwable> {
        return downloadingException
    }

    fun getUpdatingNotification(): PublishSubject<ChapterActionNotificationRequest> {
        return updatingNotification
    }

    fun getMultipleDeleteMode(): PublishSubject<Boolean> {
        return multipleDeleteMode
    }

    fun getMultipleDeleteIds(): PublishSubject<List<Long>> {
        return multipleDeleteIds
    }

    fun getCheckingForUpdates(): PublishSubject<Boolean> {
        return checkingForUpdates
    }

    fun getUpdatesAvailable(): PublishSubject<UpdatesAvailableStatus> {
        return updatesAvailable
    }

    fun getUpdatesAvailableData(): PublishSubject<List<DownloadsData>> {
        return updatesAvailableData
    }

    fun getUpdateInProgress(): PublishSubject<Long> {
        return updateInProgress
    }

    fun getUpdateChangelog(): PublishSubject<Map<Long, ChaptersUpdateDifference>> {
        return updateChangelog
    }

    fun getUpdateComplete(): PublishSubject<Boolean> {
        return updateComplete
    }

    fun getConfirmationRequest(): PublishSubject<String> {
        return confirmationRequest
    }

    fun getMassDownloaderStatus(): PublishSubject<Int> {
        return massDownloaderStatus
    }

    fun getMassDownloaderProgress(): PublishSubject<MassDownloaderProgress> {
        return massDownloaderProgress
    }

    fun getMassDownloaderProgressSubjectMap(): PublishSubject<Map<Long, MassDownloaderProgress>> {
        return massDownloaderProgressSubjectMap
    }

    fun getBrokenRecords(): PublishSubject<Int> {
        return brokenRecords
    }

    fun getCanGoToTeacherMode(): PublishSubject<Boolean> {
        return canGoToTeacherMode
    }

    /**
     * Loads everything for the screen; force clears the offline cache and forces a fresh update
     * check, and subjectId picks the first selected subject instead of the user's active one.
     */
    fun initialize(force: Boolean = false, subjectId: Long? = null) {
        state.onNext("loading")
        /**
         * Clear the cache, if we are initializing forcefully
         */
        if (force) {
            // Only the offline flags are cleared; icons, sizes and download states stay cached.
            availableOfflineMap.clear()
        }
        // recreate at the start ...
        groupChangeDisposables.clear()
        // Old selection work is cancelled and the selection emptied before reloading.
        currentlySelectedSubjects.clear()

        // Filled inside the chain; stays null when the active user fetch completes empty, which
        // triggers the fallback to the first local subject below.
        val initiallySelectedSubject = AtomicReference<Subject?>()

        // A failed subject fetch resumes with Subject.empty(), so a missing subject does not abort
        // loading; the teacher flag is emitted as soon as the user is known.
        val initiallySelectedSubjectSubject: Maybe<Subject> = userObservable.fetchActive()
            .flatMap { user ->
                canGoToTeacherMode.onNext(Users.isTeacher(user))

                if (subjectId == null) {
                    subjectObservable
                        .fetchActiveFor(user)
                        .onErrorResumeWith(Maybe.just(Subject.empty()))
                } else {
                    subjectObservable
                        .fetch(subjectId)
                        .onErrorResumeWith(Maybe.just(Subject.empty()))
                }
            }

        // Order in the chain: select the subject, publish languages, fetch remote subjects, fetch
        // and sort local subjects, then pick the language.
        subscription(
            initiallySelectedSubjectSubject
                .flatMap {
                    initiallySelectedSubject.set(it)
                    // Languages come from the static predefined list, not from the subjects.
                    Maybe.just(Languages.getPredefinedContentLanguages())
                }
                .flatMap {
                    languages.onNext(it)
                    // An empty remote fetch becomes an empty list through defaultIfEmpty; that
                    // returns a Single, hence toMaybe to continue the chain.
                    subjectObservable.fetchAllRemote()
                }
                .defaultIfEmpty(ArrayList())
                .toMaybe()
                .flatMap { remoteSubjects = it;apiSubjects.onNext(it);subjectObservable.fetchAll() }
                .flatMap { it ->
                    Collections.sort(it, subjectComparator)

                    // Sorted first, so the fallback below picks the first subject by language and
                    // index.
                    localSubjects = it
                    dataSubjects.onNext(localSubjects)
                    // select , default a new
                    if (initiallySelectedSubject.get() == null) {
                        // With an empty local list this index throws inside flatMap, and the error
                        // callback below shows the loading error and sets the error state.
                        initiallySelectedSubject.set(localSubjects[0])
                    }

                    // The selected subject only decides the language here; its chapters are not
                    // loaded by initialize.
                    val selectedLanguage = initiallySelectedSubject.get()!!.language
                    currentLanguage = selectedLanguage
                    language.onNext(selectedLanguage)

                    // The chain ends with an empty list, so the screen starts with no chapters
                    // until a subject is chosen through change.
                    val chapters = ArrayList<Chapter>()
                    Maybe.just(chapters)
                }
                .subscribe(
                    {
                        // On success the chain continues into icons, which then run the offline
                        // pass that ends in the ready state.
                        sortChapters(it)
                        currentChapters.clear()
                        currentChapters.addAll(it)
                        chapters.onNext(currentChapters)

                        populateIcons()
                        // Not forced unless initialize was, so a check already made in this
                        // session is skipped.
                        checkForUpdates(force)

                        populateAvailableOfflineSubjects()
                        networkManager.updateStatus()
                    },
                    {
                        // Any failure in the chain, including an empty local subject list, ends
                        // here.
                        messages.top.error.onNext(ParameterizedMessage(R.string.downloads_error_loading))
                        state.onNext("error")
                    }
                )
        )
    }

    /**
     * Resets the shared mass downloader when the screen goes away.
     */
    fun destroy() {
        massDownloader.reset()
    }

    /**
     * Returns true only when the subject exists locally, still exists remotely and has an
     * unchanged remote update date; otherwise it asks the screen to confirm and returns false.
     */
    fun validate(subject: Subject): Boolean {
        var existsLocally = false
        for (localSubject in localSubjects) {
            if (subject.id == localSubject.id) {
                existsLocally = true
                break
            }
        }

        // Defaults assume the subject is still remote and unchanged, which stands when no remote
        // list was loaded.
        var existsRemotely = true
        var hasBeenRemoved = false
        var hasBeenUpdated = false

        // For example, with remote subjects loaded and the id absent, existsRemotely stays false,
        // so hasBeenRemoved becomes true.
        if (remoteSubjects.isNotEmpty()) {
            existsRemotely = false
            for (remoteSubject in remoteSubjects) {
                if (subject.id == remoteSubject.id) {
                    existsRemotely = true
                    hasBeenUpdated = Dates.compare(
                        subject.remoteUpdatedAt, remoteSubject.remoteUpdatedAt
                    ) != 0
                    break
                }
            }

            hasBeenRemoved = !existsRemotely
        }

        // Order of checks: missing locally outranks removed, which outranks updated, so only one
        // request is emitted per call.
        return if (!existsLocally) {
            confirmationRequest.onNext(APPROVE_SUBJECT_ADD)
            false
        } else if (hasBeenRemoved) {
            confirmationRequest.onNext(APPROVE_SUBJECT_REMOVE)
            false
        } else if (hasBeenUpdated) {
            confirmationRequest.onNext(APPROVE_SUBJECT_UPDATE)
            false
        } else {
            true
        }
    }

    /**
     * Looks the id up in local subjects first and then remote ones; an unknown id returns false
     * without any change.
     */
    fun change(subjectId: Long, forced: Boolean): Boolean {
        val subject = getSubjectById(subjectId)
        return if (subject != null) {
            this.change(subject, forced)
        } else {
            false
        }
    }

    /**
     * Returns true when a change has been started or nothing needed changing; false only when
     * validation refuses it.
     */
    fun change(subject: Subject, forced: Boolean): Boolean {
        if (!forced && !validate(subject)) {
            return false
        }

        // Cancels icon, availability and chapter loads still running for the previous selection.
        groupChangeDisposables.clear()

        // A different language resets everything; with multipleSelectMode fixed to false in the
        // companion, the same language always takes the single-select branch.
        return if (subject.language != currentLanguage) {
            changeCompletely(subject)
        } else {
            if (multipleSelectMode) {
                changeInMultipleSelectMode(subject, forced)
            } else {
                changeInSingleSelectMode(subject, forced)
            }
        }
    }

    /**
     * Makes the subject the user's selected one and goes to the main screen; the redirect happens
     * even if selecting fails.
     */
    fun openSubject(subject: Subject) {
        subscription(
            userObservable.fetchActive()
                .flatMap { user -> userSubjectObservable.selectSubject(user, subject.id) }
                .subscribe(
                    {
                        next.onNext(MainActivity::class.java)
                        state.onNext("cleanRedirect")
                    },
                    {
                        next.onNext(MainActivity::class.java)
                        state.onNext("cleanRedirect")
                    }
                )
        )
    }

    /**
     * Acts on a tapped chapter: cancels a running download or update, queues an add, opens the
     * chapter, or starts a download, in that order of checks.
     */
    fun selectChapter(position: Int) {
        // Works on a copy, so a position outside the list returns quietly instead of throwing.
        val _currentChapters: MutableList<Chapter> = ArrayList(currentChapters)
        val chapter: Chapter
        try {
            chapter = _currentChapters[position]
        } catch (indexOutOfBounds: IndexOutOfBoundsException) {
            return
        }

        // Pending changes for the tapped chapter's subject, or null when its subject has none.
        val toBeAction = difference[chapter.subjectId]
        toBeAction?.let { _currentChapters.addAll(it.toBeAdded) }

        // A running download or update takes priority, so tapping a busy chapter cancels it.
        if (currentlyDownloadingMap.containsKey(chapter.id)) {
            // cancel downloading
            cancelDownload(position)
        } else if (currentlyUpdatingMap.containsKey(chapter.id)) {
            // cancel updating
            val action = chapterActionKeeper.contains(chapter)
            // contains yields the running action for the chapter or null, so nothing happens when
            // none is found.
            action?.cancel()
        } else {
            // Each flag is set when the chapter's id appears in the matching list of pending
            // changes.
            var isAction = false
            var isUpdate = false
            var isRemove = false
            toBeAction?.let {
                for (addChapter in toBeAction.toBeAdded) {
                    if (addChapter.id == chapter.id) {
                        isAction = true
                        break
                    }
                }

                for (updateChapter in toBeAction.toBeUpdated) {
                    if (updateChapter.id == chapter.id) {
                        isUpdate = true
                        break
                    }
                }

                for (removeChapter in toBeAction.toBeRemoved) {
                    if (removeChapter.id == chapter.id) {
                        isRemove = true
                        break
                    }
                }
            }

            // A chapter listed as to be added is queued as an action rather than downloaded;
            // chapters listed as updated or removed are simply opened.
            if (isAction) {
                // confirm action
                handleAddChapter(chapter)
            } else if (isUpdate) {
                // open chapter
                openChapter(chapter)
            } else if (isRemove) {
                // A chapter absent from the offline map is downloaded; one already offline is
                // opened.
                openChapter(chapter)
            } else if (!availableOfflineMap.containsKey(chapter.id)) {
                // download
                download(position)
            } else {
                openChapter(chapter)
            }
        }
    }

    /**
     * Starts a fresh check of every subject in the current language; without force it is skipped
     * once temporaryDataKeeperManager reports a check already made.
     */
    fun checkForUpdates(force: Boolean = false) {
        if (!force && temporaryDataKeeperManager.hasAlreadyCheckedForUpdatesInDownloads()) {
            return
        }

        // Marked before the check runs, so a second call during the delay is also skipped unless
        // forced.
        temporaryDataKeeperManager.checkedForUpdatesInDownloads()

        checkingForUpdates.onNext(true)
        messages.bottom.infoIndefinite.onNext(ParameterizedMessage(R.string.downloader_update_checking))

        // The check starts 2560 ms later; its error handler is empty.
        subscription(
            Maybe.just(true)
                .delay(2560, TimeUnit.MILLISECONDS)
                .subscribe({
                    // Ids checked below have their pending changes cleared first, so results from
                    // an earlier check do not mix with new ones.
                    subjectUpdateChecker.cleanup()

                    for (subject in localSubjects) {
                        if (subject.language == currentLanguage) {
                            val id = subject.id
                            difference.remove(id)

                            // kill it if there is a checking process going on
                            if (checkForUpdatesStatus.containsKey(id)
                                && checkForUpdatesStatus[id] == UPDATE_STATUS_CHECKING
                            ) {
                                // A subject whose last status is checking has its running check
                                // disposed before a new one starts, so it gets one result.
                                subjectUpdateChecker.dispose(id)
                            }

                            // Results arrive later on subjectUpdateChecker.status, handled in
                            // initializeSubjectUpdateChecker.
                            subjectUpdateChecker.check(id)
                            setUpdatesAvailableStatus(id, UPDATE_STATUS_CHECKING)
                        }
                    }

                    // Emitted after the removals, so the screen drops the old changelog right
                    // away.
                    updateChangelog.onNext(difference)
                }, {})
        )
    }

    /**
     * Applies the pending change for one chapter: add, update or remove through the chapter action
     * keeper; busy chapters and chapters with no pending change are left alone.
     */
    fun updateChapter(chapter: Chapter) {
        val toBeAction = difference[chapter.subjectId]

        // Chapters being downloaded or updated are skipped entirely.
        if (!currentlyDownloadingMap.containsKey(chapter.id) && !currentlyUpdatingMap.containsKey(chapter.id)) {
            var isAction = false
            var isUpdate = false
            var isRemove = false

            toBeAction?.let {
                for (chapterObject in toBeAction.toBeAdded) {
                    if (chapterObject.id == chapter.id) {
                        isAction = true
                        break
                    }
                }

                for (chapterObject in toBeAction.toBeUpdated) {
                    if (chapterObject.id == chapter.id) {
                        isUpdate = true
                        break
                    }
                }

                for (chapterObject in toBeAction.toBeRemoved) {
                    if (chapterObject.id == chapter.id) {
                        isRemove = true
                        break
                    }
                }
            }

            // Same lookup as selectChapter, but update and remove here queue actions instead of
            // opening the chapter.
            if (isAction) {
                handleAddChapter(chapter)
            } else if (isUpdate) {
                handleUpdateChapter(chapter)
            } else if (isRemove) {
                handleRemoveChapter(chapter)
            } else if (availableOfflineMap.containsKey(chapter.id)) {
            }
        }
    }

    /**
     * Starts a single chapter download after game packs are precached.
     */
    fun download(position: Int) {

        // null when the position is out of range or a download for the chapter is already
        // registered, in which case nothing is subscribed.
        val chapterSubject = doDownload(position)

        // flatMap runs the chapter fetch and downloader registration only after
        // doPrecacheGamePacks emits a value.
        chapterSubject?.let {
            subscription(
                doPrecacheGamePacks()
                    .flatMap { chapterSubject }
                    .subscribe(
                        {},
                        {}
                    )
            )
        }
    }

    /**
     * Precaching runs on its own and does not gate the chapter downloads that follow.
     */
    fun downloadAllForSubject() {
        doPrecacheAll()
        doDownloadAllForSubject()
    }

    /**
     * The language-wide download goes through the mass downloader rather than per-chapter
     * ChapterDownloaders.
     */
    fun downloadAllForLanguage() {
        doPrecacheAll()
        doDownloadAllForLanguage()
    }

    /**
     * Cancels the running mass download; its termination status then triggers a recalculation in
     * initializeMassDownloader.
     */
    fun downloadAllForLanguageCancel() {
        massDownloader.cancel()
    }

    /**
     * Queues an action for every pending add, update and remove of one subject; a subject without
     * pending changes is skipped.
     */
    private fun updateAll(subjectId: Long) {
        val toBeAction = difference[subjectId]
        toBeAction?.let {
            for (chapter in toBeAction.toBeAdded) {
                handleAddChapter(chapter)
            }

            for (chapter in toBeAction.toBeUpdated) {
                handleUpdateChapter(chapter)
            }

            for (chapter in toBeAction.toBeRemoved) {
                handleRemoveChapter(chapter)
            }
        }
    }

    /**
     * Only queues new actions when the keeper is empty, so a batch in progress is never extended.
     */
    fun updateAllSubjects(subjectIds: List<Long>) {
        if (chapterActionKeeper.isEmpty()) {
            for (subjectId in subjectIds) {
                updateAll(subjectId)
            }
        }
    }

    /**
     * Resets the keeper, dropping queued actions.
     */
    fun cancelMassUpdate() {
        chapterActionKeeper.reset()
    }

    /**
     * In single mode deletes the chapter's offline data at once; in multiple delete mode toggles
     * its id in the selection instead.
     */
    fun deleteChapter(position: Int) {
        val chapter = currentChapters[position]

        // The chapter is fetched again so the stored record is what gets deleted.
        if (!currentMultipleDeleteMode) {
            // single mode
            subscription(
                chapterObservable.fetch(chapter.id)
                    .subscribe(
                        { deleteDownloaded(it) },
                        {}
                    )
            )
        } else {
            // multiple mode
            val index = currentMultipleDeleteIds.indexOf(chapter.id)
            // Toggle: with ids [5], tapping chapter 5 gives [] and tapping chapter 7 gives [5, 7].
            if (index == -1) {
                currentMultipleDeleteIds.add(chapter.id)
            } else {
                currentMultipleDeleteIds.removeAt(index)
            }
            multipleDeleteIds.onNext(currentMultipleDeleteIds)
        }
    }

    /**
     * The screen reloads after the delete whether it succeeds or fails.
     */
    fun deleteSubject(subject: Subject) {
        subscription(
            subjectObservable.delete(subject).subscribe({ initialize() }, { initialize() })
        )
    }

    /**
     * Fetches the subject from the remote side, then reloads the screen on success or failure.
     */
    fun updateSubject(subject: Subject) {
        subscription(
            subjectObservable.fetchRemote(subject.id)
                .subscribe({ initialize() }, { initialize() })
        )
    }

    /**
     * Deletes every marked chapter; mode is unset before looping, so each deleteChapter call takes
     * the single-mode path and deletes instead of toggling.
     */
    fun confirmMultipleDelete() {
        if (currentMultipleDeleteMode) {
            // delete all in the current mode ] [ use a copy, because we unset multiple mode first thing
            val ids = ArrayList(currentMultipleDeleteIds)
            // cleanup and reset mode
            unsetMultipleDeleteMode()

            // The position is found by scanning currentChapters; ids no longer in the list are
            // skipped.
            for (id in ids) {
                // delete em one by one ...
                var position = 0

                for (chapter in currentChapters) {
                    if (chapter.id == id) {
                        deleteChapter(position)
                        break
                    }

                    position++
                }
            }
        }
    }

    /**
     * Deletes the offline data of every chapter of the subject, one deleteDownloaded call each.
     */
    fun deleteAllChaptersInSubject(subject: Subject) {
        subscription(
            chapterObservable.fetchAll(subject.id)
                .subscribe(
                    { chapters ->
                        for (chapter in chapters) {
                            deleteDownloaded(chapter)
                        }
                    },
                    {}
                )
        )
    }

    /**
     * Emits only on an actual change of mode.
     */
    fun setMultipleDeleteMode() {
        if (!currentMultipleDeleteMode) {
            currentMultipleDeleteMode = true
            multipleDeleteMode.onNext(true)
        }
    }

    /**
     * Leaving the mode also empties the marked ids and tells the screen.
     */
    fun unsetMultipleDeleteMode() {
        if (currentMultipleDeleteMode) {
            currentMultipleDeleteMode = false
            multipleDeleteMode.onNext(false)
            // cleanup
            currentMultipleDeleteIds.clear()
            multipleDeleteIds.onNext(currentMultipleDeleteIds)
        }
    }

    /**
     * Resolves the chapter at the position to its keeper key and cancels through that key.
     */
    private fun cancelDownload(position: Int) {
        val chapter = currentChapters[position]
        val downloadKeeperKeyGenerator = ChapterDownloadKeeperKeyGenerator()
        val downloadKeeperKey = downloadKeeperKeyGenerator.generateKey(chapter)

        cancelDownload(downloadKeeperKey)
    }

    /**
     * Does nothing when no downloader is registered under the key; otherwise it is cast to
     * ChapterDownloader.
     */
    fun cancelDownload(downloadKeeperKey: String) {
        if (downloadKeeper.exists(downloadKeeperKey)) {
            // Cancelling reports STATUS_CANCEL through the downloader's progress stream, which
            // downloading() handles.
            val downloader = downloadKeeper.get(downloadKeeperKey) as ChapterDownloader

            downloader.cancel()
        }
    }

    fun cancelUpdate(chapterAction: ChapterAction) {
        chapterAction.cancel()
    }

    /**
     * Lets a registered download proceed by sending it NOTIFY_APPROVE_MOBILE.
     */
    fun approveMobileDownload(downloadKeeperKey: String) {
        if (downloadKeeper.exists(downloadKeeperKey)) {
            val downloader = downloadKeeper.get(downloadKeeperKey) as ChapterDownloader

            downloader.notify(Notification.NOTIFY_APPROVE_MOBILE)
        }
    }

    /**
     * The update counterpart of approveMobileDownload, sent straight to the action.
     */
    fun approveMobileUpdate(chapterAction: ChapterAction) {
        chapterAction.notify(Notification.NOTIFY_APPROVE_MOBILE)
    }

    /**
     * Each navigation method emits the target activity first and then the state naming how to
     * navigate.
     */
    fun home() {
        next.onNext(MainActivity::class.java)
        state.onNext("cleanRedirect")
    }

    fun cleanup() {
        next.onNext(CleanupActivity::class.java)
        state.onNext("navigateWithResult")
    }

    fun downloadDetails() {
        next.onNext(DownloadsDetailsActivity::class.java)
        state.onNext("navigate")
    }

    /**
     * Local subjects win over remote ones with the same id; null when neither list has it.
     */
    fun getSubjectById(subjectId: Long): Subject? {
        return localSubjects
            .firstOrNull { it.id == subjectId }
            ?: remoteSubjects
                .firstOrNull { it.id == subjectId }
    }

    /**
     * Returns the mass downloader's own result.
     */
    fun retry(): Boolean {
        return massDownloader.retry()
    }

    /**
     * Only stored; handleChangeSubject reads it when chapters finish loading.
     */
    fun setCurrentTab(tab: DownloadsActivity.DownloadTabs) {
        currentTab = tab
    }

    /**
     * Online enables the screen; offline disables it and also shows the network-required warning.
     */
    override fun triggerNetworkStatus(isOnline: Boolean) {
        if (isOnline) {
            active.onNext(true)
        } else {
            active.onNext(false)
            messages.top.warning.onNext(ParameterizedMessage(R.string.downloader_requires_network))
        }
    }

    /**
     * Loads icons for test and audio book chapters not yet cached, then always continues with
     * populateAvailableOffline.
     */
    private fun populateIcons() {
        val assetPopulators: MutableList<Maybe<Boolean>> = ArrayList()

        for (chapter in currentChapters) {
            // Only these two chapter kinds get icons loaded here.
            if (Chapters.isChapterTest(chapter)
                || Chapters.isChapterAudioBook(chapter)
            ) {
                // Cached icons are not fetched again.
                if (iconsMap.containsKey(chapter.id)) {
                    continue
                }

                // A failed fetch falls back to a bundled broken-image drawable, so each populator
                // emits true and the list keeps going.
                val assetPopulator = assetsObservable
                    .fetchAsset(chapter.iconUrl)
                    .onErrorResumeNext {
                        // Provides a default icon, in case the original is not found.
                        Maybe.just(
                            BitmapUtil.getBitmapFromVectorDrawable(
                                context.get()!!, R.drawable.ic_broken_image_grey_48dp, 0
                            )
                        )
                    }
                    .flatMap {
                        // Written into the shared map; the screen only sees the result when the
                        // whole batch ends.
                        iconsMap[chapter.id] = it
                        Maybe.just(true)
                    }

                assetPopulators.add(assetPopulator)
            }
        }

        // concat runs the fetches one after another; with no chapters it completes at once with an
        // empty list and still moves on.
        val disposable = Maybe.concat(assetPopulators)
            .toList()
            .subscribe(
                {
                    icons.onNext(iconsMap)
                    populateAvailableOffline()
                },
                {
                    icons.onNext(iconsMap)
                    populateAvailableOffline()
                }
            )

        // Added to groupChangeDisposables so a subject change cancels unfinished icon loading.
        subscription(disposable)
        groupChangeDisposables.add(disposable)
    }

    /**
     * Works out the offline state of each listed chapter, then subscribes listeners once, releases
     * a deferred chapter list and moves the screen to ready.
     */
    private fun populateAvailableOffline() {

        val availableOfflinePopulators: MutableList<Maybe<Boolean>> = ArrayList()

        for (chapter in currentChapters) {
            // Chapters already being tracked as downloading are left as they are.
            if (isCurrentlyDownloadingSet(chapter.id)) {
                continue
            }

            val downloadKeeperKeyGenerator = ChapterDownloadKeeperKeyGenerator()
            val downloadKeeperKey = downloadKeeperKeyGenerator.generateKey(chapter)

            // A downloader still in the keeper is attached to again, which marks the chapter as
            // downloading and restarts tracking of its progress.
            if (downloadKeeper.exists(downloadKeeperKey)) {
                val chapterDownloader = downloadKeeper
                    .get(downloadKeeperKey) as ChapterDownloader
                downloading(chapter, chapterDownloader, downloadKeeperKey)
                continue
            }

            // Chapters already known to be offline are not queried again.
            if (isAvailableOfflineSet(chapter.id)) {
                continue
            }

            // A failed query counts as not offline, so one bad chapter does not stop the pass.
            val availableOffline =
                chapterObservable
                    .quickAvailableOffline(chapter.id)
                    .onErrorResumeNext { Maybe.just(false) }
                    .flatMap { available ->
                        if (available) {
                            availableOffline(chapter.id)
                        } else {
                            unavailableOffline(chapter.id)
                        }

                        Maybe.just(available)
                    }

            availableOfflinePopulators.add(availableOffline)
        }

        // Runs the queries one after another; the ready state is only emitted once all have
        // finished.
        val disposable = Maybe.concat(availableOfflinePopulators)
            .toList()
            .subscribe(
                {
                    // First reached after the first successful pass; later passes do nothing here.
                    initializeListeners()

                    // Set by handleChangeSubject on the DOWNLOADS tab so the list only appears
                    // once offline flags are known.
                    if (dispatchChaptersOnReady) {
                        dispatchChaptersOnReady = false

                        chapters.onNext(currentChapters)
                    }

                    // The error handler is empty, so a failure here leaves the state unchanged.
                    state.onNext("ready")
                },
                {}
            )

        subscription(disposable)
        groupChangeDisposables.add(disposable)
    }

    /**
     * Recomputes, for every subject in the current language, whether all or any chapters are
     * offline and their total size on disk.
     */
    private fun populateAvailableOfflineSubjects() {
        // Cancels an earlier run and empties the maps, so subjects missing from this run are
        // dropped.
        availableOfflineSubjectsDisposables.clear()
        availableOfflineSubjectsMap.clear()
        availableAnyOfflineSubjectsMap.clear()
        sizeOnDiskSubjectMap.clear()

        val availableOfflineSubjectsPopulators: MutableList<Maybe<Boolean>> = ArrayList()

        // Subjects of other languages are skipped.
        for (localSubject in localSubjects) {
            if (localSubject.language != currentLanguage) {
                continue
            }

            // For each subject: fetch chapters, query each chapter's offline state, record flags,
            // fetch chapters again and sum their sizes.
            val availableOfflineSubjectPopulator = chapterObservable
                .fetchAll(localSubject.id)
                .flatMap { chapters ->
                    val availableOfflinePopulators: MutableList<Maybe<Boolean>> =
                        ArrayList()

                    // quickAvailableOffline has no error fallback here; a failure ends the concat
                    // in error and the empty handler below emits none of the three maps.
                    for (chapter in chapters) {
                        availableOfflinePopulators.add(
                            chapterObservable.quickAvailableOffline(chapter.id)
                        )
                    }

                    Maybe.concat(availableOfflinePopulators)
                        .toList()
                        .toMaybe()
                }
                .flatMap { availableOffline ->
                    when (availableOffline.contains(false)) {
                        // Example: [true, false] marks only any offline; [true, true] marks both;
                        // an empty chapter list marks the subject fully offline but not any
                        // offline.
                        false -> availableOfflineSubjectsMap[localSubject.id] = true
                        else -> {}
                    }

                    when (availableOffline.contains(true)) {
                        true -> availableAnyOfflineSubjectsMap[localSubject.id] = true
                        else -> {}
                    }

                    // Chapters are fetched a second time for the size sum.
                    chapterObservable.fetchAll(localSubject.id)
                }
                .flatMap { chapters ->
                    val sizeOnDiskPopulators: MutableList<Maybe<Long>> =
                        ArrayList()

                    // Sizes come from chapterObservable.sizeOnDisk for every chapter, offline or
                    // not.
                    for (chapter in chapters) {
                        sizeOnDiskPopulators.add(chapterObservable.sizeOnDisk(chapter.id))
                    }

                    Maybe.concat(sizeOnDiskPopulators)
                        .toList()
                        .toMaybe()
                }
                .flatMap { sizes ->
                    sizeOnDiskSubjectMap[localSubject.id] = sizes.sum()

                    // The per-subject result is only a signal; the values live in the shared maps.
                    Maybe.just(true)
                }

            availableOfflineSubjectsPopulators.add(availableOfflineSubjectPopulator)
        }

        // All three maps are emitted together once every subject has finished.
        val disposable = Maybe.concat(availableOfflineSubjectsPopulators)
            .toList()
            .subscribe(
                {
                    availableOfflineSubjects.onNext(availableOfflineSubjectsMap)
                    availableAnyOfflineSubjects.onNext(availableAnyOfflineSubjectsMap)
                    sizeOnDiskSubject.onNext(sizeOnDiskSubjectMap)
                },
                {}
            )

        subscription(disposable)
        // Kept separately so the next call to this method can cancel it.
        availableOfflineSubjectsDisposables.add(disposable)
    }

    /**
     * Runs the three listener setups once per view model.
     */
    private fun initializeListeners() {
        // The flag is set before subscribing, so a recursive call cannot subscribe twice.
        if (!listenersInitialized) {
            listenersInitialized = true

            initializeMassDownloader()
            initializeSubjectUpdateChecker()
            initializeChapterActionKeeper()
        }
    }

    /**
     * Forwards mass download status and progress and recalculates offline state when a mass
     * download ends.
     */
    private fun initializeMassDownloader() {
        // Sends the mass downloader's current per-subject map at once, so progress from a run
        // started earlier is shown.
        massDownloaderProgressSubjectMap.onNext(massDownloader.subjectMap)

        subscription(
            massDownloader
                .status
                .subscribe(
                    { status ->
                        if (MassDownloader.TERMINATION_STATUSES.contains(status)) {
                            // recalculate the available offline
                            populateAvailableOffline()
                            // A termination status recomputes chapter and subject offline state;
                            // completion and failure also show a message.
                            populateAvailableOfflineSubjects()

                            if (status == MassDownloader.STATUS_COMPLETE) {
                                messages.top.successCelebration.onNext(ParameterizedMessage(R.string.downloader_all_language_complete))
                            } else if (status == MassDownloader.STATUS_FAILED) {
                                messages.top.error.onNext(ParameterizedMessage(R.string.downloader_all_language_failed_simple))
                            }

                        } else if (status == MassDownloader.STATUS_BROKEN) {
                            // Only STATUS_BROKEN emits the broken record count.
                            brokenRecords.onNext(massDownloader.brokenRecords.size)
                        }

                        // Every status is forwarded after the handling above.
                        massDownloaderStatus.onNext(status)
                    }
                )
        )

        subscription(
            massDownloader
                .progress
                .subscribe(
                    {
                        // Each progress value is passed on unchanged.
                        massDownloaderProgress.onNext(it)
                    }
                )
        )
    }

    /**
     * Turns each subject's update result into a status, stores pending changes, and finishes the
     * check when the checker reports completion.
     */
    private fun initializeSubjectUpdateChecker() {
        subscription(
            subjectUpdateChecker
                .status
                .subscribe(
                    { chaptersUpdateDifference ->
                        val subjectId = chaptersUpdateDifference.subjectId
                        // Each result carries the subject id, its status and the difference for
                        // that subject.
                        val currentStatus = chaptersUpdateDifference.status
                        val toBeAction = chaptersUpdateDifference.chaptersUpdateDifference

                        // The temporaryDataKeeperManager bookkeeping below only runs while a
                        // subject is selected; statuses are emitted in every case.
                        when (currentStatus) {
                            ChapterUpdateStatus.STATUS_UPDATES_NOT_AVAILABLE -> {
                                // Records the subject as checked and clears any pending update
                                // marker for it.
                                if (!currentlySelectedSubjects.isEmpty()) {
                                    temporaryDataKeeperManager
                                        .addSubjectAsCheckedForUpdate(subjectId)
                                    temporaryDataKeeperManager
                                        .removePendingSubjectToUpdate(subjectId)
                                }

                                setUpdatesAvailableStatus(subjectId, UPDATE_STATUS_NOT_AVAILABLE)
                            }
                            ChapterUpdateStatus.STATUS_UPDATES_AVAILABLE -> {
                                if (!currentlySelectedSubjects.isEmpty()) {
                                    temporaryDataKeeperManager
                                        .addSubjectAsCheckedForUpdate(subjectId)
                                    temporaryDataKeeperManager.addPendingSubjectToUpdate(subjectId)
                                }

                                setUpdatesAvailableStatus(subjectId, UPDATE_STATUS_AVAILABLE)

                                // Replaces any earlier difference for the subject before the
                                // changelog is emitted.
                                difference[subjectId] = toBeAction
                                updateChangelog.onNext(difference)

                                // preload
                                populateToBeAddedIcons(toBeAction.toBeAdded)

                                // When actions are already queued, the screen is told again which
                                // subject is updating and gets the current status map.
                                if (!chapterActionKeeper.isEmpty()) {
                                    updateInProgress.onNext(subjectId)

                                    val updateStatusMap = chapterActionKeeper.getMap()
                                    currentlyUpdating(updateStatusMap)
                                }
                            }
                            // An error marks the subject as failed; its pending changes are left
                            // as they were.
                            ChapterUpdateStatus.STATUS_ERROR -> {
                                setUpdatesAvailableStatus(subjectId, UPDATE_STATUS_FAILED)
                            }
                        }
                    }
                )
        )

        subscription(
            subjectUpdateChecker
                .complete
                .subscribe(
                    {
                        // A false value is ignored; true ends the checking indicator and publishes
                        // the summary.
                        if (it) {
                            checkingForUpdates.onNext(false)
                            messages.bottom.dismissInfoIndefinite.onNext(true)

                            // Built from difference after every subject has reported.
                            updatesAvailableData.onNext(getUpdatesAvailableList())

                            // Checked after the update check ends, so a requested language-wide
                            // download starts then.
                            tryToForceDownload()
                        }
                    }
                )
        )
    }

    /**
     * Preloads icons for chapters an update will add, emitting the icon map after each icon so
     * they appear one by one.
     */
    private fun populateToBeAddedIcons(toBeAdded: List<Chapter>) {
        val assetDownloaders: MutableList<Maybe<Bitmap>> = ArrayList()

        for (chapter in toBeAdded) {
            // Uses the same broken-image fallback as populateIcons, so every fetch emits a bitmap.
            val downloader = assetsObservable
                .fetchAsset(chapter.iconUrl)
                .onErrorResumeNext {
                    // Provides a default icon, in case the original is not found.
                    Maybe.just(
                        BitmapUtil.getBitmapFromVectorDrawable(
                            context.get()!!, R.drawable.ic_broken_image_grey_48dp, 0
                        )
                    )
                }
                .doOnSuccess {
                    // Unlike populateIcons, the map is emitted after every icon.
                    iconsMap[chapter.id] = it

                    icons.onNext(iconsMap)
                }

            assetDownloaders.add(downloader)
        }

        // Not added to groupChangeDisposables, so a subject change does not cancel it.
        subscription(
            Maybe.concat(assetDownloaders)
                .toList()
                .subscribe(
                    {
                    },
                    {}
                )
        )
    }

    /**
     * Builds one row per local subject with pending changes, in local subject order, listing
     * added, modified and deleted chapters in that order.
     */
    private fun getUpdatesAvailableList(): List<DownloadsData> {
        // Remote-only subjects are not listed even if a difference exists for them.
        val subjects = localSubjects.filter { difference.containsKey(it.id) }
        return subjects.map { subject ->
            val diff = difference[subject.id]
            val updatedChapters = arrayListOf<DownloadsChildData>()

            // A missing list counts as empty, so a subject with no changes of a kind adds no rows
            // of that kind.
            val toBeAdded = diff?.toBeAdded ?: listOf()
            toBeAdded.forEach { chapter ->
                updatedChapters.add(
                    DownloadsChildData(
                        getChapterHeading(subject, chapter),
                        chapter.title,
                        DownloadsChildData.UpdatedType.ADDED
                    )
                )
            }

            val toBeUpdated = diff?.toBeUpdated ?: listOf()
            toBeUpdated.forEach { chapter ->
                updatedChapters.add(
                    DownloadsChildData(
                        getChapterHeading(subject, chapter),
                        chapter.title,
                        DownloadsChildData.UpdatedType.MODIFIED
                    )
                )
            }

            val toBeRemoved = diff?.toBeRemoved ?: listOf()
            toBeRemoved.forEach { chapter ->
                updatedChapters.add(
                    DownloadsChildData(
                        getChapterHeading(subject, chapter),
                        chapter.title,
                        DownloadsChildData.UpdatedType.DELETED
                    )
                )
            }

            // Looks up the display name by normalized language code and falls back to the
            // normalized code when no predefined language matches.
            val languageName = Languages.getPredefinedContentLanguages()?.firstOrNull {
                it.dortevoLanguageCode == Languages.normalizeDortevoLanguageCode(subject.language)
            }?.name ?: Languages.normalizeDortevoLanguageCode(subject.language)

            // The second field joins the language name and subject title with a space.
            return@map DownloadsData(
                subject.title,
                "$languageName ${subject.title}",
                updatedChapters,
                subject.id
            )
        }
    }

    /**
     * Builds a chapter number: subject index 2 and chapter index 3 give "23"; subject index -1
     * gives just "3"; a null chapter counts as index 0.
     */
    private fun getChapterHeading(subject: Subject, chapter: Chapter?): String {
        return if (subject.index == -1) {
            (chapter?.index ?: 0).toString()
        } else {
            (subject.index * 10 + (chapter?.index ?: 0)).toString()
        }
    }

    /**
     * STATUS_COMPLETE clears the keeper, reports success and asks the screen to restart. STATUS_IDLE
     * only reports completion.
     */
    private fun initializeChapterActionKeeper() {
        // Status, update and notification streams of the keeper are handled separately.
        subscription(
            chapterActionKeeper
                .status
                .subscribe(
                    {
                        when (it) {
                            // The keeper is reset before the screen is told, so a restart starts
                            // with no queued actions.
                            ChapterActionKeeper.STATUS_COMPLETE -> {
                                chapterActionKeeper.reset()

                                messages.top.success.onNext(ParameterizedMessage(R.string.downloader_update_complete))
                                updateComplete.onNext(true)

                                state.onNext("restart")
                            }

                            // Other statuses are ignored.
                            ChapterActionKeeper.STATUS_IDLE -> {
                                updateComplete.onNext(true)
                            }
                        }
                    },
                    {}
                )
        )

        subscription(
            chapterActionKeeper
                .update
                .subscribe(
                    {
                        // Each update re-reads the keeper's full map and replaces the one on
                        // screen.
                        val updateStatusMap = chapterActionKeeper.getMap()
                        currentlyUpdating(updateStatusMap)
                    },
                    {}
                )
        )

        subscription(
            chapterActionKeeper
                .notification
                .subscribe(
                    {
                        // Only a non-empty request whose notification equals 2 raises the network
                        // message; every request is forwarded either way.
                        if (!it.isEmpty() && it.notification == 2) {
                            messages.top.info.onNext(ParameterizedMessage(R.string.downloader_network_is_required))
                        }

                        updatingNotification.onNext(it)
                    },
                    {}
                )
        )
    }

    /**
     * Consumes a forced download request stored in the session, once.
     */
    private fun tryToForceDownload() {
        val forcedDownload = sessionDataKeeperManager.getForcedDownload()
        if (forcedDownload != null) {
            // Only the value "all" starts anything; any other value is just cleared.
            if (forcedDownload == "all") {
                downloadAllForLanguage()
            }
            // Cleared so the request does not run again on the next update check.
            sessionDataKeeperManager.setForcedDownload(null)
        }
    }

    /**
     * Fetches the chapter and registers a new ChapterDownloader for it; returns null when the
     * position is out of range or a download for the same key already exists.
     */
    private fun doDownload(position: Int): Maybe<Chapter>? {
        // Positions equal to or past the size return null; negative positions are not checked.
        return if (position < currentChapters.size) {
            val chapter = currentChapters[position]

            val downloadKeeperKeyGenerator = ChapterDownloadKeeperKeyGenerator()
            val downloadKeeperKey = downloadKeeperKeyGenerator.generateKey(chapter)

            // The keeper key is derived from the chapter, so one chapter never has two
            // downloaders.
            if (downloadKeeper.exists(downloadKeeperKey)) {
                null
            } else {
                chapterObservable.fetch(chapter.id)
                    .doOnSuccess {
                        // The fetched chapter supplies the title and content units, not the listed
                        // copy.
                        val chapterDownloader =
                            ChapterDownloader(it.title, it.contentUnits)
                        // Tracking is wired before the downloader is added to the keeper.
                        downloading(it, chapterDownloader, downloadKeeperKey)
                        downloadKeeper.add(downloadKeeperKey, chapterDownloader)
                    }
            }
        } else {
            null
        }
    }

    /**
     * Takes positions from the queue one at a time; the next is started only after the current
     * chapter fetch emits, not after its download ends.
     */
    private fun doDownloadAll(toBeDownloaded: Queue<Int>) {
        if (toBeDownloaded.size > 0) {
            // Removing first keeps each position used once even as the method calls itself.
            val position = toBeDownloaded.remove()

            // A position already downloading yields null and is skipped at once.
            val maybe = doDownload(position)
            if (maybe != null) {
                subscription(
                    maybe
                        .subscribe(
                            {
                                doDownloadAll(toBeDownloaded)
                            }
                        )
                )
            } else {
                // Skipped positions move straight on to the next.
                doDownloadAll(toBeDownloaded)
            }
        }
    }

    /**
     * Marks the chapter as downloading and follows the downloader's streams until it completes,
     * fails or is cancelled.
     */
    private fun downloading(
        chapter: Chapter, chapterDownloader: ChapterDownloader, downloadKeeperKey: String
    ) {
        // One status object is shared by the subscriptions below and edited in place.
        val downloadStatus = DownloadStatus(0, 0, 0f)
        // A downloading chapter is never also listed as offline.
        unavailableOffline(chapter.id)
        currentlyDownloading(chapter.id, downloadStatus)
        // A no-connection notification also shows a message; every notification is forwarded with
        // the keeper key.
        subscription(
            chapterDownloader
                .notification
                .subscribe(
                    {
                        if (it == Notification.NOTIFICATION_NO_CONNECTION_AVAILABLE) {
                            messages.top.info.onNext(ParameterizedMessage(R.string.downloader_network_is_required))
                        }

                        // propagate to the UI
                        downloadingNotification
                            .onNext(ChapterDownloadNotificationRequest(
                                downloadKeeperKey,
                                it
                            ))
                    }
                )
        )

        // Every exception is logged with the chapter id and passed to the screen.
        subscription(
            chapterDownloader
                .exception
                .subscribe {
                    crashlyticsManager.logException(it, "DownloadsViewModel::downloading ${chapter.id}")
                    downloadingException.onNext(it)
                }
        )

        // current and total only change the shared status; the screen sees them on the next
        // progress emission.
        subscription(
            chapterDownloader
                .current
                .subscribe(
                    { current ->
                        downloadStatus.current = current
                    }
                )
        )

        subscription(
            chapterDownloader
                .total
                .subscribe(
                    { total ->
                        downloadStatus.total = total
                    }
                )
        )

        // Progress carries either a status code or a progress value for the shared status.
        subscription(
            chapterDownloader
                .progress
                .subscribe(
                    { progress ->
                        if (progress == Downloader.STATUS_COMPLETE) {
                            // notify the map
                            currentlyNotDownloading(chapter.id)
                            // Completion marks the chapter offline, which starts its size lookup,
                            // and recalculates the subject aggregates.
                            availableOffline(chapter.id)

                            // Subject-level flags and sizes are refreshed because one more chapter
                            // is now offline.
                            populateAvailableOfflineSubjects()
                        } else if (progress == Downloader.STATUS_FAIL
                            || progress == Downloader.STATUS_CANCEL) {
                            // Failure and cancel only clear the chapter's state; subject
                            // aggregates are not recalculated.
                            currentlyNotDownloading(chapter.id)
                            unavailableOffline(chapter.id)
                        } else {
                            // Any other value is a progress figure and triggers a fresh emission
                            // of the whole map.
                            downloadStatus.progress = progress

                            currentlyDownloading()
                        }
                    }
                )
        )
    }

    /**
     * Removes a chapter's offline data and refreshes its state; both outcomes mark it unavailable
     * and return the screen to ready.
     */
    private fun deleteDownloaded(chapter: Chapter) {
        // The loading state is cleared in both outcomes below.
        state.onNext("loading")
        subscription(
            chapterObservable
                .deleteOffline(chapter.id)
                .subscribe(
                    {
                        // Subject aggregates are recalculated after each delete.
                        unavailableOffline(chapter.id)
                        populateAvailableOfflineSubjects()
                        state.onNext("ready")
                    },
                    {
                        unavailableOffline(chapter.id)
                        populateAvailableOfflineSubjects()
                        state.onNext("ready")
                    }
                )
        )
    }

    /**
     * Marks the chapter offline at once and then fetches its size in the background.
     */
    private fun availableOffline(id: Long) {
        // set to available
        availableOfflineMap[id] = true
        availableOffline.onNext(availableOfflineMap)

        // A failed size lookup removes the size entry, so an offline chapter can be listed without
        // a size.
        subscription(
            chapterObservable
                .sizeOnDisk(id)
                .subscribe(
                    {
                        sizeOnDiskMap[id] = it
                        sizeOnDisk.onNext(sizeOnDiskMap)
                    },
                    {
                        // The size map is emitted in both outcomes.
                        sizeOnDiskMap.remove(id)
                        sizeOnDisk.onNext(sizeOnDiskMap)
                    }
                )
        )
    }

    /**
     * Clears the offline flag and the stored size together.
     */
    private fun unavailableOffline(id: Long) {
        // set it to unavailable
        availableOfflineMap.remove(id)
        availableOffline.onNext(availableOfflineMap)

        // Both maps are emitted, so the screen drops the size along with the flag.
        sizeOnDiskMap.remove(id)
        sizeOnDisk.onNext(sizeOnDiskMap)
    }

    private fun isAvailableOfflineSet(id: Long): Boolean {
        return availableOfflineMap.containsKey(id)
    }

    /**
     * Registers the status object and emits the whole map.
     */
    private fun currentlyDownloading(id: Long, downloadStatus: DownloadStatus) {
        currentlyDownloadingMap[id] = downloadStatus
        currentlyDownloading()
    }

    /**
     * Re-emits the same map instance, which picks up in-place edits to the shared status objects.
     */
    private fun currentlyDownloading() {
        currentlyDownloading.onNext(currentlyDownloadingMap)
    }

    /**
     * Drops the chapter from the map and emits it.
     */
    private fun currentlyNotDownloading(id: Long) {
        currentlyDownloadingMap.remove(id)
        currentlyDownloading.onNext(currentlyDownloadingMap)
    }

    private fun isCurrentlyDownloadingSet(id: Long): Boolean {
        return currentlyDownloadingMap.containsKey(id)
    }

    /**
     * Replaces all entries with the keeper's map, so finished actions disappear.
     */
    private fun currentlyUpdating(hasmapUpdating: Map<Long, UpdateStatus>) {
        // clear for now and insert
        currentlyUpdatingMap.clear()
        currentlyUpdatingMap.putAll(hasmapUpdating)

        // Emits the passed map itself rather than the internal copy.
        currentlyUpdating.onNext(hasmapUpdating)
    }

    /**
     * Stored first so checkForUpdates can see a subject that is still being checked.
     */
    private fun setUpdatesAvailableStatus(subjectId: Long, status: String) {
        checkForUpdatesStatus[subjectId] = status

        updatesAvailable.onNext(UpdatesAvailableStatus(subjectId, status))
    }

    /**
     * add returns null when nothing was queued; only a returned action starts the keeper and
     * announces the subject.
     */
    private fun handleAddChapter(chapter: Chapter) {
        val action = chapterActionKeeper.add("add", chapter)
        // The keeper is started for each queued action.
        if (action != null) {
            chapterActionKeeper.start()

            updateInProgress.onNext(chapter.subjectId)
        }
    }

    private fun handleUpdateChapter(chapter: Chapter) {
        val action = chapterActionKeeper.add("update", chapter)
        if (action != null) {
            chapterActionKeeper.start()

            updateInProgress.onNext(chapter.subjectId)
        }
    }

    private fun handleRemoveChapter(chapter: Chapter) {
        val action = chapterActionKeeper.add("remove", chapter)
        if (action != null) {
            chapterActionKeeper.start()

            updateInProgress.onNext(chapter.subjectId)
        }
    }

    /**
     * The chapter opens whether or not selecting its subject succeeds.
     */
    private fun openChapter(chapter: Chapter) {
        // select the chapter's subject before opening the chapter
        subscription(
            userObservable.fetchActive()
                .flatMap { user ->
                    userSubjectObservable.selectSubject(user, chapter.subjectId)
                }
                .subscribe(
                    {
                        // nextChapter is emitted before the activity and state so the screen has
                        // the chapter when it navigates.
                        nextChapter.onNext(chapter)
                        next.onNext(ChapterActivity::class.java)
                        state.onNext("navigate")
                    },
                    {
                        nextChapter.onNext(chapter)
                        next.onNext(ChapterActivity::class.java)
                        state.onNext("navigate")
                    }
                )
        )
    }

    /**
     * Matches by id, so different instances of the same subject count as selected.
     */
    private fun isSubjectCurrentlySelected(subject: Subject): Boolean {
        return currentlySelectedSubjects.any { it.id == subject.id }
    }

    /**
     * Returns true only when a subject with the same id was found and removed.
     */
    private fun markSubjectAsCurrentlyNotSelected(subject: Subject): Boolean {
        val remove = currentlySelectedSubjects.firstOrNull { it.id == subject.id }
        if (remove != null) {
            return currentlySelectedSubjects.remove(remove)
        }

        return false
    }

    /**
     * Always returns true.
     */
    private fun markSubjectAsTheOnlyCurrentlySelected(subject: Subject): Boolean {
        currentlySelectedSubjects.clear()
        currentlySelectedSubjects.add(subject)

        return true
    }

    /**
     * Returns false and adds nothing when the id is already selected.
     */
    private fun markSubjectAsCurrentlySelected(subject: Subject): Boolean {
        if (!isSubjectCurrentlySelected(subject)) {
            currentlySelectedSubjects.add(subject)

            return true
        }

        return false
    }

    /**
     * Drops every listed chapter whose subject id is not in the current selection, along with its
     * cached icon.
     */
    private fun removeChaptersFromCurrentlyNotSelectedSubjects() {
        val currentlySelected = mutableListOf<Long>()

        for (selectedSubject in currentlySelectedSubjects) {
            currentlySelected.add(selectedSubject.id)
        }

        // Collected first and removed afterwards, so the list is not changed while it is being
        // iterated.
        val toRemove = mutableListOf<Chapter>()

        for (chapterObject in currentChapters) {
            if (!currentlySelected.contains(chapterObject.subjectId)) {
                toRemove.add(chapterObject)
            }
        }

        // Icons of dropped chapters are evicted, so reselecting that subject fetches them again.
        for (removeObject in toRemove) {
            currentChapters.remove(removeObject)
            iconsMap.remove(removeObject.id)
        }
    }

    /**
     * Switches to another language: clears pending changes, selection, chapters and icons, emits
     * the empty state and starts per-language work again.
     */
    private fun changeCompletely(subject: Subject): Boolean {
        // cleanup
        difference.clear()
        // Emitted empty so the old language's changelog disappears.
        updateChangelog.onNext(difference)

        currentlySelectedSubjects.clear()
        currentChapters.clear()
        iconsMap.clear()

        selectedSubjects.onNext(currentlySelectedSubjects)
        chapters.onNext(currentChapters)

        // Set before the calls below, which all filter subjects by currentLanguage.
        currentLanguage = subject.language
        language.onNext(subject.language)
        // Not forced, so it is skipped when a check was already recorded.
        checkForUpdates()
        populateAvailableOfflineSubjects()
        // With no chapters, icon loading ends at once and the offline pass brings the screen to
        // ready.
        populateIcons()

        networkManager.updateStatus()

        return true
    }

    /**
     * Selecting the selected subject deselects it; any other subject replaces the selection and
     * its chapters are loaded.
     */
    private fun changeInSingleSelectMode(subject: Subject, forced: Boolean): Boolean {
        val current = isSubjectCurrentlySelected(subject)
        // A forced change to the subject already shown changes nothing.
        if (current && forced) {
            return true
        }

        // Deselecting leaves no chapters; populateIcons then runs with an empty list and moves the
        // screen to ready.
        if (current) {
            // disable the subject and cleanup
            markSubjectAsCurrentlyNotSelected(subject)
            removeChaptersFromCurrentlyNotSelectedSubjects()

            selectedSubjects.onNext(currentlySelectedSubjects)

            chapters.onNext(currentChapters)

            // icons
            populateIcons()

            networkManager.updateStatus()

            return true
        } else {
            // disable the currently active subject and cleanup and load this one
            markSubjectAsTheOnlyCurrentlySelected(subject)
            // Chapters of the previous subject are removed before the new ones are loaded.
            removeChaptersFromCurrentlyNotSelectedSubjects()

            selectedSubjects.onNext(currentlySelectedSubjects)

            chapters.onNext(currentChapters)

            // The new subject's chapters are appended once handleChangeSubject finishes.
            return handleChangeSubject(subject)
        }
    }

    /**
     * Like single-select mode, but a new subject is added next to those already selected instead
     * of replacing them.
     */
    private fun changeInMultipleSelectMode(subject: Subject, forced: Boolean): Boolean {
        val current = isSubjectCurrentlySelected(subject)
        // A forced change to a subject already selected changes nothing.
        if (current && forced) {
            return true
        }

        // Only the deselected subject's chapters are removed; others stay.
        if (current) {
            // disable the subject and cleanup
            markSubjectAsCurrentlyNotSelected(subject)
            removeChaptersFromCurrentlyNotSelectedSubjects()

            selectedSubjects.onNext(currentlySelectedSubjects)

            chapters.onNext(currentChapters)

            populateIcons()

            networkManager.updateStatus()

            return true
        } else {
            // load up the subject
            markSubjectAsCurrentlySelected(subject)

            // Other selected subjects and their chapters are kept.
            selectedSubjects.onNext(currentlySelectedSubjects)

            chapters.onNext(currentChapters)

            // Appends the new subject's chapters to those already listed.
            return handleChangeSubject(subject)
        }
    }

    /**
     * Loads a subject's chapters, removes duplicates, appends them and runs the icon and offline
     * passes; always returns true since loading is asynchronous.
     */
    private fun handleChangeSubject(subject: Subject): Boolean {
        state.onNext("loading")
        // Added to groupChangeDisposables below, so a later change cancels this load.
        val disposable = subjectObservable.fetch(subject.id)
            .flatMap {
                // Selecting again by id is harmless: markSubjectAsCurrentlySelected skips ids
                // already present.
                markSubjectAsCurrentlySelected(it)

                selectedSubjects.onNext(currentlySelectedSubjects)

                Maybe.just(it)
            }
            .flatMap {
                // Duplicates are removed by equals, keeping the first occurrence and the order.
                chapterObservable
                    .fetchAll(it.id)
                    .flatMap { chapters ->
                        // drop duplicate chapters
                        val noDuplicatesList: MutableList<Chapter> =
                            ArrayList()

                        // Example: chapters [A, B, A] become [A, B].
                        for (chapter in chapters) {
                            if (!noDuplicatesList.contains(chapter)) {
                                noDuplicatesList.add(chapter)
                            }
                        }

                        Maybe.just(noDuplicatesList)
                    }
            }
            .delay(512, TimeUnit.MILLISECONDS)
            .subscribe(
                {
                    // Appended after a 512 ms delay and without passing through sortChapters.
                    currentChapters.addAll(it)

                    // On the DOWNLOADS tab the list is held back until populateAvailableOffline
                    // finishes; other tabs get it now.
                    if (currentTab == DownloadsActivity.DownloadTabs.DOWNLOADS) {
                        dispatchChaptersOnReady = true
                    } else {
                        chapters.onNext(currentChapters)
                    }

                    populateIcons()

                    networkManager.updateStatus()
                },
                {
                    // Any failure in fetching the subject or its chapters ends here.
                    messages.top.error.onNext(ParameterizedMessage(R.string.downloads_error_loading))
                    state.onNext("error")
                }
            )

        subscription(disposable)
        // Also handed to subscription, like the other loads.
        groupChangeDisposables.add(disposable)

        return true
    }

    /**
     * Reorders the list in place: learning path chapters interleaved with refresh skills chapters,
     * then tests, audio books and any others, each group by index.
     */
    internal fun sortChapters(chapters: MutableList<Chapter>) {
        val learningPathChapters: MutableList<Chapter> = ArrayList()
        val refreshSkillsChapters: MutableList<Chapter> = ArrayList()
        val audioBookChapters: MutableList<Chapter> = ArrayList()
        val testChapters: MutableList<Chapter> = ArrayList()
        val unknownChapters: MutableList<Chapter> = ArrayList()

        // Chapters are grouped by exact section string; anything else goes to the unknown group.
        for (chapterObject in chapters) {
            when {
                "LEARNING_PATH" == chapterObject.section -> {
                    learningPathChapters.add(chapterObject)
                }
                "REFRESH_SKILLS" == chapterObject.section -> {
                    refreshSkillsChapters.add(chapterObject)
                }
                "SUBJECT_AUDIO_BOOKS" == chapterObject.section -> {
                    audioBookChapters.add(chapterObject)
                }
                "TEST" == chapterObject.section -> {
                    testChapters.add(chapterObject)
                }
                else -> {
                    unknownChapters.add(chapterObject)
                }
            }
        }

        // Each group is sorted by index before being taken from the front.
        Collections.sort(learningPathChapters, chapterComparator)
        Collections.sort(refreshSkillsChapters, chapterComparator)
        Collections.sort(audioBookChapters, chapterComparator)
        Collections.sort(testChapters, chapterComparator)
        Collections.sort(unknownChapters, chapterComparator)

        // The fixed pattern takes up to three learning path chapters, one refresh skills chapter,
        // repeated three times, then one more learning path chapter; with learning path 1–4 and
        // refresh skills 1–2 the result is LP1, LP2, LP3, RS1, LP4, RS2.
        val finalResult: MutableList<Chapter> = ArrayList()

        // interleave learning path chapters with refresh skills chapters
        moveFirstTo(learningPathChapters, finalResult)
        moveFirstTo(learningPathChapters, finalResult)
        moveFirstTo(learningPathChapters, finalResult)
        moveFirstTo(refreshSkillsChapters, finalResult)
        moveFirstTo(learningPathChapters, finalResult)
        moveFirstTo(learningPathChapters, finalResult)
        moveFirstTo(learningPathChapters, finalResult)
        moveFirstTo(refreshSkillsChapters, finalResult)
        moveFirstTo(learningPathChapters, finalResult)
        moveFirstTo(learningPathChapters, finalResult)
        moveFirstTo(learningPathChapters, finalResult)
        moveFirstTo(refreshSkillsChapters, finalResult)
        moveFirstTo(learningPathChapters, finalResult)

        // the rest without action in terms of order
        finalResult.addAll(testChapters)
        // Only ten learning path and three refresh skills chapters have slots above; any beyond
        // those counts are not added to the result.
        finalResult.addAll(audioBookChapters)
        finalResult.addAll(unknownChapters)

        // The input list is replaced, so callers see the new order through their own reference.
        chapters.clear()
        chapters.addAll(finalResult)
    }

    /**
     * Does nothing when the source group is empty, so short groups just leave gaps out of the
     * pattern.
     */
    private fun moveFirstTo(origin: MutableList<Chapter>, destination: MutableList<Chapter>) {
        if (origin.isNotEmpty()) {
            destination.add(origin.removeAt(0))
        }
    }

    /**
     * Queues every position in the current chapter list, in order, for doDownloadAll.
     */
    private fun doDownloadAllForSubject() {
        val currentDownload: Queue<Int> = LinkedList()
        // Positions are indices into currentChapters; changing that list during the run shifts
        // what they point to.
        currentDownload.addAll(currentChapters.indices)

        doDownloadAll(currentDownload)
    }

    /**
     * Collects the ids of local subjects in the current language and hands them to the mass
     * downloader.
     */
    private fun doDownloadAllForLanguage() {
        val subjectIds: MutableList<Long> = ArrayList()

        for (subject in localSubjects) {
            if (subject.language == currentLanguage) {
                subjectIds.add(subject.id)
            }
        }

        // Reset first, so an earlier run does not carry over into this one.
        massDownloader.reset()
        massDownloader.download(subjectIds)
    }

    /**
     * Precaches shared assets one step after another on the io scheduler; errors are swallowed,
     * and a failing step ends the sequence so later steps do not run.
     */
    private fun doPrecacheAll() {
        // concat subscribes to each step only after the previous completes, so the list order is
        // the run order.
        subscription(
            Maybe.concat(
                listOf(
                    doPrecacheAvatarOfflineBundle(),
                    doPrecacheDownloadables(),
                    doPrecacheAudioFeedback(),
                    doPrecacheIndex(),
                    doPrecacheKeyboards(),
                    doPrecacheReleaseApk(),
                    doPrecacheConsumerKitWrapper(),
                    doPrecacheGamePacks()
                )
            )
                .subscribeOn(Schedulers.io())
                .toList()
                .toMaybe()
                .subscribe(
                    {},
                    {}
                )
        )
    }

    /**
     * Every precache helper below maps its result to true; a source that completes empty stays
     * empty.
     */
    private fun doPrecacheIndex(): Maybe<Boolean> {
        return indexObservable
            .fetchAll()
            .flatMap {
                Maybe.just(true)
            }
    }

    /**
     * Installs the online bundle when an update is available, otherwise installs the local bundle
     * if it is not installed yet. An error in the update check counts as "no update".
     */
    private fun doPrecacheAvatarOfflineBundle(): Maybe<Boolean> {
        // The user is passed to the function objects and read in the next step with user.get().
        val user = AtomicReference<User>()

        // onErrorReturnItem(false) sends a failed check into the local-bundle branch below.
        return userObservable
            .fetchActive()
            // first check that there is an actual update
            .flatMap(PrecacheAvatarOfflineBundleFunction(user, this))
            .onErrorReturnItem(false)
            .flatMap {
                // true installs the online bundle; false installs the local bundle only if it is
                // not installed yet.
                if (it) {
                    // we have a new object!
                    avatarOfflineBundleObservable
                        .fetchOnlineAvatarOfflineBundle(user.get())
                        .flatMap(InstallAvatarOfflineBundleFunction(this, user))
                } else {
                    // check for existence in the assets
                    avatarOfflineBundleObservable
                        .fetchAvatarOfflineBundle(user.get())
                        .flatMap(InstallIfNotInstalledFunction(this, user))
                }
            }
            .flatMap(PrecacheAvatarOfflineBundleDoneFunction)
    }

    /**
     * Maps the version check result to true.
     */
    private fun doPrecacheReleaseApk(): Maybe<Boolean> {
        return releaseApkObservable
            .ensureLatestVersion()
            .flatMap {
                Maybe.just(true)
            }
    }

    /**
     * Also run before each single-chapter download in download().
     */
    private fun doPrecacheGamePacks(): Maybe<Boolean> {
        return gamePackObservable.preCacheAllGamePacksAssets()
    }

    /**
     * Ensures the library for the active user with the fixed "production" value.
     */
    private fun doPrecacheConsumerKitWrapper(): Maybe<Boolean> {
        return userObservable
            .fetchActive()
            .flatMap { user ->
                consumerKitWrapperLibraryObservable
                    .ensure("production", user)
            }
            .flatMap {
                Maybe.just(true)
            }
    }

    /**
     * Fetches all keyboards and maps the result to true.
     */
    private fun doPrecacheKeyboards(): Maybe<Boolean> {
        return keyboardsObservable
            .fetchAll()
            .flatMap {
                Maybe.just(true)
            }
    }

    /**
     * Runs the audio feedback update and maps the result to true.
     */
    private fun doPrecacheAudioFeedback(): Maybe<Boolean> {
        return audioFeedbackUpdaterObservable
            .updateAll()
            .flatMap {
                Maybe.just(true)
            }
    }

    /**
     * Fetches icons for every downloadable type, then checks and precaches each downloadable of
     * the current language.
     */
    private fun doPrecacheDownloadables(): Maybe<Boolean> {
        // The type list is fetched with API priority before the icons are loaded.
        return downloadableTypesObservable
            .fetchAllApiPriority()
            .flatMap { downloadableTypes ->
                val downloadableTypeIcons = ArrayList<Maybe<Bitmap>>()
                for (downloadableType in downloadableTypes) {
                    // Types without an asset id have no icon to fetch.
                    if(downloadableType.assetId == null){
                        continue
                    }

                    // A failed icon fetch becomes empty, so it is skipped and the others still
                    // load.
                    downloadableTypeIcons.add(
                        assetsObservable
                            .fetchAsset(downloadableType.assetId)
                            .onErrorResumeWith(Maybe.empty())
                    )
                }


                // toList on an all-empty sequence still emits an empty list, so the chain moves on
                // to the downloadables.
                Maybe.concat(downloadableTypeIcons)
                    .toList()
                    .toMaybe()
            }
            .flatMap {
                // Filtered by currentLanguage, which may still be null before initialize sets it.
                downloadableObservable.fetchAllApiPriority(currentLanguage)
            }
            .flatMap { downloadables ->
                val downloadableTypes = ArrayList<Maybe<String>>()

                // Downloadables without a content URL are skipped.
                for (downloadable in downloadables) {
                    if(downloadable.contentUrl == null){
                        continue
                    }

                    // Each existing-asset check feeds PrecacheDownloadableFunction for that
                    // downloadable.
                    downloadableTypes.add(
                        assetsObservable
                            .assetExists(downloadable.contentUrl)
                            .flatMap(PrecacheDownloadableFunction(this, downloadable))
                    )
                }

                // Run one after another; an error in one ends the sequence.
                Maybe.concat(downloadableTypes)
                    .toList()
                    .toMaybe()
            }
            .flatMap {
                // The result is mapped to true once everything has finished.
                Maybe.just(true)
            }
    }

    /**
     * Fixed values shared with the screen.
     */
    companion object {
        /**
         * false here, so change always uses single-select mode.
         */
        const val multipleSelectMode = false

        /**
         * Statuses stored in checkForUpdatesStatus and emitted through updatesAvailable.
         */
        const val UPDATE_STATUS_CHECKING = "checking"
        const val UPDATE_STATUS_AVAILABLE = "available"
        const val UPDATE_STATUS_NOT_AVAILABLE = "notAvailable"
        const val UPDATE_STATUS_FAILED = "failed"
        /**
         * Confirmation requests emitted by validate when a subject is new locally, updated
         * remotely or removed remotely.
         */
        const val APPROVE_SUBJECT_ADD = "approveSubjectAdd"
        const val APPROVE_SUBJECT_UPDATE = "approveSubjectUpdate"
        const val APPROVE_SUBJECT_REMOVE = "approveSubjectRemove"
    }
}
