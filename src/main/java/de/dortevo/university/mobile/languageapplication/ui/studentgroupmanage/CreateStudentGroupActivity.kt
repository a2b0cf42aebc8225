/*
 * Drives a screen where a teacher creates a batch of student accounts for a new group, or adds
 * students to an existing one, by choosing a count, a group name, a color and an icon. The view
 * model reports progress through streams of state strings, and the listeners here turn each state
 * into view changes, navigation or the opening of the finished PDF. Views are looked up once into
 * a UIObjects holder by initialize(), which must run before initializeUi() and
 * initializeListeners() because both read ui. Students gathered on a QR screen come back through
 * an activity result and replace the typed count.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.akPrimaryColor
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleDefault
import de.dortevo.university.mobile.languageapplication.data.entity.CreationUserBatch
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches
import de.dortevo.university.mobile.languageapplication.qrcode.handler.addstudents.AddedStudent
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage.icons.GroupIconAdapter
import de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage.list.ColorsListAdapter
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import unnamed.autoFitColumns

class CreateStudentGroupActivity : BaseActivity() {
    override val layoutResource = R.layout.activity_create_student_group

    override val viewModelClass = CreateStudentGroupViewModel::class.java

    override val viewModel: CreateStudentGroupViewModel by lazy {
        super.viewModel as CreateStudentGroupViewModel
    }
    /**
     * Last count typed, parsed on every edit, so setCountEditTextState can put it back after an
     * error or when the form becomes ready; 0 stands for both "nothing typed" and "not a number".
     */
    private var latestCount = 0
    /**
     * Extras for the next screen, filled from the view model and cleared after each navigation so
     * they are not sent twice.
     */
    private var redirectParameters: Map<String, out Serializable> = HashMap()
    /**
     * Target screen from viewModel.next; redirect() and activityForResult() fail if it was never
     * set.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    /**
     * Latest batch from the view model; the "complete" handler reads its id with !!, so it must
     * arrive before completion.
     */
    private var creationUserBatch: CreationUserBatch? = null
    /**
     * True while accounts are being generated; back presses then show a toast instead of closing
     * the screen.
     */
    private var generating = false
    /**
     * Students returned by the QR screen; when non-empty, they replace the typed count on creation
     * and fix the count field to their number.
     */
    private var addedStudentList: List<AddedStudent> = emptyList()
    private lateinit var ui: UIObjects

    private val colorsListAdapter: ColorsListAdapter
        get() = ui.recyclerView.adapter as ColorsListAdapter

    private val iconsListAdapter: GroupIconAdapter
        get() = ui.iconsRecyclerView.adapter as GroupIconAdapter

    /**
     * Kept in a field, not inline, so initializeForExistingGroup can remove it before writing the
     * fixed group name.
     */
    private val textChangeListener = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            viewModel.organization(ui.organization.text.toString())
        }

        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Group id from the intent, defaulting to -1; any id above 0 opens an existing group, and
        // 0 or a negative id starts a new one.
        val studentGroupId = intent.getLongExtra("studentGroup", -1)
        if (studentGroupId > 0) {
            viewModel.initialize(studentGroupId)
            val action = intent.getStringExtra("action")
            // With the auto-scan action, the add-existing-users flow starts right away with the
            // current student list instead of waiting for a tap on the link.
            if (action != null && action == AUTO_SCAN) {
                viewModel.addExistingUsers(addedStudentList)
            }
        } else {
            viewModel.initialize()
        }
    }

    /**
     * Back is blocked only while generating; e.g. after "generating" and before "error", back
     * shows the toast.
     */
    private fun onBackPressedAction() {
        if (generating) {
            Toast.makeText(
                WeakReference(applicationContext).get(),
                getString(R.string.teacher_create_users_generating_in_progress),
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            finish()
        }
    }

    /**
     * Looks up every view once when it is built; topMenu and topMenuLabel are nullable because
     * findViewById may find no such view in the layout.
     */
    private inner class UIObjects() {
        val activity: View = findViewById(R.id.activity)
        val cancel: Button = findViewById(R.id.cancel)
        val count: TextInputEditText = findViewById(R.id.count)
        val createUsers: Button = findViewById(R.id.createUsers)
        val createUsersLayout: ViewGroup = findViewById(R.id.createUsersLayout)
        val loading: ProgressBar = findViewById(R.id.loading)
        val progressLayout: LinearLayout = findViewById(R.id.progressLayout)
        val currentProgress: ProgressBar = findViewById(R.id.currentProgress)
        val progressText: TextView = findViewById(R.id.progressText)
        val detailsText: TextView = findViewById(R.id.detailsText)
        val organization: TextInputEditText = findViewById(R.id.organization)
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        val topMenu: Toolbar? =
            findViewById<Toolbar?>(R.id.topMenu)?.initialize(Toolbar.Type.TEACHER)
        val topMenuLabel: TextView? = findViewById(R.id.topMenuLabel)
        val titleTextView: TextView = findViewById(R.id.titleTextView)
        val addExistingUsersTv: ComposeView = findViewById(R.id.addExistingUsersTv)
        val groupIconTextView: TextView = findViewById(R.id.groupIconTextView)
        val countInputLayout: TextInputLayout = findViewById(R.id.countInputLayout)
        val iconsRecyclerView: RecyclerView = findViewById(R.id.iconsRecyclerView)
        val buttonsLayout: ConstraintLayout = findViewById(R.id.buttonsLayout)
    }

    override fun initialize() {
        super.initialize()
        ui = UIObjects()
    }

    override fun initializeUi() {
        (ui.topMenu?.controller as? TeacherMainController)?.apply {
            backVisible = true
            languageVisible = false
            profileVisible = false
            finishOnBack = true
        }
        ui.topMenuLabel?.text =
            getString(R.string.teacher_create_users)
        ui.recyclerView.adapter = ColorsListAdapter()
        // The color grid is made visible only from the callback passed to autoFitColumns, with
        // columns sized from the color cell dimension.
        ui.recyclerView.autoFitColumns(resources.getDimensionPixelSize(R.dimen.color_cell_size)) {
            ui.recyclerView.visibility = View.VISIBLE
        }
        // Letting DefaultItemAnimator reuse the same holder for change animations avoids a
        // crossfade between two copies of a cell when the selection changes.
        ui.recyclerView.itemAnimator = object : DefaultItemAnimator() {
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                return true
            }
        }
        colorsListAdapter.setColors(CreationBatches.getColors(applicationContext))
        ui.iconsRecyclerView.adapter = GroupIconAdapter()
        ui.iconsRecyclerView.itemAnimator = object : DefaultItemAnimator() {
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                return true
            }
        }
        // Icons start on the background of the color selected first, so icon and color match
        // before any click.
        iconsListAdapter.setBackgroundColor(this, colorsListAdapter.getColor())
        // Both lists and the button row get the screen's layoutDirection so right-to-left layouts
        // mirror the same way.
        ui.buttonsLayout.layoutDirection = layoutDirection
        ui.recyclerView.layoutDirection = layoutDirection
        ui.iconsRecyclerView.layoutDirection = layoutDirection
        setAddExistingUsersTextView()
    }

    override fun initializeListeners() {
        // States that trigger navigation are throttled to avoid double handling
        viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe { state ->
                when (state) {
                    "navigateWithResult" -> {
                        activityForResult()
                    }

                    "complete" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                        ui.count.isEnabled = false
                        ui.organization.isEnabled = false

                        // Open the generated PDF of the batch after a short delay
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!isFinishing) {
                                val uri =
                                    Uri.parse("content://de.dortevo.university.mobile.languageapplication/files/user.batches/${creationUserBatch!!.creationBatch.id}.pdf")

                                val intent = Intent(Intent.ACTION_VIEW)
                                // The read grant lets the outside viewer open the content URI; its
                                // result, whatever it is, finishes this screen through
                                // startPdfActivityForResult.
                                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                intent.setDataAndType(uri, "application/pdf")

                                try {
                                    startPdfActivityForResult.launch(intent)
                                } catch (e: ActivityNotFoundException) {
                                    onScreenInformation.top.warning(
                                        ui.activity,
                                        getString(R.string.document_pdf_viewer_not_found),
                                    )
                                }
                            }
                        }, 1500L)
                    }

                    "redirect" -> {
                        redirect()
                    }
                }
            }.subscription()

        // Parameters are stored here and read only when a navigation state arrives, so they must
        // be emitted before it.
        viewModel.redirectParameters.subscribeUiThread(this, {
            redirectParameters = it
        }).subscription()

        // Every other state is handled without throttling, so form changes such as "loading" and
        // "ready" are never dropped.
        viewModel.state.filter { !States.shallThrottle(it) }.subscribe { state ->
            when (state) {
                "error" -> runOnUiThread {
                    // An error puts the form back: the progress view is hidden, inputs re-enabled,
                    // the count restored and back navigation allowed again.
                    ui.loading.visibility = View.GONE
                    ui.progressLayout.visibility = View.GONE
                    ui.createUsersLayout.visibility = View.VISIBLE
                    setCountEditTextState()
                    ui.organization.isEnabled = true

                    generating = false
                    (ui.topMenu?.controller as? TeacherMainController)?.apply {
                        enabled = true
                    }
                }

                "loading" -> runOnUiThread {
                    ui.loading.visibility = View.VISIBLE
                    ui.count.isEnabled = false
                    ui.organization.isEnabled = false
                }

                "generating" -> runOnUiThread {
                    ui.progressLayout.visibility = View.VISIBLE
                    ui.createUsersLayout.visibility = View.GONE

                    generating = true
                    (ui.topMenu?.controller as? TeacherMainController)?.apply {
                        enabled = false
                    }
                }

                "ready" -> runOnUiThread {
                    ui.loading.visibility = View.GONE

                    setCountEditTextState()
                    ui.organization.isEnabled = true
                }
            }
        }.subscription()

        viewModel.next.subscribe {
            nextActivity = it
        }.subscription()

        // Each progress update sets the percentage text and bar; known modes get their own detail
        // text, and any other mode name is put into the generic format.
        viewModel.batchCreationProgress.subscribe { state ->
            runOnUiThread {
                ui.progressText.text = String.format(getString(R.string.student_group_creation_progress), state.progress())
                when (state.mode) {
                    "generatingHats" -> ui.detailsText.text = getString(R.string.student_group_creation_details_generating_hats)
                    "generatingBatch" -> ui.detailsText.text = getString(R.string.student_group_creation_details_generating_batch)
                    "generatingPdf" -> ui.detailsText.text = getString(R.string.student_group_creation_details_generating_pdf)
                    else -> ui.detailsText.text = String.format(getString(R.string.student_group_creation_details), state.mode)
                }
                // The progress bar animates to the new value, e.g. from 40 to 55 instead of
                // jumping there.
                ui.currentProgress.setProgress(state.progress(), true)
            }
        }.subscription()

        viewModel.creationUserBatch.subscribeUiThread(this, {
            creationUserBatch = it
        }).subscription()

        // An existing group locks the form to that group's name, color and icon.
        viewModel.existingUserBatch.subscribeUiThread(this, { creationUserBatch ->
            initializeForExistingGroup(
                creationUserBatch.creationBatch.label,
                creationUserBatch.creationBatch.color,
                creationUserBatch.creationBatch.icon,
            )
        }).subscription()

        // The one-second delay leaves time to see any message before the screen closes for a group
        // that doesn't exist.
        viewModel.groupNonExistent.delay(
            1, TimeUnit.SECONDS,
        ).subscribeUiThread(this, {
            finish()
        }).subscription()

        viewModel.focus.subscribe {
            // Only the "count" focus request is acted on; any other value is ignored.
            if (it == "count") {
                runOnUiThread {
                    ui.count.requestFocus()
                }
            }
        }.subscription()

        ui.count.addTextChangedListener(
            object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Anything that isn't an integer counts as 0, e.g. "" or "12a" gives 0 and
                    // "12" gives 12, while the raw text still goes to the view model for its own
                    // checks.
                    latestCount = try {
                        ui.count.text.toString().toInt()
                    } catch (e: Exception) {
                        0
                    }
                    viewModel.count(ui.count.text.toString())
                }

                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }
            },
        )
        ui.organization.addTextChangedListener(textChangeListener)
        ui.createUsers.setOnClickListener {
            // With no scanned students the typed count and group name are sent; otherwise the
            // scanned list decides who is created, and the count text is ignored.
            if (addedStudentList.isEmpty()) {
                viewModel.createUsers(
                    ui.count.text.toString(),
                    ui.organization.text.toString(),
                    colorsListAdapter.getColor(),
                    iconsListAdapter.getIcon().name,
                    false,
                )
            } else {
                viewModel.createUsers(
                    addedStudentList,
                    colorsListAdapter.getColor(),
                    iconsListAdapter.getIcon().name,
                    false,
                )
            }
        }
        ui.cancel.setOnClickListener {
            finish()
        }
        // Picking a color repaints the icon backgrounds; position is assumed non-null and a null
        // item changes nothing.
        colorsListAdapter.onItemClickListener = OnItemListener { position ->
            val color = colorsListAdapter.getItem(position!!)
            if (color != null) {
                iconsListAdapter.setBackgroundColor(this, color)
            }
        }
        colorsListAdapter.onItemLongClickListener = OnItemListener {
        }
        iconsListAdapter.onItemClickListener = OnItemListener {
        }

        // The callback is always enabled, so every back press goes through onBackPressedAction.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressedAction()
            }
        })
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A touch anywhere while the name or count field has focus hides the keyboard and clears
        // focus, and the event is still dispatched normally afterwards.
        if (currentFocus != null) {
            if (currentFocus == ui.organization || currentFocus == ui.count) {
                val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                currentFocus!!.clearFocus()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The count field shows the scanned student number when there is one, otherwise the last typed
     * count, or stays empty for 0; e.g. 3 scanned gives "3" and a locked field, and none scanned
     * with 12 typed gives "12".
     */
    private fun setCountEditTextState() {
        ui.count.setText(
            if (addedStudentList.isNotEmpty()) {
                addedStudentList.size.toString()
            } else {
                if (latestCount == 0) {
                    ""
                } else {
                    latestCount.toString()
                }
            },
        )
        ui.count.isEnabled = addedStudentList.isEmpty()
    }

    private fun complete() {
        finish()
    }

    /**
     * Registered as a property so the launcher exists before the activity starts, as the result
     * API requires.
     */
    private val startQrActivityForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val data = it.data
                if (it.resultCode == Activity.RESULT_OK && data != null) {
                    // From API 33 the typed getSerializableExtra is used; older versions use the
                    // untyped call.
                    val addedStudents = if (Build.VERSION.SDK_INT >= 33) {
                        data.getSerializableExtra(
                            "addedStudents",
                            Serializable::class.java,
                        )
                    } else {
                        data.getSerializableExtra("addedStudents")
                    }
                    @Suppress("UNCHECKED_CAST")
                    addedStudentList = addedStudents as? List<AddedStudent> ?: emptyList()
                    // The link text is rebuilt because the composable reads the plain field
                    // addedStudentList, which Compose does not watch.
                    setAddExistingUsersTextView()
                    setCountEditTextState()
                }
            }
        }

    private val startPdfActivityForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            complete()
        }

    /**
     * Turns the form into "add to existing group": the titles change, the name is fixed and color
     * and icon are each narrowed to the group's own.
     */
    fun initializeForExistingGroup(groupName: String, color: Int, icon: String) {
        ui.topMenuLabel?.text = getString(R.string.teacher_create_users_existing_group)
        ui.countInputLayout.hint = getString(R.string.teacher_create_users_count_placeholder_add)
        ui.count.imeOptions = EditorInfo.IME_ACTION_DONE

        ui.titleTextView.text = getString(R.string.teacher_create_color)
        ui.groupIconTextView.text = getString(R.string.teacher_create_icon)

        // The group name of an existing group is shown read-only
        ui.organization.isFocusable = false
        ui.organization.isFocusableInTouchMode = false
        ui.organization.isCursorVisible = false
        ui.organization.keyListener = null
        ui.organization.setBackgroundColor(Color.TRANSPARENT)
        // The watcher is removed before setText so the fixed name is not pushed back to the view
        // model as if typed.
        ui.organization.removeTextChangedListener(textChangeListener)
        ui.organization.setText(groupName)

        WeakReference(applicationContext).get()?.let { context ->
            colorsListAdapter.setColors(CreationBatches.getColors(context).filter { it == color })
        }
        colorsListAdapter.setColor(0)
        iconsListAdapter.setFilter(listOf(icon))
        iconsListAdapter.setBackgroundColor(this, color)
    }

    private fun setAddExistingUsersTextView() {
        // Replacing the content rebuilds the composable, which is how it picks up a changed
        // addedStudentList.
        ui.addExistingUsersTv.setContent {
            AddExistingUsersTextViewComponent()
        }
    }

    @Composable
    private fun AddExistingUsersTextViewComponent() {
        // Three texts: an invitation when nothing is scanned, a plural message for more than one
        // student and a singular one for exactly one; e.g. 4 students puts 4 into the plural
        // format.
        val annotatedString = if (addedStudentList.isEmpty()) {
            buildAnnotatedString {
                append(stringResource(id = R.string.teacher_create_users_have_qr_codes))
                append(" ")
                withStyle(style = SpanStyle(color = akPrimaryColor)) {
                    append(
                        stringResource(
                            id = R.string.teacher_create_users_have_qr_codes_link,
                        ),
                    )
                }
            }
        } else if (addedStudentList.size > 1) {
            val message = String.format(
                stringResource(R.string.teacher_create_users_have_qr_codes_added_multiple),
                addedStudentList.size,
            )
            buildAnnotatedString {
                append(message)
                append(" ")
                withStyle(style = SpanStyle(color = akPrimaryColor)) {
                    append(
                        stringResource(R.string.teacher_create_users_have_qr_codes_link_added),
                    )
                }
            }
        } else {
            val message = String.format(
                stringResource(R.string.teacher_create_users_have_qr_codes_added),
                addedStudentList.size,
            )
            buildAnnotatedString {
                append(message)
                append(" ")
                withStyle(style = SpanStyle(color = akPrimaryColor)) {
                    append(
                        stringResource(R.string.teacher_create_users_have_qr_codes_link_added),
                    )
                }
            }
        }
        // A tap anywhere on the text, not only on the colored link part, starts the
        // add-existing-users flow with the current list.
        ClickableText(
            text = annotatedString,
            style = fontStyleDefault,
            onClick = {
                viewModel.addExistingUsers(addedStudentList)
            },
        )
    }

    /**
     * Starts the next screen plainly, with the stored parameters as extras, and then clears them.
     */
    private fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        redirectParameters.forEach { entry ->
            intent.putExtra(entry.key, entry.value)
        }
        redirectParameters = HashMap()
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Like redirect() but through the QR launcher, so the students it returns land in
     * addedStudentList.
     */
    private fun activityForResult() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        redirectParameters.forEach { entry ->
            intent.putExtra(entry.key, entry.value)
        }
        redirectParameters = HashMap()
        startQrActivityForResult.launch(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    companion object {
        /**
         * Value of the "action" extra that starts adding existing users as soon as an existing
         * group opens.
         */
        const val AUTO_SCAN = "autoScan"
    }
}
