/*
 * Shows a grid of diploma levels and drives the flow from picking a level to opening the next
 * screen. A grid click goes to the view model, which emits a subject. That subject opens a name
 * dialog, and confirming it sends the name back to the view model. Several subscriptions store the
 * next activity class, the redirect extras and the username in fields. A throttled "navigate"
 * state later reads those fields in redirect. When the intent carries a subject id, the screen
 * also finishes with RESULT_OK once it redirects or the dialog is cancelled.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma.student

import android.content.Intent
import android.content.res.Resources
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.diploma.student.grid.DiplomaGridAdapter
import de.dortevo.university.mobile.languageapplication.ui.diploma.student.grid.GridItemSpacingDecoration
import de.dortevo.university.mobile.languageapplication.ui.util.hideSoftKeyboard
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import java.io.Serializable
import java.util.HashMap
import java.util.concurrent.TimeUnit

class StudentDiplomasActivity : BaseActivity() {

    override val viewModelClass: Class<out BaseViewModel> = StudentDiplomasViewModel::class.java

    @LayoutRes
    override val layoutResource = R.layout.activity_student_diplomas

    /**
     * The cast runs lazily on first access, so the base class must already hold a view model of
     * the class named in viewModelClass.
     */
    override val viewModel by lazy { super.viewModel as StudentDiplomasViewModel }

    /**
     * Each view is looked up on first access and then cached, so none may be touched before the
     * layout is in place.
     */
    private val ui = object {
        val diplomasLayout by lazy { findViewById<RecyclerView>(R.id.diplomasLayout) }
        val header by lazy { findViewById<TextView>(R.id.header) }
        val loading by lazy { findViewById<ProgressBar>(R.id.loading) }
        val toolbarBack by lazy { findViewById<ImageButton>(R.id.toolbarBack) }
    }

    lateinit var gridAdapter: DiplomaGridAdapter

    /**
     * This is read by redirect, so the view model must emit next before "navigate" arrives, or the
     * lateinit access throws.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * This is true only when the launching intent had a subject id, as set in initializeViewModel.
     */
    private var shouldFinishAfterGeneration: Boolean = false

    /**
     * These entries are copied into the next intent as extras, and the map is replaced with an
     * empty one after each redirect.
     */
    var redirectParameters: Map<String, Serializable> = HashMap()

    private var nameInputDialog: AlertDialog? = null

    /**
     * This is the subject the open name dialog belongs to. Confirm dereferences it with !!, and
     * both confirm and onPause clear it.
     */
    var selectedSubject: Subject? = null

    /**
     * This text prefills the name field each time the dialog is built.
     */
    var username: String = ""

    override fun initialize() {
        //Nothing here.
    }

    override fun initializeUi() {
        gridAdapter = DiplomaGridAdapter(onClicked = {
            viewModel.onDiplomaLevelSelected(it)
        })

        ui.diplomasLayout.adapter = gridAdapter

        setGridForOrientationAndDisplay()
        val diplomaSpacing = resources.getDimensionPixelSize(R.dimen.diploma_grid_spacing)
        ui.diplomasLayout.addItemDecoration(GridItemSpacingDecoration(diplomaSpacing))
    }

    override fun initializeViewModel() {
        val subjectId = intent.getSubjectId()
        // For example, an intent with subjectId 7 gives true and initialize(7), while an intent
        // with no extra gives null and false.
        shouldFinishAfterGeneration = subjectId != null
        viewModel.initialize(requestedSubjectId = subjectId)
    }

    override fun initializeListeners() {

        // For states that shallThrottle accepts, only the first in each 500 ms window passes. A
        // burst of "navigate" events therefore starts the next screen once.
        subscription(
            viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe {
                    when (it) {
                        "navigate" -> redirect()
                    }
                }
        )

        // All remaining states are handled on the UI thread and only toggle the progress bar.
        subscription(
            viewModel.state
                .filter { States.shallThrottle(it).not() }
                .subscribeUiThread(this) {
                    when (it) {
                        "loading" -> loading()
                        "ready" -> ready()
                        "error" -> error()
                    }
                }
        )

        subscription(
            viewModel.next
                .subscribe {
                    nextActivity = it
                }
        )

        subscription(
            viewModel.redirectParameters
                .subscribe {
                    redirectParameters = it
                }
        )

        // Every subject the view model emits opens a fresh name dialog.
        subscription(
            viewModel.selectedSubject
                .subscribeUiThread(this) {
                    selectedSubject = it
                    showEnterNameDialog()
                }
        )

        subscription(
            viewModel.gridItems
                .subscribeUiThread(this) {
                    gridAdapter.setData(it)
                }
        )

        subscription(
            viewModel.userNameObservable
                .subscribeUiThread(this) {
                    username = it
                }
        )

        ui.toolbarBack.setOnClickListener {
            this.onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * This drops any open dialog and the pending subject, so no stale dialog is left behind. A
     * confirm needs a newly emitted subject after this.
     */
    override fun onPause() {
        super.onPause()
        this.nameInputDialog?.dismiss()
        this.nameInputDialog = null
        this.selectedSubject = null
    }

    fun loading() {
        ui.loading.visibility = View.VISIBLE
    }

    fun ready() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Errors just hide the spinner, the same as ready, and no message is shown here.
     */
    fun error() {
        ui.loading.visibility = View.GONE
    }

    /**
     * This builds an explicit intent to nextActivity and copies each redirect parameter in as an
     * extra.
     */
    private fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        for (parameter in redirectParameters) {
            val key = parameter.key
            val value = parameter.value
            intent.putExtra(key, value)
        }
        redirectParameters = HashMap()
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
        // The next screen is started before this one finishes, which hands RESULT_OK back to
        // whoever launched it with a subject id.
        if (shouldFinishAfterGeneration) {
            setResult(RESULT_OK, Intent())
            finish()
        }
    }

    private fun setGridForOrientationAndDisplay() {
        //4 columns on tablets at least 400dp wide, 2 columns otherwise
        val isTablet = resources.getBoolean(R.bool.isTablet)
        // Width and density come from the system display rather than the window. For example, 1080
        // px at density 2.0 meets the 800 px threshold, so a device whose isTablet resource is
        // true gets NR_OF_COLUMNS.
        val displayWidth = Resources.getSystem().displayMetrics.widthPixels
        val isLargePhone = displayWidth >= (400 * Resources.getSystem().displayMetrics.density).toInt()
        if (isTablet && isLargePhone) {
            ui.diplomasLayout.layoutManager = GridLayoutManager(this, DiplomaGridAdapter.NR_OF_COLUMNS)
        } else {
            ui.diplomasLayout.layoutManager = GridLayoutManager(this, DiplomaGridAdapter.NR_OF_COLUMNS_COMPACT)
        }
    }

    /**
     * Each call inflates and builds a new dialog and dismisses the previous one first, so at most
     * one name dialog is referenced at a time.
     */
    fun showEnterNameDialog() {
        val builder = AlertDialog.Builder(this)
        val dialogView =
            layoutInflater.inflate(R.layout.dialog_diploma_enter_name, null)

        val dismissDialogButton = dialogView.findViewById<Button>(R.id.cancelButton)
        val confirmButton = dialogView.findViewById<Button>(R.id.confirmButton)
        val nameInput = dialogView.findViewById<TextInputEditText>(R.id.nameInput)
        val nameInputLayout = dialogView.findViewById<TextInputLayout>(R.id.nameInputLayout)
        nameInput.setText(username)

        //Set the view
        builder.setView(dialogView)
        builder.setCancelable(true)
        // Because the dialog is cancelable, this hides the keyboard on every dismissal, including
        // back presses and outside touches.
        builder.setOnDismissListener {
            nameInput.hideSoftKeyboard()
        }

        nameInputDialog?.dismiss()
        nameInputDialog = builder.create()
        nameInputDialog?.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        nameInputDialog?.show()

        nameInputLayout.setEndIconOnClickListener {
            nameInput?.text?.clear()
        }

        // Cancelling mirrors the end of redirect: when launched with a subject id, the screen
        // returns RESULT_OK without generating anything.
        dismissDialogButton.setOnClickListener {
            nameInput.hideSoftKeyboard()
            nameInputDialog?.dismiss()
            nameInputDialog = null
            if (shouldFinishAfterGeneration) {
                setResult(RESULT_OK, Intent())
                finish()
            }
        }

        // The entered text is passed as a string together with the selected subject, which must be
        // non-null here or the !! throws. Both fields are reset only after the view model call.
        confirmButton.setOnClickListener {
            nameInput.clearFocus()
            nameInput.hideSoftKeyboard()
            nameInputDialog?.dismiss()
            viewModel.onDiplomaNameInputComplete("${nameInput.text}", selectedSubject!!)
            nameInputDialog = null
            selectedSubject = null
        }
    }

    /**
     * The extra key is private, so callers write the id through setSubjectId and only this class
     * reads it back.
     */
    companion object {
        //Static inside the class CANNOT be accessed outside it
        private const val SUBJECT_ID_ARG = "subjectId"

        fun Intent.setSubjectId(subjectId: Long) {
            putExtra(SUBJECT_ID_ARG, subjectId)
        }

        /**
         * This returns null when the extra is absent, so the default of 0 is never returned for a
         * missing id.
         */
        private fun Intent.getSubjectId(): Long? {
            if (hasExtra(SUBJECT_ID_ARG).not()) return null
            return getLongExtra(SUBJECT_ID_ARG, 0)
        }
    }
}
