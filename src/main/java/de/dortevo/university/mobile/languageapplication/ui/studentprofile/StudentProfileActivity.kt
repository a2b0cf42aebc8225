/*
 * Shows one student's profile within a group as three swipeable pages: coins, learning progress
 * and a line chart comparison. It routes the view model's streams into those fragments and into
 * the header views. The student and group ids come from intent extras. initialize builds the
 * fragments, initializeUi binds them to the pager and tabs, and initializeListeners subscribes to
 * the view model. Loading starts only when onFragmentAttached has been called twice. The toolbar's
 * overflow button opens a popup menu for nickname editing, QR code display and removal from the
 * group, each ending in a dialog, a bottom sheet or a view model call.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuCompat
import androidx.viewpager2.widget.ViewPager2
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.common.student.viewpager.ViewPagerFragmentAdapter
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.addCustomTab
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.addMarginBetweenTabs
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.attachViewpager
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.changenickname.NicknameChangeFragment
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.learningprogress.LearningProgressFragment
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.linechart.LineChartFragment
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.studentscore.StudentScoreFragment
import de.dortevo.university.mobile.languageapplication.ui.util.changeMenuIconTint
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.setMenuItemVisibility
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.qrcode.QrCodeView
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import java.io.Serializable
import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit

class StudentProfileActivity : BaseActivity(), StudentProfileFragmentsCallbacks,
    NicknameChangeFragment.NicknameChangeBottomSheetCallback {
    companion object {
        /**
         * Tag under which the nickname bottom sheet is shown in the support fragment manager.
         */
        const val nicknameChangeFragmentTag = "nicknameChangeFragmentTag"
    }

    lateinit var studentScoreFragment: StudentScoreFragment
    lateinit var learningProgressFragment: LearningProgressFragment
    private lateinit var lineChartFragment: LineChartFragment
    private lateinit var viewPagerFragmentAdapter: ViewPagerFragmentAdapter
    /**
     * Counts onFragmentAttached calls; the view model is initialized only when this reaches
     * exactly 2.
     */
    private var fragmentCounter = 0
    /**
     * Target of navigate and redirect, set from viewModel.next; it must have arrived before a
     * "navigate" or "redirect" state, or reading this lateinit field throws.
     */
    lateinit var nextActivity: Class<out AppCompatActivity>
    /**
     * Extras copied into the next intent; reset to an empty map after every launch so one launch's
     * parameters never carry over to the next.
     */
    var redirectParameters: Map<String, Serializable> = HashMap()
    var groupColor = 0
    /**
     * Last nickname from the profile stream; decides whether the menu offers change or add, and
     * seeds the bottom sheet (empty string when null).
     */
    var nickname: String? = null
    var groupName = ""
    private var studentId = ""
    /**
     * Stays -1 when the "studentGroup" extra is missing; onFragmentAttached then leaves the screen
     * instead of loading.
     */
    private var groupId = -1L
    /**
     * Last selected pager position; -1 until the first onPageSelected, so the initial selection is
     * not treated as a page change.
     */
    private var selectedPage = -1

    override val viewModelClass = StudentProfileViewModel::class.java
    /**
     * Narrows the base class's view model to this screen's type, resolved on first access.
     */
    override val viewModel: StudentProfileViewModel by lazy { super.viewModel as StudentProfileViewModel }

    @LayoutRes
    override val layoutResource = R.layout.activity_student_profile
    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    override val toolbarController by lazy { super.toolbarController as TeacherMainController }
    /**
     * Views are looked up lazily through this holder, on first use rather than at construction.
     */
    private val ui = StudentProfileUi(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so both ids are already set when the base onCreate runs; a
        // missing student id becomes an empty string.
        studentId = intent.getStringExtra("studentId") ?: ""
        groupId = intent.getLongExtra("studentGroup", -1L)
        super.onCreate(savedInstanceState)
    }

    override fun initialize() {
        super.initialize()
        studentScoreFragment = StudentScoreFragment()
        learningProgressFragment = LearningProgressFragment()
        // Only the chart fragment receives the ids directly; the other two are fed through view
        // model streams in initializeListeners.
        lineChartFragment = LineChartFragment().initialize(groupId, studentId)
    }

    override fun initializeUi() {
        viewPagerFragmentAdapter = ViewPagerFragmentAdapter(this)
        // With a limit of 1, ViewPager2 keeps one page on each side of the visible one alive.
        ui.viewPager.offscreenPageLimit = OFFSCREEN_PAGE_LIMIT_DEFAULT
        viewPagerFragmentAdapter.addFragment(studentScoreFragment)
        viewPagerFragmentAdapter.addFragment(learningProgressFragment)
        viewPagerFragmentAdapter.addFragment(lineChartFragment)
        // Tabs are added in the same order as the adapter's fragments, so tab n matches page n;
        // page 0 is the coin page checked in the page callback.
        ui.tabLayout.addCustomTab(
            R.string.student_profile_tab_coins,
            R.drawable.ic_dortevo_scores_24dp
        )
        ui.tabLayout.addCustomTab(
            R.string.student_profile_tab_learning_progress,
            R.drawable.ic_account_outline_24dp
        )
        ui.tabLayout.addCustomTab(
            R.string.student_profile_tab_comparison,
            R.drawable.ic_chart_line_variant_24dp
        )
        ui.viewPager.adapter = viewPagerFragmentAdapter
        ui.tabLayout.addMarginBetweenTabs()
        ui.tabLayout.attachViewpager(ui.viewPager)
        toolbarController.backVisible = true
        toolbarController.languageVisible = false
        toolbarController.profileVisible = false
        toolbarController.finishOnBack = true
        // Visible by default; a notEditableUser emission hides it again.
        toolbarController.moreOptionsVisible = true
        // Copies the activity's layout direction, so tabs follow right-to-left layouts too.
        ui.tabLayout.layoutDirection = layoutDirection
    }

    override fun initializeListeners() {
        // States.shallThrottle splits the state strings. The throttled ones trigger activity
        // launches, and only the first within each 500 ms window is handled, so a burst of
        // emissions starts one activity.
        subscription(viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) {
                when (it) {
                    "redirect" -> redirect()
                    "navigate" -> navigate()
                }
            })
        // The remaining states only toggle the full-screen loading view; "ready" and "error" both
        // hide it.
        subscription(viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribeUiThread(this) {
                when (it) {
                    "loading" -> runOnUiThread { ui.loading.visibility = View.VISIBLE }
                    "ready" -> runOnUiThread { ui.loading.visibility = View.GONE }
                    "error" -> runOnUiThread { ui.loading.visibility = View.GONE }
                }
            })
        // On "loading" the fragment's old scores and empty view are cleared, so stale data is not
        // shown while the reload runs.
        subscription(viewModel.learningProgressState
            .filter { !States.shallThrottle(it) }
            .subscribeUiThread(this) {
                when (it) {
                    "loading" -> runOnUiThread {
                        learningProgressFragment.setLoadingViewVisibility(true)
                        learningProgressFragment.setEmptyViewVisibility(false)
                        learningProgressFragment.setStudentScores(listOf())
                    }
                    "ready" -> runOnUiThread {
                        learningProgressFragment.setLoadingViewVisibility(false)
                    }
                    "error" -> runOnUiThread {
                        learningProgressFragment.setLoadingViewVisibility(false)
                    }
                }
            })
        // These two streams only store values; the launch itself happens when a "navigate" or
        // "redirect" state arrives.
        subscription(viewModel.next.subscribeUiThread(this) {
            nextActivity = it
        })
        subscription(viewModel.redirectParameters.subscribeUiThread(this) {
            redirectParameters = it
        })
        subscription(viewModel.qrCode.subscribeUiThread(this) {
            showQrCodeDialog(it)
        })
        subscription(viewModel.userRemoved.subscribeUiThread(this) {
            // Removing the student from the group closes the profile.
            finish()
        })
        subscription(viewModel.creationBatch.subscribeUiThread(this) {
            toolbarController.label = it.label
        })
        // With a nickname, the nickname becomes the title and the real name the subtitle; without
        // one, the real name is the title and the subtitle is hidden.
        subscription(viewModel.profile.subscribeUiThread(this) { profile ->
            ui.iconImageView.setBackgroundColor(profile.color)
            if (profile.avatar != null) {
                ui.iconImageView.setImageBitmap(profile.avatar)
            } else {
                ui.iconImageView.setImageResource(R.drawable.ic_default_avatar)
            }
            if (profile.nickName.isNullOrEmpty()) {
                ui.subtitleTextView.visibility = View.GONE
                ui.titleTextView.text = profile.studentName
            } else {
                ui.subtitleTextView.visibility = View.VISIBLE
                ui.titleTextView.text = profile.nickName
                ui.subtitleTextView.text = profile.studentName
            }
            // Cached for the popup menu, the removal warning and the QR dialog.
            nickname = profile.nickName
            groupName = profile.groupName
            groupColor = profile.color
        })
        subscription(viewModel.notEditableUser.subscribeUiThread(this) {
            // Nothing in this class shows the button again, so the menu stays unreachable for this
            // user.
            toolbarController.moreOptionsVisible = false
        })
        subscription(viewModel.weeklyScoreSubject.subscribeUiThread(this) { weeklyScore ->
            studentScoreFragment.populateDiagram(weeklyScore)
        })
        subscription(viewModel.studentScores.subscribeUiThread(this) { studentScores ->
            this.learningProgressFragment.setStudentScores(studentScores)
        })
        subscription(viewModel.emptyScores.subscribeUiThread(this) { emptyScores ->
            this.learningProgressFragment.setEmptyViewVisibility(emptyScores)
        })
        subscription(viewModel.filteredDateList.subscribeUiThread(this) { filteredDateList ->
            learningProgressFragment.setFilteredDateList(filteredDateList)
        })
        // The toolbar passes the clicked view, which anchors the popup.
        toolbarController.moreListener = { onOptionsClicked(it) }
        ui.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // When selects coin tab, update weekly score
                if (
                    selectedPage != -1 && // not the initial selection
                    selectedPage != position && // page actually changed
                    position == 0 // coin page
                ) {
                    viewModel.updateWeeklyScore()
                }
                // Stored after the check so the next call compares against it. Example: initial 0
                // does nothing (previous -1), a swipe to 1 does nothing, and a swipe back to 0
                // calls updateWeeklyScore.
                selectedPage = position
            }
        })
    }

    override fun onFragmentAttached() {
        // Data loading starts once the second fragment has attached
        fragmentCounter++
        if (fragmentCounter == 2) {
            // -1 is the default used when the group extra is missing; in that case the screen
            // closes through the back dispatcher instead of loading.
            if (groupId != -1L) {
                viewModel.initialize(studentId, groupId)
            } else {
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * Date range picks from the fragments are forwarded unchanged to the view model.
     */
    override fun changeDateRange(startDate: Date, endDate: Date) {
        viewModel.changeDateRange(startDate, endDate)
    }

    override fun onNicknameChangeSuccess(nickname: Nickname) {
        // The view model is updated first so the header can refresh, then the top success message
        // is published.
        viewModel.onNicknameChanged(nickname)
        messages.top.success.onNext(
            ParameterizedMessage(de.dortevo.university.mobile.languageapplication.R.string.student_profile_nickname_success))
    }

    override fun onNicknameChangeFailed() {
        messages.top.error.onNext(
            ParameterizedMessage(de.dortevo.university.mobile.languageapplication.R.string.student_profile_nickname_failure))
    }

    /**
     * MenuBuilder and MenuPopupHelper are restricted appcompat classes; they are used here to
     * force icons into the popup.
     */
    @SuppressLint("RestrictedApi")
    private fun onOptionsClicked(view: View) {
        val popupMenu = PopupMenu(this, view)
        val menu = popupMenu.menu
        // The popup's menu is cast to MenuBuilder so MenuPopupHelper can display that same menu
        // with icons; popupMenu.show is never called, and the helper shows it instead.
        val menuHelper = MenuPopupHelper(this, menu as MenuBuilder, view)
        MenuCompat.setGroupDividerEnabled(menu, true)
        popupMenu.inflate(R.menu.menu_student_profile)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.delete_from_group -> {
                    showRemoveWarning(groupName)
                    return@setOnMenuItemClickListener true
                }
                // Both entries open the same bottom sheet, seeded with the cached nickname or an
                // empty string.
                R.id.change_nick_name, R.id.add_nick_name -> {
                    NicknameChangeFragment.create(groupId, studentId, nickname ?: "")
                        .show(supportFragmentManager, nicknameChangeFragmentTag)
                    return@setOnMenuItemClickListener true
                }
                R.id.qr_cde -> {
                    viewModel.showQRCode()
                    return@setOnMenuItemClickListener true
                }
                else -> {
                    // Unknown ids are reported as not handled.
                    return@setOnMenuItemClickListener false
                }
            }
        }
        menuHelper.setForceShowIcon(true)
        menuHelper.show()
        // Adjusted on the live menu after show: exactly one of change or add is visible, depending
        // on the cached nickname.
        if (!nickname.isNullOrEmpty()) {
            menu.setMenuItemVisibility(R.id.change_nick_name, true)
            menu.setMenuItemVisibility(R.id.add_nick_name, false)
        } else {
            menu.setMenuItemVisibility(R.id.change_nick_name, false)
            menu.setMenuItemVisibility(R.id.add_nick_name, true)
        }
        changeMenuIconTint(this, menu, R.id.qr_cde, R.color.ak_primary_color)
        changeMenuIconTint(this, menu, R.id.delete_from_group, R.color.ak_error_red)
    }

    /**
     * Builds an explicit intent for nextActivity with every redirect parameter as a Serializable
     * extra, clears the parameters, starts the activity and applies a fade transition; this
     * activity is not finished.
     */
    internal fun navigate() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        redirectParameters.forEach { (key, value) -> intent.putExtra(key, value) }
        redirectParameters = HashMap()
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Same steps as navigate, triggered by the "redirect" state instead.
     */
    internal fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        redirectParameters.forEach { (key, value) -> intent.putExtra(key, value) }
        redirectParameters = HashMap()
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    private fun showRemoveWarning(groupName: String) {
        // A blank group name, or a name equal to that literal, selects the text without a group
        // name; otherwise the name is formatted into the message.
        val description = if (groupName.trim().isEmpty()
            || groupName == "unicef") {
            getString(R.string.student_profile_remove_alert_description_no_group)
        } else {
            getString(R.string.student_profile_remove_alert_description, groupName)
        }
        val builder = AlertDialog.Builder(this)
        builder.apply {
            setIcon(de.dortevo.university.mobile.languageapplication.R.drawable.ic_alert_orange_24dp)
            setTitle(getString(de.dortevo.university.mobile.languageapplication.R.string.student_profile_remove_alert_title))
            setMessage(description)
            // Only the positive button acts; the resulting userRemoved emission finishes the
            // activity.
            setPositiveButton(getString(de.dortevo.university.mobile.languageapplication.R.string.student_profile_remove_from_group_short)) { _, _ -> viewModel.removeUserFromGroup() }
            setNegativeButton(getString(de.dortevo.university.mobile.languageapplication.R.string.cancel)) { _, _ ->
            }
            setCancelable(true)
            setOnCancelListener {
            }
        }
        val dialog = builder.create()
        // window is nullable on the dialog, hence the safe call before setting the background
        // drawable.
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Shows the QR bitmap in a dialog, tinted with the group colour cached from the profile
     * stream.
     */
    internal fun showQrCodeDialog(bitmap: Bitmap) {
        val context = this

        val builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.student_profile_qr_code))
        builder.setPositiveButton(getString(R.string.close)) { _, _ ->
        }
        builder.setCancelable(true)
        val padding = resources.getDimensionPixelSize(R.dimen.global_spacing_xs)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)

        val qrCodeView = QrCodeView(context)
        qrCodeView.setQrCodeBitmap(bitmap)
        qrCodeView.setQrCodeIcon(R.drawable.ic_qr_user)
        qrCodeView.setQrCodeMainColor(groupColor)
        qrCodeView.setPadding(padding, padding, padding, padding)

        dialog.setView(qrCodeView)
        // layoutParams exist only once the dialog has attached the view, so sizing is posted. The
        // cast expects a FrameLayout parent, and the result is a centred square of
        // qr_code_frame_size.
        qrCodeView.post {
            (qrCodeView.layoutParams as FrameLayout.LayoutParams).apply {
                width = resources.getDimensionPixelSize(R.dimen.qr_code_frame_size)
                height = resources.getDimensionPixelSize(R.dimen.qr_code_frame_size)
                gravity = Gravity.CENTER
            }.also {
                qrCodeView.layoutParams = it
            }
        }
        dialog.show()
    }
}
