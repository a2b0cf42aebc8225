/*
 * Screen for unpublished content. It takes a content unit, or its id, from the launching intent
 * and hands it to the view model. It then reacts to the view model's string states. States chosen
 * by States.shallThrottle trigger a clean redirect or navigation. Other states show or hide the
 * loading indicator. The next activity class and the slideshow id come on separate streams and are
 * cached in fields, so they must arrive before the state that uses them.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkit.unpublished

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.openUnpublishedContent
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import java.util.concurrent.TimeUnit

class ConsumerKitUnPublishedActivity : BaseActivity() {

    private lateinit var ui: UIObjects
    override val layoutResource = R.layout.activity_consumer_kit_not_published
    override val viewModelClass = ConsumerKitUnPublishedViewModel::class.java
    override val viewModel: ConsumerKitUnPublishedViewModel by lazy {
        super.viewModel as ConsumerKitUnPublishedViewModel
    }
    /**
     * Stays -1 until the view model emits an id; navigate passes whatever value is current.
     */
    private var slideShowId = -1L
    /**
     * A cleanRedirect state that arrives before viewModel.next emits would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentId = intent.getSerializableExtra("contentUnit")
        val contentUnitId = intent.getSerializableExtra("contentUnitId")
        // A contentUnitId extra wins over a contentUnit extra, and with neither the screen backs
        // out. The casts throw ClassCastException if an extra has another type.
        when {
            contentUnitId != null -> viewModel.initialize(contentUnitId as Long)
            contentId != null -> viewModel.initialize(contentId as ContentUnit)
            else -> onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun initialize() {
        super.initialize()
        // UIObjects looks up its views when it is built, so this must run after the layout is
        // inflated.
        ui = UIObjects()
    }

    override fun initializeUi() {
        ui.headerBack.visibility = View.GONE
        ui.headerClose.visibility = View.GONE
    }

    override fun initializeListeners() {
        // throttleFirst lets the first matching state through and drops the rest for 500 ms, so
        // repeated emissions can't redirect or navigate twice.
        subscription(viewModel.state.filter { States.shallThrottle(it) }.throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe {
                when (it) {
                    "cleanRedirect" -> startCleanRedirect(nextActivity)
                    "navigate" -> navigate()
                }
            })

        // View changes go through runOnUiThread because this subscription fixes no thread for
        // emissions.
        subscription(viewModel.state.filter { !States.shallThrottle(it) }.subscribe {
            when (it) {
                "loading" -> runOnUiThread { loading() }
                "ready" -> runOnUiThread { ready() }
                "error" -> runOnUiThread { error() }
            }
        })

        subscription(viewModel.next.subscribe { nextActivity = it })
        subscription(viewModel.unPublishedSlideshowId.subscribe {
            slideShowId = it
        })

        ui.headerBack.setOnClickListener { finish() }
        ui.headerClose.setOnClickListener {
            viewModel.home()
        }

        // An error action on the top on-screen information asks the view model to retry loading.
        subscription(onScreenInformation.top.onError.subscribe {
            viewModel.retry()
        })

    }

    private fun loading() {
        ui.loading.visibility = View.VISIBLE
    }

    private fun ready() {
        ui.loading.visibility = View.GONE
    }

    private fun error() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Puts the cached slideshow id into a fresh Intent and opens the unpublished content. It then
     * finishes this screen so it doesn't stay underneath.
     */
    private fun navigate() {
        val intent = Intent().apply {
            putExtra("slideShowId", slideShowId)
        }
        openUnpublishedContent(intent)
        finish()
    }

    private inner class UIObjects {
        val headerBack: ImageButton = findViewById(R.id.headerBack)
        val headerClose: ImageButton = findViewById(R.id.headerClose)
        val loading: ProgressBar = findViewById(R.id.loading)
    }
}
