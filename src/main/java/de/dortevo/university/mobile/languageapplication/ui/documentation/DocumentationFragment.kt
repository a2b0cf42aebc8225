/*
 * Shows the documentation preference list and turns taps on its two entries into opening a
 * document screen. A tap calls the view model, which pushes an extras map, a target activity class
 * and a state string through its subjects. This fragment keeps the first two in fields and builds
 * an Intent from them when the state arrives. States are filtered and throttled, so rapid repeated
 * taps start at most one activity per half second.
 */
package de.dortevo.university.mobile.languageapplication.ui.documentation

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BasePreferenceFragment
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import java.io.Serializable
import java.util.concurrent.TimeUnit

class DocumentationFragment : BasePreferenceFragment() {
    override val layoutResource = R.xml.documentation_pref

    override fun getViewModelClass() = DocumentationViewModel::class.java
    override val viewModel: DocumentationViewModel by lazy {
        super.viewModel as DocumentationViewModel
    }

    /**
     * Holds the extras that are copied onto the next Intent. It is reset to empty after each
     * redirect so old extras are not reused.
     */
    internal var redirectParameters: Map<String, Serializable> = HashMap()
    /**
     * Set from the view model's next subject. It must be assigned before any state arrives, or
     * navigate and redirect throw UninitializedPropertyAccessException.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * Preferences are looked up lazily by key and are null if the XML lacks that key, which is why
     * the ?. calls below are needed.
     */
    private val ui = object {
        val privacyPolicy: Preference? by lazy {
            findPreference(getString(R.string.preference_key_privacy_policy))
        }
        val createStudentAccount: Preference? by lazy {
            findPreference(getString(R.string.preference_key_create_student_accounts))
        }
    }

    override fun initializeUi() {}

    /**
     * Starts the view model's active-user fetch before the base setup runs.
     */
    override fun initializeViewModel() {
        viewModel.initialize()
        super.initializeViewModel()
    }

    override fun initializeListeners() {
        viewModel.next.subscribe {
            nextActivity = it
        }.subscription()

        viewModel.redirectParameters.subscribeUiThread(this) {
            redirectParameters = it
        }.subscription()

        // throttleFirst passes the first state and drops the rest for 500 ms. For example, two
        // taps 200 ms apart open only one document. Strings other than the two below are ignored.
        viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe {
                when (it) {
                    "redirect" -> redirect()
                    "navigate" -> navigate()
                }
            }
            .subscription()

        ui.privacyPolicy?.setOnPreferenceClickListener {
            viewModel.teacherPrivacyDocument()
            // Returning true marks the click as handled.
            true
        }

        ui.createStudentAccount?.setOnPreferenceClickListener {
            viewModel.createStudentAccounts()
            true
        }
    }

    /**
     * Unlike redirect, this keeps redirectParameters, clears any activities above an existing
     * instance of the target, and fades between the two screens.
     */
    private fun navigate() {
        val intent = Intent(activity?.applicationContext, nextActivity)
        for ((key, value) in redirectParameters) {
            intent.putExtra(key, value)
        }
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        activity?.startActivity(intent)
        activity?.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Starts the target through the fragment with no extra flags or transition.
     */
    private fun redirect() {
        val intent = Intent(activity?.applicationContext, nextActivity)
        for ((key, value) in redirectParameters) {
            intent.putExtra(key, value)
        }
        redirectParameters = HashMap()
        startActivity(intent)
    }
}
