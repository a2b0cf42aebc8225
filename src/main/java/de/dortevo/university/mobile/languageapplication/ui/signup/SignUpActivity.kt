/*
 * Runs the registration screen by binding the sign-up form to SignUpViewModel. Typed username and
 * password, the terms checkbox and the register and keyboard "done" actions go to the view model.
 * Its focus, state, next-activity, redirect-parameter and ping streams come back to drive the
 * views. ui is built in initialize, and every other method that touches views needs it first.
 * State strings are split: "complete", "redirect" and "navigate" lead to navigation and are
 * throttled, while "loading", "ready" and "error" only switch the form off and on. The
 * next-activity class and redirect extras arrive through subscriptions before the navigation
 * states read them.
 */
package de.dortevo.university.mobile.languageapplication.ui.signup

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.Settings
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.clickNotSafe
import de.dortevo.university.mobile.languageapplication.ui.util.color
import de.dortevo.university.mobile.languageapplication.ui.util.hideSoftKeyboard
import de.dortevo.university.mobile.languageapplication.ui.util.openExternalLink
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController
import java.io.Serializable
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * This class represents the activity for registration.
 */
class SignUpActivity : BaseActivity() {

    /**
     * Set only by the viewModel.next subscription. complete, redirect and navigate read it, so one
     * of those states arriving before any next value throws UninitializedPropertyAccessException.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * Extras for the next redirect, replaced on each viewModel.redirectParameters emission. It is
     * reset to an empty map after each redirect, so the same extras are not sent again.
     */
    private var redirectParameters: Map<String, Serializable> = HashMap()

    /**
     * Looks up each form view once, in its property initializers. It can only be built after the
     * content view holding these ids is in place.
     */
    internal inner class UIObjects {
        val acceptBox: CheckBox = findViewById(R.id.acceptBox)
        val acceptText: TextView = findViewById(R.id.acceptText)
        val loading: ProgressBar = findViewById(R.id.loading)
        val password: TextInputEditText = findViewById(R.id.password)
        val confirmPassword: TextInputEditText = findViewById(R.id.confirmPassword)
        val email: TextInputEditText = findViewById(R.id.email)
        val register: Button = findViewById(R.id.register)
        val spotServerConnectionStatusOk: TextView = findViewById(R.id.spotServerConnectionStatusOk)
        val spotServerConnectionStatusWarning: TextView = findViewById(
            R.id.spotServerConnectionStatusWarning
        )
        val username: TextInputEditText = findViewById(R.id.username)
        // Nullable because the layout may lack this id, so every use goes through a safe call.
        val usernameInputLayout: TextInputLayout? = findViewById(R.id.usernameInputLayout)
    }

    override val layoutResource: Int = R.layout.activity_sign_up
    override val viewModelClass = SignUpViewModel::class.java
    /**
     * The cast of the base view model runs on first access rather than at construction.
     */
    override val viewModel: SignUpViewModel by lazy {
        super.viewModel as SignUpViewModel
    }

    override val toolbar: Toolbar by lazy {
        findViewById(R.id.topMenu)
    }
    override val toolbarController: MainController by lazy {
        super.toolbarController as MainController
    }

    private lateinit var ui: UIObjects

    /**
     * The view model is initialized only after super.onCreate has returned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.initialize()
    }

    override fun onDestroy() {
        // Clearing the text drops the spannable, whose click spans hold lambdas that call methods
        // of this activity.
        ui.acceptText.text = ""
        super.onDestroy()
    }

    /**
     * ui is assigned here; initializeUi and initializeListeners dereference it, so this must have
     * run before them.
     */
    override fun initialize() {
        super.initialize()
        ui = UIObjects()
    }

    override fun initializeUi() {
        // The clear icon stays hidden until the username has non-blank text; onTextChanged toggles
        // it afterwards.
        ui.usernameInputLayout?.isEndIconVisible = false

        toolbarController.apply {
            label = getString(R.string.sign_up_title)
            backVisible = true
            coinsVisible = false
            profileVisible = true
            profileSelected = true
            languageVisible = false
            languageSelected = false
            titleTextVisible = true
            actionOnBack = "finish"
        }

        // prepare terms and conditions text
        initTermsConditionsText()

        // set spot server connection info icon
        setSpotServerConnectionStatus(viewModel.isSpotClientConnected())
    }

    override fun initializeListeners() {
        // The view model names the field that should get focus. Keys not listed here are ignored.
        subscription(viewModel.focus.subscribeUiThread(this) {
            when (it) {
                "username" -> runOnUiThread { ui.username.requestFocus() }
                "email" -> runOnUiThread { ui.email.requestFocus() }
                "password" -> runOnUiThread { ui.password.requestFocus() }
                "confirm_password" -> runOnUiThread { ui.confirmPassword.requestFocus() }
                "terms_and_conditions" -> runOnUiThread { ui.acceptBox.requestFocus() }
            }
        })

        // Which states count as throttled is decided by States.shallThrottle. throttleFirst keeps
        // only the first emission in each 500 ms window, so two "complete" values 200 ms apart
        // post just one delayed redirect.
        subscription(viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) {
                when (it) {
                    "complete" -> {
                        ui.loading.visibility = View.GONE
                        setInputFieldsEnabled(false)
                        ui.register.isEnabled = false

                        complete()
                    }
                    "redirect" -> redirect()
                    "navigate" -> navigate()
                }
            })

