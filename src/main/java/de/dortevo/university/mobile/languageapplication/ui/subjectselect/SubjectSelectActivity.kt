/*
 * Shows one button per available language subject, marks the current one, and moves to whatever
 * screen the view model picks once a subject is tapped. Listeners set up in initializeListeners
 * copy the view model's streams into the fields. The target screen goes into nextActivity, the
 * current language into selectedLanguage and the subject list into subjects, and each subject list
 * calls initList to bind the buttons. A tap sends the button's tag to viewModel.selectSubject. The
 * view model then emits states: those matching States.shallThrottle lead to navigate or
 * startCleanRedirect, which read nextActivity, so viewModel.next must have emitted first; the
 * other states only toggle the loading spinner.
 */
package de.dortevo.university.mobile.languageapplication.ui.subjectselect

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.flexbox.FlexboxLayout

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.levelselect.LevelSelectActivity
import de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished.LevelSelectUnPublishedActivity
import de.dortevo.university.mobile.languageapplication.ui.userprofile.UserProfileActivity
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.startNavigation
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController

import java.util.concurrent.TimeUnit

class SubjectSelectActivity : BaseActivity() {
    /**
     * Read by navigate and by the cleanRedirect branch; if viewModel.next has not emitted before
     * those states arrive, reading this lateinit property throws.
     */
    lateinit var nextActivity: Class<out AppCompatActivity>
    /**
     * Compared with the raw subject.language in initList, not the normalized code, and passed on
     * as the "language" extra in navigate.
     */
    private var selectedLanguage: String? = null
    /**
     * Assigned from viewModel.subjects right before each initList call, which iterates it.
     */
    lateinit var subjects: List<Subject>
    lateinit var user: User
    /**
     * Defaults to false when the launching intent has no "showBack" extra.
     */
    private var showBack: Boolean = false

    override val layoutResource = R.layout.activity_subject_select

    override val viewModelClass =
        SubjectSelectViewModel::class.java

