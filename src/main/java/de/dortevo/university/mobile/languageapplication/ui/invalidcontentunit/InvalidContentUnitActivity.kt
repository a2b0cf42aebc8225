/*
 * Shows a searching or error screen for a content unit and later forwards to whichever activity
 * the view model names. onCreate passes either a content unit id or a ContentUnit from the intent
 * to the view model. The view model's streams then drive everything else: next and
 * navigateParameters fill the two fields that navigate() reads, and state strings trigger
 * navigation, the error view or nothing. Every state reaches the UI only after a five-second
 * delay. Because nextActivity is lateinit, next has to emit before a "navigate" state is handled.
 */
package de.dortevo.university.mobile.languageapplication.ui.invalidcontentunit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition

import java.io.Serializable
import java.util.HashMap
import java.util.concurrent.TimeUnit

import androidx.appcompat.app.AppCompatActivity

class InvalidContentUnitActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_invalid_content_unit
    override val viewModelClass = InvalidContentUnitViewModel::class.java
    override val viewModel: InvalidContentUnitViewModel by lazy { super.viewModel as InvalidContentUnitViewModel }

    /**
     * Set only from viewModel.next; navigate() reads it, so handling "navigate" before next has
     * emitted throws.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    /**
     * Extras for the next intent; replaced on each emission of viewModel.navigateParameters and
     * emptied once navigate() has copied them.
     */
    private var navigateParameters: Map<String, Serializable> = HashMap()

    private lateinit var ui: UIObjects

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val contentUnit = intent.getSerializableExtra("contentUnit")
        val contentUnitId = intent.getSerializableExtra("contentUnitId")
        when {
            // The id wins when both extras are present; with neither, the screen backs out and the
            // view model is never initialized.
            contentUnitId != null -> viewModel.initialize(contentUnitId as Long)
            contentUnit != null -> viewModel.initialize(contentUnit as ContentUnit)
            else -> onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun initializeUi() {
        ui = UIObjects()
    }

    override fun initializeListeners() {
        // Only states that States.shallThrottle accepts pass, the first in each 500 ms window is
        // kept, and it is then held five seconds. Example: "navigate" at 0 ms and again at 300 ms
        // gives one navigation at about 5 s.
        viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .delay(5, TimeUnit.SECONDS)
            .subscribe {
                when (it) {
                    "navigate" -> runOnUiThread { navigate() }
                }
            }
            .subscription()

        // The remaining states are not throttled but carry the same five-second delay; strings
        // other than "error" and "loading" are ignored.
        viewModel.state
            .filter { States.shallThrottle(it).not() }
            .delay(5, TimeUnit.SECONDS)
            .subscribe {
                when (it) {
                    "error" -> runOnUiThread { error() }
                    "loading" -> runOnUiThread { loading() }
                    else -> Unit
                }
            }
            .subscription()

        viewModel.next
            .subscribe { nextActivity = it }
            .subscription()
        viewModel.navigateParameters
            .subscribe { navigateParameters = it }
            .subscription()

        ui.toolbarBack.setOnClickListener { finish() }
    }

    private fun error() {
        ui.lottieSearching.visibility = View.GONE
        ui.lottieError.visibility = View.VISIBLE
        // Shows the error animation and message in place of the searching animation.
        ui.message.text = getString(R.string.invalid_content_unit_no_update_available)
    }

    private fun navigate() {
        val intent = Intent().apply {
            setClass(applicationContext, nextActivity)
            for (item in navigateParameters.entries) {
                putExtra(item.key, item.value)
            }
            // Cleared after copying, so a later navigate() adds no extras unless the view model
            // emits new parameters.
            navigateParameters = HashMap()
        }
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
        // Finishing removes this screen, so going back from the next activity does not return
        // here.
        finish()
    }

    // Nothing to update while loading
    private fun loading() {
    }

    /**
     * Each view is looked up once, when an instance is built, so the layout must already be set at
     * that moment.
     */
    private inner class UIObjects {
        val lottieError: LottieAnimationView = findViewById(R.id.lottieError)
        val lottieSearching: LottieAnimationView = findViewById(R.id.lottieSearching)
        val message: TextView = findViewById(R.id.message)
        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
    }
}
