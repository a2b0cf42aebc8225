/*
 * Drives a password-setting screen by linking the view model's state, canSet and next streams to
 * the views, and by sending typed text and submit actions back to the view model. Two
 * subscriptions with opposite throttle predicates split the state stream, so each state string
 * reaches exactly one of them. The throttled subscription handles "complete" and the other handles
 * ready, loading and error. On completion the screen waits 1.5 seconds, then redirects to the
 * class last received from next. The ui field must be set before initializeUi and
 * initializeListeners read it.
 */
package de.dortevo.university.mobile.languageapplication.ui.setpassword

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.transition.TransitionManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.google.android.material.textfield.TextInputEditText

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.maintopmenu.MainTopMenuFragment
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import io.reactivex.rxjava3.core.Observable

import java.util.concurrent.TimeUnit

class SetPasswordActivity : BaseActivity() {

    /**
     * Set in initialize; because it is lateinit, reading it before then throws.
     */
    lateinit var ui: UIObjects

    /**
     * Only the next subscription assigns this, and complete reads it 1.5 seconds after "complete",
     * so next must have emitted by then.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    override val layoutResource: Int
        get() = R.layout.activity_set_password

    override val viewModelClass: Class<SetPasswordViewModel>
        get() = SetPasswordViewModel::class.java

    /**
     * Lazily casts the base class instance, so the base must already hold a SetPasswordViewModel
     * when this is first read.
     */
    override val viewModel: SetPasswordViewModel by lazy {
        super.viewModel as SetPasswordViewModel
    }

    override fun initializeViewModel() {
        viewModel.initialize()
    }

    override fun initialize() {
        super.initialize()
        // UIObjects calls findViewById in its constructor, so it is built here, after
        // super.initialize(), and not at field declaration.
        ui = UIObjects()
    }

    override fun initializeUi() {
        // top menu only shows the back button
        ui.topMenu.showBack()
        ui.topMenu.hideProfile()
        ui.topMenu.hideLanguage()
    }

    override fun initializeListeners() {
        // throttleFirst passes the first state and drops the rest for 500 ms, so a burst of
        // "complete" states causes only one redirect.
        subscription(viewModel.state
                .filter(ShallThrottlePredicate)
                .throttleFirst(500, TimeUnit.MILLISECONDS).subscribe { string ->
                    if (string == "complete") {
                        // By default throttleFirst emits on RxJava's computation scheduler, so
                        // view changes are posted to the UI thread.
                        this@SetPasswordActivity.runOnUiThread {
                            ui.loading.visibility = View.GONE
                            complete()
                        }
                    }
                })

        // Every state that shallThrottle rejects arrives here without throttling; strings other
        // than the three below are ignored.
        subscription(viewModel.state
                .filter(NotShallThrottlePredicate)
                .subscribe { string ->
                    when (string) {
                        "ready" -> {
                            this@SetPasswordActivity.runOnUiThread {
                                ui.loading.visibility = View.GONE
                                viewEnabled(true)
                            }
                        }
                        "loading" -> {
                            // While loading, both fields and the set button are disabled, so the
                            // request cannot be submitted again.
                            this@SetPasswordActivity.runOnUiThread {
                                ui.loading.visibility = View.VISIBLE
                                viewEnabled(false)
                            }
                        }
                        "error" -> {
                            this@SetPasswordActivity.runOnUiThread {
                                ui.loading.visibility = View.GONE
                                viewEnabled(true)
                            }
                        }
                    }
                })

        // viewEnabled also writes set.isEnabled, so whichever runs last decides the button state;
        // for example, "ready" turns it back on even if canSet last emitted false.
        subscription(viewModel.canSet
                .subscribe { boolean ->
                    this@SetPasswordActivity.runOnUiThread {
                        ui.set.isEnabled = boolean
                    }
                })

        subscription(viewModel.next
                .subscribe { clazz -> nextActivity = clazz })

        // hide the warning message after a delay
        subscription(Observable.just(ui.warningMessage)
                .delay(5, TimeUnit.SECONDS)
                .subscribeUiThread(this) { textView ->
                    val constraintSet = ConstraintSet()
                    // Starting the delayed transition before applyTo makes the warning collapse
                    // with an animation instead of vanishing at once.
                    TransitionManager.beginDelayedTransition(
                            ui.activityLayout)
                    // Cloning copies the layout's current constraints, so only the warning's
                    // visibility changes when the set is applied.
                    constraintSet.clone(ui.activityLayout)
                    constraintSet.setVisibility(textView.id, View.GONE)
                    constraintSet.applyTo(ui.activityLayout)
                })

        ui.password.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int,
                    count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                    count: Int) {
                // Sends the whole current text of the field on every change, not just the edited
                // span in s.
                viewModel.password(ui.password.text.toString())
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        ui.confirmPassword.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int,
                    count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                    count: Int) {
                viewModel.confirmPassword(ui.confirmPassword.text.toString())
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        ui.set.setOnClickListener {
            // The username comes from the "activityBundle" extra; it is null when that bundle or
            // its key is missing, and it is passed on as null.
            viewModel.set(intent.getBundleExtra("activityBundle")
                    ?.getString("username"),
                    ui.password.text.toString(),
                    ui.confirmPassword.text.toString())
        }

        ui.confirmPassword.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The keyboard's Done action submits the same way as the set button; returning
                // true consumes it, and any other action falls through to default handling.
                return if (actionId == EditorInfo.IME_ACTION_DONE) {
                    viewModel.set(intent.getBundleExtra("activityBundle")
                            ?.getString("username"),
                            ui.password.text.toString(),
                            ui.confirmPassword.text.toString())
                    true
                } else {
                    false
                }
            }
        })

        onBackPressedDispatcher.addCallback(this,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        // finishAffinity closes this activity and those below it in the task, so
                        // back leaves the flow and does not return to the previous screen.
                        finishAffinity()
                    }
                })
    }

    private fun complete() {
        Handler(Looper.getMainLooper()).postDelayed({
            // Skips the redirect if the activity started finishing during the 1500 ms wait, for
            // example after back was pressed.
            if (!isFinishing) {
                startCleanRedirect(nextActivity)
            }
        }, 1500)
    }

    /**
     * The ready and error states call this with true, and loading calls it with false.
     */
    private fun viewEnabled(enable: Boolean) {
        ui.password.isEnabled = enable
        ui.confirmPassword.isEnabled = enable
        ui.set.isEnabled = enable
    }

    inner class UIObjects {
        val activityLayout: ConstraintLayout = findViewById(R.id.activityLayout)
        val confirmPassword: TextInputEditText = findViewById(R.id.confirmPassword)
        val loading: ProgressBar = findViewById(R.id.loading)
        val password: TextInputEditText = findViewById(R.id.password)
        val set: Button = findViewById(R.id.set)
        val warningMessage: TextView = findViewById(R.id.warningMessage)
        /**
         * The non-null cast throws if no MainTopMenuFragment is attached under topMenu.
         */
        val topMenu: MainTopMenuFragment = (supportFragmentManager.findFragmentById(R.id.topMenu)
                as MainTopMenuFragment)
    }
}
