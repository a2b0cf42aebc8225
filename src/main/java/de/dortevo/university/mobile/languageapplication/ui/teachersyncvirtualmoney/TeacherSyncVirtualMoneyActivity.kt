/*
 * Drives a screen where a teacher starts or stops a virtual money sync and watches its progress.
 * In initializeListeners the activity subscribes to the view model's streams. State strings
 * control the loading indicator, error cleanup, completion and redirect. Progress fractions feed
 * the percentage bar. The syncing flag switches the UI between startSync and stopSync. The local
 * progress and syncing fields hold the last values pushed by the view model, and the button and
 * back handler read them. A redirect needs next and redirectParameters to have been received
 * before the "redirect" state arrives.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersyncvirtualmoney

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController

import java.io.Serializable
import java.util.concurrent.TimeUnit

class TeacherSyncVirtualMoneyActivity : BaseActivity() {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////Variables////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////private parameters///////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Defines the next activity.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    /**
     * Last progress fraction received from the view model, from 0 to 1; stopSync reads it to
     * decide whether the completed animation is shown.
     */
    private var progress: Float = 0f
    /**
     * Mirrors the view model's syncing stream. It is written only by startSync and stopSync, and
     * the button and back handlers read it to choose between start, stop or blocking the exit.
     */
    private var syncing = false

    /**
     * Optional parameters used for a redirect.
     */
    private var redirectParameters: Map<String, Serializable> = hashMapOf()

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////inherited parameters///////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @see [BaseActivity.viewModelClass]
     */
    override val viewModelClass = TeacherSyncVirtualMoneyViewModel::class.java

    /**
     * @see [BaseActivity.viewModel]
     */
    override val viewModel: TeacherSyncVirtualMoneyViewModel by lazy { super.viewModel as TeacherSyncVirtualMoneyViewModel }

    /**
     * @see [BaseActivity.layoutResource]
     */
    override val layoutResource = R.layout.activity_teacher_sync_virtual_money

    /**
     * @see [BaseActivity.toolbar]
     */
    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }

    /**
     * @see [BaseActivity.toolbarController]
     */
    override val toolbarController by lazy { super.toolbarController as TeacherMainController }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////ui///////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Handles all ui related properties.
     */
    private val ui = object {
        val activity by lazy { findViewById<View>(R.id.activity) }
        val loading by lazy { findViewById<ProgressBar>(R.id.loading) }
        val lottieAnimationInProgress by lazy { findViewById<LottieAnimationView>(R.id.lottieAnimationInProgress) }
        val lottieAnimationComplete by lazy { findViewById<LottieAnimationView>(R.id.lottieAnimationComplete) }
        val progressLayout by lazy { findViewById<ConstraintLayout>(R.id.progressLayout) }
        val progressPercentages by lazy { findViewById<ProgressBar>(R.id.progressPercentages) }
        val syncVirtualMoney by lazy { findViewById<Button>(R.id.syncVirtualMoney) }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////Life-Cycle////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Initializes the view model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is initialized after super.onCreate, and onDestroy calls stop before
        // super.onDestroy, the mirror order.
        viewModel.initialize()
    }

    /**
     * Stops the view model when the activity is destroyed.
     */
    override fun onDestroy() {
        // Stops the view model first, so the call happens while the activity is still alive.
        viewModel.stop()
        super.onDestroy()
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////Initialization////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Initializes the toolbar.
     */
    override fun initializeUi() {
        toolbarController.apply {
            label = getString(R.string.teacher_sync_virtual_money)
            backVisible = true
            finishOnBack = true
        }
    }

    /**
     * Initializes all listeners
     *
     */
    override fun initializeListeners() {
        // change ui by different view states
        subscription(viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe {
                // Only states accepted by States.shallThrottle reach here. throttleFirst passes
                // the first emission and drops the rest for 500 ms, so a burst of "redirect" or
                // "complete" emissions starts one redirect or one finish per window.
                when (it) {
                    // if it is redirect
                    "redirect" -> redirect()
                    // if it is complete, hide the animations and close the screen.
                    "complete" -> runOnUiThread {
                        ui.apply {
                            loading.visibility = View.GONE
                            lottieAnimationInProgress.visibility = View.GONE
                            lottieAnimationComplete.visibility = View.GONE
                            // finish runs on the UI thread after the indicators are hidden, so
                            // nothing is left visible while the screen closes.
                            finish()
                        }
                    }
                }
            })

        // This filter is the inverse of the one above, so each state reaches exactly one of the
        // two subscriptions, and these states are handled without throttling.
        subscription(viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribe {
                when (it) {
                    // hide the loading screen
                    "ready" -> runOnUiThread { ui.loading.visibility = View.GONE }
                    // show the loading screen
                    "loading" -> runOnUiThread { ui.loading.visibility = View.VISIBLE }
                    // hide the loading screen, the animations and the progress
                    "error" -> runOnUiThread {
                        ui.apply {
                            loading.visibility = View.GONE
                            lottieAnimationInProgress.visibility = View.GONE
                            lottieAnimationComplete.visibility = View.GONE
                            // The error state clears the visuals only. The button text and the
                            // syncing flag stay as they are until the syncing stream emits again.
                            progressLayout.visibility = View.GONE
                        }
                    }
                }
            })

        // get the next activity
        subscription(viewModel.next.subscribe { next ->
            nextActivity = next
        })

        // get the parameters for the redirect activity
        subscription(viewModel.redirectParameters.subscribe { map -> redirectParameters = map })

        // progress is a fraction between 0 and 1, the bar shows percentages
        subscription(viewModel.progress.subscribe { progress ->
            runOnUiThread {
                // The fraction is stored before the bar is updated so a later stopSync sees the
                // latest value. The bar takes whole percent, and toInt truncates: 0.457 gives 45,
                // and 1.0 gives 100.
                this.progress = progress
                ui.progressPercentages.progress = (progress * 100).toInt()
            }
        })

        // Every emission, including a repeated value, reruns startSync or stopSync. Both only set
        // the flag and fixed view properties, so repeating them is harmless.
        subscription(viewModel.syncing.subscribe { syncing ->
            runOnUiThread {
                if (syncing) {
                    startSync()
                } else {
                    stopSync()
                }
            }
        })

        // One button toggles the sync. It reads the local syncing flag, which changes only when
        // the view model emits. Until that emission, another tap sends start again.
        ui.syncVirtualMoney.setOnClickListener {
            if (!syncing) {
                viewModel.start()
            } else {
                viewModel.stop()
            }
        }

        // The callback is tied to this activity's lifecycle and enabled from the start. While a
        // sync runs, back shows a toast instead of finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (syncing) {
                    Toast.makeText(applicationContext, getString(R.string.teacher_sync_virtual_money_in_progress), Toast.LENGTH_SHORT).show()
                } else {
                    finish()
                }
            }
        })
    }

    private fun startSync() {
        syncing = true
        // The toolbar stays disabled until stopSync re-enables it.
        toolbarController.enabled = false
        ui.apply {
            lottieAnimationInProgress.visibility = View.VISIBLE
            lottieAnimationComplete.visibility = View.GONE
            progressLayout.visibility = View.VISIBLE
            // The button gets the disabled colours but stays clickable, because its label now
            // offers stopping the sync.
            syncVirtualMoney.setTextColor(ContextCompat.getColor(applicationContext, R.color.ak_disabled_font_color))
            syncVirtualMoney.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.ak_disabled_background_color))
            syncVirtualMoney.text = getString(R.string.teacher_sync_virtual_money_stop)
        }
    }

    private fun stopSync() {
        syncing = false
        toolbarController.enabled = true
        ui.apply {
            lottieAnimationInProgress.visibility = View.GONE
            // the completed animation only shows once the sync has fully finished
            lottieAnimationComplete.visibility = if (progress < 1.0) View.GONE else View.VISIBLE
            progressLayout.visibility = View.GONE
            syncVirtualMoney.setTextColor(ContextCompat.getColor(applicationContext, R.color.ak_primary_font_color))
            syncVirtualMoney.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.ak_primary_color))
            syncVirtualMoney.text = getString(R.string.teacher_sync_virtual_money_start)
        }
    }

    /**
     * Requires viewModel.next to have emitted, because nextActivity is lateinit and reading it
     * before assignment throws.
     */
    private fun redirect() {
        // build the intent for the next activity
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)

        // add all parameters as extras
        for ((key, value) in redirectParameters) {
            // Each Serializable value is added under its key. The map is then replaced with an
            // empty one so a later redirect does not carry these extras unless new parameters
            // arrive.
            intent.putExtra(key, value)
        }
        // clean up redirect parameters
        redirectParameters = hashMapOf()

        // start next activity
        startActivity(intent)
        // The fade transition is applied right after startActivity so it replaces the default
        // animation for this switch.
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

}
