/*
 * Shows one student group, taken from the "studentGroup" long extra, in two tabs: a student list
 * and the group's progress. It also turns the view model's streams into navigation, dialogs,
 * messages and menu changes. BaseActivity drives the setup through the initialize, initializeUi,
 * initializeViewModel and initializeListeners overrides. initialize must run before initializeUi,
 * because initializeUi reads the lateinit fragments. The internal fields nextActivity,
 * redirectParameters, groupName, pdfPath and unsupportedUsersFound are handed to the consumers
 * together with the activity. They are read here when starting the next screen, building the
 * options menu, opening the PDF and confirming deletion.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayoutMediator
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.student.viewpager.ViewPagerFragmentAdapter
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.addMarginBetweenTabs
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.attachViewpager
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.progress.StudentProgressFragment
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.studentslist.StudentsListFragment
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.changenickname.NicknameChangeFragment
import de.dortevo.university.mobile.languageapplication.ui.util.changeMenuIconTint
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Implements the nickname-change callback, so results from NicknameChangeFragment refresh this
 * screen's list and show a top message.
 */
class StudentGroupActivity : BaseActivity(), NicknameChangeFragment.NicknameChangeBottomSheetCallback {

    /**
     * -1 marks "no id given"; onCreate treats any value of zero or below as invalid.
     */
    private var intentGroupId: Long = -1L

    /**
     * Set on every pause, so the first onResume after creation skips reloading while every later
     * resume reloads the group once and clears the flag.
     */
    private var isPauseCalled = false

    /**
     * Target of redirect, navigate and activityForResult; calling any of them before this is set
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var nextActivity: Class<out AppCompatActivity>

    internal lateinit var studentsListFragment: StudentsListFragment
    private lateinit var studentProgressFragment: StudentProgressFragment
    private lateinit var viewPagerFragmentAdapter: ViewPagerFragmentAdapter

    /**
     * Extras copied into the next activity's intent; each navigation method replaces it with an
     * empty map afterwards, so one set of parameters is used only once.
     */
    internal var redirectParameters: Map<String, Serializable> = HashMap()

    /**
     * Read by the delete confirmation; a blank name switches to the generic warning text.
     */
    internal var groupName: String = ""

    /**
     * Tab position equals the enum index, so position 0 is STUDENTS and 1 is PROGRESS, matching
     * the order in which initializeUi adds the fragments.
     */
    private val tabs = Tabs.entries.toList()

    override val viewModelClass = StudentGroupViewModel::class.java

    /**
     * Casts the base class's view model once on first use; if the base class created another type
     * this throws ClassCastException.
     */
    override val viewModel: StudentGroupViewModel by lazy {
        super.viewModel as StudentGroupViewModel
    }

    override val layoutResource = R.layout.activity_student_group

    override val toolbar by lazy {
        findViewById<Toolbar>(R.id.topMenu)
    }

    public override val toolbarController: TeacherMainController by lazy {
        super.toolbarController as TeacherMainController
    }

    /**
     * Created when the activity object is constructed; its views are only usable once the layout
     * has been set.
     */
    internal val ui = StudentGroupUi(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The id is read before super.onCreate, so it is already set when the base setup runs.
        intentGroupId = intent.getLongExtra(
            "studentGroup",
            -1L
        )

        // Asks the dispatcher to go back for a missing or non-positive id; execution still
        // continues into super.onCreate afterwards.
        if (intentGroupId <= 0) {
            onBackPressedDispatcher.onBackPressed()
        }

        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // Reloads data changed on other screens, for example after returning from the next
        // activity started by navigate.
        if (isPauseCalled) {
            isPauseCalled = false
            viewModel.initialize(intentGroupId)
        }
    }

    override fun onPause() {
        super.onPause()

        isPauseCalled = true
    }

    override fun initialize() {
        super.initialize()

        // Both fragments receive the same group id as the activity.
        studentsListFragment = StudentsListFragment.create(intentGroupId)
        studentProgressFragment = StudentProgressFragment.create(intentGroupId)
    }

