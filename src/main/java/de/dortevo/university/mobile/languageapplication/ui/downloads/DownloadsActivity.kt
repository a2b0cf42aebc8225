/*
 * Drives the downloads screen by binding a two-tab list of subjects and chapters to
 * DownloadsViewModel. Model streams are copied into fields of this activity and passed on to the
 * list adapter, and the confirmation and warning dialogs send the user's answers back to the
 * model. initialize creates UIObjects and the adapter, which initializeUi and initializeListeners
 * both read, so it has to run before them. Many stream handlers store a flag and then call
 * refreshUI, which recomputes every flag-driven visibility at once, so a new flag only takes
 * effect if refreshUI reads it. Navigation is triggered by state strings from the model and uses a
 * target class and chapter stored from earlier emissions.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.app.NavUtils
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.api.cdn.CdnRegister
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.chapter.ChapterActivity
import de.dortevo.university.mobile.languageapplication.ui.cleanup.CleanupActivity
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.addCustomTab
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.addMarginBetweenTabs
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.attachViewpager
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.languageapplication.ui.downloads.list.DownloadsListAdapter
import de.dortevo.university.mobile.languageapplication.ui.downloads.list.DownloadsStatus
import de.dortevo.university.mobile.languageapplication.ui.downloads.update.AvailableUpdatedDialog
import de.dortevo.university.mobile.languageapplication.ui.downloads.update.DownloadsData
import de.dortevo.university.mobile.languageapplication.ui.downloads.update.UpdatesAvailableInfoCard
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.setMenuItemVisibility
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.hideSoftKeyboard
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.update.ChapterAction
import de.dortevo.university.mobile.languageapplication.update.ChaptersUpdateDifference
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.Disposable
import java.lang.ref.WeakReference
import java.io.Serializable
import java.util.concurrent.TimeUnit
import kotlin.text.equals
import kotlin.collections.emptyList

class DownloadsActivity : BaseActivity() {

    /**
     * Ordinals line up with the tabs added in initializeUi: ordinal 0 is the first tab and 1 the
     * second. values()[position] and getTabAt(ordinal) convert between the two, so reordering
     * these constants would swap what each tab shows.
     */
    enum class DownloadTabs {
        ALL_CONTENTS, DOWNLOADS;
    }

    /**
     * Kept from onCreateOptionsMenu so setDownloadDetailsItemVisibility can run again later, when
     * canGoTeacherMode changes. It is null until the menu is built, and in that case the call does
     * nothing.
     */
    private var optionsMenu: Menu? = null
    override val layoutResource: Int = R.layout.activity_downloads

    /**
     * Assigned in initialize. Because it is lateinit, any read before that throws, and this
     * includes the downloadsListAdapter getter.
     */
    internal lateinit var ui: UIObjects

    /**
     * Set from the update changelog stream, keyed by Long. Being lateinit, it must not be read
     * before the first emission.
     */
    internal lateinit var difference: Map<Long, ChaptersUpdateDifference>

    /**
     * The subjects that the update card and the details dialog act on. The card stays hidden while
     * this list is empty, even after an update has been reported.
     */
    internal var updateAvailableDataList: List<DownloadsData> = emptyList()

    /**
     * Count from getBrokenRecords, formatted into the retry popup's message.
     */
    internal var brokenRecords = 0

    /**
     * The language list is built from both this list and apiSubjects: a language is kept if a
     * subject in either list has its code. When a language is picked, this list is searched first.
     */
    internal var dataSubjects: List<Subject> = emptyList()
    internal var apiSubjects: List<Subject> = emptyList()
    internal var selectedSubjects: List<Subject> = emptyList()
    internal var languages: List<PredefinedContentLanguage> = emptyList()
    /**
     * Output of setLanguages. The selector dialog uses each entry's index as its radio button id,
     * so this list must not change between building the dialog and handling a pick.
     */
    private var filteredLanguages: List<PredefinedContentLanguage> = emptyList()

    /**
     * Turns true on the first non-empty chapters emission. After that, chapter lists reach the
     * adapter after 1 ms instead of 512 ms.
     */
    private var chaptersInitializedOnce = false

    /**
     * Mirrors the selected tab. The tab callback in initializeUi sets it before onTabChanged runs,
     * and most visibility rules in refreshUI read it.
     */
    private var currentTab: DownloadTabs = DownloadTabs.ALL_CONTENTS
    /**
     * Reported by the adapter through onDownloadsSubjectEmptyListener. When true it shows
     * emptyView and hides the selector row and the delete-all item, but only on the DOWNLOADS tab.
     */
    private var isEmptyDownloads: Boolean = false

    /**
     * Mirrored from the model. While true, back leaves the mode instead of closing the screen, and
     * a chapter delete goes straight to the model without a dialog.
     */
    internal var multipleDeleteMode: Boolean = false

    /**
     * Only read in this class. It hides the language download button, disables the language
     * selector, locks the second tab and gates the downloading group and the update card.
     */
    internal var isMassDownloadInProgress: Boolean = false
    /**
     * True when getUpdateInProgress reports a count above zero, and cleared when getUpdateComplete
     * emits true. It shows updateProgressLayout and hides the update card.
     */
    internal var isUpdateInProgress: Boolean = false
    /**
     * Mirrors the model's checking state. While true it hides the downloading, broken and update
     * progress views, disables the language download button and locks the second tab.
     */
    internal var isCheckingForUpdates: Boolean = false
    internal var allContentForLanguageDownloaded: Boolean = false
    /**
     * Set by updatesAvailable and cleared by updatesChecking. updatesNotAvailable and
     * updatesFailed leave it alone, so one subject with an update keeps it true until a check
     * starts for any subject.
     */
    private var atLeastOneUpdateAvailable: Boolean = false

    /**
     * Current content language code from the model. It is empty until the first emission, and
     * setLanguages returns early while it is empty.
     */
    internal var language: String = ""

    internal var active: Boolean = true

    /**
     * The last mass downloader status seen. A new status triggers refreshUI only when it differs
     * from this value, so repeated identical statuses cause no redraw.
     */
    internal var previousMassDownloaderStatus: Int = -999

    /**
     * Set from getNext. The navigation handlers read it, so a navigation state that arrives before
     * any target was emitted throws, because the field is lateinit.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    /**
     * Read only by navigate, and only when the target is ChapterActivity; its id goes into the
     * chapterId extra.
     */
    private lateinit var nextChapter: Chapter

    /**
     * The subject that the next confirmation request refers to. It is set on a subject tap or a
     * language pick and passed to the approve dialogs, which return at once when it is null.
     */
    internal var pendingSubject: Subject? = null
    /**
     * The last subject chosen through the language selector. Its id is passed when restart or a
     * successful cleanup re-initializes the model, or null is passed if no subject was picked.
     */
    private var languageSelectedSubject: Subject? = null

    internal var downloadingException: Throwable? = null

    /**
     * Built on first use, so getString runs only once the activity has its resources.
     * loopWaitingMessages cycles through these five strings.
     */
    internal val waitingMessages: List<String> by lazy {
        listOf(
            getString(R.string.downloader_all_language_initializing_0),
            getString(R.string.downloader_all_language_initializing_1),
            getString(R.string.downloader_all_language_initializing_2),
            getString(R.string.downloader_all_language_initializing_3),
            getString(R.string.downloader_all_language_initializing_4)
        )
    }

    /**
     * When true, the broken-download group shows, and the downloading group and update progress
     * stay hidden.
     */
    internal var isMassDownloadBroken: Boolean = false
    /**
     * Set on the first ready state and never reset. Until then, none of the downloading, broken or
     * update progress views can show.
     */
    internal var isReady: Boolean = false
    /**
     * Stops showNoSpaceLeftOnDevice from stacking dialogs. Either button resets it.
     */
    private var noSpaceLeftOnDevicePopupOpened: Boolean = false

    companion object {
        /**
         * Tag under which AvailableUpdatedDialog is shown in supportFragmentManager.
         */
        private const val DIALOG_FRAGMENT_TAG = "availableUpdatesDialogFragmentTag"
        /**
         * Index into the toolbar menu used by setDeleteAllButtonVisibility, which skips the item
         * when the menu is too short.
         */
        private const val DELETE_ALL_OPTION_INDEX = 5
    }

    override val viewModelClass: Class<DownloadsViewModel> = DownloadsViewModel::class.java

    /**
     * Narrows the base class's view model to DownloadsViewModel. The cast throws if the base
     * returns another type.
     */
    override val viewModel: DownloadsViewModel by lazy { super.viewModel as DownloadsViewModel }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks the model to load its data; the results arrive through the streams subscribed in
        // initializeListeners.
        viewModel.initialize()
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume because the ping can change while another screen is in front.
        // The warning shows when PingResponses counts the last ping as lost.
        ui.spotServerConnectionStatusWarning.isVisible = PingResponses.isLost(viewModel.getSpotClientPing())
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.destroy()
    }

    /**
     * Back first leaves multi-delete mode and unlocks the first tab. Only a back press outside
     * that mode closes the screen.
     */
    private fun onBackPressedAction() {
        if (multipleDeleteMode) {
            viewModel.unsetMultipleDeleteMode()
            isFirstTabEnabled(true)
        } else {
            finish()
        }
    }

    // Inflates the options menu and applies the download details visibility.
    override fun onCreateOptionsMenu(optionsMenu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_downloads, optionsMenu)
        this.optionsMenu = optionsMenu
        // Applies the current flag in case canGoTeacherMode arrived before the menu existed.
        setDownloadDetailsItemVisibility()
        return true
    }
    // Handle selection of options menu items.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each action only forwards to the model. Returning true for any item id, including
        // unknown ones, reports every selection as handled.
        when (item.itemId) {
            R.id.action_cleanup -> {
                viewModel.cleanup()
            }
            R.id.action_check_for_updates -> {
                viewModel.checkForUpdates(true)
            }
            R.id.action_download_details -> {
                viewModel.downloadDetails()
            }
        }
        return true
    }

    override fun initialize() {
        super.initialize()
        // Has to come before anything reads ui or downloadsListAdapter, because that getter casts
        // the adapter set on the next line.
        ui = UIObjects()
        ui.recyclerView.adapter = DownloadsListAdapter()
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        ui.recyclerView.addItemDecoration(dividerItemDecoration)
        // Reuse the same holder on item changes to avoid flickering rows
        ui.recyclerView.itemAnimator = object : DefaultItemAnimator() {
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean = true
        }
        // Gives the tab strip the activity's layout direction, so in right-to-left layouts the
        // tabs follow the same order as the rest of the screen.
        ui.tabLayout.layoutDirection = layoutDirection
        setSupportActionBar(ui.toolbar)
    }

    override fun initializeUi() {
        // Tabs are added in DownloadTabs order, because the selection callback maps a position
        // directly through values()[position].
        ui.tabLayout.addCustomTab(R.string.downloads_tab_all_contents)
        ui.tabLayout.addCustomTab(R.string.downloads_tab_downloads)
        ui.tabLayout.addMarginBetweenTabs()
        // On each selection the model learns the new tab at once, while the adapter and views
        // switch over 125 ms later on the UI thread.
        ui.tabLayout.attachViewpager { position ->
            currentTab = DownloadTabs.values()[position]
            viewModel.setCurrentTab(currentTab)
            // A Maybe of a single item, delayed by 125 ms, serves only as a timer for
            // onTabChanged.
            Maybe.just(true)
                .delay(125, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) {
                    onTabChanged()
                }.subscription()
        }

        // The update lambda reads updateAvailableDataList when the card is clicked, not when it is
        // composed, so it always updates the latest list.
        ui.updateAvailableView.setContent {
            UpdatesAvailableInfoCard(onUpdateClick = {
                viewModel.updateAllSubjects(updateAvailableDataList.map { it.subjectId })
            }, onDetailsClick = {
                checkAndShowUpdateDetailsAlert()
            })
        }
        // Hidden, but it still serves as the anchor that setSpotServerConnectionStatus attaches
        // the spot icon to.
        ui.endButton.isVisible = false
        refreshUI()

        // Positions the spot icon next to endButton first, then colours it from the latest ping.
        // The colouring only happens when the icon is visible.
        setSpotServerConnectionStatus(viewModel.isSpotClientConnected())
        updateUISpotServerIconColor()
    }

    /**
     * Passes the tab and language to the adapter and switches the containers used on the first
     * tab. refreshUI then recomputes everything else that depends on the tab.
     */
    internal fun onTabChanged() {
        downloadsListAdapter.setTabType(currentTab)
        downloadsListAdapter.setLanguage(language)
        ui.downloadAllContainer.isVisible = currentTab == DownloadTabs.ALL_CONTENTS
        // This double negation means the same as the line above: the update progress container
        // shows only on ALL_CONTENTS.
        ui.updateProgressLayoutContainer.isVisible = !(currentTab != DownloadTabs.ALL_CONTENTS)
        refreshUI()
    }

    private fun setDeleteAllButtonVisibility() {
        // Visible only on DOWNLOADS when there is something to delete; an empty DOWNLOADS tab or
        // the ALL_CONTENTS tab hides it.
        val deleteAllVisibility = currentTab == DownloadTabs.DOWNLOADS && !isEmptyDownloads

        val menu = ui.toolbar.menu
        // When the toolbar menu holds five items or fewer, getItem(5) would throw, so nothing is
        // changed.
        if (menu.size() > DELETE_ALL_OPTION_INDEX) {
            menu.getItem(DELETE_ALL_OPTION_INDEX).isVisible = deleteAllVisibility
        }
    }

    /**
     * Does not set currentTab itself, and skips the select call when newTab is already current.
     */
    private fun changeCurrentTab(newTab: DownloadTabs) {
        if (currentTab != newTab) {
            ui.tabLayout.getTabAt(newTab.ordinal)?.select()
        }
    }

    override fun initializeListeners() {
        // Navigation states are filtered out of the shared state stream. throttleFirst passes the
        // first one and drops any other within the next 500 ms, even if it is a different kind.
        // The subscription has no subscribeUiThread, so the handlers run on whatever thread the
        // stream emits on.
        viewModel.getState()
            .filter { it == "redirect" || it == "restart" || it == "navigate" || it == "navigateWithResult" || it == "cleanRedirect" }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe {
                when (it) {
                    "redirect" -> {
                        redirect()
                    }
                    "restart" -> {
                        restart()
                    }
                    "navigate" -> {
                        navigate()
                    }
                    "navigateWithResult" -> {
                        navigateWithResult()
                    }
                    "cleanRedirect" -> {
                        startCleanRedirect(nextActivity)
                    }
                }
            }.subscription()

        // These states change views, so they go through subscribeUiThread. ready also sets
        // isReady, which the downloading, broken and update progress views all require.
        viewModel.getState()
            .filter {
                it == "loading" || it == "ready" || it == "error"
            }.subscribeUiThread(this) {
                when (it) {
                    "loading" -> loading()
                    "ready" -> {
                        isReady = true
                        ready()
                        refreshUI()
                    }
                    "error" -> error()
                }
            }
            .subscription()

        // Only a field is written here, so no UI thread is needed. This value and the next chapter
        // must arrive before a navigation state does.
        viewModel.getNext().subscribe {
            nextActivity = it
        }.subscription()

        viewModel.getNextChapter().subscribe {
            nextChapter = it
        }.subscription()

        viewModel.getActive().subscribeUiThread(this) {
            active = it
        }.subscription()

        viewModel.getSelectedSubjects().subscribeUiThread(this) {
            selectedSubjects = it
            downloadsListAdapter.setSelectedSubjects(it)
        }.subscription()

        // Each of the four language inputs stores its value, passes it to the adapter and rebuilds
        // the language list, so the selector reflects whichever input changed last.
        viewModel.getDataSubjects().subscribeUiThread(this) {
            dataSubjects = it
            downloadsListAdapter.setDataSubjects(it)
            setLanguages()
        }.subscription()

        viewModel.getApiSubjects().subscribeUiThread(this) {
            apiSubjects = it
            downloadsListAdapter.setApiSubjects(it)
            setLanguages()
        }.subscription()

        viewModel.getLanguage().subscribeUiThread(this) {
            language = it
            downloadsListAdapter.setLanguage(it)
            setLanguages()
        }.subscription()

        viewModel.getLanguages().subscribeUiThread(this) {
            languages = it
            downloadsListAdapter.setLanguages(it)
            setLanguages()
        }.subscription()

        // Chapter lists wait 512 ms before reaching the adapter until a non-empty list has
        // arrived, and after that they wait 1 ms. The flag is set after the delay is scheduled, so
        // the first non-empty list itself still waits 512 ms.
        viewModel.getChapters().subscribe { chapters ->
            Maybe.just(true)
                .delay(if (chaptersInitializedOnce) 1 else 512, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) {
                    downloadsListAdapter.setChapters(chapters)
                }.subscription()
            if (chapters.isNotEmpty() && !chaptersInitializedOnce) {
                chaptersInitializedOnce = true
            }
        }.subscription()

        viewModel.getIcons().subscribeUiThread(this) {
            downloadsListAdapter.setIcons(it)
        }.subscription()

        viewModel.getAvailableOffline().subscribeUiThread(this) {
            downloadsListAdapter.setAvailableOffline(it)
        }.subscription()

        viewModel.getAvailableOfflineSubjects().subscribeUiThread(this) {
            downloadsListAdapter.setAvailableOfflineSubjects(it)
        }.subscription()

        viewModel.getAvailableAnyOfflineSubjects().subscribeUiThread(this) {
            downloadsListAdapter.setAvailableAnyOfflineSubjects(it)
        }.subscription()

        // Each download state reaches the adapter 250 ms after the model reports it.
        viewModel.getCurrentlyDownloading()
            .delay(250, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) {
            downloadsListAdapter.setCurrentlyDownloading(it)
        }.subscription()

        viewModel.getCurrentlyUpdating().subscribeUiThread(this) {
            downloadsListAdapter.setCurrentlyUpdating(it)
        }.subscription()

        viewModel.getSizeOnDisk().subscribeUiThread(this) {
            downloadsListAdapter.setSizeOnDisk(it)
        }.subscription()

        viewModel.getSizeOnDiskSubject().subscribeUiThread(this) {
            downloadsListAdapter.setSizeOnDiskSubject(it)
        }.subscription()

        // Hands download notifications to WifiRequiredConsumer, passing it both a WeakReference to
        // this activity and the activity itself.
        viewModel.getDownloadingNotification().subscribe(WifiRequiredConsumer(WeakReference(this), this)).subscription()

        viewModel.getDownloadingException().subscribeUiThread(this) {
            downloadingException = it
        }.subscription()

        viewModel.getUpdatingNotification().subscribe(ChapterUpdateConsumer(WeakReference(this), this)).subscription()

        // The multi-delete bar follows the model's flag, so entering or leaving the mode from
        // anywhere updates the bar here.
        viewModel.getMultipleDeleteMode().subscribeUiThread(this) {
            multipleDeleteMode = it
            ui.multipleDelete.isVisible = it
        }.subscription()

        viewModel.getMultipleDeleteIds().subscribeUiThread(this) {
            downloadsListAdapter.setMultipleDeleteIds(it)
        }.subscription()

        viewModel.getCheckingForUpdates().subscribeUiThread(this) {
            isCheckingForUpdates = it
            refreshUI()
        }.subscription()

        // Each status updates the row for its subject and possibly atLeastOneUpdateAvailable, then
        // refreshUI recomputes the card. A status other than the four constants only triggers the
        // refresh.
        viewModel.getUpdatesAvailable().subscribeUiThread(this) { status ->
            when (status.status) {
                DownloadsViewModel.UPDATE_STATUS_CHECKING -> updatesChecking(status.subjectId)
                DownloadsViewModel.UPDATE_STATUS_AVAILABLE -> updatesAvailable(status.subjectId)
                DownloadsViewModel.UPDATE_STATUS_NOT_AVAILABLE -> updatesNotAvailable(status.subjectId)
                DownloadsViewModel.UPDATE_STATUS_FAILED -> updatesFailed(status.subjectId)
            }
            refreshUI()
        }.subscription()

        viewModel.getUpdatesAvailableData().subscribeUiThread(this) {
            updateAvailableDataList = it
            refreshUI()
        }.subscription()

        viewModel.getUpdateInProgress().subscribeUiThread(this) {
            // The model reports a count, and any value above zero means an update is running: 2
            // gives true, 0 gives false.
            isUpdateInProgress = it > 0
            refreshUI()
        }.subscription()

        viewModel.getUpdateChangelog().subscribeUiThread(this) {
            difference = it
        }.subscription()

        // Only true clears the flag; false leaves whatever the count stream last set.
        viewModel.getUpdateComplete().subscribeUiThread(this) {
            if (it) {
                isUpdateInProgress = false
                refreshUI()
            }
        }.subscription()

        // Each request opens the matching dialog for pendingSubject, so the subject tap or
        // language pick must set pendingSubject before the model asks. Any other request value is
        // ignored.
        viewModel.getConfirmationRequest().subscribeUiThread(this) {
            when (it) {
                DownloadsViewModel.APPROVE_SUBJECT_REMOVE -> showApproveSubjectRemove(pendingSubject)
                DownloadsViewModel.APPROVE_SUBJECT_ADD -> showApproveSubjectAdd(pendingSubject)
                DownloadsViewModel.APPROVE_SUBJECT_UPDATE -> showApproveSubjectUpdate(pendingSubject)
            }
        }.subscription()

        viewModel.getMassDownloaderStatus().subscribeUiThread(this) { status ->
            if (status != previousMassDownloaderStatus) {
                previousMassDownloaderStatus = status
                refreshUI()
            }
        }.subscription()

        viewModel.getBrokenRecords().subscribeUiThread(this) {
            brokenRecords = it
        }.subscription()

        viewModel.getMassDownloaderProgress().subscribeUiThread(this) {
            // progressItems is multiplied by 100 and truncated by toInt, so 0.437 gives a progress
            // of 43.
            ui.massDownloadLanguageIndicator.progress = (it.progressItems * 100).toInt()
        }.subscription()

        viewModel.getMassDownloaderProgressSubjectMap().subscribeUiThread(this) {
            downloadsListAdapter.setMassDownloaderProgressSubjectMap(it)
        }.subscription()

        // A ping only recolours the icon. Its visibility stays as set at start.
        viewModel.spotPing.subscribeUiThread(this) {
            updateUISpotServerIconColor()
        }.subscription()

        viewModel.getCanGoToTeacherMode().subscribeUiThread(this) {
            canGoTeacherMode = it
            setDownloadDetailsItemVisibility()
        }.subscription()

        // Stores the subject before asking the model to change it without force, so a later
        // confirmation dialog knows which subject it is about.
        downloadsListAdapter.onSubjectClickListener = OnItemListener {
            pendingSubject = viewModel.getSubjectById(it)
            viewModel.change(it, false)
        }

        downloadsListAdapter.onSubjectLongClickListener = OnItemListener {
        }

        downloadsListAdapter.onSubjectOpenListener = OnItemListener {
            viewModel.getSubjectById(it)?.let { subject ->
                viewModel.openSubject(subject)
            }
        }

        downloadsListAdapter.onSubjectDownloadListener = OnItemListener {
            showDownloadAllChaptersPopup()
        }

        downloadsListAdapter.onSubjectUpdateListener = OnItemListener {
            checkAndShowUpdateDetailsAlert(it)
        }

        downloadsListAdapter.onChapterClickListener = OnItemListener {
            viewModel.selectChapter(it)
        }

        // A long press starts multi-delete only on the DOWNLOADS tab. It passes the pressed
        // chapter to deleteChapter once the mode is set, and locks the first tab so the user stays
        // on this tab.
        downloadsListAdapter.onChapterLongClickListener = OnItemListener {
            if (currentTab == DownloadTabs.DOWNLOADS) {
                viewModel.setMultipleDeleteMode()
                viewModel.deleteChapter(it)
                isFirstTabEnabled(false)
            }
        }

        // In multi-delete mode a delete tap goes straight to the model. Otherwise a dialog, chosen
        // by connectivity, asks first.
        downloadsListAdapter.onChapterDeleteListener = OnItemListener {
            if (multipleDeleteMode) {
                viewModel.deleteChapter(it)
            } else {
                showDeleteConfirmationPopup(it)
            }
        }

        downloadsListAdapter.onChapterUpdateListener = OnItemListener {
            viewModel.updateChapter(it)
        }

        // The adapter reports whether the DOWNLOADS tab is empty, and this flag drives the empty
        // view, the selector row and the delete-all item.
        downloadsListAdapter.onDownloadsSubjectEmptyListener = OnItemListener {
            isEmptyDownloads = it
            refreshUI()
        }

        downloadsListAdapter.onSubjectDeleteClickListener = OnItemListener { subject: Subject ->
            showOnlineDeleteConfirmationPopupSubject(subject)
        }

        ui.toolbarBack.setOnClickListener {
            // Goes up through NavUtils, unlike the system back, which is routed to
            // onBackPressedAction.
            NavUtils.navigateUpFromSameTask(this)
        }

        ui.multipleDeleteBack.setOnClickListener {
            // Leaving multi-delete with either bar button unlocks the first tab again, reversing
            // the long-press handler.
            viewModel.unsetMultipleDeleteMode()
            isFirstTabEnabled(true)
        }

        ui.multipleDeleteDelete.setOnClickListener {
            viewModel.confirmMultipleDelete()
            isFirstTabEnabled(true)
        }

        // Builds a fresh radio list each time from filteredLanguages. Each language's index is its
        // button id, so the checked id can index the list again.
        ui.languageSelectorContainer.setOnClickListener {
            val context = this
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_radio_group, null)
            val radioGroup: RadioGroup = dialogView.findViewById(R.id.radioGroup)

            val padding = resources.getDimensionPixelSize(R.dimen.global_spacing_12)
            filteredLanguages.forEachIndexed { index: Int, language: PredefinedContentLanguage ->
                val button = RadioButton(context)
                button.layoutParams = RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT)
                button.setPadding(0, padding, 0, padding)
                button.text = language.name.toString()
                button.buttonTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ak_primary_color))
                button.id = index
                radioGroup.addView(button)
            }

            // Pre-checks the current language by its normalized code. This happens before the
            // change listener is attached, so it does not count as a pick.
            filteredLanguages.forEachIndexed { index: Int, language: PredefinedContentLanguage ->
                if (language.dortevoLanguageCode == Languages.normalizeDortevoLanguageCode(this.language)) {
                    radioGroup.check(index)
                }
            }

            val dialogBuilder = AlertDialog.Builder(context).apply {
                setView(dialogView)
                setCancelable(true)
            }
            val dialog = dialogBuilder.show()

            // A pick of a different language looks for a subject in that language, downloaded data
            // first and then the API list, stores it as pending and forces the model to switch;
            // the first tab is then selected. Picking the current language only closes the dialog.
            radioGroup.setOnCheckedChangeListener { group, checkedId ->
                if (radioGroup.checkedRadioButtonId != -1) {
                    val selectedLanguage = filteredLanguages[checkedId]
                    if (selectedLanguage.dortevoLanguageCode != this.language) {
                        val subject = dataSubjects.find {
                            Languages.normalizeDortevoLanguageCode(it.language) == selectedLanguage.dortevoLanguageCode
                        } ?: apiSubjects.find {
                            Languages.normalizeDortevoLanguageCode(it.language) == selectedLanguage.dortevoLanguageCode
                        }
                        // When neither list has a subject in that language, nothing is switched,
                        // but the tab change and the dismissal still happen.
                        subject?.let { subject ->
                            pendingSubject = subject
                            languageSelectedSubject = subject
                            viewModel.change(subject, forced = true)
                        }
                        changeCurrentTab(DownloadTabs.ALL_CONTENTS)
                    }
                    dialog.dismiss()
                }
            }
        }

        ui.downloadAllForLanguage.setOnClickListener {
            // Goes through the Wi-Fi check rather than starting the download directly.
            showDownloadAllForLanguageWifiRequiredPopup()
        }

        ui.massDownloadLanguageCancel.setOnClickListener {
            viewModel.downloadAllForLanguageCancel()
        }

        ui.massUpdateLanguageCancel.setOnClickListener {
            viewModel.cancelMassUpdate()
        }

        ui.brokenDownloadRetry.setOnClickListener {
            // Both retry controls open the same popup with the current broken record count.
            showRetryPopup(brokenRecords)
        }

        ui.brokenDownloadRetryExtraStatus.setOnClickListener {
            showRetryPopup(brokenRecords)
        }

        // Tied to this activity's lifecycle and created enabled, so the system back runs
        // onBackPressedAction while the screen is active.
        onBackPressedDispatcher.addCallback(this@DownloadsActivity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressedAction()
            }
        })
    }

    /**
     * Set from the model and read together with the CDN registration when deciding the details
     * menu item.
     */
    internal var canGoTeacherMode = false
    /**
     * Shows the download details item when canGoTeacherMode is set or CdnRegister reports a
     * registration. With no menu yet there is nothing to update.
     */
    internal fun setDownloadDetailsItemVisibility() {
        optionsMenu?.let { optionsMenu->
            optionsMenu.setMenuItemVisibility(
                R.id.action_download_details,
                isVisible = canGoTeacherMode || CdnRegister.isCdnRegistered()
            )
        }
    }

    /**
     * Recomputes every flag-driven view in one pass. Each helper writes to different views and
     * reads only fields, so calling this after any single flag change brings all views in line,
     * whatever order the helpers run in.
     */
    internal fun refreshUI() {
        setSecondTabVisibility()
        setLanguageSelectorVisibility()
        setDownloadButtonVisibility()
        setGroupDownloaderVisibility()
        setGroupDownloaderBrokenVisibility()
        setUpdateAvailableCardVisibility()
        setEmptyViewVisibility()
        setSelectorDownloadAllVisibility()
        setDeleteAllButtonVisibility()
        setUpdateInProgressVisibility()
    }

    private fun setDownloadButtonVisibility() {
        // The button hides during a mass download. While visible, it is disabled during an update
        // check or once all content for the language is downloaded.
        ui.downloadAllForLanguage.isVisible = !isMassDownloadInProgress
        ui.downloadAllForLanguage.isEnabled = !isCheckingForUpdates && !allContentForLanguageDownloaded
    }

    private fun setLanguageSelectorVisibility() {
        // Always visible; only whether it is enabled depends on the mass download.
        ui.languageSelectorContainer.isVisible = true
        ui.languageSelectorContainer.isEnabled = !isMassDownloadInProgress
    }

    private fun setGroupDownloaderVisibility() {
        // All four conditions must hold: ready, mass download running, no check, not broken. For
        // example, a broken download shows the broken group here instead.
        ui.groupStateDownloading.isVisible = if (isReady && isMassDownloadInProgress && !isCheckingForUpdates && !isMassDownloadBroken) {
            true
        } else {
            false
        }
    }

    private fun setUpdateInProgressVisibility() {
        // Same gate as the downloading group, but driven by a running update instead of a mass
        // download.
        ui.updateProgressLayout.isVisible = if (isReady && isUpdateInProgress && !isCheckingForUpdates && !isMassDownloadBroken) {
            true
        } else {
            false
        }
    }

    private fun setGroupDownloaderBrokenVisibility() {
        // Shown once ready and not checking, whenever the mass download is broken, whether or not
        // it is still marked in progress.
        ui.groupStateBrokenDownload.isVisible = if (isReady && !isCheckingForUpdates && isMassDownloadBroken) {
            true
        } else {
            false
        }
    }

    private fun setSecondTabVisibility() {
        // Locks the second tab while updates are being checked or during a mass download.
        isSecondTabEnabled(!isCheckingForUpdates && !isMassDownloadInProgress)
    }

    private fun setSelectorDownloadAllVisibility() {
        // Hidden only when the DOWNLOADS tab is empty; on ALL_CONTENTS it always shows.
        ui.languageSelectorDownloadAllContainer.isVisible = !(isEmptyDownloads && currentTab == DownloadTabs.DOWNLOADS)
    }

    private fun setEmptyViewVisibility() {
        // The exact complement of the selector row above, so the empty view and the selector never
        // show together.
        ui.emptyView.isVisible = isEmptyDownloads && currentTab == DownloadTabs.DOWNLOADS
    }

    private fun setUpdateAvailableCardVisibility() {
        // The card shows only on the first tab, only when some update is available and the list its
        // button updates has arrived, and only when no check, mass download or update is running.
        ui.updateAvailableView.isVisible =
            currentTab == DownloadTabs.ALL_CONTENTS
                    && atLeastOneUpdateAvailable
                    && updateAvailableDataList.isNotEmpty()
                    && !isCheckingForUpdates
                    && !isMassDownloadInProgress
                    && !isUpdateInProgress
    }

    /**
     * Opens the dialog only when an update was reported and the list to act on has arrived. A
     * subject id, when given, chooses which entry to expand, as when a row's update action is
     * tapped.
     */
    private fun checkAndShowUpdateDetailsAlert(expandedSubjectId: Long? = null) {
        if (atLeastOneUpdateAvailable && updateAvailableDataList.isNotEmpty()) {
            showAvailableUpdateAlertDialog(dataList = updateAvailableDataList, expandedSubjectId = expandedSubjectId)
        }
    }

    /**
     * Index 1 is DOWNLOADS, following the tab order. Locking makes the tab view unclickable and
     * draws it at half opacity; nothing happens when the tab does not exist.
     */
    private fun isSecondTabEnabled(isEnabled: Boolean) {
        ui.tabLayout.getTabAt(1)?.let { tab ->
            tab.view.isClickable = isEnabled
        }
        ui.tabLayout.getTabAt(1)?.let { tab ->
            tab.view.alpha = when(isEnabled) {
                true -> 1.0f
                false -> 0.5f
            }
        }
    }

    /**
     * Index 0 is ALL_CONTENTS; it is locked while multi-delete mode runs on the other tab.
     */
    private fun isFirstTabEnabled(isEnabled: Boolean) {
        ui.tabLayout.getTabAt(0)?.let { tab ->
            tab.view.isClickable = isEnabled
        }
        ui.tabLayout.getTabAt(0)?.let { tab ->
            tab.view.alpha = when(isEnabled) {
                true -> 1.0f
                false -> 0.5f
            }
        }
    }

    internal fun loading() {
        ui.loadingBarMain.visibility = View.VISIBLE
    }

    internal fun ready() {
        ui.loadingBarMain.visibility = View.GONE
    }

    /**
     * Hides the bar as ready does, but leaves isReady unset, so the state-dependent groups stay
     * hidden.
     */
    internal fun error() {
        ui.loadingBarMain.visibility = View.GONE
    }

    /**
     * Rebuilds the selector list, keeping a language when a downloaded or API subject has that
     * code after normalization. It returns early until subjects, languages and the current code
     * are all present, though apiSubjects may still be empty. Example: languages en, fr and es,
     * with subjects only in en and fr, give [en, fr], and with current code en the label shows
     * en's name.
     */
    internal fun setLanguages() {
        if (dataSubjects.isEmpty() || languages.isEmpty() || language.isEmpty()) {
            return
        }

        val filteredLanguages = languages.filter { language ->
            dataSubjects.find { subject ->
                Languages.normalizeDortevoLanguageCode(subject.language) == language.dortevoLanguageCode
            } != null || apiSubjects.find { subject ->
                Languages.normalizeDortevoLanguageCode(subject.language) == language.dortevoLanguageCode
            } != null
        }

        // The label changes only when the current code appears in the filtered list; otherwise it
        // keeps its previous text.
        filteredLanguages.forEachIndexed { index: Int, language: PredefinedContentLanguage ->
            if (language.dortevoLanguageCode == Languages.normalizeDortevoLanguageCode(this.language)) {
                ui.selectedLanguage.text = filteredLanguages[index].name.toString()
            }
        }
        this.filteredLanguages = filteredLanguages
    }

    /**
     * Online, one tap confirms the deletion. Offline, the user must also type a confirmation word.
     */
    private fun showDeleteConfirmationPopup(position: Int) {
        if (viewModel.isOnline()) {
            showOnlineDeleteConfirmationPopup(position)
        } else {
            showOfflineDeleteConfirmationPopup(position)
        }
    }

    /**
     * Every way out of the dialog closes the swiped row, so it never stays open afterwards. Only
     * the positive button deletes the chapter at position.
     */
    private fun showOnlineDeleteConfirmationPopup(position: Int) {
        val dialog = AlertDialog.Builder(this).apply {
            setIcon(R.drawable.ic_alert_orange_24dp)
            setTitle(getString(R.string.chapter_confirm_delete_title))
            setMessage(getString(R.string.chapter_confirm_delete_body))
            setPositiveButton(getString(R.string.chapter_confirm_delete_ok)) { _, _ ->
                Toast.makeText(application, getString(R.string.chapter_content_deleted), Toast.LENGTH_SHORT).show()
                downloadsListAdapter.swipeClose(position)
                viewModel.deleteChapter(position)
            }
            setNegativeButton(getString(R.string.chapter_confirm_delete_cancel)) { _, _ ->
                downloadsListAdapter.swipeClose(position)
            }
            setCancelable(true)
            setOnCancelListener {
                downloadsListAdapter.swipeClose(position)
            }
        }.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Deletes every chapter of the subject after one confirmation. There is no swiped row to
     * close, so cancel does nothing.
     */
    private fun showOnlineDeleteConfirmationPopupSubject(subject: Subject) {
        val dialog = AlertDialog.Builder(this).apply {
            setIcon(R.drawable.ic_alert_orange_24dp)
            setTitle(getString(R.string.subject_confirm_delete_title))
            setMessage(getString(R.string.subject_confirm_delete_body))
            setPositiveButton(getString(R.string.chapter_confirm_delete_ok)) { _, _ ->
                Toast.makeText(application, getString(R.string.chapter_content_deleted), Toast.LENGTH_SHORT).show()
                viewModel.deleteAllChaptersInSubject(subject)
            }
            setNegativeButton(getString(R.string.chapter_confirm_delete_cancel)) { _, _ ->
            }
            setCancelable(true)
            setOnCancelListener {
            }
        }.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    private fun showOfflineDeleteConfirmationPopup(position: Int) {
        val dialog = AlertDialog.Builder(this).apply {
            setIcon(R.drawable.ic_alert_orange_24dp)
            setTitle(getString(R.string.chapter_confirm_delete_title))
            val view = layoutInflater.inflate(R.layout.dialog_chapter_confirm_delete, null)
            setView(view)
            val confirmEditText: EditText = view.findViewById(R.id.confirmEditText)
            val descriptionTextView: TextView = view.findViewById(R.id.descriptionTextView)
            descriptionTextView.text = getString(R.string.chapter_confirm_delete_offline_body, getString(R.string.confirm_ok))
            // The typed text must equal the confirm_ok string exactly, case included, because
            // ignoreCase is false. Anything else keeps the chapter and shows a not-deleted toast.
            setPositiveButton(getString(R.string.chapter_confirm_delete_ok)) { _, _ ->
                if (confirmEditText.text.toString().equals(getString(R.string.confirm_ok), false)) {
                    Toast.makeText(application, getString(R.string.chapter_content_deleted), Toast.LENGTH_SHORT).show()
                    downloadsListAdapter.swipeClose(position)
                    viewModel.deleteChapter(position)
                } else {
                    Toast.makeText(application, getString(R.string.chapter_content_not_deleted), Toast.LENGTH_SHORT).show()
                    downloadsListAdapter.swipeClose(position)
                    // The keyboard is hidden 250 ms after the recycler's next queued message, on
                    // the main looper, and this is skipped if the activity is finishing by then.
                    ui.recyclerView.post {
                        @Suppress("DEPRECATION")
                        (Handler(Looper.getMainLooper())).postDelayed({
                            if (!isFinishing) {
                                ui.recyclerView.hideSoftKeyboard()
                            }
                        }, 250)
                    }
                }
            }
            setNegativeButton(getString(R.string.chapter_confirm_delete_cancel)) { _, _ ->
                downloadsListAdapter.swipeClose(position)
                ui.recyclerView.post {
                    @Suppress("DEPRECATION")
                    (Handler(Looper.getMainLooper())).postDelayed({
                        if (!isFinishing) {
                            ui.recyclerView.hideSoftKeyboard()
                        }
                    }, 250)
                }
            }
            setCancelable(true)
            setOnCancelListener {
                downloadsListAdapter.swipeClose(position)
                ui.recyclerView.post {
                    @Suppress("DEPRECATION")
                    (Handler(Looper.getMainLooper())).postDelayed({
                        if (!isFinishing) {
                            ui.recyclerView.hideSoftKeyboard()
                        }
                    }, 250)
                }
            }
        }.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    private fun showDownloadAllChaptersPopup() {
        val dialog = AlertDialog.Builder(this).apply {
            // Not cancelable, so only the two buttons close it. downloadAllForSubject takes no
            // argument, so the subject comes from the model's own state.
            setCancelable(false)
            setIcon(R.drawable.ic_alert_orange_24dp)
            setTitle(getString(R.string.downloader_download_all_title))
            setMessage(getString(R.string.downloader_download_all_body))
            setPositiveButton(getString(R.string.downloader_download_all_ok)) { _, _ ->
                viewModel.downloadAllForSubject()
            }
            setNegativeButton(getString(R.string.downloader_download_all_cancel)) { _, _ ->
            }
        }.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Once mobile data is approved for one download, later requests are approved at once for the
     * life of this activity instance.
     */
    private var showDownloadWifiRequiredPopupApprovedOnce = false
    /**
     * The key identifies the pending download and is passed back with either answer.
     */
    internal fun showDownloadWifiRequiredPopup(key: String) {
        if (showDownloadWifiRequiredPopupApprovedOnce) {
            viewModel.approveMobileDownload(downloadKeeperKey = key)
            return
        }
        val dialog = AlertDialog.Builder(this).apply {
            setCancelable(false)
            setIcon(R.drawable.ic_alert_orange_24dp)
            setTitle(getString(R.string.downloader_requires_wifi_title))
            setMessage(getString(R.string.downloader_requires_wifi_body))
            setPositiveButton(getString(R.string.downloader_requires_wifi_ok)) { _, _ ->
                showDownloadWifiRequiredPopupApprovedOnce = true
                viewModel.approveMobileDownload(downloadKeeperKey = key)
            }
            setNegativeButton(getString(R.string.downloader_requires_wifi_cancel)) { _, _ ->
                viewModel.cancelDownload(downloadKeeperKey = key)
            }
        }.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    private var showDownloadAllForLanguageWifiRequiredPopupApprovedOnce = false
    /**
     * Skips the dialog on Wi-Fi or Ethernet, or after one approval. Cancel just closes the dialog
     * without starting anything.
     */
    private fun showDownloadAllForLanguageWifiRequiredPopup() {
        if (viewModel.isWifi() || viewModel.isEthernet() || showDownloadAllForLanguageWifiRequiredPopupApprovedOnce) {
            viewModel.downloadAllForLanguage()
            return
        }

        val dialog = AlertDialog.Builder(this).apply {
            setCancelable(false)
            setIcon(R.drawable.ic_alert_orange_24dp)
            setTitle(getString(R.string.downloader_requires_wifi_title))
            setMessage(getString(R.string.downloader_requires_wifi_body))
            setPositiveButton(getString(R.string.downloader_requires_wifi_ok)) { _, _ ->
                showDownloadAllForLanguageWifiRequiredPopupApprovedOnce = true
                viewModel.downloadAllForLanguage()
            }
            setNegativeButton(getString(R.string.downloader_requires_wifi_cancel)) { _, _ ->
            }
        }.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Unlike the download popups, there is no remembered approval here, so every update asks
     * again.
     */
    internal fun showUpdateWifiRequiredPopup(chapterAction: ChapterAction) {
        val dialog = AlertDialog.Builder(this).apply {
            setCancelable(false)
            setIcon(R.drawable.ic_alert_orange_24dp)
            setTitle(getString(R.string.downloader_update_requires_wifi_title))
            setMessage(getString(R.string.downloader_update_requires_wifi_body))
            setPositiveButton(getString(R.string.downloader_update_requires_wifi_ok)) { _, _ ->
                viewModel.approveMobileUpdate(chapterAction = chapterAction)
            }
            setNegativeButton(getString(R.string.downloader_update_requires_wifi_cancel)) { _, _ ->
                viewModel.cancelUpdate(chapterAction = chapterAction)
            }
        }.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * A second copy is blocked until a button is pressed. OK also opens the internal storage
     * settings, and nothing happens on devices without that screen.
     */
    internal fun showNoSpaceLeftOnDevice() {
        if (noSpaceLeftOnDevicePopupOpened) return
        noSpaceLeftOnDevicePopupOpened = true
        val dialog = AlertDialog.Builder(this).apply {
            setCancelable(false)
            setIcon(R.drawable.ic_close_circle_dark_red_24dp)
            setTitle(getString(R.string.downloader_no_space_left_on_device_title))
            setMessage(getString(R.string.downloader_no_space_left_on_device_body))
            setPositiveButton(getString(R.string.downloader_no_space_left_on_device_ok)) { _, _ ->
                noSpaceLeftOnDevicePopupOpened = false
                val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // do nothing
                }
            }
            setNegativeButton(getString(R.string.downloader_no_space_left_on_device_cancel)) { _, _ ->
                noSpaceLeftOnDevicePopupOpened = false
            }
        }.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Not cancelable. Cancel ends the mass download rather than just closing the dialog.
     */
    private fun showRetryPopup(brokenRecords: Int) {
        val dialog = AlertDialog.Builder(this).apply {
            setCancelable(false)
            setIcon(R.drawable.ic_alert_orange_24dp)
            setTitle(getString(R.string.downloader_broken_retry_popup_title))
            setMessage(getString(R.string.downloader_broken_retry_popup_body, brokenRecords))
            setPositiveButton(getString(R.string.downloader_broken_retry_popup_ok)) { _, _ ->
                if (viewModel.retry()) {
                    ui.groupStateDownloading.visibility = View.VISIBLE
                    ui.groupStateBrokenDownload.visibility = View.GONE
                }
            }
            setNegativeButton(getString(R.string.downloader_broken_retry_popup_cancel)) { _, _ ->
                viewModel.downloadAllForLanguageCancel()
            }
        }.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Only ChapterActivity gets an extra, the chapter id under chapterId. Unlike redirect, this
     * screen stays open.
     */
    private fun navigate() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        if (nextActivity == ChapterActivity::class.java) {
            // The cast selects putExtra's Serializable overload.
            intent.putExtra("chapterId", nextChapter.id as Serializable)
        }
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Opens the stored target with a fade and closes this screen.
     */
    private fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
        finish()
    }

    /**
     * Re-initializes the model with force after 3 seconds, keeping the subject picked in the
     * language selector. It is skipped if the activity is finishing by then.
     */
    private fun restart() {
        @Suppress("DEPRECATION")
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing) {
                viewModel.initialize(force = true, languageSelectedSubject?.id)
            }
        }, 3000)
    }

    /**
     * A check starting for any subject clears the shared available flag and marks that subject's
     * row as checking.
     */
    internal fun updatesChecking(subjectId: Long) {
        atLeastOneUpdateAvailable = false
        downloadsListAdapter.setStatus(DownloadsStatus(subjectId, getString(R.string.downloader_update_checking), R.drawable.ic_refresh, false))
    }

    /**
     * Sets the flag that, together with a non-empty updateAvailableDataList, lets the card and the
     * details dialog show.
     */
    internal fun updatesAvailable(subjectId: Long) {
        atLeastOneUpdateAvailable = true
        downloadsListAdapter.setStatus(DownloadsStatus(subjectId, getString(R.string.downloader_update_available), 0, false))
        downloadsListAdapter.setUpdateAvailable(subjectId)
    }

    /**
     * Ends the row's available state, but leaves atLeastOneUpdateAvailable as it was.
     */
    internal fun updatesNotAvailable(subjectId: Long) {
        downloadsListAdapter.setStatus(DownloadsStatus(subjectId, getString(R.string.downloader_update_not_available), R.drawable.ic_check_circle_green_24dp, true))
        downloadsListAdapter.setUpdateNotAvailable(subjectId)
    }

    /**
     * Shown like no update, but with a gray icon and a failed text. It also clears the row's
     * available state.
     */
    internal fun updatesFailed(subjectId: Long) {
        downloadsListAdapter.setStatus(DownloadsStatus(subjectId, getString(R.string.downloader_update_failed), R.drawable.ic_check_circle_dark_gray_24dp, true))
        downloadsListAdapter.setUpdateNotAvailable(subjectId)
    }

    /**
     * Approval deletes the subject. Refusing or cancelling forces the model to change back to the
     * subject.
     */
    internal fun showApproveSubjectRemove(subject: Subject?) {
        if (subject == null) return
        val dialog = AlertDialog.Builder(this).apply {
            setIcon(R.drawable.ic_alert_orange_24dp)
            setTitle(String.format(getString(R.string.downloader_approve_subject_remove_title), subject.title))
            setMessage(String.format(getString(R.string.downloader_approve_subject_remove_body), subject.title))
            setPositiveButton(getString(R.string.downloader_approve_subject_remove_ok)) { _, _ ->
                Toast.makeText(application, String.format(getString(R.string.downloader_subject_removed), subject.title), Toast.LENGTH_SHORT).show()
                viewModel.deleteSubject(subject)
            }
            setNegativeButton(getString(R.string.downloader_approve_subject_remove_cancel)) { _, _ ->
                Toast.makeText(application, String.format(getString(R.string.downloader_subject_kept), subject.title), Toast.LENGTH_SHORT).show()
                viewModel.change(subject, forced = true)
            }
            setCancelable(true)
            setOnCancelListener {
                viewModel.change(subject, forced = true)
            }
        }.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Only approval reaches the model. Refusal shows a toast, and cancelling does nothing.
     */
    internal fun showApproveSubjectAdd(subject: Subject?) {
        if (subject == null) return
        val dialog = AlertDialog.Builder(this).apply {
            setIcon(R.drawable.ic_alert_orange_24dp)
            setTitle(String.format(getString(R.string.downloader_approve_subject_add_title), subject.title))
            setMessage(String.format(getString(R.string.downloader_approve_subject_add_body), subject.title))
            setPositiveButton(getString(R.string.downloader_approve_subject_add_ok)) { _, _ ->
                Toast.makeText(application, String.format(getString(R.string.downloader_subject_added), subject.title), Toast.LENGTH_SHORT).show()
                viewModel.change(subject, forced = true)
            }
            setNegativeButton(getString(R.string.downloader_approve_subject_add_cancel)) { _, _ ->
                Toast.makeText(application, String.format(getString(R.string.downloader_subject_skipped), subject.title), Toast.LENGTH_SHORT).show()
            }
            setCancelable(true)
            setOnCancelListener {
            }
        }.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Approval updates the subject. Refusing or cancelling forces the model to change back to the
     * subject, as in the remove dialog.
     */
    internal fun showApproveSubjectUpdate(subject: Subject?) {
        if (subject == null) return
        val dialog = AlertDialog.Builder(this).apply {
            setIcon(R.drawable.ic_alert_orange_24dp)
            setTitle(String.format(getString(R.string.downloader_approve_subject_update_title), subject.title))
            setMessage(String.format(getString(R.string.downloader_approve_subject_update_body), subject.title))
            setPositiveButton(getString(R.string.downloader_approve_subject_update_ok)) { _, _ ->
                Toast.makeText(application, String.format(getString(R.string.downloader_subject_updated), subject.title), Toast.LENGTH_SHORT).show()
                viewModel.updateSubject(subject)
            }
            setNegativeButton(getString(R.string.downloader_approve_subject_update_cancel)) { _, _ ->
                Toast.makeText(application, String.format(getString(R.string.downloader_subject_kept), subject.title), Toast.LENGTH_SHORT).show()
                viewModel.change(subject, forced = true)
            }
            setCancelable(true)
            setOnCancelListener {
                viewModel.change(subject, forced = true)
            }
        }.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * The icon is shown only when connected, but the constraints are rebuilt either way. They
     * clone the parent, tie the icon's end to endButton's start and set a top margin. The parent
     * must be a ConstraintLayout, or the cast throws.
     */
    private fun setSpotServerConnectionStatus(isConnected: Boolean) {
        ui.spotServerIcon?.isVisible = isConnected
        val marginCenter = resources.getDimensionPixelSize(R.dimen.header_badge_spot_margin_center)
        ui.spotServerIcon?.parent
            ?.let { v -> v as ConstraintLayout }
            ?.also { layout ->
                val constraintSet = ConstraintSet().apply {
                    clone(layout)
                    connect(ui.spotServerIcon!!.id, ConstraintSet.END, ui.endButton.id, ConstraintSet.START, 0)
                    setMargin(ui.spotServerIcon!!.id, ConstraintSet.TOP, marginCenter)
                }

                constraintSet.applyTo(layout)
            }
    }

    internal fun updateUISpotServerIconColor() {
        // The colour changes only while the icon is visible, so a hidden icon keeps its last
        // drawable.
        if (ui.spotServerIcon?.isVisible == true) {
            ui.spotServerIcon?.setImageResource(
                if (PingResponses.isNotLost(viewModel.getSpotClientPing()))
                    R.drawable.shape_badge_spot_server_connection_ok
                else
                    R.drawable.shape_badge_spot_server_connection_warning
            )
        }
    }

    /**
     * Holds the repeating timer, so a new loop disposes the old one instead of running two at
     * once.
     */
    internal var waitingMessageLooper: Disposable? = null
    internal fun loopWaitingMessages() {
        waitingMessageLooper?.dispose()
        // A single delayed item repeated forever ticks every 10 seconds. Each tick advances the
        // index modulo 5, so from index 0 the messages run 1, 2, 3, 4, 0, and the first change
        // comes after the first tick.
        waitingMessageLooper = Maybe.just(true)
            .delay(10, TimeUnit.SECONDS)
            .repeat()
            .subscribeUiThread(this) {
                waitingMessagesIndex = (waitingMessagesIndex + 1) % waitingMessages.size
                ui.massDownloadLanguageStatus.text = waitingMessages[waitingMessagesIndex]
            }
    }

    /**
     * Kept across calls, so a restarted loop continues from where the old one stopped.
     */
    internal var waitingMessagesIndex = 0

    /**
     * Update all uses the list passed in, captured when the dialog is created.
     */
    private fun showAvailableUpdateAlertDialog(dataList: List<DownloadsData>, expandedSubjectId: Long? = null) {
        AvailableUpdatedDialog(
            dataList = dataList,
            onUpdateAllClicked = {
                viewModel.updateAllSubjects(dataList.map { subjectId -> subjectId.subjectId })
            },
            expandedSubjectId = expandedSubjectId
        ).show(supportFragmentManager, DIALOG_FRAGMENT_TAG)
    }

    /**
     * Reads the adapter back from the recycler on each access; it is valid only after initialize
     * has set it.
     */
    internal val downloadsListAdapter: DownloadsListAdapter
        get() = (ui.recyclerView.adapter as DownloadsListAdapter)

    private fun navigateWithResult() {
        // Only CleanupActivity is started for a result; any other target does nothing here.
        if (nextActivity == CleanupActivity::class.java) {
            cleanupResultHandler.launch(Intent(this, CleanupActivity::class.java))
        }
    }

    /**
     * Registered as a field initializer, so registration happens while the activity is being
     * constructed, before it starts, as registerForActivityResult requires. RESULT_OK
     * re-initializes the model with force and the selected subject.
     */
    private val cleanupResultHandler =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == AppCompatActivity.RESULT_OK) {
                viewModel.initialize(force = true, languageSelectedSubject?.id)
            }
        }

    /**
     * Looks up all views when constructed, except the tab layout, which is looked up on first use.
     * It therefore has to be built after the content view is set, or a non-null property throws.
     * spotServerIcon is nullable, so callers handle a layout without it.
     */
    internal inner class UIObjects {
        val brokenDownloadRetry: Button = findViewById(R.id.brokenDownloadRetry)
        val brokenDownloadRetryExtraStatus: TextView = findViewById(R.id.brokenDownloadRetryExtraStatus)
        val downloadAllForLanguage: Button = findViewById(R.id.downloadAllForLanguage)
        val downloadAllContainer: ConstraintLayout = findViewById(R.id.downloadAllContainer)
        val endButton: ImageButton = findViewById(R.id.endButton)
        val groupStateBrokenDownload: Group = findViewById(R.id.groupStateBrokenDownload)
        val groupStateDownloading: Group = findViewById(R.id.groupStateDownloading)
        val selectedLanguage: TextView = findViewById(R.id.selectedLanguage)
        val languageSelectorContainer: ConstraintLayout = findViewById(R.id.languageSelectorContainer)
        val tabLayout: TabLayout by lazy { findViewById(R.id.tab_layout) }
        val loadingBarMain: ProgressBar = findViewById(R.id.loadingBarMain)
        val massDownloadLanguageCancel: Button = findViewById(R.id.massDownloadLanguageCancel)
        val massUpdateLanguageCancel: Button = findViewById(R.id.massUpdateLanguageCancel)
        val massDownloadLanguageHeader: TextView = findViewById(R.id.massDownloadLanguageHeader)
        val massDownloadLanguageIndicator: ProgressBar = findViewById(R.id.massDownloadLanguageIndicator)
        val massDownloadLanguageStatus: TextView = findViewById(R.id.massDownloadLanguageStatus)
        val multipleDelete: View = findViewById(R.id.multipleDelete)
        val multipleDeleteBack: ImageButton = findViewById(R.id.multipleDeleteBack)
        val multipleDeleteDelete: ImageButton = findViewById(R.id.multipleDeleteDelete)
        val multipleDeleteTitle: TextView = findViewById(R.id.multipleDeleteTitle)
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        val emptyView: ConstraintLayout = findViewById(R.id.emptyView)
        val languageSelectorDownloadAllContainer: ConstraintLayout = findViewById(R.id.languageSelectorDownloadAllContainer)
        val spotServerIcon: ImageView? = findViewById(R.id.topMenuSpotServerIcon)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
        val updateAvailableView: ComposeView = findViewById(R.id.compose_view)
        val updateProgressLayout: ConstraintLayout = findViewById(R.id.updateProgressLayout)
        val updateProgressLayoutContainer: ConstraintLayout = findViewById(R.id.updateProgressLayoutContainer)
        val updateProgressStatus: TextView = findViewById(R.id.updateProgressStatus)
        val updateProgressTitleProgressBar: ProgressBar = findViewById(R.id.updateProgressTitleProgressBar)
        val spotServerConnectionStatusWarning: TextView = findViewById(R.id.spotServerConnectionStatusWarning)
    }
}
