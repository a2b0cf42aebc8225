/*
 * Lets a teacher enter a student name, choose a language course, a level from that course's
 * subjects and a diploma language, then asks the view model to create a diploma. The view model
 * pushes course lists, subject lists, favourites and state strings through streams that
 * initializeListeners subscribes to, and the activity fills its drop-downs from them. A
 * name-to-course map turns the chosen drop-down text back into course objects. A "navigate" state
 * opens the class last received from the next stream, so next must have emitted before navigate
 * runs, since nextActivity is lateinit.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma.teacher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserverconfiguration.DropDownAdapter
import de.dortevo.university.mobile.languageapplication.ui.util.hideSoftKeyboard
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeOnUiThread
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import java.io.Serializable
import java.util.concurrent.TimeUnit

class TeacherDiplomaActivity : BaseActivity() {

    /**
     * Set only by the view model's next stream and read only by navigate.
     */
    lateinit var nextActivity: Class<out AppCompatActivity>

    private var selectedLanguageCourse: LanguageCourse? = null // Currently selected language course

    override val viewModelClass = TeacherDiplomaViewModel::class.java

    override val viewModel: TeacherDiplomaViewModel by lazy { super.viewModel as TeacherDiplomaViewModel }

    override val layoutResource = R.layout.activity_teacher_diploma

    override val toolbar: Toolbar by lazy { findViewById(R.id.topMenu) }

    override val toolbarController: TeacherMainController by lazy { super.toolbarController as TeacherMainController }

    /**
     * Replaced whole by each redirectParameters emission; navigate copies it into the intent, then
     * resets it to an empty map so the same extras are not sent with a later navigation.
     */
    var redirectParameters: Map<String, Serializable> = HashMap()

    /**
     * Keyed by course name, so two courses with the same name leave only the later one; item
     * clicks and saveConfiguration use it to map displayed text back to a course.
     */
    private val languageCourseMap: MutableMap<String, LanguageCourse> by lazy {LinkedHashMap()}

    /**
     * Each view is looked up with findViewById on first access and then reused.
     */
    private val ui = object {
        val loading: ProgressBar by lazy { findViewById(R.id.loading) }

        val name: TextInputEditText by lazy { findViewById(R.id.studentName) }

        val saveConfiguration: Button by lazy { findViewById(R.id.confirmButton) }

        val languageAutoCompleteView: AutoCompleteTextView by lazy { findViewById(R.id.languageDropDown) }

        val levelAutoCompleteView: AutoCompleteTextView by lazy { findViewById(R.id.levelDropDown) }

        val diplomaLanguageAutoCompleteView: AutoCompleteTextView by lazy { findViewById(R.id.diplomaLanguageDropDown) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initialize()
    }

    override fun initializeUi() {
        toolbarController!!.label = getString(R.string.diploma_header)
        toolbarController!!.backVisible = true
        toolbarController!!.languageVisible = false
        toolbarController!!.profileVisible = false
        toolbarController!!.finishOnBack = true

        // The level drop-down stays disabled until a course is known, either from the favourite
        // stream or from a language click.
        ui.levelAutoCompleteView.isEnabled = false
    }

    override fun initializeListeners() {
        // The state stream is split by States.shallThrottle: states that are not throttled drive
        // the progress bar at once, and throttled ones go to the next subscription.
        subscription(
                viewModel.state
                        .filter { state -> !States.shallThrottle(state) }
                        .subscribeUiThread(this) { state: String ->
                            when (state) {
                                "loading" -> loading()
                                "ready" -> ready()
                                "error" -> error()
                            }
                        }
        )
        // throttleFirst lets the first state through and drops the rest for 500 ms, so "navigate"
        // at 0 ms and 200 ms starts one activity, while another at 600 ms starts a second.
        subscription(
                viewModel.state
                        .filter { state -> States.shallThrottle(state) }
                        .throttleFirst(500L, TimeUnit.MILLISECONDS)
                        .subscribeUiThread(this) { state: String ->
                            if (state == "navigate") navigate()
                        }
        )
        subscription(
                viewModel.next
                        .subscribeUiThread(this) { nextClass ->
                            nextActivity = nextClass as Class<out AppCompatActivity>
                        }
        )
        subscription(
                viewModel.redirectParameters
                        .subscribeUiThread(this) { params: Map<String, Serializable> ->
                            redirectParameters = params
                        }
        )
        // Each emission clears and rebuilds the map, so a course dropped since the last list can
        // no longer be matched; both language drop-downs get the same name list.
        subscription(
                viewModel.languageCourse.subscribeOnUiThread({ languageCourses: List<LanguageCourse> ->
                    languageCourseMap.clear()
                    for (languageCourse in languageCourses) languageCourseMap[languageCourse.name] = languageCourse
                    val availableLanguages = languageCourses.map { it.name }
                    ui.languageAutoCompleteView.setAdapter(
                            DropDownAdapter(this, R.layout.layout_dropdown_autocomplete_item, availableLanguages))
                    ui.diplomaLanguageAutoCompleteView.setAdapter(
                            DropDownAdapter(this, R.layout.layout_dropdown_autocomplete_item, availableLanguages))
                })
        )
        subscription(
                viewModel.selectedCourseSubjects.subscribeOnUiThread({ subjects: List<Subject> ->
                    val availableTitles = subjects.map { it.title }
                    ui.levelAutoCompleteView.setAdapter(
                            DropDownAdapter(this, R.layout.layout_dropdown_autocomplete_item, availableTitles))
                })
        )
        subscription(
                viewModel.favouriteCourse.subscribeOnUiThread({ favouriteLanguageCourse: LanguageCourse ->
                    ui.levelAutoCompleteView.isEnabled = true
                    viewModel.fillTheLevels(favouriteLanguageCourse)
                    // Passing false as the filter flag sets the text without filtering the list or
                    // opening the drop-down.
                    ui.languageAutoCompleteView.setText(favouriteLanguageCourse.name, false)
                })
        )
        subscription(
                viewModel.favouriteUiLanguage.subscribeOnUiThread({ favouriteLanguageUi: LanguageCourse ->
                    ui.diplomaLanguageAutoCompleteView.setText(favouriteLanguageUi.name, false)
                })
        )
        // Hiding the keyboard on focus makes these fields act as pickers rather than text inputs.
        ui.languageAutoCompleteView.setOnFocusChangeListener { v: View?, hasFocus: Boolean -> if (hasFocus) ui.languageAutoCompleteView.hideSoftKeyboard() }
        ui.diplomaLanguageAutoCompleteView.setOnFocusChangeListener { v: View?, hasFocus: Boolean -> if (hasFocus) ui.diplomaLanguageAutoCompleteView.hideSoftKeyboard() }
        ui.levelAutoCompleteView.setOnFocusChangeListener { v: View?, hasFocus: Boolean -> if (hasFocus) ui.levelAutoCompleteView.hideSoftKeyboard() }
        ui.languageAutoCompleteView.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
            val selectedLanguageName = parent.getItemAtPosition(position) as String
            // A name that is not in the map, for example after a newer course list replaced it,
            // makes the click do nothing.
            val languageCourse: LanguageCourse? = languageCourseMap[selectedLanguageName]
            if (languageCourse != null) {
                // Remember the clicked language course
                selectedLanguageCourse = languageCourse
                // Fill the appropriate level drop down
                viewModel.fillTheLevels(languageCourse)
                // Enable level selection
                ui.levelAutoCompleteView.isEnabled = true
                // Clear the level selection
                ui.levelAutoCompleteView.setText(null)
            }
        }
        ui.saveConfiguration.setOnClickListener { v: View? -> saveConfiguration() }
    }

    /**
     * Only the student name is trimmed; the level and diploma language are sent as the raw field
     * text. The diploma course is null when that text matches no course name exactly, including
     * when the field is empty, and the view model receives that null as is.
     */
    private fun saveConfiguration() {
        val name: String = ui.name.text.toString().trim()
        val levelName = ui.levelAutoCompleteView.text.toString()
        val diplomaLanguageCourseName = ui.diplomaLanguageAutoCompleteView.text.toString()
        val diplomaLanguageCourse: LanguageCourse? = languageCourseMap[diplomaLanguageCourseName]
        viewModel.createDiploma(name, levelName, diplomaLanguageCourse)
    }

    /**
     * Shows the spinner and hides the keyboard while the view model works.
     */
    private fun loading() {
        ui.loading.visibility = View.VISIBLE
        ui.name.hideSoftKeyboard()
    }

    private fun ready() {
        ui.loading.visibility = View.GONE
        ui.name.hideSoftKeyboard()
    }

    /**
     * Unlike ready, leaves the keyboard alone, so the user can correct the input straight away.
     */
    private fun error() {
        ui.loading.visibility = View.GONE
    }

    private fun navigate() {
        // Each extra comes from the last redirectParameters emission.
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        for ((key, value) in redirectParameters!!.entries) intent.putExtra(key, value)
        redirectParameters = HashMap()
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }
}