    override fun initializeUi() {
        // Fragments must be added in Tabs order; swapping these lines would give the list fragment
        // the progress tab's icon and title.
        viewPagerFragmentAdapter = ViewPagerFragmentAdapter(this)
        viewPagerFragmentAdapter.addFragment(studentsListFragment)
        viewPagerFragmentAdapter.addFragment(studentProgressFragment)
        // Swiping is disabled, so pages change only by tapping a tab.
        ui.viewPager.isUserInputEnabled = false
        ui.viewPager.adapter = viewPagerFragmentAdapter

        // Labels each tab from the Tabs entry at its position, e.g. position 1 gets the PROGRESS
        // icon and title.
        TabLayoutMediator(ui.tabLayout, ui.viewPager) { tab, position ->
            tab.icon = AppCompatResources.getDrawable(this, tabs[position].icon)
            tab.text = getString(tabs[position].title)
        }.attach()

        // The add button is visible only on the students tab; switching to position 1 (PROGRESS)
        // sets it to GONE.
        ui.tabLayout.attachViewpager(
            ui.viewPager,
            onTabChanged = { position ->
                ui.addButton.visibility =
                    if (position == Tabs.STUDENTS.ordinal) View.VISIBLE else View.GONE
            }
        )

        ui.tabLayout.addMarginBetweenTabs()

        // A TextView must be selected for a marquee ellipsize to scroll, in case the layout uses
        // one.
        ui.groupNameTextView.isSelected = true

        toolbarController.apply {
            label = getString(R.string.student_group_title)
            backVisible = true
            languageVisible = false
            profileVisible = false
            finishOnBack = true
            moreOptionsVisible = true
            // The more-options button is shown but starts disabled.
            moreOptionsEnabled = false
        }

        // Mirrors the activity's layout direction so tab order flips in right-to-left locales.
        ui.tabLayout.layoutDirection = layoutDirection
    }

    override fun initializeViewModel() {
        viewModel.initialize(intentGroupId)
    }

