/*
 * Shows a grid of downloadable items for a type passed in the launching intent, and hands tile
 * clicks to the view model. onCreate reads the intent extras, initialize builds the view holders
 * and grid adapter, and initializeListeners connects the view model's state, next-activity,
 * parameter and list streams to the screen. String states either show or hide the loading spinner
 * on the UI thread or, when throttled, trigger redirect. redirect launches the most recently
 * received activity class, passing the most recently received parameters as extras.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloadables

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.downloadables.grid.GridAdapter
import de.dortevo.university.mobile.languageapplication.ui.downloadables.grid.OnContentClickListener
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import java.io.Serializable
import java.util.concurrent.TimeUnit

class DownloadablesActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_downloadables
    /**
     * Assigned in initialize. UIObjects looks up its views when it is constructed, so it must be
     * created only after the layout is in place.
     */
    private lateinit var ui: UIObjects
    private lateinit var nextActivity: Class<out AppCompatActivity>
    /**
     * Replaced on every emission of the view model's parameter stream and emptied after each
     * redirect, so one launch's extras are not carried into a later one.
     */
    var redirectParameters: Map<String, Serializable> = HashMap()
    override val viewModelClass = DownloadablesViewModel::class.java
    override val viewModel: DownloadablesViewModel by lazy { super.viewModel as DownloadablesViewModel }
    lateinit var gridAdapter: GridAdapter

    override fun initializeUi() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val typeString = intent.getSerializableExtra("tsype")
        val title = intent.getSerializableExtra("title")
        if (typeString != null) {
            viewModel.initialize(typeString as String)
            // ui must already be assigned by initialize at this point, otherwise the lateinit
            // access throws.
            ui.header.text = getString(R.string.downloadables_header_title, title as String)
        } else {
            // Without a "tsype" extra there is nothing to load, so the screen is left through the
            // back dispatcher right away.
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun initialize() {
        super.initialize()

        ui = UIObjects()

        gridAdapter = GridAdapter()
        ui.downloadablesLayout.adapter = gridAdapter
        ui.downloadablesLayout.layoutManager = GridLayoutManager(this, GridAdapter.NR_OF_COLUMNS)
    }

    /**
     * throttleFirst lets through the first throttled state in each 500 ms window and drops the
     * rest. For example, "redirect" emitted at 0 ms and again at 300 ms starts only one activity.
     * Any other throttled state is ignored by that subscriber.
     */
    override fun initializeListeners() {
        // Handle throttled states (no ui interaction) in this method and base states in the onNext which operates on the UI
        subscription(viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe { if (it == "redirect") redirect() })

        // Handle base states which operate on the UI
        subscription(viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribeUiThread(this, onNext = {
                when(it) {
                    "loading" -> loading()
                    "ready" -> ready()
                    "error" -> error()
                }
            }))

        // redirect reads this lateinit field, so a class must arrive here before the first
        // "redirect" state is handled.
        subscription(viewModel.next.subscribe {
            nextActivity = it
        })

        subscription(viewModel.redirectParameters.subscribeUiThread(this, {
            redirectParameters = it
        }))

        subscription(viewModel.downloadables.subscribeUiThread(this, {
            gridAdapter.setList(it)
        }))

        ui.toolbarBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // A tile click only passes the item to the view model; the activity starts nothing
        // directly here.
        gridAdapter.setOnClickListener(object : OnContentClickListener {
            override fun onClickContent(content: Downloadable) {
                viewModel.view(content)
            }
        })
    }

    fun loading() {
        ui.loading.visibility = View.VISIBLE
    }


    fun ready() {
        ui.loading.visibility = View.GONE
    }

    fun error() {
        ui.loading.visibility = View.GONE
    }

    private fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)

        // Each stored pair becomes an intent extra under its own key. The map is then emptied so
        // that a repeated redirect without new parameters sends no extras.
        for (entry in redirectParameters) {
            intent.putExtra(entry.key, entry.value)
        }
        redirectParameters = HashMap()

        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    private inner class UIObjects {
        val downloadablesLayout: RecyclerView = findViewById(R.id.downloadablesLayout)
        val header: TextView = findViewById(R.id.header)
        val loading: ProgressBar = findViewById(R.id.loading)
        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
    }
}
