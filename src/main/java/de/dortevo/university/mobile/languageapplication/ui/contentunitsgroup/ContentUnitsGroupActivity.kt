/*
 * Shows the lessons of a group of content units passed in through the intent and opens the next
 * screen when one is picked. onCreate hands the extras to the view model, and initializeListeners
 * then wires the view model's streams to the UI. State strings drive the spinner and navigation.
 * Other streams cache the next activity class, the title and the selected unit in lateinit fields,
 * and build or refresh the list. navigate reads those fields, so they must be set before a
 * "navigate" state arrives, or Kotlin throws on the unset lateinit.
 */
package de.dortevo.university.mobile.languageapplication.ui.contentunitsgroup

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.languageapplication.ui.common.SpaceItemDecoration
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.contentunitsgroup.list.LessonAdapter
import de.dortevo.university.mobile.languageapplication.ui.contentunitsgroup.list.LessonData
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager

import java.io.Serializable
import java.util.concurrent.TimeUnit

class ContentUnitsGroupActivity : BaseActivity() {

    override val layoutResource: Int get() = R.layout.activity_content_units_group
    override val viewModelClass: Class<ContentUnitsGroupViewModel> get() = ContentUnitsGroupViewModel::class.java

    /**
     * Casts the base class's view model once, on first access, so calls reach this screen's own
     * methods.
     */
    override val viewModel: ContentUnitsGroupViewModel by lazy {
        super.viewModel as ContentUnitsGroupViewModel
    }

    private lateinit var nextActivity: Class<out AppCompatActivity>

    // UI Objects
    private lateinit var ui: UIObjects

    private lateinit var methodTitle: String
    private lateinit var selectedContentUnit: ContentUnit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extras come back as Serializable; title falls back to a ParameterizedMessage of an empty
        // string and method to "".
        val contentUnits = intent.getSerializableExtra("contentUnits")
        val title = intent.getSerializableExtra("title")
        val type = intent.getSerializableExtra("method")

        if (contentUnits != null) {
            viewModel.initialize(
                contentUnits as List<ContentUnit>,
                (title ?: ParameterizedMessage(R.string.empty_string)) as ParameterizedMessage, (type ?: "") as String
            )
        } else {
            // Without content units there is nothing to list, so the screen backs out.
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume, including after returning from the next screen.
        viewModel.refresh()
    }

    override fun initialize() {
        super.initialize()

        // UIObjects looks up its views when constructed, so it needs the layout already set;
        // initializeListeners reads ui.
        ui = UIObjects()
    }

    override fun initializeListeners() {
        // Set up state subscriptions
        subscription(
            viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe {
                    when (it) {
                        "navigate" -> navigate()
                        "cleanRedirect" -> startCleanRedirect(nextActivity)
                    }
                }
        )

        subscription(
            viewModel.state
                .filter { !States.shallThrottle(it) }
                .subscribe {
                    // Subscribers may run off the main thread, so view changes are posted to the
                    // UI thread.
                    when (it) {
                        "loading" -> runOnUiThread { loading() }
                        "ready" -> runOnUiThread { ready() }
                        "error" -> runOnUiThread { error() }
                    }
                }
        )

        // Set up forwarding subscriptions
        subscription(viewModel.next.subscribe { nextActivity = it })

        // Only the message text is kept; navigate sends it on as the "title" extra.
        subscription(viewModel.title.subscribe { runOnUiThread { methodTitle = it.message } })
        subscription(viewModel.method.subscribe {})

        subscription(
            viewModel.lessonDataListSubject.subscribeUiThread(this) { this.initAdapter(it) }
        )

        // A position of -1 means the whole list changed; any other value refreshes just that row.
        subscription(
            viewModel.lessonDataUpdate.subscribeUiThread(this) { position ->
                if (position != -1) {
                    ui.listView.adapter?.notifyItemChanged(position)
                } else {
                    ui.listView.adapter?.notifyDataSetChanged()
                }
            }
        )

        subscription(viewModel.contentUnit.subscribe { selectedContentUnit = it })

        // Set up UI listeners
        ui.headerBack.setOnClickListener { finish() }
        ui.headerClose.setOnClickListener { viewModel.home() }

        // Set up on screen information
        subscription(
            onScreenInformation.onError.subscribe {
                // An error reported through the on-screen information makes the view model try
                // again.
                viewModel.retry()
            }
        )
    }

    /**
     * Builds a new adapter for each emitted list; a tap maps the row position to its content unit
     * id.
     */
    fun initAdapter(lessonList: List<LessonData>) {
        val lAdapter = LessonAdapter(lessonList, object : OnItemListener {
            override fun onItem(position: Int) {
                viewModel.select(lessonList[position].contentUnitId)
            }
        })

        ui.listView.apply {
            layoutManager = SmoothScrollLinearLayoutManager(this@ContentUnitsGroupActivity)
            adapter = lAdapter
            // Row updates do not change the RecyclerView's own size, so it can skip relayout of
            // itself.
            setHasFixedSize(true)

            addItemDecoration(SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.global_spacing_xs)))
        }
    }

    fun loading() {
        ui.loading.visibility = View.VISIBLE
    }

    fun ready() {
        ui.loading.visibility = View.GONE
    }

    /**
     * The spinner is hidden on error as well; recovery runs through the on-screen information
     * retry.
     */
    fun error() {
        ui.loading.visibility = View.GONE
    }

    // Methods to navigate

    private fun navigate() {
        val intent = Intent().apply {
            setClass(applicationContext, nextActivity)

            // The next screen gets both the whole unit and its id.
            putExtra("contentUnit", selectedContentUnit as Serializable)
            putExtra("contentUnitId", selectedContentUnit.id as Serializable)
            putExtra("title", methodTitle)
        }

        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun initializeUi() { }

    /**
     * Resolves the layout's views once, for reuse by the listeners and list setup.
     */
    inner class UIObjects {
        val headerBack: ImageButton = findViewById(R.id.headerBack)
        val headerClose: ImageButton = findViewById(R.id.headerClose)
        val listView: RecyclerView = findViewById(R.id.listView)
        val loading: ProgressBar = findViewById(R.id.loading)
    }
}
