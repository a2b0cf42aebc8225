/*
 * Drives a screen on which a teacher starts or stops a score sync and follows its progress, and it
 * reflects the view model's streams in the views. State strings are split by States.shallThrottle
 * into a throttled stream that handles "redirect" and "complete" and an unthrottled one that
 * handles "loading", "ready" and "error". Separate streams fill in the next activity, the redirect
 * extras, the progress and the syncing flag. The syncing flag decides what the button and the back
 * press do. A "redirect" state needs the next activity to have been delivered first.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersyncscores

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
import java.util.HashMap
import java.util.concurrent.TimeUnit

class TeacherSyncScoresActivity : BaseActivity() {

    /**
     * Lateinit and set only from viewModel.next, so redirect throws
     * UninitializedPropertyAccessException if "redirect" arrives before any next value.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * Latest progress, which is treated as a fraction. For example, 0.42 is shown as 42 on the
     * progress bar, and any value below 1.0 keeps the completion animation hidden in stopSync.
     */
    private var progress: Float = 0f
    /**
     * Changed only by startSync and stopSync, following the view model's syncing stream. The click
     * and back-press handlers read it.
     */
    private var syncing: Boolean = false

    /**
     * Extras for the next activity. They are replaced by a new empty map after each redirect so
     * that they are not sent twice.
     */
    private var redirectParameters: Map<String, Serializable> = HashMap()

    override val viewModelClass = TeacherSyncScoresViewModel::class.java

    override val viewModel by lazy { super.viewModel as TeacherSyncScoresViewModel }

    override val layoutResource = R.layout.activity_teacher_sync_scores

    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }

    override val toolbarController by lazy {
        super.toolbarController as TeacherMainController
    }

    /**
     * Groups lazy view lookups, so each findViewById runs on the first access only and must not
     * happen before the layout is set.
     */
    private val ui = object {

        val activity by lazy { findViewById<View>(R.id.activity) }

        val loading by lazy { findViewById<ProgressBar>(R.id.loading) }

        val lottieAnimationInProgress by lazy { findViewById<LottieAnimationView>(R.id.lottieAnimationInProgress) }

        val lottieAnimationComplete by lazy { findViewById<LottieAnimationView>(R.id.lottieAnimationComplete) }

        val progressLayout by lazy { findViewById<ConstraintLayout>(R.id.progressLayout) }

        val progressPercentages by lazy { findViewById<ProgressBar>(R.id.progressPercentages) }

        val syncScores by lazy { findViewById<Button>(R.id.syncScores) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with viewModel.stop in onDestroy.
        viewModel.initialize()
    }

    override fun onDestroy() {
        // Stopped before super.onDestroy so that a running sync ends together with the screen.
        viewModel.stop()
        super.onDestroy()
    }

    override fun initializeUi() {
        toolbarController.apply {
            label = getString(R.string.teacher_sync_scores)
            backVisible = true
            finishOnBack = true
        }
    }

    override fun initializeListeners() {

        // throttleFirst lets the first matching state through and drops repeats for 500 ms. Two
        // "redirect" events 200 ms apart therefore start only one activity.
        subscription(
            viewModel.state.filter { States.shallThrottle(it) }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe {
                    when (it) {

                        "redirect" ->
                            redirect()

                        "complete" -> {
                            // The subscription may emit off the main thread, so the view changes
                            // and finish are posted to the UI thread.
                            runOnUiThread {
                                ui.apply {
                                    loading.visibility = View.GONE
                                    lottieAnimationInProgress.visibility = View.GONE
                                    lottieAnimationComplete.visibility = View.GONE
                                }
                                finish()
                            }
                        }

                        else -> Unit
                    }
                })

        subscription(
            viewModel.state.filter { !States.shallThrottle(it) }
                .subscribe {
                    when (it) {

                        "loading" ->
                            runOnUiThread {
                                ui.loading.visibility = View.VISIBLE
                            }

                        "ready" ->
                            runOnUiThread {
                                ui.loading.visibility = View.GONE
                            }

                        "error" -> {
                            runOnUiThread {
                                ui.apply {
                                    loading.visibility = View.GONE
                                    lottieAnimationInProgress.visibility = View.GONE
                                    lottieAnimationComplete.visibility = View.GONE
                                    progressLayout.visibility = View.GONE
                                }
                            }
                        }

                        else -> Unit
                    }
                })

        // Only stores the class; nothing is launched until a "redirect" state arrives.
        subscription(
            viewModel.next
                .subscribe { next -> nextActivity = next })

        subscription(
            viewModel.redirectParameters
                .subscribe { parameters -> redirectParameters = parameters })

        // Scales the fraction to whole percent and truncates it. For example, 0.999 becomes 99.
        subscription(
            viewModel.progress
                .subscribe {
                    runOnUiThread {
                        progress = it
                        ui.progressPercentages.progress = (it * 100).toInt()
                    }
                })

        subscription(
            viewModel.syncing
                .subscribe {
                    // The UI switches only when the view model reports syncing, not when the
                    // button is clicked.
                    runOnUiThread {
                        when (it) {
                            true -> startSync()
                            else -> stopSync()
                        }
                    }
                })

        ui.syncScores
            .setOnClickListener {

                // Sends a start or stop request based on the current flag. The flag itself changes
                // later, through the syncing stream.
                when (syncing) {
                    false -> viewModel.start()
                    else -> viewModel.stop()
                }
            }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {

                override fun handleOnBackPressed() {
                    // While syncing, back is refused with a toast. Otherwise the activity
                    // finishes.
                    when (syncing) {
                        true ->
                            Toast
                                .makeText(
                                    applicationContext,
                                    getString(R.string.teacher_sync_scores_in_progress),
                                    Toast.LENGTH_SHORT
                                )
                                .show()
                        else -> finish()
                    }
                }
            })
    }

    private fun startSync() {
        syncing = true
        // Disables the toolbar so that its back action cannot leave during a sync.
        toolbarController.enabled = false
        ui.apply {
            lottieAnimationInProgress.visibility = View.VISIBLE
            lottieAnimationComplete.visibility = View.GONE
            progressLayout.visibility = View.VISIBLE
            syncScores.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.ak_disabled_font_color
                )
            )
            syncScores.setBackgroundColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.ak_disabled_background_color
                )
            )
            // The button now reads as a stop action, and its grey colours show the running state.
            syncScores.text = getString(R.string.teacher_sync_scores_stop)
        }
    }

    private fun stopSync() {
        syncing = false
        toolbarController.enabled = true
        ui.apply {
            lottieAnimationInProgress.visibility = View.GONE
            // Shows the completion animation only when the stored progress has reached 1.0. For
            // example, 0.99 keeps it hidden, and 1.0 shows it.
            lottieAnimationComplete.visibility = when {
                progress < 1.0 -> View.GONE
                else -> View.VISIBLE
            }
            progressLayout.visibility = View.GONE
            syncScores.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.ak_primary_font_color
                )
            )
            syncScores.setBackgroundColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.ak_primary_color
                )
            )
            // Restores the start label and the primary colours so that the next click calls start
            // again.
            syncScores.text = getString(R.string.teacher_sync_scores_start)
        }
    }

    private fun redirect() {

        val intent = Intent()

        intent
            .setClass(
                applicationContext,
                nextActivity
            )

        // Copies each stored entry into the intent as a Serializable extra under its key.
        redirectParameters
            .forEach { parameter -> intent.putExtra(parameter.key, parameter.value) }

        redirectParameters = HashMap()

        // The fade transition is set right after startActivity so that it applies to this switch.
        startActivity(intent)
        // The first parameter keeps its default value
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }
}
