/*
 * Shows the settings preference screen and wires it to SettingsViewModel. The view model's streams
 * supply the navigation target, fragment tag, redirect parameters and visibility flags, and the
 * fragment stores or applies each one. State strings from the view model then trigger either an
 * activity launch or a bottom sheet, and both read those stored fields. Preference clicks go to
 * the view model's open methods, and the local CDN switch writes back through setLocalCdnActive.
 * Both summaries are refreshed from the view model on every resume.
 */
package de.dortevo.university.mobile.languageapplication.ui.settings

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BasePreferenceFragment
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.language.LanguageBottomSheet
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import java.io.Serializable
import java.util.concurrent.TimeUnit

class SettingsFragment : BasePreferenceFragment() {
    @Suppress("JoinDeclarationAndAssignment")
    override val layoutResource: Int
    @Suppress("JoinDeclarationAndAssignment")
    private val viewModelClass: Class<SettingsViewModel>
    override fun getViewModelClass() = viewModelClass
    /**
     * Casts the base class's view model to SettingsViewModel on first access, so the base must
     * supply an instance of the class returned by getViewModelClass.
     */
    override val viewModel: SettingsViewModel by lazy { super.viewModel as SettingsViewModel }
    /**
     * Ui only declares lazy lookups, so building it during field initialization touches no
     * preference until a member is first read.
     */
    private val ui: Ui = Ui(this)

    /**
     * The stream handlers below assign these lateinit fields, and navigate and navigateFragment
     * read them; a state event arriving before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    private lateinit var nextFragmentTag: String
    private var redirectParameters: Map<String, Serializable> = HashMap()

    /**
     * Assigns the two vals declared above without initializers.
     */
    init {
        layoutResource = R.xml.settings
        viewModelClass = SettingsViewModel::class.java
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume, so a value changed while the fragment was paused shows up when
        // it returns.
        if (viewModel.isSpecialSettingsActive()) {
            ui.advancedSettings?.summary = getString(R.string.enabled)
        } else {
            ui.advancedSettings?.summary = getString(R.string.disabled)
        }

        if (viewModel.isLocalCdnActive()) {
            ui.localCdn?.summary = getString(R.string.enabled)
        } else {
            ui.localCdn?.summary = getString(R.string.disabled)
        }
        // The checked state comes from the view model rather than only from the preference's own
        // stored value.
        ui.localCdn?.isChecked = viewModel.isLocalCdnActive()
    }

    override fun initializeListeners() {
        viewModel.appLanguage.subscribeUiThread(this) {
            ui.appLanguage?.summary = it
        }.subscription()

        viewModel.courseLanguage.subscribeUiThread(this) {
            ui.courseLanguage?.summary = it
        }.subscription()

        viewModel.next
                .subscribe {
                    nextActivity = it
                }
                .subscription();

        viewModel.nextFragmentTag
                .subscribe{
                    nextFragmentTag = it
                }
                .subscription()

        viewModel.isTeacher
                .subscribe {
                    ui.advancedSettings?.isVisible = it
                }
                .subscription()

        viewModel.isShowLocalCDN
            .subscribe {
                ui.localCdn?.isVisible = it
            }
            .subscription()

        viewModel.redirectParameters
                .subscribe {
                    redirectParameters = it
                }
                .subscription()

        // Only states passing shallThrottle reach the throttle, and within each 500 ms window only
        // the first gets through; events at 0 ms and 300 ms navigate once, and one at 600 ms
        // navigates again. Strings other than the two below are ignored.
        viewModel.state
                .filter(States::shallThrottle)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe {
                    when(it) {
                        "navigate" -> navigate()
                        "navigate_fragment" -> navigateFragment()
                    }
                }
                .subscription()

        viewModel.disableServerWarningDialog.subscribeUiThread(this) {
            if(it) {
                disableServerWaringDialog()
            }
        }.subscription()

        ui.appLanguage?.setOnPreferenceClickListener {
            viewModel.openAppLanguage()
            true
        }

        ui.courseLanguage?.setOnPreferenceClickListener {
            viewModel.openCourseLanguage()
            true
        }

        ui.advancedSettings?.setOnPreferenceClickListener {
            viewModel.openAdvancedSettings()
            true
        }

        // Returning true lets the switch accept the new value, and the summary is updated at once
        // without waiting for the next resume.
        ui.localCdn?.setOnPreferenceChangeListener { _, newValue ->
            viewModel.setLocalCdnActive(newValue as Boolean)
            // The cast on the line above smart-casts newValue to Boolean here.
            if (newValue) {
                ui.localCdn?.summary = getString(R.string.enabled)
            } else {
                ui.localCdn?.summary = getString(R.string.disabled)
            }
            true
        }
    }

    override fun initializeViewModel() {
        // initialize runs before the base implementation.
        viewModel.initialize()
        super.initializeViewModel()
    }

    override fun initializeUi() {}

    private fun navigate() {
        val intent = Intent(activity?.applicationContext, nextActivity)
        // Each parameter becomes a Serializable extra; unlike navigateFragment, the map is not
        // cleared afterwards.
        for ((key, value) in redirectParameters) {
            intent.putExtra(key, value)
        }
        // CLEAR_TOP removes activities above an existing instance of the target, and NEW_TASK is
        // required because the intent is built from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        activity?.startActivity(intent)

        activity?.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    private fun navigateFragment() {
        val arguments = Bundle().apply {
            for (entry in redirectParameters.entries) {
                putSerializable(entry.key, entry.value)
            }
        }
        // Cleared after copying into the Bundle, so a later navigation does not carry these
        // parameters again.
        redirectParameters = HashMap()
        // Only the "LanguageBottomSheet" tag is handled; any other value throws.
        when(nextFragmentTag) {
            "LanguageBottomSheet" -> {
                LanguageBottomSheet.newInstance(arguments).show(childFragmentManager, "LanguageBottomSheet")
            }
            else -> throw IllegalArgumentException("Unknown fragment tag: $nextFragmentTag")
        }
    }

    fun disableServerWaringDialog() {
        // The dialog can be cancelled, and its OK button only dismisses it.
        AlertDialog.Builder(requireContext())
            .setIcon(R.drawable.ic_spot_server_antenna_primary_color_24dp)
            .setTitle(getString(R.string.teacher_spot_http_server_running))
            .setMessage(getString(R.string.teacher_spot_http_server_disable_to_change_language))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.user_profile_ok)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Each member looks up its preference by key string on first use and is null if the loaded XML
     * has no such key, which is why every caller uses safe calls.
     */
    class Ui(fragment: SettingsFragment) {

        val courseLanguage: Preference? by lazy {
            fragment.findPreference(fragment.getString(R.string.preference_key_course_language))
        }

        val appLanguage: Preference? by lazy {
            fragment.findPreference(fragment.getString(R.string.preference_key_app_language))
        }

        val advancedSettings: Preference? by lazy {
            fragment.findPreference(fragment.getString(R.string.preference_key_advanced_settings))
        }

        val localCdn: SwitchPreferenceCompat? by lazy {
            fragment.findPreference(fragment.getString(R.string.preference_key_local_cdn))
        }

    }

}