    override fun initializeListeners() {
        // Each stream is handed to its UI-thread consumer; the consumers hold the activity weakly
        // and drop items once it is gone.
        val weakActivity = WeakReference<Activity>(this)

        // The state stream is split by two predicates. States matching ShallThrottlePredicate pass
        // through throttleFirst, which emits the first item and drops the rest within 500 ms. For
        // example, two navigation states 200 ms apart trigger only one navigation.
        subscription(
            viewModel.state
                .filter(ShallThrottlePredicate)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(NavigationUiConsumer(weakActivity, this))
        )

        // States rejected by the throttle predicate go to the state consumer without delay.
        subscription(
            viewModel.state
                .filter(NotThrottlePredicate)
                .subscribe(StateUiConsumer(weakActivity, this))
        )

        subscription(viewModel.next.subscribe(NextActivityUiConsumer(weakActivity, this)))

        subscription(viewModel.redirectParameters.subscribe(RedirectParametersUiConsumer(weakActivity, this)))

        subscription(viewModel.group.subscribe(GroupUiConsumer(weakActivity, this)))

        subscription(viewModel.student.subscribe(StudentUiConsumer(weakActivity, this)))

        subscription(viewModel.students.subscribe(StudentListUiConsumer(weakActivity, this)))

        // A missing group and a removed group are handled by the same finishing consumer type.
        subscription(viewModel.groupNonExistent.subscribe(FinishUiConsumer(weakActivity, this)))

        subscription(viewModel.groupRemoved.subscribe(FinishUiConsumer(weakActivity, this)))

        subscription(viewModel.scoreLogCompleteEvent.subscribe(ScoreLogCompleteUiConsumer(weakActivity, this)))

        subscription(viewModel.clientEvent.subscribe(ClientEventUiConsumer(weakActivity, this)))

        subscription(viewModel.unsupportedUsersFound.subscribe(UnsupportedUsersFoundUiConsumer(weakActivity, this)))

        subscription(viewModel.dialog.subscribe(DialogUiConsumer(weakActivity, this)))

        subscription(viewModel.avatarGenerationStatus.subscribe(AvatarGenerationStatusUiConsumer(weakActivity, this)))

        subscription(viewModel.failedPopupAlreadyShown.subscribe(FailedPopupAlreadyShownUiConsumer(weakActivity, this)))

        // The toolbar's more button opens the popup built in onOptionsClicked, passing the clicked
        // view as the anchor.
        toolbarController.moreListener = { onOptionsClicked(it) }

        // The floating button extends when the app bar is fully expanded and shrinks when it is
        // fully collapsed; IDLE leaves it as it is.
        ui.appBar.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                if (state === State.EXPANDED) {
                    if (!ui.addButton.isExtended) {
                        ui.addButton.extend()
                    }
                } else if (state === State.COLLAPSED) {
                    if (ui.addButton.isExtended) {
                        ui.addButton.shrink()
                    }
                }
            }
        })

        // Does the same as the add_student menu item.
        ui.addButton.setOnClickListener {
            viewModel.addNewUsers()
        }
    }

    /**
     * Updates the list fragment at once, then reloads the whole group from the view model and
     * posts a success message at the top.
     */
    override fun onNicknameChangeSuccess(nickname: Nickname) {
        studentsListFragment.onNicknameChanged(nickname)

        viewModel.initialize(intentGroupId)
        viewModel.messages.top.success.onNext(
            ParameterizedMessage(
                R.string.student_profile_nickname_success
            )
        )
    }

    override fun onNicknameChangeFailed() {
        viewModel.messages.top.error.onNext(
            ParameterizedMessage(
                R.string.student_profile_nickname_failure
            )
        )
    }

    /**
     * Builds a fresh popup on every click. When unsupportedUsersFound is set, a reduced menu with
     * recreate and delete replaces the normal one. The listener returns true for each handled id
     * and false for any other item.
     */
    private fun onOptionsClicked(v: View) {
        val popupMenu = PopupMenu(this, v)

        if (unsupportedUsersFound) {
            popupMenu.inflate(R.menu.menu_student_group_unsupported)
        } else {
            popupMenu.inflate(R.menu.menu_student_group)
        }

        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.share_group -> {
                    viewModel.shareGroup()
                    return@setOnMenuItemClickListener true
                }

                R.id.edit_group -> {
                    viewModel.editGroup()
                    return@setOnMenuItemClickListener true
                }

                R.id.delete_group -> {
                    showRemoveWarning(groupName)
                    return@setOnMenuItemClickListener true
                }

                R.id.show_pdf -> {
                    onOpenPdfClicked()
                    return@setOnMenuItemClickListener true
                }

                R.id.report_pdf -> {
                    viewModel.monthlyReport()
                    return@setOnMenuItemClickListener true
                }

                R.id.add_student -> {
                    viewModel.addNewUsers()
                    return@setOnMenuItemClickListener true
                }

                R.id.update_scores -> {
                    viewModel.openSyncScores()
                    return@setOnMenuItemClickListener true
                }

                R.id.recreate -> {
                    showUnsupportedUsersFoundWarning()
                    return@setOnMenuItemClickListener true
                }
            }

            return@setOnMenuItemClickListener false
        }

        val menu = popupMenu.menu
        // Wraps the popup's menu, which is assumed to be a MenuBuilder (the cast fails otherwise),
        // in a MenuPopupHelper so icons can be forced visible. The helper, not the PopupMenu, is
        // what gets shown.
        val menuPopupHelper = MenuPopupHelper(this, menu as MenuBuilder, v)

        MenuCompat.setGroupDividerEnabled(menu, true)

        // Tints only the items of the menu variant that was inflated; delete is red in both
        // variants.
        if (unsupportedUsersFound) {
            changeMenuIconTint(this, menu, R.id.recreate, R.color.ak_dark_blue)
            changeMenuIconTint(this, menu, R.id.delete_group, R.color.ak_error_red)
        } else {
            changeMenuIconTint(this, menu, R.id.show_pdf, R.color.ak_dark_blue)
            changeMenuIconTint(this, menu, R.id.add_student, R.color.ak_dark_blue)
            changeMenuIconTint(this, menu, R.id.share_group, R.color.ak_dark_blue)
            changeMenuIconTint(this, menu, R.id.update_scores, R.color.ak_dark_blue)
            changeMenuIconTint(this, menu, R.id.edit_group, R.color.ak_dark_blue)
            changeMenuIconTint(this, menu, R.id.delete_group, R.color.ak_error_red)
        }

        menuPopupHelper.setForceShowIcon(true)
        menuPopupHelper.show()
    }

    private fun onOpenPdfClicked() {
        // A null or blank path means the PDF is not ready, so the avatar-update-in-progress dialog
        // is shown instead of a viewer.
        if (pdfPath.isNullOrBlank()) {
            showAvatarUpdateInProgressAlertDialog()
        } else {
            val targetUri = Uri.parse(pdfPath)

            val intent = Intent(Intent.ACTION_VIEW)

            // Grants the viewer read access to the URI; without it a content URI could not be
            // opened by the other app.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.setDataAndType(targetUri, "application/pdf")

            // When no app can show PDFs, a top warning is shown instead of crashing.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                onScreenInformation.top.warning(
                    ui.activity,
                    getString(R.string.document_pdf_viewer_not_found)
                )
            }
        }
    }

    private fun showRemoveWarning(groupName: String) {
        // The generic text without a group name is used when the name is blank or equals this
        // exact literal.
        val message = if (groupName.trim().isEmpty() ||
            groupName == "unicef"
        ) {
            getString(
                R.string.student_group_remove_alert_description_no_group,
                getString(R.string.confirm_remove)
            )
        } else {
            getString(
                R.string.student_group_remove_alert_description,
                groupName,
                getString(R.string.confirm_remove)
            )
        }

        val dialogBuilder = AlertDialog.Builder(this)

        dialogBuilder.setIcon(R.drawable.ic_alert_orange_24dp)
        dialogBuilder.setTitle(getString(R.string.student_group_remove_alert_title))

        val view = layoutInflater.inflate(R.layout.dialog_student_group_confirm_remove, null)

        dialogBuilder.setView(view)

        val confirmEditText = view.findViewById<EditText>(R.id.confirmEditText)
        val descriptionTextView = view.findViewById<TextView>(R.id.descriptionTextView)

        descriptionTextView.text = message

        // The dialog callback holds the activity weakly, so a click after the activity is gone
        // does nothing.
        val activity = WeakReference(this)

        dialogBuilder.setPositiveButton(getString(R.string.student_group_remove_ok_button)) { _, _ ->
            activity.get()?.let {
                // The typed text must equal the confirm_remove string exactly and
                // case-sensitively; anything else shows a toast and leaves the group in place.
                if (confirmEditText.text.toString().equals(
                        it.getString(R.string.confirm_remove),
                        ignoreCase = false
                    )
                ) {
                    it.viewModel.removeGroup()
                } else {
                    WeakReference(applicationContext).get()?.let { context ->
                        Toast.makeText(
                            context,
                            it.getString(R.string.student_group_confirm_remove_not_removed),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        // Cancel only dismisses the dialog.
        dialogBuilder.setNegativeButton(
            getString(R.string.cancel),
            { _, _ -> }
        )

        dialogBuilder.setCancelable(true)

        val dialog = dialogBuilder.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Internal state passed to the stream consumers together with the activity.
     */
    internal var failedPopupAlreadyShown = false

    /**
     * Content URI of the group's PDF; null or blank means it is not available yet.
     */
    internal var pdfPath: String? = null

    /**
     * Chooses the reduced options menu and the tints applied to it.
     */
    internal var unsupportedUsersFound = false

    /**
     * Confirming asks the view model to rebuild the group from its original file; cancelling only
     * dismisses.
     */
    internal fun showUnsupportedUsersFoundWarning() {
        val dialogBuilder = AlertDialog.Builder(this)

        dialogBuilder.setIcon(R.drawable.ic_alert_orange_24dp)
        dialogBuilder.setTitle(getString(R.string.student_group_unsupported_users_found_title))

        dialogBuilder.setMessage(getString(R.string.student_group_unsupported_users_found_body))

        val activity = WeakReference(this)

        dialogBuilder.setPositiveButton(getString(R.string.student_group_unsupported_users_found_ok)) { _, _ ->
            activity.get()?.viewModel?.recreateGroupFromOriginalFile()
        }

        dialogBuilder.setNegativeButton(
            getString(R.string.student_group_unsupported_users_found_cancel),
            { _, _ -> }
        )

        dialogBuilder.setCancelable(true)

        val dialog = dialogBuilder.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * The title is fixed, and only the body comes from the given message; OK and cancel both just
     * close the dialog.
     */
    internal fun showDialogWithMessage(parameterizedMessage: ParameterizedMessage) {

        val dialogBuilder = AlertDialog.Builder(this)

        dialogBuilder.setIcon(R.drawable.ic_alert_orange_24dp)
        dialogBuilder.setTitle(getString(R.string.teacher_center_error_spot_server_running))

        dialogBuilder.setMessage(parameterizedMessage.message)

        dialogBuilder.setPositiveButton(getString(R.string.dialog_general_info_ok)) { _, _ -> }

        dialogBuilder.setCancelable(true)
        dialogBuilder.setOnCancelListener { _ -> }

        val dialog = dialogBuilder.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()

    }

    /**
     * Copies every redirect parameter into the intent, clears them, starts nextActivity with a
     * fade, and then finishes this activity, so it is removed from the back stack.
     */
    internal fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)

        for ((key, value) in redirectParameters) {
            intent.putExtra(key, value)
        }

        redirectParameters = HashMap()

        startActivity(intent)
        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )
        finish()
    }

    /**
     * Navigate to next activity - do not close the current activity, it should stay in the background.
     */
    internal fun navigate() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)

        for ((key, value) in redirectParameters) {
            intent.putExtra(key, value)
        }

        redirectParameters = HashMap()

        startActivity(intent)
        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )
    }

    /**
     * Same as navigate, but starts nextActivity for a result with request code 1.
     */
    internal fun activityForResult() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)

        for ((key, value) in redirectParameters) {
            intent.putExtra(key, value)
        }

        redirectParameters = HashMap()

        startActivityForResult(intent, 1)
        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )
    }

    /**
     * Try again here only closes the dialog; it does not reload anything.
     */
    private fun showAvatarUpdateInProgressAlertDialog() {
        val dialogBuilder = AlertDialog.Builder(this)

        val view = layoutInflater.inflate(R.layout.dialog_users_avatar_updating, null)

        dialogBuilder.setView(view)

        val tryAgainButton = view.findViewById<Button>(R.id.tryAgainButton)

        dialogBuilder.setCancelable(true)

        val dialog = dialogBuilder.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()

        tryAgainButton.setOnClickListener {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
    }

    /**
     * Try again closes the dialog and asks the view model to load the avatars again, through a
     * weak reference; close only dismisses.
     */
    internal fun showAvatarUpdateFailedAlertDialog() {
        val dialogBuilder = AlertDialog.Builder(this)

        val view = layoutInflater.inflate(R.layout.dialog_users_avatar_failed, null)

        dialogBuilder.setView(view)

        val closeButton = view.findViewById<Button>(R.id.closeButton)
        val tryAgainButton = view.findViewById<Button>(R.id.tryAgainButton)

        dialogBuilder.setCancelable(true)

        val dialog = dialogBuilder.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()

        val activity = WeakReference(this)

        tryAgainButton.setOnClickListener {
            if (dialog.isShowing) {
                dialog.dismiss()
            }

            activity.get()?.viewModel?.loadAvatars()
        }

        closeButton.setOnClickListener {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
    }

    /**
     * Reduces app bar offsets to three states and calls onStateChanged only when the state
     * changes. With a totalScrollRange of 200, an offset of 0 gives EXPANDED, -200 gives COLLAPSED
     * and -120 gives IDLE. Because the listener starts in IDLE, a first offset in the middle of
     * the range reports nothing.
     */
    abstract class AppBarStateChangeListener : AppBarLayout.OnOffsetChangedListener {
        enum class State {
            EXPANDED,
            COLLAPSED,
            IDLE
        }

        private var mCurrentState = State.IDLE
        override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
            mCurrentState = if (i == 0) {
                if (mCurrentState != State.EXPANDED) {
                    onStateChanged(appBarLayout, State.EXPANDED)
                }
                State.EXPANDED
            } else if (abs(i) >= appBarLayout.totalScrollRange) {
                if (mCurrentState != State.COLLAPSED) {
                    onStateChanged(appBarLayout, State.COLLAPSED)
                }
                State.COLLAPSED
            } else {
                if (mCurrentState != State.IDLE) {
                    onStateChanged(appBarLayout, State.IDLE)
                }
                State.IDLE
            }
        }

        abstract fun onStateChanged(appBarLayout: AppBarLayout, state: State)
    }

    /**
     * Order of entries defines tab positions and must match the order in which fragments are added
     * to the adapter.
     */
    enum class Tabs(val icon: Int, val title: Int) {
        STUDENTS(R.drawable.ic_manage_students_dark_blue_24dp, R.string.student_group_tab_students),
        PROGRESS(R.drawable.ic_progress_students, R.string.student_group_tab_progress),
    }
}
