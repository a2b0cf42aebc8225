/*
 * Runs the teacher home screen: a navigation drawer, a set of tiles that forward clicks to
 * TeacherMainViewModel, and a toolbar bell that opens a paged dialog of grouped release notes. The
 * view model steers the screen through Rx streams. State strings either start navigation,
 * throttled, or toggle the loading spinner, unthrottled. The next and redirectParameters streams
 * fill the fields that the navigation helpers read later, so a target class must arrive before any
 * navigation state that uses it. Release-note groups arrive as a list. The activity keeps a
 * rotating index into that list so that each tap on the bell shows the next group.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermain

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import de.dortevo.university.consumerkit.util.inflate
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.teachermain.releasenotes.ReleaseNotesPagerAdapter
import de.dortevo.university.mobile.languageapplication.ui.util.getInstalledAppIntent
import de.dortevo.university.mobile.languageapplication.ui.util.openTeacherAppPlayStore
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * Supplies its view model class, layout and toolbar to BaseActivity, and implements the initialize
 * hooks that BaseActivity declares.
 */
class TeacherMainActivity : BaseActivity() {

    override val viewModelClass = TeacherMainViewModel::class.java
    /**
     * Narrows the base view model to the teacher type. The cast fails if viewModelClass ever names
     * another class.
     */
    override val viewModel by lazy { super.viewModel as TeacherMainViewModel }
    override val layoutResource = R.layout.activity_teacher_main_drawer
    override val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }

    /**
     * Set only by the viewModel.next stream. navigate, redirect, newTaskNavigate and cleanRedirect
     * read it, and reading it before the first emission throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * Extras for the next redirect or newTaskNavigate, replaced whenever the view model emits. The
     * "url" key is also read by openExternalLink.
     */
    private var redirectParameters: Map<String, Serializable> = HashMap()

    /**
     * Groups lazy view lookups so that each findViewById runs on first access, which must happen
     * after the layout is set, and then is cached.
     */
    private val ui = object {
        val diploma: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.diploma) }
        val downloads: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.downloads) }
        val drawerLayout: DrawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawerLayout) }
        val listBatches: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.listBatches) }
        val manageDevices: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.manageDevices) }
        val sync: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.sync) }
        val loading: ProgressBar by lazy { findViewById<ProgressBar>(R.id.loading) }
        val navigationView: NavigationView by lazy { findViewById<NavigationView>(R.id.navigationView) }
        val spotHttpServer: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.spotHttpServer) }

        // These views live inside the toolbar layout and may be absent
        val topMenuMenu: ImageButton? by lazy { toolbar.findViewById<ImageButton>(R.id.topMenuMenu) }
        val topMenuReleaseNotes: ImageButton? by lazy { toolbar.findViewById<ImageButton>(R.id.topMenuReleaseNotes) }
        val topMenuReleaseNotesBadge: TextView? by lazy { toolbar.findViewById<TextView>(R.id.topMenuReleaseNotesBadge) }
        val topMenuReleaseNotesWrapper: ConstraintLayout? by lazy {
            toolbar.findViewById<ConstraintLayout>(R.id.topMenuReleaseNotesWrapper)
        }
    }

    override val toolbarController by lazy { super.toolbarController as TeacherMainController }
    /**
     * QR payload from the launching intent's bundle. Only whether it is null or empty is passed
     * on.
     */
    private var addTeacherPermissionQrCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extra is read before super.onCreate runs. initializeViewModel then tells the view
        // model whether a non-empty QR code was supplied.
        intent.getBundleExtra("activityBundle")?.let { bundle ->
            addTeacherPermissionQrCode = bundle.getString("qrCodeAddTeacherPermission")
        }
        super.onCreate(savedInstanceState)
    }

    override fun initializeViewModel() {
        viewModel.initialize(!addTeacherPermissionQrCode.isNullOrEmpty())
    }

    override fun initializeUi() {
        // The language selector is hidden on this screen through the teacher toolbar controller.
        toolbarController.languageVisible = false

    }

    override fun initializeListeners() {

        // Navigation states pass throttleFirst, so within any 500 ms window only the first one
        // acts; a double tap on a tile cannot start two activities. Unknown strings fall through
        // to null and are ignored.
        subscription(
            viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this@TeacherMainActivity) { it ->
                    when (it) {
                        "navigate" -> navigate()
                        "newTaskNavigate" -> newTaskNavigate()
                        "redirect" -> redirect()
                        "cleanRedirect" -> startCleanRedirect(
                            nextActivity
                        )
                        "externalLink" -> openExternalLink()
                        else -> null
                    }
                })

        // Display states bypass the throttle, so every loading, ready or error change reaches the
        // spinner at once.
        subscription(
            viewModel.state
                .filter { !States.shallThrottle(it) }
                .subscribeUiThread(this@TeacherMainActivity) { it ->
                    when (it) {
                        "error" -> error()
                        "ready" -> ready()
                        "loading" -> loading()
                        else -> null
                    }
                })

        // Stores the target class. It must be emitted before the navigation state that consumes
        // it.
        subscription(viewModel.next.subscribeUiThread(this@TeacherMainActivity) { it ->
            nextActivity = it
        })

        subscription(viewModel.redirectParameters.subscribeUiThread(this@TeacherMainActivity) { it ->
            redirectParameters = it
        })

        // Each emission toggles the drawer: it closes the drawer if open and opens it otherwise.
        subscription(viewModel.expandMenu.subscribeUiThread(this@TeacherMainActivity) { _ ->
            if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) ui.drawerLayout.closeDrawer(
                GravityCompat.START
            ) else ui.drawerLayout.openDrawer(
                GravityCompat.START
            )
        })

        subscription(viewModel.dialog.subscribeUiThread(this@TeacherMainActivity) { it ->
            showDialogWithMessage(it)
        })

        subscription(viewModel.showTeacherPrivacy.subscribeUiThread(this@TeacherMainActivity) {
            showTeacherPrivacy()
        })

        // Replaces the cached groups with a mutable copy, then shows or hides the bell and
        // refreshes the badge count.
        subscription(viewModel.releaseNotes.subscribeUiThread(this@TeacherMainActivity) {
            releaseNotes = it.toMutableList()
            // Keeps the rotating index in range when the new list is shorter. For example, with
            // index 3 and 2 new groups, the index resets to 0.
            if (notesIndex >= releaseNotes.size) notesIndex = 0
            // With no groups, both the bell wrapper and the badge are hidden, so the dialog cannot
            // be opened on an empty list.
            if (releaseNotes.isEmpty()) {
                ui.topMenuReleaseNotesWrapper?.visibility = View.GONE
                ui.topMenuReleaseNotesBadge?.visibility = View.GONE
            } else {
                ui.topMenuReleaseNotesWrapper?.visibility = View.VISIBLE
                updateMenuBadge()
            }
        })

        ui.spotHttpServer.setOnClickListener {
            viewModel.spotHttpServer()
        }

        ui.listBatches.setOnClickListener {
            viewModel.listBatches()
        }

        ui.downloads.setOnClickListener {
            viewModel.downloads()
        }

        ui.diploma.setOnClickListener {
            viewModel.diploma()
        }

        ui.sync.setOnClickListener {
            viewModel.sync()
        }

        ui.manageDevices.setOnClickListener {
            viewModel.manageDevices()
        }

        // The same open/close toggle as the expandMenu stream, here driven by the toolbar menu
        // button.
        ui.topMenuMenu?.setOnClickListener {
            if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) ui.drawerLayout.closeDrawer(
                GravityCompat.START
            ) else ui.drawerLayout.openDrawer(
                GravityCompat.START
            )
        }

        // Hides the badge and opens the next group. The size check guards the index lookup inside
        // showReleaseNotesDialog.
        ui.topMenuReleaseNotesWrapper?.setOnClickListener {
            if (releaseNotes.size > 0) {
                ui.topMenuReleaseNotesBadge?.visibility = View.GONE
                showReleaseNotesDialog()
            }
        }

        // Returning true marks the item as handled. Any id not listed falls through to false.
        ui.navigationView.setNavigationItemSelectedListener { item ->
            val id = item.itemId
            when (id) {
                R.id.teacherMainDrawerLogout -> {
                    showLogoutConfirmation()
                    return@setNavigationItemSelectedListener true
                }
                R.id.teacherMainDrawerShareApk -> {
                    viewModel.shareApk()
                    return@setNavigationItemSelectedListener true
                }
                R.id.teacherMainDrawerDownloads -> {
                    viewModel.downloads()
                    return@setNavigationItemSelectedListener true
                }
                R.id.mainDrawerSettings -> {
                    viewModel.settings()
                    return@setNavigationItemSelectedListener true
                }
                R.id.teacherMainDrawerScanDocumentation -> {
                    viewModel.documentation()
                    return@setNavigationItemSelectedListener true
                }
                R.id.teacherMainDrawerNormalUserMode -> {
                    viewModel.normalUserMode()
                    return@setNavigationItemSelectedListener true
                }
                R.id.teacherMainDrawerScanQrCode -> {
                    viewModel.scanQrCode()
                    return@setNavigationItemSelectedListener true
                }
            }
            // Unmatched menu ids are reported as not handled.
            false
        }

        // The close button sits in the drawer's first header view, not in the main layout.
        val btnClose = findViewById<NavigationView>(R.id.navigationView)
            .getHeaderView(0).let {
                it.findViewById<ImageButton>(R.id.mainDrawerClose)
            }

        btnClose.setOnClickListener {
            if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                ui.drawerLayout.closeDrawer(GravityCompat.START)
            }
        }

        // Registered with this activity as owner so that the callback follows its lifecycle; back
        // presses go through backButtonPressedAction.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    backButtonPressedAction()
                }
            })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses an open release-notes dialog so that it does not outlive the activity window.
        releaseNotesDialog?.dismiss()
    }

    /**
     * Back first closes an open drawer and finishes the activity only when the drawer is already
     * closed.
     */
    private fun backButtonPressedAction() = if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) {
        ui.drawerLayout.closeDrawer(GravityCompat.START)
    } else {
        finish()
    }

    /**
     * Release notes grouped into lists, one list per dialog. Each inner list becomes the pages of
     * one ViewPager2.
     */
    private var releaseNotes: MutableList<List<ReleaseNote>> = ArrayList()
    /**
     * Index of the group the next dialog will show. It advances on every opening and wraps to 0
     * after the last group.
     */
    private var notesIndex: Int = 0
    private var releaseNotesDialog: AlertDialog? = null

    /**
     * Builds and shows a dialog for the group at notesIndex, then advances the index. Callers must
     * ensure releaseNotes is not empty.
     */
    private fun showReleaseNotesDialog() {
        val builder = AlertDialog.Builder(this)

        val mDialogView = layoutInflater.inflate(R.layout.dialog_release_notes_common, null)

        builder.setView(mDialogView)
        // Not cancelable, so the dialog closes only through cancelButton, trainingClick or
        // onDestroy.
        builder.setCancelable(false)

        val cancelButton: Button = mDialogView.findViewById(R.id.cancelButton)
        val nextButton: Button = mDialogView.findViewById(R.id.nextButton)
        val releaseNotesViewPager: ViewPager2 = mDialogView.findViewById(R.id.releaseNotesViewPager)
        val releaseNotesTabLayout: TabLayout = mDialogView.findViewById(R.id.releaseNotesTabLayout)

        releaseNotesDialog = builder.create()
        releaseNotesDialog?.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        releaseNotesDialog?.show()

        // Works on a snapshot, so a new emission of releaseNotes while the dialog is open does not
        // change the pages shown.
        val releaseNotesMap = releaseNotes.toMutableList()
        val notes = releaseNotesMap[notesIndex]
        // Advances before the wrap check below. With 3 groups, opening at index 2 shows the third
        // group, the index becomes 3, equals the size, and resets to 0.
        notesIndex++

        if (notes.isNotEmpty()) {
            // A group whose first note has the version "teacherTrainings" is treated as a training
            // invitation, and the two buttons get training labels.
            if (notes[0].version == "teacherTrainings") {
                cancelButton.text = getString(R.string.no_thanks)
                nextButton.text = getString(R.string.go_to_training)
            } else {
                cancelButton.text = getString(R.string.close)
                nextButton.text = getString(R.string.next)
            }
            releaseNotesViewPager.adapter = ReleaseNotesPagerAdapter(this, notes)
            // On every page selection the callback refreshes the badge, reports that page's
            // version as read, and for multi-page groups hides Next on the last page.
            releaseNotesViewPager.registerOnPageChangeCallback(object :
                ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    updateMenuBadge()
                    viewModel.markReleaseNoteAsRead(notes[position].version)
                    // Single-page groups skip this, because their Next visibility is fixed once
                    // below.
                    if (notes.size > 1) {
                        nextButton.visibility =
                            (if (position == notes.size - 1) View.GONE else View.VISIBLE)
                    }
                }
            })

            // The empty tab configurator leaves the tabs without labels, so they only mirror the
            // pager position.
            TabLayoutMediator(releaseNotesTabLayout, releaseNotesViewPager) { _, _ -> }.attach()

            // For training groups Next leaves for the teacher app; otherwise it moves to the next
            // page.
            nextButton.setOnClickListener {
                if (notes[0].version == "teacherTrainings") {
                    trainingClick()
                } else
                    nextPageClick(releaseNotesMap, releaseNotesViewPager)
            }

            // A single ordinary note needs no Next button, but a training group always keeps it as
            // its call to action.
            nextButton.visibility =
                (if (notes.size == 1 && notes[0].version != "teacherTrainings") View.GONE else View.VISIBLE)
            releaseNotesTabLayout.visibility =
                (if (notes.size == 1) View.GONE else View.VISIBLE)
        }

        // Wraps the rotating index. This also covers a group that was empty and showed no pages.
        if (notesIndex == releaseNotesMap.size) {
            notesIndex = 0
        }

        // Dismisses only if the dialog exists and is showing, so repeated taps do nothing.
        cancelButton.setOnClickListener {
            if (releaseNotesDialog != null) {
                if (releaseNotesDialog!!.isShowing) {
                    releaseNotesDialog?.dismiss()
                }
            }
        }

    }

    private fun nextPageClick(
        releaseNotesMap: MutableList<List<ReleaseNote>>,
        releaseNotesViewPager: ViewPager2
    ) {
        // Moves one page forward with smooth scrolling and stops at the last page. With 3 pages
        // and currentItem 2, nextItem is 3 and the method returns.
        val nextItem = releaseNotesViewPager.currentItem + 1
        // A missing adapter counts as zero items, so the method does nothing.
        if (nextItem >= (releaseNotesViewPager.adapter?.itemCount ?: 0))
            return
        releaseNotesViewPager.setCurrentItem(nextItem, true)
    }

    /**
     * Runs only while the dialog is showing. It closes the dialog, then opens the installed
     * teacher app or falls back to its store page.
     */
    private fun trainingClick() {
        if (releaseNotesDialog != null) {
            if (releaseNotesDialog!!.isShowing) {
                releaseNotesDialog?.dismiss()
                // A null result means no launch intent was found for that package, which leads to
                // the store fallback.
                val appIntent =
                    getInstalledAppIntent(
                        this@TeacherMainActivity,
                        "de.dortevo.university.mobile.teacherapplication"
                    )
                if (appIntent != null)
                    startActivity(appIntent)
                else
                    openTeacherAppPlayStore()
            }
        }
    }

    /**
     * Counts unread notes across all groups. For example, groups with 1 and 2 unread notes give a
     * badge text of 3, and the bell rings once.
     */
    private fun updateMenuBadge() {

        var unreadNotes = 0
        releaseNotes.forEach { listOfReleaseNotes ->
            listOfReleaseNotes.forEach { note ->
                if (!note.read) {
                    unreadNotes++
                }
            }
        }

        // The bell animation starts on every refresh while any note is unread, including each page
        // change in the dialog.
        if (unreadNotes > 0) {
            ui.topMenuReleaseNotes?.startAnimation(
                AnimationUtils.loadAnimation(
                    applicationContext,
                    R.anim.bell_ring
                )
            )
        }

        val hasUnreadNotes = unreadNotes > 0
        ui.topMenuReleaseNotesBadge?.visibility =
            if (hasUnreadNotes) View.VISIBLE else View.GONE
        // The text is set even when the badge is hidden, so a zero count leaves "0" behind a gone
        // view.
        ui.topMenuReleaseNotesBadge?.text = unreadNotes.toString()
    }

    /**
     * Inflates the privacy overlay into the drawer layout and wires its two buttons.
     */
    private fun showTeacherPrivacy() {
        ui.drawerLayout.inflate(
            R.layout.layout_teacher_privacy,
            true
        )

        val privacyLayout: ConstraintLayout = ui.drawerLayout.findViewById(R.id.privacyLayout)
        val showDocument: Button = ui.drawerLayout.findViewById(R.id.showDocument)
        val acceptCookies: Button = ui.drawerLayout.findViewById(R.id.acceptCookies)
        showDocument.setOnClickListener {
            viewModel.teacherPrivacyDocument()
        }
        acceptCookies.setOnClickListener {
            // Accepting removes the overlay first, then records the consent in the view model.
            ui.drawerLayout.removeView(privacyLayout)
            viewModel.setTeacherPrivacy()
        }
    }

    /**
     * The spinner is shown for the loading state and hidden for ready and error.
     */
    private fun loading() {
        ui.loading.visibility = View.VISIBLE
    }

    private fun ready() {
        ui.loading.visibility = View.GONE
    }

    private fun error() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Starts nextActivity with every redirect parameter as an extra, then clears the parameters so
     * that a later redirect does not reuse them.
     */
    private fun redirect() {
        val intent = Intent().apply {
            setClass(applicationContext, nextActivity)
            redirectParameters.forEach {
                putExtra(it.key, it.value)
            }
        }
        // Cleared after the intent has copied the extras, so the started activity still receives
        // them.
        redirectParameters = HashMap()
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)

        if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            ui.drawerLayout.closeDrawer(GravityCompat.START)
        }

    }

    /**
     * Like redirect, but the target is started in a new task.
     */
    private fun newTaskNavigate() {
        val intent = Intent().apply {
            setClass(applicationContext, nextActivity)
            // FLAG_ACTIVITY_NEW_TASK starts the target in a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            redirectParameters.forEach {
                putExtra(it.key, it.value)
            }
        }
        redirectParameters = HashMap()
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
        if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            ui.drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Starts nextActivity without extras and leaves redirectParameters untouched for a later
     * redirect.
     */
    private fun navigate() {
        val intent = Intent().apply {
            setClass(applicationContext, nextActivity)
        }
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
        if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            ui.drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Opens the URL from redirectParameters["url"] through a chooser. The chooser lists mp4 video
     * handlers plus the plain view intent as an extra option.
     */
    private fun openExternalLink() {
        val url: Uri = Uri.parse(redirectParameters["url"] as String)

        val intent = Intent(Intent.ACTION_VIEW)
        val intents: Array<Intent> = arrayOf(intent)
        intent.data = url

        val videoIntent = Intent(Intent.ACTION_VIEW)
        videoIntent.setDataAndType(url, "video/mp4")

        // The chooser is built from the video intent. EXTRA_INITIAL_INTENTS adds the generic view
        // intent, so browsers appear as well.
        val chooserIntent = Intent.createChooser(videoIntent, getString(R.string.open))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)

        // If the chooser cannot be started, the plain ACTION_VIEW intent is tried directly.
        try {
            startActivity(chooserIntent)
        } catch (e: java.lang.Exception) {
            startActivity(intent)
        }
    }

    /**
     * Asks for confirmation before logging out. Only the positive button reaches viewModel.logout,
     * and cancelling does nothing.
     */
    private fun showLogoutConfirmation() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)

        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_logout_title))
        builder.setMessage(R.string.teacher_logout_description)

        // The only path from this dialog to viewModel.logout.
        builder.setPositiveButton(getString(R.string.teacher_logout_ok)) { dialog, which ->
            viewModel.logout()
        }

        builder.setNegativeButton(getString(R.string.teacher_logout_cancel)) { _, _ -> }

        builder.setCancelable(true)
        builder.setOnCancelListener { }

        val alert = builder.create()
        alert.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)

        alert.show()
    }

    /**
     * Shows a view-model message in an alert with a fixed title. The OK button and cancelling only
     * close it.
     */
    private fun showDialogWithMessage(message: ParameterizedMessage) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)

        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        // The title is always the spot-server-running string, whatever message is shown.
        builder.setTitle(getString(R.string.teacher_center_error_spot_server_running))
        builder.setMessage(message.message)

        builder.setPositiveButton(getString(R.string.dialog_general_info_ok)) { dialog, which ->
        }

        builder.setCancelable(true)
        builder.setOnCancelListener { }
        val alert = builder.create()
        alert.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)

        alert.show()
    }

}