        // This chain uses plain subscribe, not subscribeUiThread, so each branch wraps its view
        // changes in runOnUiThread. "loading" locks the form and register button, while "ready"
        // and "error" unlock them the same way.
        subscription(viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribe {
                when (it) {
                    "loading" -> runOnUiThread {
                        ui.loading.visibility = View.VISIBLE
                        setInputFieldsEnabled(false)
                        ui.register.isEnabled = false
                    }
                    "ready" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                        setInputFieldsEnabled(true)
                        ui.register.isEnabled = true
                    }
                    "error" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                        setInputFieldsEnabled(true)
                        ui.register.isEnabled = true
                    }
                }
            })

        subscription(viewModel.next.subscribe {
            nextActivity = it
        })

        subscription(viewModel.redirectParameters.subscribe {
            redirectParameters = it
        })

        // The emitted ping value is ignored; connection and ping are read again from the view
        // model.
        subscription(viewModel.spotPing.subscribeUiThread(this) {
            setSpotServerConnectionStatus(viewModel.isSpotClientConnected())
        })

        ui.usernameInputLayout?.setEndIconOnClickListener {
            ui.username.text?.clear()
        }

        ui.username.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Each keystroke sends the trimmed username, while the end icon follows the untrimmed
            // text being non-blank.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                ui.usernameInputLayout?.isEndIconVisible = ui.username.text.isNullOrBlank().not()
                viewModel.username(ui.username.text.toString().trim())
            }
        })

        ui.password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // The password is forwarded untrimmed. Confirm-password and email are not sent per
            // keystroke and are only read on register or done.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.password(ui.password.text.toString())
            }
        })

        ui.acceptBox.setOnCheckedChangeListener { _, isChecked ->
            viewModel.termsAndConditions(isChecked)
        }

        // Register sends all five inputs. Username and email are trimmed, the passwords are sent
        // as typed.
        ui.register.setOnClickListener {
            viewModel.register(
                ui.username.text.toString().trim(),
                ui.password.text.toString(),
                ui.confirmPassword.text.toString(),
                ui.email.text.toString().trim(),
                ui.acceptBox.isChecked
            )
        }

        // On the IME done action the form is validated, but the keyboard is hidden and focus
        // cleared only when it is valid. Returning true consumes the action either way; any other
        // action returns false and is left to the default handling.
        ui.confirmPassword.setOnEditorActionListener { textView, i, _ ->
            if (i == EditorInfo.IME_ACTION_DONE) {
                val valid: Boolean = viewModel.validate(
                    ui.username.text.toString().trim(),
                    ui.password.text.toString(),
                    ui.confirmPassword.text.toString(),
                    ui.email.text.toString().trim()
                )
                if (valid) {
                    ui.confirmPassword.hideSoftKeyboard()
                    ui.confirmPassword.clearFocus()
                }
                true
            } else {
                false
            }
        }


        // The callback is created enabled, so back always just finishes this activity.
        this.onBackPressedDispatcher.addCallback(this, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

    }

    private fun initTermsConditionsText() {
        val preText = getString(R.string.sign_up_terms_pre_text)
        val tacText = getString(R.string.sign_up_terms_and_conditions)
        val privacyPolicyText = getString(R.string.sign_up_privacy_policy)
        val andText = getString(R.string.sign_up_and)

        val prefix = if (andText.startsWith(",")) {
            "%s %s%s %s"
        } else {
            "%s %s %s %s"
        }

        val fullText = String.format(prefix, preText, tacText, andText, privacyPolicyText)

        val spannable = SpannableString(fullText)
        // The click span is placed by passing the link's text, not character offsets.
        spannable.clickNotSafe(tacText) {
            openExternalLink("https://languages.example/legal/terms")
        }

        spannable.clickNotSafe(privacyPolicyText) {
            // The !! throws NullPointerException if the map has no "default" entry.
            openExternalLink(Settings.documentPrivacyPolicyUrl["default"]!!)
        }

        spannable.color(ContextCompat.getColor(this, R.color.ak_primary_color), tacText)
        spannable.color(ContextCompat.getColor(this, R.color.ak_primary_color), privacyPolicyText)

        ui.acceptText.text = spannable
        // Without LinkMovementMethod the TextView would not dispatch taps to the click spans.
        ui.acceptText.movementMethod = LinkMovementMethod.getInstance()
    }

    internal fun setSpotServerConnectionStatus(isConnected: Boolean) {
        // The ok label shows only when connected and the ping is not lost, the warning only when
        // connected and the ping is lost. Both are hidden when disconnected.
        ui.spotServerConnectionStatusOk.visibility = if (isConnected
            && PingResponses.isNotLost(viewModel.getSpotClientPing())) View.VISIBLE else View.GONE

        ui.spotServerConnectionStatusWarning.visibility = if (isConnected
            && PingResponses.isLost(viewModel.getSpotClientPing())) View.VISIBLE else View.GONE
    }

    /**
     * The redirect waits 1500 ms on the main looper. The isFinishing check skips it if the
     * activity was closed meanwhile.
     */
    internal fun complete() {
        val that = this
        Handler(Looper.getMainLooper()).apply {
            postDelayed({
                if (!isFinishing)
                    startCleanRedirect(nextActivity)
            }, 1500)
        }
    }

    /**
     * Each redirect parameter becomes a Serializable extra on an explicit intent. This activity is
     * not finished here.
     */
    internal fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)

        redirectParameters.forEach {
            intent.putExtra(it.key, it.value)
        }
        redirectParameters = HashMap()

        startActivity(intent)

        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Same as redirect, but no extras are attached and redirectParameters is left untouched.
     */
    internal fun navigate() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        startActivity(intent)

        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * The register button is not included, so callers set its enabled state separately.
     */
    internal fun setInputFieldsEnabled(enabled: Boolean) {
        ui.username.isEnabled = enabled
        ui.password.isEnabled = enabled
        ui.confirmPassword.isEnabled = enabled
        ui.email.isEnabled = enabled
        ui.acceptBox.isEnabled = enabled
    }
}