    @Suppress("UNCHECKED_CAST")
    override val viewModel by lazy { super.viewModel as SubjectSelectViewModel }

    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }

    @Suppress("UNCHECKED_CAST")
    override val toolbarController by lazy { super.toolbarController as MainController }


    override fun onCreate(savedInstanceState: Bundle?) {
        showBack = intent.getBooleanExtra("showBack", false)

        super.onCreate(savedInstanceState)
        viewModel.initialize()
    }

    override fun initializeUi() {
        // The back arrow appears only when the launcher asked for it; the menu, coins and language
        // widgets stay hidden and only the profile entry is shown.
        toolbarController.backVisibleDirect = showBack
        toolbarController.menuVisibleDirect = false
        toolbarController.coinsVisible = false
        toolbarController.languageVisible = false
        toolbarController.profileVisible = true
    }

    /**
     * Each view is looked up lazily on first access, so nothing is searched for until the list or
     * spinner is actually touched.
     */
    private val ui = object {
        val brazilianListButton: Button by lazy { findViewById<Button>(R.id.brazilianListButton) }
        val englishListButton: Button by lazy { findViewById<Button>(R.id.englishListButton) }
        val frenchListButton: Button by lazy { findViewById<Button>(R.id.frenchListButton) }
        val germanListButton: Button by lazy { findViewById<Button>(R.id.germanListButton) }
        val greekListButton: Button by lazy { findViewById<Button>(R.id.greekListButton) }
        val italianListButton: Button by lazy { findViewById<Button>(R.id.italianListButton) }
        val listScrollView: ScrollView by lazy { findViewById<ScrollView>(R.id.listScrollView) }
        val loading: ProgressBar by lazy { findViewById<ProgressBar>(R.id.loading) }
        val portugueseListButton: Button by lazy { findViewById<Button>(R.id.portugueseListButton) }
        val russianListButton: Button by lazy { findViewById<Button>(R.id.russianListButton) }
        val spanishMexicoListButton: Button by lazy { findViewById<Button>(R.id.spanishMexicoListButton) }
        val spanishSpainListButton: Button by lazy { findViewById<Button>(R.id.spanishSpainListButton) }
        val polishListButton: Button by lazy { findViewById<Button>(R.id.polishListButton) }
        val arabicListButton: Button by lazy { findViewById<Button>(R.id.arabicListButton) }
        val swedishListButton: Button by lazy { findViewById<Button>(R.id.swedishListButton) }
        val subjectsLayout: FlexboxLayout by lazy { findViewById<FlexboxLayout>(R.id.subjectsFlexboxLayout) }
    }

    override fun initializeListeners() {
        subscription(
            viewModel.state.filter {
                // Only navigation-type states go through this stream.
                States.shallThrottle(it)
            }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) { state ->
                    when (state) {
                        "navigate" -> navigate()
                        "cleanRedirect" -> startCleanRedirect(nextActivity)
                    }
                }
        )

        subscription(
            viewModel.state.filter {
                // Loading, ready and error states pass straight through without throttling.
                !States.shallThrottle(it)
            }.subscribeUiThread(this) { state ->
                when (state) {
                    "loading" -> loading()
                    "ready" -> ready()
                    "error" -> error()
                }
            }
        )

        subscription(viewModel.next.subscribe { next ->
            nextActivity = next
        })

        subscription(viewModel.selectedLanguage.subscribe { lang ->
            selectedLanguage = lang
        })

        subscription(viewModel.subjects.subscribeUiThread(this) { subjects ->
            this.subjects = subjects
            // Runs again on every new subject list, rebinding all matching buttons.
            initList()
        })

        subscription(viewModel.user.subscribeUiThread(this) { user ->
            this.user = user
        })

        subscription(viewModel.showNewSpanishCoursesPopup.subscribeUiThread(this) {
            showNewSpanishCoursesListDialog()
        })

        // An error reported by the top on-screen information area makes the view model try again.
        subscription(onScreenInformation.top.onError.subscribe {
            viewModel.retry()
        })

        toolbarController.backListener = {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Only subjects whose normalized code maps to a known button are bound; the rest are skipped,
     * though they can still match selectedLanguage below. For example, a subject normalized to
     * "sv" binds the Swedish button with tag "sv".
     */
    internal fun initList() {
        subjects.forEach { subject ->
            val button = getButtonViewForSubject(subject)
            if (button != null) {
                // getButtonViewForSubject already returned null for a null code, so this tag is
                // always a non-null String, which itemClickListener relies on.
                button.tag = Languages.normalizeDortevoLanguageCode(subject.language)

                button.isClickable = true
                button.isEnabled = true
                button.setOnClickListener(itemClickListener)
                // A button is shown only if a predefined content language exists for the subject;
                // its name becomes the label.
                var contentLanguage = Languages.getPredefinedContentLanguage(subject.language)
                if (contentLanguage != null) {
                    button.text = contentLanguage.name.toString()
                    button.alpha = 1f
                    button.visibility = View.VISIBLE
                } else {
                    // Both fully transparent and GONE, so the button neither shows nor takes
                    // layout space.
                    button.alpha = 0f
                    button.visibility = View.GONE
                }
            }

            // Uses the raw language string, so a subject whose code differs from selectedLanguage
            // only before normalization is not marked.
            if (subject.language == selectedLanguage) {
                setSelectedSubject(subject)
            }
        }

        // The list stays hidden until the first subject list has been bound.
        ui.listScrollView.visibility = View.VISIBLE
    }

    private fun setSelectedSubject(subject: Subject) {
        val button = getButtonViewForSubject(subject)
        // The flat elevation and the yellow selected background mark the current subject; a
        // subject without a button is silently ignored.
        button?.elevation = 0f
        button?.setBackgroundResource(R.drawable.ripple_map_button_yellow_rounded_selected)
    }

    private fun getButtonViewForSubject(subject: Subject): Button? {
        // The Elvis return exits with null when normalization gives null, and any unmapped code
        // falls to else. "es" and "es-ES" map to different buttons, as do "pt" and "pt_pt".
        return when (Languages.normalizeDortevoLanguageCode(subject.language) ?: return null) {
            "pt" -> ui.brazilianListButton
            "en" -> ui.englishListButton
            "fr" -> ui.frenchListButton
            "de" -> ui.germanListButton
            "el" -> ui.greekListButton
            "it" -> ui.italianListButton
            "pt_pt" -> ui.portugueseListButton
            "ru" -> ui.russianListButton
            "es" -> ui.spanishMexicoListButton
            "es-ES" -> ui.spanishSpainListButton
            "pl" -> ui.polishListButton
            "ar" -> ui.arabicListButton
            "sv" -> ui.swedishListButton
            else -> null
        }
    }

    internal fun loading() {
        ui.loading.visibility = View.VISIBLE
    }

    /**
     * ready and error both just hide the spinner.
     */
    internal fun ready() {
        ui.loading.visibility = View.GONE
    }

    internal fun error() {
        ui.loading.visibility = View.GONE
    }

    internal fun navigate() {
        // Both level screens get the selected language as the "language" extra. The profile opens
        // in a new task with a fade, and any other class opens without extras.
        if (nextActivity == LevelSelectActivity::class.java) {
            val extras = Bundle()
            extras.putString("language", selectedLanguage)
            startNavigation(nextActivity, extras)
        } else if (nextActivity == UserProfileActivity::class.java) {
            val intent = Intent(this, nextActivity)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
        } else if (nextActivity == LevelSelectUnPublishedActivity::class.java) {
            val extras = Bundle()
            extras.putString("language", selectedLanguage)
            startNavigation(nextActivity, extras)
        } else {
            startNavigation(nextActivity)
        }
    }

    internal fun showNewSpanishCoursesListDialog() {
        // Skips the dialog while the activity is finishing or destroyed, since it has no usable
        // window to attach to then.
        if (!isFinishing && !isDestroyed) {
            val builder = AlertDialog.Builder(this)
            val inflater = this.layoutInflater
            // Inflated with no parent; the builder supplies the container through setView.
            val dialogView = inflater.inflate(R.layout.dialog_new_spanish_courses, null)
            builder.setView(dialogView)
            val cancelBtn = dialogView.findViewById<Button>(R.id.cancelBtn)
            val nextBtn = dialogView.findViewById<Button>(R.id.nextButton)
            val descriptionLabel = dialogView.findViewById<TextView>(R.id.descriptionTextView1)
            // Back or an outside tap also closes the dialog, besides the cancel button.
            builder.setCancelable(true)
            val closeDialog = builder.create()
            closeDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
            closeDialog.show()

            // Set up click listeners
            cancelBtn.setOnClickListener {
                // The isShowing check makes repeated taps harmless.
                if (closeDialog.isShowing) {
                    closeDialog.dismiss()
                }
            }

            // "Next" swaps the description to the Mexican Spanish text and hides itself, leaving
            // the dialog open until cancelled.
            nextBtn.setOnClickListener {
                descriptionLabel.text = getString(R.string.new_spanish_mexico_text)
                nextBtn.visibility = View.GONE
            }
        }
    }

    /**
     * Only buttons bound in initList carry this listener, so the tag cast to String holds for each
     * of them.
     */
    private val itemClickListener = View.OnClickListener { view ->
        viewModel.selectSubject(view.tag as String)
    }
}
