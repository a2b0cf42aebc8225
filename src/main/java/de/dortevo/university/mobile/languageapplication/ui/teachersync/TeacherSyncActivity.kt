/*
 * A teacher screen with three buttons that ask the view model to sync LRS data, scores or virtual
 * money. The view model's string state stream drives a loading spinner and, through a throttled
 * path, navigation. A separate stream from the view model sets the activity class to open next,
 * and it must emit before "navigate" arrives. Each subscription is handed to subscription().
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersync

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController

import java.util.concurrent.TimeUnit

class TeacherSyncActivity : BaseActivity() {
    override val viewModelClass: Class<TeacherSyncViewModel> = TeacherSyncViewModel::class.java

    override val viewModel: TeacherSyncViewModel by lazy {
        super.viewModel as TeacherSyncViewModel
    }

    override val layoutResource = R.layout.activity_teacher_sync

    override val toolbar: Toolbar by lazy {
        findViewById(R.id.topMenu)
    }

    override val toolbarController: TeacherMainController by lazy {
        (super.toolbarController as TeacherMainController)
    }

    /**
     * Set only from viewModel.next, and read in navigate(); reading it before it is set throws.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    private val ui = object {
        val loading: ProgressBar by lazy { findViewById(R.id.loading) }
        val syncLrs: Button by lazy { findViewById(R.id.syncLrs) }
        val syncScores: Button by lazy { findViewById(R.id.syncScores) }
        val syncVirtualMoney: Button by lazy { findViewById(R.id.syncVirtualMoney) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initialize()
    }

    override fun initializeUi() {
        val toolbarController = toolbarController
        toolbarController.label = getString(R.string.teacher_sync)
        toolbarController.backVisible = true
        toolbarController.languageVisible = false
        toolbarController.profileVisible = false
    }

    override fun initializeListeners() {
        // Only states that States.shallThrottle accepts take this path, and throttleFirst lets the
        // first one through and drops the others for 500 ms, so a burst of "navigate" states opens
        // the next screen once.
        viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) {
                if (it == "navigate") {
                    navigate()
                }
            }.let {
                subscription(it)
            }
        viewModel.state
            .subscribeUiThread(this) {
                // The spinner shows on "loading" and hides on "ready" or "error"; any other state
                // leaves it as it is.
                when (it) {
                    "loading" -> {
                        ui.loading.visibility = View.VISIBLE
                    }
                    "ready", "error" -> ui.loading.visibility = View.GONE
                }
            }.let {
                subscription(it)
            }
        viewModel.next.subscribe {
            nextActivity = it
        }.let {
            subscription(it)
        }
        ui.syncLrs.setOnClickListener {
            viewModel.syncLrs()
        }
        ui.syncScores.setOnClickListener {
            viewModel.syncScores()
        }
        ui.syncVirtualMoney.setOnClickListener {
            viewModel.syncVirtualMoney()
        }
    }

    fun navigate() {
        val intent = Intent()
        // Opens whatever class viewModel.next last emitted.
        intent.setClass(applicationContext, nextActivity)
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }
}
