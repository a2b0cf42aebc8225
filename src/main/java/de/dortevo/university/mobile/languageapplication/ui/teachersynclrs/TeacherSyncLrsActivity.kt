/*
 * Screen with a single button that starts or stops a sync run held by TeacherSyncLrsViewModel,
 * showing its progress and result. The view model's streams (state, progress, syncing, errors,
 * next, redirectParameters) are subscribed in initializeListeners, and each subscription copies
 * values into fields or changes view visibility. The fields syncing, progress, nextActivity and
 * redirectParameters are the state that the click, back and redirect handlers read. A "redirect"
 * state needs next to have emitted first, since nextActivity is lateinit.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersynclrs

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
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import java.io.Serializable
import java.util.concurrent.TimeUnit

class TeacherSyncLrsActivity : BaseActivity() {
    override val viewModelClass: Class<TeacherSyncLrsViewModel>
        get() = TeacherSyncLrsViewModel::class.java

    /**
     * Casts the instance the base class provides, so it only works if that instance was built from
     * viewModelClass.
     */
    override val viewModel: TeacherSyncLrsViewModel by lazy {
        super.viewModel as TeacherSyncLrsViewModel
    }

    override val layoutResource: Int
        get() = R.layout.activity_teacher_sync_lrs

    override val toolbar by lazy {
        findViewById<Toolbar>(R.id.topMenu)
    }

    override val toolbarController: TeacherMainController by lazy {
        super.toolbarController as TeacherMainController
    }

    /**
     * Assigned only from viewModel.next. If redirect() runs before next has emitted, reading it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    private var redirectParameters: Map<String, Serializable> = HashMap()
    /**
     * Local copy of the view model's syncing flag. The button uses it to choose between start and
     * stop, and the back handler uses it to block leaving.
     */
    private var syncing = false

    /**
     * The lookups are lazy, so each view is found on its first use rather than when the activity
     * is constructed, before its layout exists.
     */
    private val ui = object {
        val activity by lazy { findViewById<View>(R.id.activity) }
        val loading by lazy { findViewById<ProgressBar>(R.id.loading) }
        val lottieAnimationInProgress by lazy { findViewById<LottieAnimationView>(R.id.lottieAnimationInProgress) }
        val lottieAnimationComplete by lazy { findViewById<LottieAnimationView>(R.id.lottieAnimationComplete) }
        val progressLayout by lazy { findViewById<ConstraintLayout>(R.id.progressLayout) }
        val progressPercentages by lazy { findViewById<ProgressBar>(R.id.progressPercentages) }
        val syncLrs by lazy { findViewById<Button>(R.id.syncLrs) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initialize()
    }

    override fun onDestroy() {
        viewModel.stop()
        super.onDestroy()
    }

    override fun initializeUi() {
        toolbarController.apply {
            label = getString(R.string.teacher_sync_lrs)
            backVisible = true
            finishOnBack = true
        }
    }

    override fun initializeListeners() {
        // Only states that pass States.shallThrottle are taken here. throttleFirst keeps the first
        // one in each 500 ms window and drops the rest. For example, "complete" at 0 ms and again
        // at 300 ms calls finish() only once.
        viewModel.state
            .filter(States::shallThrottle)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe { state ->
                when (state) {
                    "complete" -> {
                        // The subscriber may run off the main thread, so view changes are posted
                        // to the UI thread.
                        runOnUiThread {
                            ui.loading.visibility = View.GONE
                            ui.lottieAnimationInProgress.visibility = View.GONE
                            ui.lottieAnimationComplete.visibility = View.GONE
                            finish()
                        }
                    }

                    "redirect" -> {
                        redirect()
                    }
                }
            }
            .subscription()

        // All other states go through unthrottled, so every loading, ready or error emission
        // updates the views.
        viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribe { state ->
                when (state) {
                    "loading" -> runOnUiThread { ui.loading.visibility = View.VISIBLE }

                    "ready" -> runOnUiThread { ui.loading.visibility = View.GONE }

                    "error" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                        ui.lottieAnimationInProgress.visibility = View.GONE
                        ui.lottieAnimationComplete.visibility = View.GONE
                        ui.progressLayout.visibility = View.GONE
                    }
                }
            }.subscription()

        viewModel.next.subscribe { nextActivity = it }.subscription()
        viewModel.redirectParameters.subscribe { redirectParameters = it }.subscription()

        // The value is saved for stopSync() and scaled for the percentage bar, e.g. 0.42 becomes
        // 42. (100 * progress).toInt() truncates, so 0.999 gives 99.
        viewModel.progress.subscribe { progress ->
            runOnUiThread {
                this.progress = progress
                ui.progressPercentages.progress = (100 * progress).toInt()
            }
        }.subscription()

        // Each emission reapplies the full start or stop look. The local syncing flag is set
        // inside those helpers, on the UI thread.
        viewModel.syncing.subscribe { syncing ->
            runOnUiThread {
                if (syncing) {
                    startSync()
                } else {
                    stopSync()
                }
            }

        }.subscription()

        // subscribeUiThread delivers on the UI thread, so the toast is shown directly. A false
        // value does nothing.
        viewModel.errors.subscribeUiThread(this) { hasErrors ->
            if(hasErrors) {
                errors()
            }
        }.subscription()

        ui.syncLrs.setOnClickListener {
            if (!syncing) {
                viewModel.start()
            } else {
                viewModel.stop()
            }
        }

        // The callback is registered as enabled, so it always takes back presses. While a sync
        // runs it shows a toast and keeps the screen open.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (syncing) {
                    Toast.makeText(applicationContext, getString(R.string.teacher_sync_lrs_in_progress), Toast.LENGTH_SHORT).show()
                } else {
                    finish()
                }
            }
        })
    }

    private fun startSync() {
        syncing = true
        // Disabling the toolbar stops its back control from leaving during a sync; the system back
        // press is handled by the callback above.
        toolbarController.enabled = false
        ui.lottieAnimationInProgress.visibility = View.VISIBLE
        ui.lottieAnimationComplete.visibility = View.GONE
        ui.progressLayout.visibility = View.VISIBLE
        ui.syncLrs.setTextColor(ContextCompat.getColor(applicationContext, R.color.ak_disabled_font_color))
        ui.syncLrs.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.ak_disabled_background_color))
        ui.syncLrs.text = getString(R.string.teacher_sync_lrs_stop)
    }

    private fun stopSync() {
        syncing = false
        toolbarController.enabled = true
        ui.lottieAnimationInProgress.visibility = View.GONE
        // The complete animation stays hidden only when the last progress value is below -1. With
        // the initial 0.0f, it becomes visible.
        ui.lottieAnimationComplete.visibility = if (progress < -1) View.GONE else View.VISIBLE
        ui.progressLayout.visibility = View.GONE
        ui.syncLrs.setTextColor(ContextCompat.getColor(applicationContext, R.color.ak_primary_font_color))
        ui.syncLrs.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.ak_primary_color))
        ui.syncLrs.text = getString(R.string.teacher_sync_lrs_start)
    }

    /**
     * Last progress value received, starting at 0.0f. stopSync() reads it to decide whether to
     * show the completion animation.
     */
    private var progress = 0.0f

    fun errors() {
        Toast.makeText(applicationContext, getString(R.string.teacher_sync_lrs_complete_with_errors), Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds an explicit intent to nextActivity and copies each redirect parameter in as a
     * Serializable extra. The map is then cleared so a later redirect does not reuse stale extras.
     * This activity is not finished here.
     */
    private fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        for ((key, value) in redirectParameters) {
            intent.putExtra(key, value)
        }
        this.redirectParameters = HashMap()
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }
}
