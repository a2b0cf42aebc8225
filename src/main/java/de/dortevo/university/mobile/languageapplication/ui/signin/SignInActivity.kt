/*
 * Drives the sign-in screen by sending typed credentials and button taps to SignInViewModel and
 * reacting to its streams of string states, focus and visibility flags. Navigation states arrive
 * on a throttled stream and loading or error states on an unthrottled one, split by the two
 * predicates. The target activity and the bundle to forward arrive on their own streams and are
 * stored in fields that the navigation methods read, so those streams must emit before a
 * navigation state is handled. Sign-in can also start with no typing, from an authentication key
 * or from a username and new password delivered by an intent or activity result.
 */
package de.dortevo.university.mobile.languageapplication.ui.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.PasswordRecoveryActivity
import de.dortevo.university.mobile.languageapplication.ui.util.clickSafe
import de.dortevo.university.mobile.languageapplication.ui.util.color
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController
import java.util.concurrent.TimeUnit

class SignInActivity : BaseActivity() {

    /**
     * Extras handed to the next activity by complete and redirect. Each of them resets it to
     * Bundle.EMPTY, so a bundle is forwarded at most once.
     */
    private var redirectParameters: Bundle = Bundle.EMPTY
    /**
     * Set from viewModel.next. Any navigation method that runs before the first emission throws,
     * because this is lateinit.
     */
    private lateinit var nextActivity: Class<out Activity>
    private var spannableStringClickListener: () -> Unit = {}
    /**
     * Null means the extra was absent and the layout's default visibilities are kept. Empty and
     * non-empty values are handled differently in checkAddTeacherPermissionModeAndSetUiElements.
     */
    private var addTeacherPermissionQrCode: String? = null

    override val layoutResource: Int
        get() = R.layout.activity_sign_in

    override val viewModelClass: Class<SignInViewModel>
        get() = SignInViewModel::class.java

    override val viewModel: SignInViewModel by lazy { super.viewModel as SignInViewModel }

