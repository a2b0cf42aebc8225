/*
 * Shows a deprecated full-screen grid of languages that the user can filter by typing and pick
 * from. The activity holds almost no logic of its own: it subscribes to the LanguageViewModel's
 * streams (state, languages, selection, search text, next screen) and mirrors them into the
 * adapter, the search field and the toolbar. In the other direction it forwards clicks, typed text
 * and the clear button to the view model. When the view model reports the complete state, the
 * activity jumps to whichever screen class the next stream last delivered.
 */
package de.dortevo.university.mobile.languageapplication.ui.language

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Language
import de.dortevo.university.mobile.languageapplication.management.MainEntryManager
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.language.list.LanguageAdapterCallbacks
import de.dortevo.university.mobile.languageapplication.ui.language.list.LanguageListAdapter
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController

import org.jalvavo.instancefactory.Fi

@Deprecated(message = "Use LanguageBottomSheet instead")
class LanguageActivity : BaseActivity(), LanguageAdapterCallbacks {

    override val layoutResource: Int
        get() = R.layout.activity_language

    override val viewModelClass: Class<LanguageViewModel>
        get() = LanguageViewModel::class.java

    /**
     * Assigned only by the viewModel.next subscription; being lateinit, it must have received a
     * value before the complete state is handled, or reading it throws.
     */
    internal lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * When true, the toolbar hides the profile and language entries, and the globe-visibility
     * stream is ignored.
     */
    internal var nonInteractive = false

    /**
     * Narrows the base class's view model to the concrete type; the cast happens lazily on first
     * access.
     */
    override val viewModel: LanguageViewModel by lazy { super.viewModel as LanguageViewModel }

    private val mainEntryManager: MainEntryManager by lazy { Fi.get(MainEntryManager::class.java) }

    override val toolbar: Toolbar by lazy { findViewById(R.id.topMenu) }

    override val toolbarController: MainController by lazy { super.toolbarController as MainController }

    private lateinit var languageAdapter: LanguageListAdapter

