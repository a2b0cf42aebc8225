/*
 * Shows a teacher's batches in a RecyclerView and mirrors the view model's streams onto the
 * screen. String states from the view model drive the loading spinner, and a "redirect" state
 * starts whatever activity was last received from viewModel.next, carrying the extras last
 * received from viewModel.redirectParameters. The two fields nextActivity and redirectParameters
 * link those streams to redirect(), so both must be filled before a redirect state arrives.
 * Toolbar buttons, the floating button and the popup menu only forward calls to the view model.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherlistbatches

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.teacherlistbatches.list.CreationBatchesListAdapter
import de.dortevo.university.mobile.languageapplication.ui.util.changeMenuIconTint
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherSpotServerController
import java.io.Serializable
import java.util.concurrent.TimeUnit

class TeacherListBatchesActivity : BaseActivity() {

    override val viewModel: TeacherListBatchesViewModel by lazy { super.viewModel as TeacherListBatchesViewModel }

    override val viewModelClass: Class<TeacherListBatchesViewModel>
        get() = TeacherListBatchesViewModel::class.java

    override val layoutResource = R.layout.activity_teacher_list_batches

    private val ui = TeacherListBatchesUi(this)

    override val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    override val toolbarController: TeacherSpotServerController by lazy { super.toolbarController as TeacherSpotServerController }

    private lateinit var nextActivity: Class<out AppCompatActivity>
    private var redirectParameters: Map<String, Serializable> = HashMap()

    private val creationBatchesListAdapter: CreationBatchesListAdapter
        get() = ui.recyclerView.adapter as CreationBatchesListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with CreationBatches.reset() in onDestroy.
        CreationBatches.getColors(this)
        viewModel.initialize()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so on first start the view model is initialized
        // twice: once in onCreate and once here.
        viewModel.initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        CreationBatches.reset()
    }

    override fun initialize() {
        super.initialize()

        // The creationBatchesListAdapter getter casts this adapter, so it must be set before that
        // getter is used, as it is in initializeListeners.
        ui.recyclerView.adapter = CreationBatchesListAdapter()
        // Updated items keep their existing view holder
        ui.recyclerView.itemAnimator = object : DefaultItemAnimator() {
            // With true, change animations run on the same holder in place, instead of
            // cross-fading from the old holder to a new one.
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                return true
            }
        }
    }

    override fun initializeUi() {
        toolbarController.label = getString(R.string.teacher_list_batches)
        toolbarController.backVisible = true
        toolbarController.finishOnBack = true
        toolbarController.languageVisible = false
        toolbarController.profileVisible = false
        toolbarController.settingsVisible = false
        toolbarController.helpVisible = true
        toolbarController.helpEnabled = true
        toolbarController.moreOptionsVisible = true
    }

    override fun initializeListeners() {
        // Only states that States.shallThrottle accepts pass, and throttleFirst keeps the first of
        // them in each 500 ms window. For example, redirects at 0 ms and 300 ms start one
        // activity, and a redirect at 600 ms starts another.
        viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) {
                when (it) {
                    "redirect" -> redirect()
                }
            }
            .subscription()

        // The other states set spinner visibility, and any state string not listed here is
        // ignored.
        viewModel.state
            .filter { States.shallThrottle(it).not() }
            .subscribeUiThread(this) { state ->
                when (state) {
                    "ready" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                    }
                    "loading" -> runOnUiThread {
                        ui.loading.visibility = View.VISIBLE
                    }
                    "error" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                    }
                }
            }
            .subscription()

        // Kept here so that redirect() knows which activity to start.
        viewModel.next.subscribeUiThread(this) {
            nextActivity = it
        }.subscription()
        viewModel.redirectParameters.subscribeUiThread(this) {
            redirectParameters = it
        }.subscription()

        // Subscribed without subscribeUiThread, so each update goes to the main thread through
        // runOnUiThread before the adapter is touched.
        viewModel.batchUsers
            .subscribe {
                runOnUiThread {
                    creationBatchesListAdapter.setCreationBatchUsers(it)
                }
            }.subscription()

        viewModel.batches
            .subscribe {
                runOnUiThread {
                    // Sorted newest first, so createdAt values 1, 3, 2 show as 3, 2, 1. The
                    // empty-state text is shown only when the list is empty.
                    creationBatchesListAdapter.setCreationBatches(it.sortedByDescending { it.createdAt })
                    ui.noGroupView.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
                }
            }.subscription()

        viewModel.dialog.subscribeUiThread(this) {
            showDialogWithMessage(it)
        }.subscription()

        creationBatchesListAdapter.onItemClickListener = OnItemListener { viewModel.openGroup(it) }
        // Long clicks are handled by an empty listener, so they trigger no action.
        creationBatchesListAdapter.onItemLongClickListener = OnItemListener { }

        toolbarController.moreListener = { view: View -> onOptionsClicked(view) }
        ui.createUsers.setOnClickListener { viewModel.createUsers() }

        toolbarController.helpButtonListener = {
            viewModel.faq()
        }
    }

    /**
     * Builds a new popup on each press. MenuPopupHelper with setForceShowIcon is used because a
     * plain PopupMenu hides item icons. The listener returns true for the three known ids and
     * false for anything else.
     */
    private fun onOptionsClicked(view: View) {
        val popupMenu = PopupMenu(this, view)

        popupMenu.inflate(R.menu.menu_list_batches)

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.create_users -> {
                    viewModel.createUsers()
                    return@setOnMenuItemClickListener true
                }
                R.id.share_groups -> {
                    viewModel.shareGroups()
                    return@setOnMenuItemClickListener true
                }
                R.id.update_scores -> {
                    viewModel.openSyncScores()
                    return@setOnMenuItemClickListener true
                }
            }

            return@setOnMenuItemClickListener false
        }

        val menu = popupMenu.menu
        // The cast depends on the appcompat PopupMenu's menu being a MenuBuilder.
        val menuHelper = MenuPopupHelper(this, menu as MenuBuilder, view)
        changeMenuIconTint(this, menu, R.id.create_users, R.color.ak_dark_blue)
        changeMenuIconTint(this, menu, R.id.share_groups, R.color.ak_dark_blue)
        changeMenuIconTint(this, menu, R.id.update_scores, R.color.ak_dark_blue)

        menuHelper.setForceShowIcon(true)

        menuHelper.show()
    }

    /**
     * The title is always the same text; only the message changes. OK and cancel just close the
     * dialog.
     */
    private fun showDialogWithMessage(parameterizedMessage: ParameterizedMessage) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_center_error_spot_server_running))
        builder.setMessage(parameterizedMessage.message)
        builder.setPositiveButton(getString(R.string.dialog_general_info_ok)) { _, _ -> }
        builder.setCancelable(true)
        builder.setOnCancelListener { }

        val alertDialog = builder.create()
        // The window can be null, so the custom background is applied only when a window exists.
        val window = alertDialog.window
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        }
        alertDialog.show()
    }

    /**
     * nextActivity must already have come from viewModel.next, because reading the lateinit field
     * before then throws.
     */
    private fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        redirectParameters.forEach {
            intent.putExtra(it.key, it.value)
        }

        // Cleared after copying, so a later redirect carries no old extras unless the view model
        // sends new ones.
        redirectParameters = HashMap()

        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }
}
