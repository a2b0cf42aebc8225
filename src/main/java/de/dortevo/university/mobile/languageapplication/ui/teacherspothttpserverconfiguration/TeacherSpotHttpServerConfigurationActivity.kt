/*
 * Lets a teacher edit a spot HTTP server configuration and save it through the view model. The
 * view model pushes state strings, the stored configuration and the language and subject lists.
 * The activity turns these into loading visibility, closing the screen, dropdown contents and
 * prefilled fields. Dropdown text is mapped back to a language code and a subject id kept in two
 * fields, while switches and text fields are read directly on save. An enabled redirect path must
 * pass a connection check before saving is allowed, and any edit to its fields clears that pass.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserverconfiguration

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.AssetsRedirectPath
import de.dortevo.university.mobile.languageapplication.data.entity.Language
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.AssetsRedirectPaths
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.spot.option.SpotOption
import de.dortevo.university.mobile.languageapplication.spot.option.SpotOptions
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.hideSoftKeyboard
import de.dortevo.university.mobile.languageapplication.ui.util.showActionDialog
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import java.util.concurrent.TimeUnit

class TeacherSpotHttpServerConfigurationActivity : BaseActivity() {
    /**
     * True only after a "success" state or a prefilled redirect path. Every edit of the five
     * redirect fields and every "failed" state set it back to false. conditionalSaveEnabled reads
     * it to decide whether saving is allowed.
     */
    private var assetsRedirectPathCheckPassed = false
    /**
     * The first entry of both dropdowns. Choosing it clears the matching selection to an empty
     * string, so it acts as "nothing selected".
     */
    private val notDefinedItem by lazy {
        getString(R.string.teacher_spot_http_server_configuration_empty)
    }
    /**
     * Holds the code of the chosen language, not its display name. An empty string means no
     * language, and that is what gets saved.
     */
    private var selectedLanguage: String = ""
    /**
     * Holds the chosen subject id as a string, or an empty string when no subject is chosen.
     */
    private var selectedSubject: String = ""
    var languages = listOf<Language>()
    var languageItems = mutableListOf<String>()
    var subjects = listOf<Subject>()
    var subjectItems = mutableListOf<String>()
    /**
     * Maps each subject dropdown label back to its Subject. It is cleared and rebuilt on every
     * subjects emission, so a label from an older list no longer resolves.
     */
    var subjectsMap = hashMapOf<String, Subject>()

    override val layoutResource: Int
        get() = R.layout.activity_teacher_spot_http_server_configuration
    override val viewModelClass: Class<TeacherSpotHttpServerConfigurationViewModel>
        get() = TeacherSpotHttpServerConfigurationViewModel::class.java
    override val viewModel: TeacherSpotHttpServerConfigurationViewModel by lazy {
        super.viewModel as TeacherSpotHttpServerConfigurationViewModel
    }
    override val toolbar: Toolbar by lazy {
        findViewById(R.id.topMenu)
    }
    override val toolbarController: TeacherMainController by lazy {
        super.toolbarController as TeacherMainController
    }

    /**
     * Each view is looked up on its first access and cached afterwards, so the lookups cost
     * nothing until a listener or update first touches them.
     */
    private val ui = object {
        val assetsRedirectPathEnabled: SwitchCompat by lazy {
            findViewById(R.id.assetsRedirectPathEnabled)
        }
        val assetsRedirectPathHost: TextInputEditText by lazy {
            findViewById(R.id.assetsRedirectPathHost)
        }
        val assetsRedirectPathPassword: TextInputEditText by lazy {
            findViewById(R.id.assetsRedirectPathPassword)
        }
        val assetsRedirectPathPath: TextInputEditText by lazy {
            findViewById(R.id.assetsRedirectPathPath)
        }
        val assetsRedirectPathPathCheck: Button by lazy {
            findViewById(R.id.assetsRedirectPathPathCheck)
        }
        val assetsRedirectPathPathCheckGroup: Group by lazy {
            findViewById(R.id.assetsRedirectPathPathCheckGroup)
        }
        val assetsRedirectPathPathCheckMoreInfo: TextView by lazy {
            findViewById(R.id.assetsRedirectPathPathCheckMoreInfo)
        }
        val assetsRedirectPathPort: TextInputEditText by lazy {
            findViewById(R.id.assetsRedirectPathPort)
        }
        val assetsRedirectPathUsername: TextInputEditText by lazy {
            findViewById(R.id.assetsRedirectPathUsername)
        }
        val flushLocalStorageEnabled: MaterialSwitch by lazy {
            findViewById(R.id.flushLocalStorageEnabled)
        }
        val flushLocalStorageEnabledMoreInfo: TextView by lazy {
            findViewById(R.id.flushLocalStorageEnabledMoreInfo)
        }
        val languageAutoCompleteView: AutoCompleteTextView by lazy {
            findViewById(R.id.languageAutoCompleteView)
        }
        val languageSelectMoreInfo: TextView by lazy {
            findViewById(R.id.languageSelectMoreInfo)
        }
        val loading: ProgressBar by lazy {
            findViewById(R.id.loading)
        }
        val name: TextInputEditText by lazy {
            findViewById(R.id.name)
        }
        val noAnonymousUsersEnabled: MaterialSwitch by lazy {
            findViewById(R.id.noAnonymousUsersEnabled)
        }
        val noAnonymousUsersEnabledMoreInfo: TextView by lazy {
            findViewById(R.id.noAnonymousUsersEnabledMoreInfo)
        }
        val noDownloadsEnabled: MaterialSwitch by lazy {
            findViewById(R.id.noDownloadsEnabled)
        }
        val noDownloadsEnabledMoreInfo: TextView by lazy {
            findViewById(R.id.noDownloadsEnabledMoreInfo)
        }
        val saveConfiguration: Button by lazy {
            findViewById(R.id.saveConfiguration)
        }
        val subjectAutoCompleteView: AutoCompleteTextView by lazy {
            findViewById(R.id.subjectAutoCompleteView)
        }
        val keepUserSession: MaterialSwitch by lazy {
            findViewById(R.id.keepUserSession)
        }
        val keepUserSessionMoreInfo: TextView by lazy {
            findViewById(R.id.keepUserSessionMoreInfo)
        }
        val advancedTitle: TextView by lazy {
            findViewById(R.id.advancedTitle)
        }
        val expandIcon: ImageView by lazy {
            findViewById(R.id.expandIcon)
        }
        val advancedLayout: ConstraintLayout by lazy {
            findViewById(R.id.advancedLayout)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is started after super.onCreate, so the view model's streams are started
        // only after the base activity has finished its own setup.
        viewModel.initialize()
    }

    // Touching outside a focused text field drops its focus and hides the keyboard
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the initial press is checked. Moves and releases of the same gesture pass straight
        // through.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // Raw coordinates are screen based, matching the global visible rect. A press
                // inside the focused field keeps its focus. The event is still passed on below in
                // every case, so the touched view receives it as usual.
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    v.hideSoftKeyboard()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun initializeUi() {
        toolbarController.label = getString(R.string.teacher_spot_http_server_configuration)
        toolbarController.backVisible = true
        toolbarController.languageVisible = false
        toolbarController.profileVisible = false
        toolbarController.finishOnBack = true
        // Until the view model delivers its lists, both dropdowns offer only the "not defined"
        // entry.
        ui.languageAutoCompleteView.setAdapter(
            DropDownAdapter(
                this,
                R.layout.layout_dropdown_autocomplete_item,
                listOf(notDefinedItem)
            )
        )
        ui.subjectAutoCompleteView.setAdapter(
            DropDownAdapter(
                this,
                R.layout.layout_dropdown_autocomplete_item,
                listOf(notDefinedItem)
            )
        )
    }

    override fun initializeListeners() {
        // States for which shallThrottle is true pass through throttleFirst. Within each 500 ms
        // window only the first one is delivered and the rest are dropped. Of these, only
        // "complete" is acted on here.
        viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe { state ->
                when (state) {
                    "complete" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                        // The screen stays open for 1.5 seconds after completion before closing.
                        // The isFinishing check skips finish() when the activity is already
                        // closing by then, for example after a back press.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!isFinishing) {
                                finish()
                            }
                        }, 1500L)
                    }
                }
            }.also {
                subscription(it)
            }
        // Unthrottled states are all delivered. "success" and "failed" are connection check
        // results and only move the save button, while the others drive the progress bar.
        viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribe { state ->
                when (state) {
                    "success" -> runOnUiThread {
                        assetsRedirectPathCheckPassed = true
                        conditionalSaveEnabled()
                    }
                    "failed" -> runOnUiThread {
                        assetsRedirectPathCheckPassed = false
                        conditionalSaveEnabled()
                    }
                    "error" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                    }
                    "ready" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                    }
                    "loading" -> runOnUiThread {
                        ui.loading.visibility = View.VISIBLE
                    }
                }
            }.also {
                subscription(it)
            }
        viewModel.configuration
            .subscribe { configuration ->
                runOnUiThread {
                    // Prefilling runs on the UI thread because it writes to views and fires their
                    // listeners.
                    updateSpotServerConfiguration(configuration)
                }
            }.also {
                subscription(it)
            }
        viewModel.languages
            .subscribeUiThread(this) { languages ->
                this.languages = languages
                // The "not defined" entry always comes first, followed by language names in the
                // order received. For example, languages German and English give the items "not
                // defined", "German", "English".
                this.languageItems = mutableListOf(notDefinedItem).also {
                    it.addAll(languages.map { language ->
                        language.name
                    })
                }
                ui.languageAutoCompleteView.setAdapter(
                    DropDownAdapter(
                        this,
                        R.layout.layout_dropdown_autocomplete_item,
                        languageItems
                    )
                )
            }.also {
                subscription(it)
            }
        viewModel.subjects
            .subscribeUiThread(this) { subjects ->
                this.subjects = subjects
                subjectsMap.clear()
                this.subjectItems = mutableListOf(notDefinedItem)
                // Subjects whose language has no predefined content language are left out of the
                // dropdown and out of subjectsMap.
                subjects
                    .filter {
                        Languages.getPredefinedContentLanguage(it.language) != null
                    }
                    .forEach {
                        // Each label is the content language name, a space, then the subject
                        // title, for example "German Verbs". Two subjects with the same label both
                        // appear in the list, but the map keeps only the later one.
                        val subject = "${
                            Languages.getPredefinedContentLanguage(it.language).name
                        } ${it.title}"
                        subjectsMap[subject] = it
                        subjectItems.add(subject)
                    }
                ui.subjectAutoCompleteView.setAdapter(
                    DropDownAdapter(
                        this,
                        R.layout.layout_dropdown_autocomplete_item,
                        subjectItems
                    )
                )
            }.also {
                subscription(it)
            }
        ui.assetsRedirectPathPathCheck.setOnClickListener {
            // The check gets a freshly built path from the current field text, or null when the
            // redirect switch is off. The result comes back as a "success" or "failed" state.
            viewModel.checkConnection(
                if (ui.assetsRedirectPathEnabled.isChecked) {
                    AssetsRedirectPath(
                        "ftp",
                        ui.assetsRedirectPathUsername.text.toString(),
                        ui.assetsRedirectPathPassword.text.toString(),
                        ui.assetsRedirectPathHost.text.toString(),
                        ui.assetsRedirectPathPort.text.toString(),
                        ui.assetsRedirectPathPath.text.toString()
                    )
                } else {
                    null
                }
            )
        }
        // The five fields and the check button follow the switch, and the check row is hidden when
        // it is off. Save is re-evaluated because turning the switch off no longer needs a passed
        // check.
        ui.assetsRedirectPathEnabled.setOnCheckedChangeListener { _, isChecked ->
            ui.assetsRedirectPathUsername.isEnabled = isChecked
            ui.assetsRedirectPathPassword.isEnabled = isChecked
            ui.assetsRedirectPathHost.isEnabled = isChecked
            ui.assetsRedirectPathPort.isEnabled = isChecked
            ui.assetsRedirectPathPath.isEnabled = isChecked
            ui.assetsRedirectPathPathCheck.isEnabled = isChecked
            ui.assetsRedirectPathPathCheckGroup.isVisible = isChecked
            conditionalSaveEnabled()
        }
        // Each of the five redirect fields uses the same watcher. Any change, including a
        // programmatic setText, means the last check no longer matches the text, so the pass is
        // dropped and save is re-evaluated.
        ui.assetsRedirectPathUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                assetsRedirectPathCheckPassed = false
                conditionalSaveEnabled()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        ui.assetsRedirectPathPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                assetsRedirectPathCheckPassed = false
                conditionalSaveEnabled()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        ui.assetsRedirectPathHost.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                assetsRedirectPathCheckPassed = false
                conditionalSaveEnabled()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        ui.assetsRedirectPathPort.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                assetsRedirectPathCheckPassed = false
                conditionalSaveEnabled()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        ui.assetsRedirectPathPath.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                assetsRedirectPathCheckPassed = false
                conditionalSaveEnabled()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        ui.saveConfiguration.setOnClickListener {
            // The same path is built as for the check, with the literal "ftp" as its first
            // argument. When the switch is off, null is passed to AssetsRedirectPaths.toString
            // instead.
            val assetsRedirectPath = if (ui.assetsRedirectPathEnabled.isChecked) {
                AssetsRedirectPath(
                    "ftp",
                    ui.assetsRedirectPathUsername.text.toString(),
                    ui.assetsRedirectPathPassword.text.toString(),
                    ui.assetsRedirectPathHost.text.toString(),
                    ui.assetsRedirectPathPort.text.toString(),
                    ui.assetsRedirectPathPath.text.toString()
                )
            } else {
                null
            }
            // Language and subject come from the tracked code and id, not from the dropdown text.
            viewModel.saveConfiguration(
                ui.name.text.toString(),
                ui.noAnonymousUsersEnabled.isChecked,
                ui.keepUserSession.isChecked,
                ui.noDownloadsEnabled.isChecked,
                ui.flushLocalStorageEnabled.isChecked,
                selectedLanguage,
                selectedSubject,
                AssetsRedirectPaths.toString(assetsRedirectPath)
            )
        }

        // Fires for picks from the list, for typing and for setText in prefilling alike. Text that
        // matches no known language name leaves selectedLanguage empty.
        ui.languageAutoCompleteView.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val newLanguage = s.toString()
                selectedLanguage = if (newLanguage != notDefinedItem) {
                    languages.firstOrNull {
                        it.name == newLanguage
                    }?.code ?: ""
                } else {
                    ""
                }
            }
        })
        ui.subjectAutoCompleteView.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val newSubject = s.toString()
                // The label is resolved through subjectsMap. Text that was not built by the
                // subjects listener maps to an empty id.
                selectedSubject = if (newSubject != notDefinedItem) {
                    subjectsMap[newSubject]?.id?.toString() ?: ""
                } else {
                    ""
                }
            }
        })
        // Each "more info" label opens a dialog with a title string and a description string for
        // its option.
        ui.languageSelectMoreInfo.setOnClickListener {
            this.showActionDialog(
                getString(R.string.teacher_spot_http_server_configuration_language),
                getString(R.string.teacher_spot_http_server_configuration_language_description)
            )
        }
        ui.noAnonymousUsersEnabledMoreInfo.setOnClickListener {
            this.showActionDialog(
                getString(R.string.teacher_spot_http_server_configuration_feature_no_anonymous_users_placeholder),
                getString(R.string.teacher_spot_http_server_configuration_feature_no_anonymous_users_details)
            )
        }
        ui.keepUserSessionMoreInfo.setOnClickListener {
            this.showActionDialog(
                getString(R.string.teacher_spot_http_server_configuration_keep_user_between_sessions_placeholder),
                getString(R.string.teacher_spot_http_server_configuration_keep_user_between_sessions_details)
            )
        }
        ui.noDownloadsEnabledMoreInfo.setOnClickListener {
            this.showActionDialog(
                getString(R.string.teacher_spot_http_server_configuration_feature_no_downloads_placeholder),
                getString(R.string.teacher_spot_http_server_configuration_feature_no_downloads_details)
            )
        }
        ui.flushLocalStorageEnabledMoreInfo.setOnClickListener {
            this.showActionDialog(
                getString(R.string.teacher_spot_http_server_configuration_option_flush_local_storage_placeholder),
                getString(R.string.teacher_spot_http_server_configuration_option_flush_local_storage_details)
            )
        }
        ui.assetsRedirectPathPathCheckMoreInfo.setOnClickListener {
            this.showActionDialog(
                getString(R.string.teacher_spot_http_server_configuration_option_assets_redirect_path_placeholder),
                getString(R.string.teacher_spot_http_server_configuration_option_assets_redirect_path_details)
            )
        }
        // The icon and the title both toggle the same advanced section.
        ui.expandIcon.setOnClickListener {
            toggleAdvanceLayout()
        }
        ui.advancedTitle.setOnClickListener {
            toggleAdvanceLayout()
        }
    }

    private fun toggleAdvanceLayout() {
        // The rotation grows by 180 on every toggle, so the icon flips between two orientations.
        // Its absolute value keeps increasing, for example 0, 180, 360.
        ui.expandIcon.rotation += 180f
        ui.advancedLayout.visibility = if (ui.advancedLayout.isVisible) View.GONE else View.VISIBLE
    }

    private fun updateSpotServerConfiguration(config: SpotServerConfiguration) {
        ui.name.setText(config.name)
        // Features and options are looked up by plain string membership. A null list yields false
        // through the == true comparison, so the switch ends up off.
        ui.noAnonymousUsersEnabled.isChecked = config.features?.contains("noAnonymousUsers") == true
        ui.keepUserSession.isChecked = config.features?.contains("keepUserSession") == true
        ui.noDownloadsEnabled.isChecked = config.features?.contains("noDownloads") == true
        ui.flushLocalStorageEnabled.isChecked = config.options?.contains("flushLocalStorage") == true

        // The parsed options are read by SpotOption key, and a null value means the option is
        // absent.
        val spotOptions = SpotOptions.parse(config.options)
        if (spotOptions[SpotOption.applicationLanguage] != null) {
            // This only finds a language if the languages list has already arrived. Otherwise the
            // dropdown and selectedLanguage are left unchanged.
            languages.firstOrNull {
                it.code == spotOptions[SpotOption.applicationLanguage]
            }?.let { language ->
                ui.languageAutoCompleteView.setText(language.name, false)
                // setText fires the language watcher, which sets selectedLanguage from a name
                // lookup. This assignment runs afterwards, so the code from the configuration is
                // what stays.
                selectedLanguage = language.code
            }
        }
        if (spotOptions[SpotOption.subject] != null) {
            subjects.firstOrNull {
                it.id.toString() == spotOptions[SpotOption.subject]
            }?.let { subject ->
                ui.subjectAutoCompleteView.setText("${languages.firstOrNull {
                    it.code == Languages.dortevoLanguageCodeToDictionaryLanguageCode(subject.language)
                }?.transcription ?: subject.language} ${subject.title}", false)
                selectedSubject = spotOptions[SpotOption.subject] ?: ""
            }
        }

        // Setting isChecked fires the switch listener only when the value actually changes. The
        // explicit updates below keep the fields and check row consistent when it does not change.
        ui.assetsRedirectPathEnabled.isChecked = spotOptions[SpotOption.assetsRedirectPath] != null
        ui.assetsRedirectPathUsername.isEnabled = ui.assetsRedirectPathEnabled.isChecked
        ui.assetsRedirectPathPassword.isEnabled = ui.assetsRedirectPathEnabled.isChecked
        ui.assetsRedirectPathHost.isEnabled = ui.assetsRedirectPathEnabled.isChecked
        ui.assetsRedirectPathPort.isEnabled = ui.assetsRedirectPathEnabled.isChecked
        ui.assetsRedirectPathPath.isEnabled = ui.assetsRedirectPathEnabled.isChecked
        ui.assetsRedirectPathPathCheck.isEnabled = ui.assetsRedirectPathEnabled.isChecked
        ui.assetsRedirectPathPathCheckGroup.isVisible = ui.assetsRedirectPathEnabled.isChecked
        // These setText calls trigger the redirect field watchers, which clear the check flag. The
        // flag is set to true only after all five fields are filled. When parsing gives null, the
        // fields keep their text and the flag is left as it was.
        AssetsRedirectPaths.parse(
            spotOptions[SpotOption.assetsRedirectPath]
        )?.let { path ->
            ui.assetsRedirectPathUsername.setText(path.username)
            ui.assetsRedirectPathPassword.setText(path.password)
            ui.assetsRedirectPathHost.setText(path.host)
            ui.assetsRedirectPathPort.setText(path.port)
            ui.assetsRedirectPathPath.setText(path.path)
            assetsRedirectPathCheckPassed = true
        }
        // Save is recomputed once more after prefilling, so it reflects the final switch and flag
        // values.
        conditionalSaveEnabled()
    }

    private fun conditionalSaveEnabled() {
        // Save is enabled when the redirect switch is off, or when it is on and the check has
        // passed. With the switch on and the flag false, the button stays disabled.
        ui.saveConfiguration.isEnabled = !ui.assetsRedirectPathEnabled.isChecked || assetsRedirectPathCheckPassed
    }
}
