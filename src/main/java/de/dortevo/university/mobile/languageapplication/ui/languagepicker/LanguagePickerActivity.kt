/*
 * Shows a searchable grid of languages passed in through the launching intent and returns the one
 * the user picks to the caller. The activity hands the list to LanguagePickerViewModel and then
 * mostly reacts to its streams: language lists refill the adapter, search text and the searching
 * flag drive the search box and its icons, and the selected language and next activity class are
 * cached in fields. Taps and typing are forwarded back to the view model. A "complete" state
 * builds the result intent from the two cached fields and finishes, so both must have been emitted
 * before "complete" arrives.
 */
package de.dortevo.university.mobile.languageapplication.ui.languagepicker

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Language
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.language.list.LanguageAdapterCallbacks
import de.dortevo.university.mobile.languageapplication.ui.language.list.LanguageListAdapter
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController

import java.util.concurrent.TimeUnit

class LanguagePickerActivity : BaseActivity(), LanguageAdapterCallbacks {

    /**** Public Attributes and Constants *****/

    override val layoutResource = R.layout.activity_language_picker
    override val viewModelClass = LanguagePickerViewModel::class.java
    /**
     * Narrows the base class's view model to the picker type on first access, so the
     * picker-specific streams and methods below can be used.
     */
    override val viewModel: LanguagePickerViewModel by lazy { super.viewModel as LanguagePickerViewModel }
    override val toolbar: Toolbar by lazy { findViewById(R.id.topMenu)}
    override val toolbarController: MainController by lazy { super.toolbarController as MainController}

    /**** Private Attributes *****/

    private lateinit var languages: List<Language>
    private lateinit var language: Language
    private lateinit var nextActivity: Class<out AppCompatActivity>
    private lateinit var languageAdapter: LanguageListAdapter
    /**
     * Views are looked up lazily on first use, so findViewById runs only after the layout has been
     * set.
     */
    private val ui = object {
        val clear: ImageButton by lazy { findViewById(R.id.clear) }
        val icon: ImageView by lazy { findViewById(R.id.icon) }
        val recyclerView: RecyclerView by lazy { findViewById(R.id.recycler_view) }
        val search: EditText by lazy { findViewById(R.id.search) }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The launching intent must carry a serializable list under "languages"; if the extra is
        // missing, casting null to a non-null List throws.
        languages = intent.getSerializableExtra("languages") as List<Language>
        viewModel.initialize(languages)
    }


    /**** Protected Methods *****/

    override fun initialize() {
        super.initialize()

        languageAdapter = LanguageListAdapter()
        // The activity itself receives item taps through onLanguageClick.
        languageAdapter.setOnClickListener(this)
    }

    override fun initializeUi() {

        /**** Toolbar *****/

        with(toolbarController) {
            backVisible = true
            coinsVisible = false
            profileVisible = false
            languageVisible = false
        }

        /**** RecyclerView *****/

        ui.recyclerView.adapter = languageAdapter
        val orientation = resources.configuration.orientation
        // Landscape gives 4 columns on tablets and 3 otherwise, and any other orientation gives 2
        // or 1, so a portrait phone shows a single column.
        val grid = when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                val resource: Int = if (resources.getBoolean(R.bool.isTablet)) 4 else 3
                resource
            }
            else -> {
                val resource: Int = if (resources.getBoolean(R.bool.isTablet)) 2 else 1
                resource
            }
        }
        ui.recyclerView.layoutManager = GridLayoutManager(this, grid)
    }

    override fun initializeListeners() {

        /**** View Model Bindings *****/

        subscription(
            viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribe {
                    // States that States.shallThrottle accepts pass at most once per 500 ms, so a
                    // burst of "complete" states within half a second calls complete() once rather
                    // than setting the result and finishing repeatedly.
                    when (it) {
                        "complete" -> runOnUiThread { complete() }
                    }
                })
        subscription(
            viewModel.state
                .filter { !States.shallThrottle(it) }
                .subscribe {
                    // All other states arrive unthrottled.
                    when (it) {
                        "loading" -> runOnUiThread { loading() }
                        "ready" -> runOnUiThread { ready() }
                    }
                })
        subscription(
            viewModel.languages
                .subscribe {
                    // View changes from stream callbacks are posted to the UI thread rather than
                    // run in the callback directly.
                    runOnUiThread { languageAdapter.setContentItems(it) }
                })
        // Read later by complete(); since the field is lateinit, complete() throws if no language
        // was emitted first.
        subscription(
            viewModel.language
                .subscribe { language = it })
        subscription(
            viewModel.next
                .subscribe { nextActivity = it })
        subscription(
            viewModel.search
                .subscribe { runOnUiThread { ui.search.setText(it) } })
        subscription(
            viewModel.searching
                .subscribe {
                    runOnUiThread {
                        // While searching, the clear button replaces the search icon; otherwise
                        // the icon is shown and the clear button hidden.
                        if (it) {
                            ui.icon.visibility = View.GONE
                            ui.clear.visibility = View.VISIBLE
                        } else {
                            ui.icon.visibility = View.VISIBLE
                            ui.clear.visibility = View.GONE
                        }
                    }
                })


        /**** User Inputs *****/

        ui.clear.setOnClickListener { viewModel.clear() }
        ui.search.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Each change sends the full current text of the field, not just the changed part.
                viewModel.search(ui.search.text.toString())
            }
        })
    }

    override fun onLanguageClick(
        language: Language,
        index: Int) {

        // Only the position is passed on; the clicked Language argument is not used here.
        viewModel.select(index)
    }


    /**** Private Methods *****/

    private fun complete() {
        // The result intent targets nextActivity and carries the selected language under
        // "language", returned with RESULT_OK before the activity closes.
        val intent = Intent(this, nextActivity)
        intent.putExtra("language", language)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun loading() {}
    private fun ready() {}
}