    override val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }

    override val toolbarController: MainController by lazy { super.toolbarController as MainController }

    private lateinit var ui: UIObjects

    /**
     * Each findViewById runs when the class is constructed, so it must be built after the layout
     * is set. The nullable views are reached only through ?., so a layout without them still
     * works.
     */
    private inner class UIObjects {
        val username: TextInputEditText? = findViewById(R.id.username)
        val usernameInputLayout: TextInputLayout? = findViewById(R.id.usernameInputLayout)
        val password: TextInputEditText? = findViewById(R.id.password)
        val login: Button = findViewById(R.id.login)
        val qrCodeLogin: Button = findViewById(R.id.qrCodeLogin)
        val manageSpotNetworkText: TextView = findViewById(R.id.manageSpotNetworkText)
        val accountDoesNotExistsQuestion: TextView = findViewById(R.id.accountDoesNotExistsQuestion)
        val loading: ProgressBar = findViewById(R.id.loading)
        val headerView: ConstraintLayout? = findViewById(R.id.headerView)
        val separator: View? = findViewById(R.id.separator)
        val spotServerConnectionStatusOk: TextView = findViewById(R.id.spotServerConnectionStatusOk)
        val spotServerConnectionStatusWarning: TextView = findViewById(R.id.spotServerConnectionStatusWarning)
        val welcomeLabel: TextView = findViewById(R.id.welcomeLabel)
        val forgotPassword: TextView = findViewById(R.id.forgotPassword)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // This is assigned before super.onCreate, so any setup code the base class runs during
        // onCreate already sees it.
        intent.getStringExtra("qrCodeAddTeacherPermission")?.let { addTeacherPermissionQrCode = it }

        super.onCreate(savedInstanceState)

        intent.getBundleExtra("activityBundle")?.getString("authenticationKey")?.let { authenticationKey ->
            if (authenticationKey.isNotBlank()) {
                // A blank key is skipped here, so a whitespace-only value never triggers a key
                // login.
                viewModel.loginWithAuthenticationKey(intent.getBundleExtra("activityBundle")?.getString("authenticationKey"))
            }
        }

        viewModel.initialize(addTeacherPermissionQrCode)

        // This reads and writes the ui fields, so initialize must already have created UIObjects.
        directSignInFromIntent(intent)
    }

    override fun initialize() {
        super.initialize()
        ui = UIObjects()
    }

    override fun initializeUi() {
        // The clear icon starts hidden. The username watcher shows it only while the field holds
        // non-blank text.
        ui.usernameInputLayout?.isEndIconVisible = false
        toolbarController.let {
            it.label = getString(R.string.sign_up_login)
            it.backVisible = true
            it.coinsVisible = false
            it.profileVisible = true
            it.profileSelected = true
            it.languageVisible = true
            it.languageSelected = false
            it.actionOnBack = "cleanNavigate"
        }
        checkAddTeacherPermissionModeAndSetUiElements()
        initLoginAccount()
        setSpotServerConnectionStatus(viewModel.isSpotClientConnected())
    }

    private fun checkAddTeacherPermissionModeAndSetUiElements() {
        addTeacherPermissionQrCode?.let { qrCode ->
            ui.headerView?.visibility = if (qrCode.isEmpty()) View.VISIBLE else View.GONE
            ui.qrCodeLogin.visibility = if (qrCode.isEmpty()) View.VISIBLE else View.GONE
            ui.accountDoesNotExistsQuestion.visibility = if (qrCode.isEmpty()) View.VISIBLE else View.GONE
            ui.separator?.visibility = if (qrCode.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun initializeListeners() {
        // Focus is moved only for the values "username" and "password". Any other value is
        // ignored.
        viewModel.focus.subscribeUiThread(this) {
            when (it) {
                "username" -> ui.username?.requestFocus()
                "password" -> ui.password?.requestFocus()
            }
        }.subscription()

        viewModel.state
            .filter(ShallThrottlePredicate)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) {
                when (it) {
                    "redirect" -> redirect()
                    "complete" -> {
                        // The inputs are disabled before complete() starts the next activity, so
                        // no second login can be sent while the screen closes.
                        ui.loading.visibility = View.GONE
                        ui.username?.isEnabled = false
                        ui.password?.isEnabled = false
                        ui.login.isEnabled = false
                        ui.qrCodeLogin.isEnabled = false
                        ui.accountDoesNotExistsQuestion.isEnabled = false
                        complete()
                    }
                    "navigateWithResult" -> navigateWithResult()
                    "navigate" -> navigate()
                }
            }.subscription()

        viewModel.state
            .filter(NotShallThrottlePredicate)
            .subscribeUiThread(this) {
                when (it) {
                    "loading" -> {
                        ui.loading.visibility = View.VISIBLE
                        ui.username?.isEnabled = false
                        ui.password?.isEnabled = false
                        ui.login.isEnabled = false
                        ui.qrCodeLogin.isEnabled = false
                        ui.accountDoesNotExistsQuestion.isEnabled = false
                    }
                    "error" -> {
                        ui.loading.visibility = View.GONE
                        ui.username?.isEnabled = true
                        ui.password?.isEnabled = true
                        ui.login.isEnabled = true
                        ui.qrCodeLogin.isEnabled = true
                        ui.accountDoesNotExistsQuestion.isEnabled = true
                    }
                }
            }.subscription()

        // This is not subscribed on the UI thread. It only stores the value that the navigation
        // methods read later.
        viewModel.next.subscribe { nextActivity = it }.subscription()

        viewModel.redirectParameters.subscribe { redirectParameters = it }.subscription()

        viewModel.isFirstTimeLogin.subscribeUiThread(this) {
            when (it) {
                true -> ui.welcomeLabel.text = getString(R.string.sign_in_login_welcome)
                else -> ui.welcomeLabel.text = getString(R.string.sign_in_login_welcome_back)

            }
        }.subscription()

        viewModel.spotNetworkVisibility.subscribeUiThread(this) {
            ui.manageSpotNetworkText.visibility = if (it) View.VISIBLE else View.GONE
        }.subscription()


        viewModel.spotPing.subscribeUiThread(this) {
            // The emitted value is ignored. The status is recomputed from the view model's current
            // connection and ping.
            setSpotServerConnectionStatus(viewModel.isSpotClientConnected())
        }.subscription()


        viewModel.languageGlobeVisibility.subscribeUiThread(this) {
            toolbarController.languageVisible = it
        }.subscription()


        ui.usernameInputLayout?.setEndIconOnClickListener { ui.username?.text?.clear() }

        ui.username?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The trailing clear icon shows only for non-blank text. For example, "  " hides
                // it and " a" shows it.
                ui.usernameInputLayout?.isEndIconVisible = !ui.username?.text.isNullOrBlank()
                // The username is trimmed, so " user1 " is sent as "user1".
                viewModel.username(ui.username?.text.toString().trim())
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        ui.password?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The password is sent untrimmed, because surrounding spaces may be part of it.
                viewModel.password(ui.password?.text.toString())
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        ui.login.setOnClickListener {
            // When both fields exist, their current text is passed directly. Otherwise the
            // argument-less overload is called.
            if (ui.username != null && ui.password != null) {
                viewModel.login(ui.username?.text.toString().trim(), ui.password?.text.toString())
                return@setOnClickListener
            }
            viewModel.login()
        }

        ui.qrCodeLogin.setOnClickListener { viewModel.loginWithAuthenticationKey() }

        ui.password?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    viewModel.login(ui.username?.text.toString().trim(), ui.password?.text.toString())
                    // Returning true consumes the Done action. Other actions return false, so the
                    // default editor handling still applies.
                    return true
                }
                return false
            }
        })

        ui.manageSpotNetworkText.setOnClickListener { viewModel.spotClientSettings() }

        // The callback is created enabled, so back presses go to viewModel.home() instead of
        // finishing this activity directly.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                viewModel.home()
            }
        })

        ui.forgotPassword.setOnClickListener {
            viewModel.forgotPassword()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the startActivityForResult call in navigateWithResult, which is
        // used for targets other than password recovery.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Handler(Looper.getMainLooper()).postDelayed({
                // The key login runs 150 ms later and is skipped if the activity has started
                // finishing in the meantime.
                if (!isFinishing) {
                    viewModel.loginWithAuthenticationKey(data?.getExtras()?.getString("authenticationKey"))
                }
            }, 150)
        }
    }

    /**
     * Create a text containing a clickable text
     */
    private fun initLoginAccount() {
        val clickableString = getString(R.string.sign_in_register)
        spannableStringClickListener = { viewModel.register() }

        // The result is the question, a space and a line break, then the register text. Only that
        // last substring becomes clickable and colored.
        val spannableString =
                SpannableString(getString(R.string.sign_in_does_not_has_account_question) +
                        " \n" + clickableString)

        spannableString.clickSafe(clickableString, spannableStringClickListener)
        spannableString.color(ContextCompat.getColor(this, R.color.ak_primary_color), clickableString)

        ui.accountDoesNotExistsQuestion.let { tv ->
            tv.text = spannableString
            // LinkMovementMethod lets taps on the clickable span reach its listener.
            tv.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun setSpotServerConnectionStatus(isConnected: Boolean) {
        // Neither label shows while disconnected. When connected, the OK label depends on
        // isNotLost and the warning label on isLost, both checked against the same ping value.
        ui.spotServerConnectionStatusOk.visibility = if (isConnected && PingResponses.isNotLost(viewModel.getSpotClientPing())) View.VISIBLE else View.GONE
        ui.spotServerConnectionStatusWarning.visibility = if (isConnected && PingResponses.isLost(viewModel.getSpotClientPing())) View.VISIBLE else View.GONE
    }

    private fun complete() {
        with(Intent()) {
            setClass(applicationContext, nextActivity)
            // The back stack is cleared and this activity finishes, so back from the next screen
            // does not return to sign-in.
            flags = IntentParameters.CLEAR_BACK_STACK
            putExtra("activityBundle", redirectParameters)
            redirectParameters = Bundle.EMPTY
            startActivity(this)
            overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
            finish()
        }
    }

    private fun redirect() {
        // Works like complete(), but starts 125 ms later and does nothing if the activity is
        // already finishing.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing) {
                with(Intent()) {
                    setClass(applicationContext, nextActivity)
                    flags = IntentParameters.CLEAR_BACK_STACK
                    putExtra("activityBundle", redirectParameters)
                    redirectParameters = Bundle.EMPTY
                    startActivity(this)
                    overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
                    finish()
                }
            }
        }, 125)
    }

    private fun navigate() {
        // No flags, extras or finish are used, so sign-in stays on the back stack underneath the
        // new screen.
        with(Intent()) {
            setClass(applicationContext, nextActivity)
            startActivity(this)
            overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
        }
    }

    /**
     * This is registered as a property initializer, that is, during construction, before the
     * activity reaches STARTED, as registerForActivityResult requires. On RESULT_OK, the returned
     * intent may carry credentials for a direct sign-in.
     */
    private val passwordRecoveryResultHandler = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            directSignInFromIntent(data)
        }
    }

    private fun navigateWithResult() {
        // Password recovery goes through the launcher above. Any other target uses request code 1
        // and is handled in onActivityResult.
        if (nextActivity == PasswordRecoveryActivity::class.java) {
            passwordRecoveryResultHandler.launch(Intent(this, PasswordRecoveryActivity::class.java))
        } else {
            with(Intent()) {
                setClass(applicationContext, nextActivity)
                startActivityForResult(this, 1)
            }
        }
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    private fun directSignInFromIntent(intent: Intent?) {
        // The getters are extensions declared on PasswordRecoveryActivity's companion, and with
        // brings them into scope for the nullable intent.
        val username = with(PasswordRecoveryActivity) { intent.getUsername() }
        val newPassword = with(PasswordRecoveryActivity) { intent.getNewPassword() }
        // Both values must be non-null and non-empty. For example, username "user1" with an empty
        // password changes nothing.
        if (username != null && username.isNotEmpty() && newPassword != null && newPassword.isNotEmpty()) {
            ui.username?.setText(username)
            ui.password?.setText(newPassword)
            // The view model is given the credentials directly. The fields' text watchers push the
            // same values as well, and login then uses the explicit pair.
            viewModel.username(username)
            viewModel.password(newPassword)
            viewModel.login(username, newPassword)
        }
    }
}