    /**
     * Groups lazily looked-up views; each findViewById runs on first access, so none of these may
     * be touched before the layout is inflated.
     */
    private val ui = object {
        val search: EditText by lazy { findViewById(R.id.search) }
        val clear: ImageButton by lazy { findViewById(R.id.clear) }
        val icon: ImageView by lazy { findViewById(R.id.icon) }
        val recyclerView: RecyclerView by lazy { findViewById(R.id.recycler_view) }
        val activity: View by lazy { findViewById(R.id.activity) }
    }
    /**
     * Makes only the first selection emission scroll the list; later selections just update the
     * checked state.
     */
    private var smoothScrollOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra yields null and falls back to true (non-interactive); the flag is read
        // before super.onCreate so anything the base class runs during creation already sees it.
        nonInteractive = intent.getSerializableExtra("nonInteractive") as Boolean? ?: true
        super.onCreate(savedInstanceState)
        viewModel.initialize()
    }

    /**
     * Setup business logic and component data
     */
    override fun initialize() {
        super.initialize()

        // languageAdapter is lateinit and initializeUi attaches it to the RecyclerView, so it must
        // be created here before that happens; clicks come back through onLanguageClick.
        languageAdapter = LanguageListAdapter()
            .also {
                it.setOnClickListener(this)
            }
    }

    /**
     * Configure ui components
     */
    override fun initializeUi() {
        // Both branches show the back button and use the same back action; they differ only in
        // profile and language entries, and languageEnabled is set only in the interactive branch.
        if (nonInteractive) {
            toolbarController.backVisible = true
            toolbarController.coinsVisible = false
            toolbarController.profileVisible = false
            toolbarController.languageVisible = false
            toolbarController.languageSelected = false
            toolbarController.actionOnBack = "cleanNavigate"
        } else {
            toolbarController.backVisible = true
            toolbarController.coinsVisible = false
            toolbarController.profileVisible = true
            toolbarController.languageVisible = true
            toolbarController.languageSelected = true
            toolbarController.languageEnabled = false
            toolbarController.actionOnBack = "cleanNavigate"
        }

        ui.recyclerView.adapter = languageAdapter

        // Column count depends on orientation and the isTablet resource, e.g. a phone in portrait
        // gets 1 column and a tablet in landscape gets 4.
        val columnNumber = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (resources.getBoolean(R.bool.isTablet)) {
                4
            } else {
                3
            }
        } else {
            if (resources.getBoolean(R.bool.isTablet)) {
                2
            } else {
                1
            }
        }
        ui.recyclerView.layoutManager = GridLayoutManager(this, columnNumber)
    }

    /**
     * Attach listeners or others reactive-programming components
     */
    override fun initializeListeners() {
        // The state stream is split by States.shallThrottle: throttled values arrive here on the
        // UI thread, and of those only complete triggers a redirect.
        viewModel.state
            .filter { States.shallThrottle(it) }
            .subscribeUiThread(this) { value: String ->
                when (value) {
                    States.complete -> runOnUiThread {
                        startCleanRedirect(this.nextActivity)
                    }
                    else -> {
                        // nothing
                    }
                }
            }
            .also { subscription(it) }

        // Non-throttled values go to the loading, ready and error handlers, which are currently
        // empty; any other value matches no branch and is ignored.
        viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribe {
                when (it) {
                    States.loading -> runOnUiThread {
                        loading()
                    }
                    States.ready -> runOnUiThread {
                        ready()
                    }
                    States.error -> runOnUiThread {
                        error()
                    }
                }
            }
            .also { subscription(it) }

        // Only stores the target class; the navigation itself happens when the complete state
        // arrives.
        viewModel.next
            .subscribe {
                nextActivity = it
            }
            .also { subscription(it) }

        // Subscribed and kept, but the posted block does nothing.
        viewModel.active
            .subscribe {
                runOnUiThread {
                }
            }
            .also { subscription(it) }

        viewModel.languages
            .subscribe { list ->
                runOnUiThread {
                    this.languageAdapter.setContentItems(list)
                }
            }
            .also { subscription(it) }

        // Checks the emitted index in the adapter; on the first emission it also scrolls the list
        // so the preselected language is visible.
        viewModel.selected
            .subscribe { index ->
                runOnUiThread {
                    this.languageAdapter.setItemChecked(index, true)
                    if (!this.smoothScrollOnce) {
                        this.smoothScrollOnce = true
                        this.ui.recyclerView.smoothScrollToPosition(index)
                    }
                }
            }
            .also { subscription(it) }
        viewModel.unselected
            .subscribe { index ->
                runOnUiThread {
                    this.languageAdapter.setItemChecked(index, false)
                }
            }
            .also { subscription(it) }

        // setText fires the TextWatcher below, so a value pushed from the view model is sent back
        // once through viewModel.search.
        viewModel.search
            .subscribe { value ->
                runOnUiThread {
                    ui.search.setText(value)
                }
            }
            .also { subscription(it) }
        // While searching, the clear button replaces the icon; otherwise the icon is shown and the
        // clear button is removed from the layout.
        viewModel.searching
            .subscribe { searching ->
                runOnUiThread {
                    if (searching) {
                        ui.icon.visibility = View.GONE
                        ui.clear.visibility = View.VISIBLE
                    } else {
                        ui.icon.visibility = View.VISIBLE
                        ui.clear.visibility = View.GONE
                    }
                }
            }
            .also { subscription(it) }

        // Applying the top on-screen information asks the view model to re-evaluate pending
        // changes.
        onScreenInformation.top.onApply
            .subscribe {
                viewModel.invalidateChanges()
            }
            .also { subscription(it) }

        // In non-interactive mode the globe stays hidden whatever the view model emits.
        viewModel.languageGlobeVisibility
            .subscribeUiThread(this) { visible ->
                if (nonInteractive) {
                    toolbarController.languageVisible = false
                } else {
                    toolbarController.languageVisible = visible
                }
            }
            .also { subscription(it) }

        ui.clear.setOnClickListener {
            viewModel.clear()
        }
        ui.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // nothing
            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Reads the whole current text from the field rather than the changed range passed
                // in the arguments.
                viewModel.search(ui.search.text.toString())
            }
            override fun afterTextChanged(p0: Editable?) {
                // nothing
            }
        })

        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed; back always performs a clean redirect to the main activity
        // instead of popping the stack.
        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    startCleanRedirect(mainEntryManager.getMainActivity())
                }
            }
        )
    }

    private fun loading() {
    }

    private fun ready() {
    }

    private fun error() {
    }

    /**
     * Forwards only the index to the view model, then hides the soft keyboard using the root
     * view's window token so the grid is no longer covered.
     */
    override fun onLanguageClick(language: Language, index: Int) {
        viewModel.onItemClickListener(index)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(ui.activity.windowToken, 0)
    }
}
