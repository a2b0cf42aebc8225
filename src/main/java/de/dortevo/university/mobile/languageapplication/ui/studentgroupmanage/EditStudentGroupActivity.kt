/*
 * Runs the screen for editing one student group's name, colour and icon, identified by the id
 * passed in the launching intent. onCreate reads that id and requests back navigation when it is
 * not positive; initializeUi builds the colour and icon lists, and initializeListeners wires
 * view-model streams and clicks. Each group emitted by the view model fills the name field,
 * selects the matching colour and icon, and redraws the preview through updateIcon. Colour and
 * icon clicks update the preview and report the choice to the view model, save sends the typed
 * name, and a "complete" state leaves the screen.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage.icons.GroupIconAdapter
import de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage.list.ColorsListAdapter
import de.dortevo.university.mobile.languageapplication.ui.util.hideSoftKeyboard
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import de.dortevo.university.mobile.qrcode.BitmapUtil

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import unnamed.autoFitColumns

class EditStudentGroupActivity : BaseActivity() {
    /**
     * Set in onPause and cleared in onResume, so only a resume that follows a pause reloads the
     * group; the first load comes from initializeViewModel.
     */
    private var isPauseCalled = false
    /**
     * Stays -1 when the intent carries no "studentGroup" extra; any value of 0 or below counts as
     * missing.
     */
    private var intentGroupId: Long = -1L

    override val layoutResource: Int
        get() = R.layout.activity_edit_student_group
    override val viewModelClass: Class<EditStudentGroupViewModel>
        get() = EditStudentGroupViewModel::class.java
    override val viewModel by lazy {
        super.viewModel as EditStudentGroupViewModel
    }

    internal val ui = Ui(this)

    /**
     * Each view is looked up on first access and then cached, so the first access must happen
     * after the layout is inflated.
     */
    class Ui(private val activity: EditStudentGroupActivity) {
        val groupNameEditText by lazy { activity.findViewById<EditText>(R.id.groupNameEditText) }
        val groupColorView by lazy { activity.findViewById<ImageView>(R.id.groupColorView) }
        val iconsRecyclerView by lazy { activity.findViewById<RecyclerView>(R.id.iconsRecyclerView) }
        val colorsRecyclerView by lazy { activity.findViewById<RecyclerView>(R.id.colorsRecyclerView) }
        val cancelBtn by lazy { activity.findViewById<Button>(R.id.cancel) }
        val saveBtn by lazy { activity.findViewById<Button>(R.id.saveGroup) }
        val loading by lazy { activity.findViewById<View>(R.id.loading) }
        // Toolbar and label are nullable lookups, so layouts without them are tolerated;
        // initialize(TEACHER) runs only once, on the first access.
        val topMenu by lazy {
            activity.findViewById<Toolbar?>(R.id.topMenu)?.initialize(Toolbar.Type.TEACHER)
        }
        val topMenuLabel by lazy { activity.findViewById<TextView?>(R.id.topMenuLabel) }
    }

    /**
     * Casts whatever adapter initializeUi assigned; reading this before that assignment fails the
     * cast.
     */
    internal val colorsListAdapter: ColorsListAdapter
        get() = ui.colorsRecyclerView.adapter as ColorsListAdapter

    internal val iconsListAdapter: GroupIconAdapter
        get() = ui.iconsRecyclerView.adapter as GroupIconAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        intentGroupId = intent.getLongExtra("studentGroup", -1L)

        // With no usable id, back navigation is requested, and the base setup below still runs
        // afterwards.
        if (intentGroupId <= 0) {
            onBackPressedDispatcher.onBackPressed()
        }

        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Reload the group when coming back from a paused state
        if (isPauseCalled) {
            isPauseCalled = false
            viewModel.initialize(intentGroupId)
        }
    }

    override fun onPause() {
        super.onPause()
        // Marks the pause so the next onResume reloads the group, picking up changes made while
        // the screen was hidden.
        isPauseCalled = true
    }

    override fun initializeUi() {
        ui.topMenu?.also { toolbar ->
            val controller = if (toolbar.controller != null && toolbar.controller is TeacherMainController) {
                toolbar.controller as TeacherMainController
            } else {
                null
            }
            controller?.apply {
                label = getString(R.string.student_group_edit_group)
                backVisible = true
                languageVisible = false
                profileVisible = false
                finishOnBack = true
            }
        }
        ui.topMenuLabel?.also { topMenuLabel ->
            topMenuLabel.text = getString(R.string.student_group_edit_group)
        }
        ui.colorsRecyclerView.adapter = ColorsListAdapter()

        val activity = this

        // Column count is fitted to the colour cell size, and the list is made visible only once
        // that fitting calls back.
        ui.colorsRecyclerView.autoFitColumns(resources.getDimensionPixelSize(R.dimen.color_cell_size)) {
            activity.ui.colorsRecyclerView.visibility = View.VISIBLE
        }

        // Returning true makes change animations reuse the same view holder instead of
        // cross-fading a copy, so reselecting an item does not flicker.
        ui.colorsRecyclerView.itemAnimator = object : DefaultItemAnimator() {
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                return true
            }
        }

        WeakReference(applicationContext).get()?.also { context ->
            colorsListAdapter.setColors(CreationBatches.getColors(context))
        }

        ui.iconsRecyclerView.adapter = GroupIconAdapter()

        ui.iconsRecyclerView.itemAnimator = object : DefaultItemAnimator() {
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                return true
            }
        }
        // Tints the icon cells with the colour adapter's current colour, so it must follow
        // setColors.
        iconsListAdapter.setBackgroundColor(this, colorsListAdapter.getColor())
    }

    override fun initializeListeners() {
        // The state stream is split in two: states that are not throttled only toggle the loading
        // spinner.
        viewModel.state.filter {
            !States.shallThrottle(it)
        }.subscribeUiThread(this) {
            when (it) {
                "loading" -> runOnUiThread { ui.loading.visibility = View.VISIBLE }
                "ready" -> runOnUiThread { ui.loading.visibility = View.GONE }
                "error" -> runOnUiThread { ui.loading.visibility = View.GONE }
            }
        }.also(::subscription)
        // Throttled states pass through throttleFirst, so several "complete" states within 500 ms
        // trigger back navigation only once; this subscription does not use subscribeUiThread, so
        // the handler switches with runOnUiThread.
        viewModel.state.filter {
            States.shallThrottle(
                it
            )
        }.throttleFirst(500L, TimeUnit.MILLISECONDS).subscribe {
            when (it) {
                "complete" -> runOnUiThread {
                    ui.loading.visibility = View.GONE
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }.also(::subscription)
        viewModel.group
            .subscribeUiThread(this) {
                // A label that is blank after trimming, or equal to the literal "unicef", is
                // replaced by the unlabelled title formatted with the group id; for id 7 the
                // format receives 7.
                val groupName = if (it.label.trim().isEmpty() || it.label == "unicef") {
                    getString(R.string.teacher_list_item_title_unlabelled_compact)
                        .format(it.id)
                } else it.label
                ui.groupNameEditText.setText(groupName)
                // Zero means no colour or icon was stored, so the defaults from CreationBatches
                // are used for both the preview and the list selections.
                val colorId = if (it.color != 0) it.color else
                    CreationBatches.getDefaultColor()
                val iconId = if (it.icon.value != 0) it.icon.value else
                    CreationBatches.getDefaultIcon().value
                updateIcon(colorId, iconId)
                colorsListAdapter.setColorPositionById(colorId)
                iconsListAdapter.setBackgroundColor(this, colorId)
                // setIconPositionById returns the selected position, which is scrolled into view.
                iconsListAdapter.setIconPositionById(iconId).also { iconPosition ->
                    ui.iconsRecyclerView.scrollToPosition(iconPosition)
                }
            }.also(::subscription)

        // Finishing is delayed by one second after the view model reports that the group does not
        // exist.
        viewModel.groupNonExistent
            .delay(1L, TimeUnit.SECONDS)
            .subscribeUiThread(this) { finish() }
            .also(::subscription)

        ui.saveBtn.setOnClickListener {
            // The keyboard is closed before saving, so the spinner and the following navigation
            // are not hidden behind it.
            hideKeyboard()
            viewModel.saveChanges(ui.groupNameEditText.text.toString())
        }

        ui.cancelBtn.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        colorsListAdapter.onItemClickListener = OnItemListener { pos ->
            val color = colorsListAdapter.getItem(pos!!)
            val icon = iconsListAdapter.getIcon()
            color?.also { colorId ->
                iconsListAdapter.setBackgroundColor(this, colorId)
                updateIcon(colorId, icon.value)
                viewModel.updateColor(colorId)
            }
        }

        // The icon falls back to the default when the adapter has no item at that position, and
        // the view model receives the icon's name, not its resource value.
        iconsListAdapter.onItemClickListener = OnItemListener { pos ->
            val color = colorsListAdapter.getColor()
            (iconsListAdapter.getItem(pos!!) ?: CreationBatches.getDefaultIcon())?.also { icon ->
                iconsListAdapter.setBackgroundColor(this, color)
                updateIcon(color, icon.value)
                viewModel.updateIcon(icon.name)
            }
        }

        // Long clicks on both lists are registered with empty handlers.
        colorsListAdapter.onItemLongClickListener = OnItemListener { pos ->

        }

        iconsListAdapter.onItemLongClickListener = OnItemListener { pos ->

        }
    }

    /**
     * Starts the first load for the id read in onCreate.
     */
    override fun initializeViewModel() {
        viewModel.initialize(intentGroupId)
    }

    /**
     * Draws the vector icon tinted with the given colour into a bitmap and shows it in the preview
     * view; the colour and icon click handlers and each group emission all call it.
     */
    internal fun updateIcon(colorId: Int, iconResId: Int) {
        val bitmap = BitmapUtil.getBitmapFromVectorDrawable(this, iconResId, colorId)
        ui.groupColorView.setImageDrawable(
            BitmapDrawable(
                resources,
                bitmap
            )
        )
    }

    private fun hideKeyboard() {
        ui.saveBtn.hideSoftKeyboard()
        // Toggling focusability drops the focus from the current view
        currentFocus?.also { view ->
            view.isFocusableInTouchMode = false
            view.isFocusable = false
            view.isFocusableInTouchMode = true
            view.isFocusable = true
        }
    }
}
