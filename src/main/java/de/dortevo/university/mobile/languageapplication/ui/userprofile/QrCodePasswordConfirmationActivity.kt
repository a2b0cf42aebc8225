/*
 * Asks for a password and reports RESULT_OK to its caller once the view model accepts it. Each
 * edit feeds validate, whose validPassword stream enables the submit button. The submit button and
 * the keyboard's done action both hand the current text to generateAuthenticationKey. The view
 * model's state stream then drives the screen: loading locks the button and shows the spinner,
 * error unlocks it, and ready closes the activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ProgressBar

import com.google.android.material.textfield.TextInputEditText

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.maintopmenu.MainTopMenuFragment

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class QrCodePasswordConfirmationActivity : BaseActivity() {

  // UI Class, responsible for injecting views
  private inner class UIObjects {
    val loading: ProgressBar = findViewById(R.id.loading)
    val password: TextInputEditText = findViewById(R.id.password)
    val submitButton: Button = findViewById(R.id.submitButton)
    /**
     * The cast throws if the topMenu container holds no fragment or a fragment of another type.
     */
    val topMenu: MainTopMenuFragment =
      supportFragmentManager
        .findFragmentById(R.id.topMenu) as MainTopMenuFragment
  }

  override val layoutResource: Int = R.layout.activity_qr_code_password_confirmation
  override val viewModelClass: Class<QrCodePasswordConfirmationViewModel> =
    QrCodePasswordConfirmationViewModel::class.java
  override val viewModel: QrCodePasswordConfirmationViewModel by lazy { super.viewModel as QrCodePasswordConfirmationViewModel }

  private lateinit var ui: UIObjects

  override fun initialize() {
    super.initialize()
    // UIObjects looks its views up when it is built, so this must run once the layout with these
    // ids is in place and before initializeUi or initializeListeners read ui.
    ui = UIObjects()
  }

  override fun initializeUi() {
    ui.topMenu.showBack()
    ui.topMenu.hideProfile()
    ui.topMenu.hideLanguage()
    ui.topMenu.finishOnBack = true
  }

  override fun initializeListeners() {
    subscription(viewModel.state.observeOn(AndroidSchedulers.mainThread()).subscribe {
      // Any state string other than these three is ignored.
      when (it) {
        "ready" -> ready()
        "loading" -> loading()
        "error" -> error()
      }
    })

    subscription(viewModel.validPassword.observeOn(AndroidSchedulers.mainThread()).subscribe {
      ui.submitButton.isEnabled = it
    })

    ui.password.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable) {}

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Revalidates the field's whole current text on every change, so validPassword follows its
        // latest content.
        viewModel.validate(ui.password.text.toString())
      }
    })

    ui.password.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        viewModel.generateAuthenticationKey(ui.password.text.toString())
        true
      } else {
        false
      }
    }

    ui.submitButton.setOnClickListener {
      viewModel.generateAuthenticationKey(ui.password.text.toString())
    }
  }

  private fun loading() {
    ui.submitButton.isEnabled = false
    ui.loading.visibility = View.VISIBLE
  }

  private fun ready() {
    // RESULT_OK tells the launching activity the password was accepted before this screen closes.
    setResult(Activity.RESULT_OK)
    finish()
  }

  //todo show error
  private fun error() {
    // Undoes loading() so another attempt can be submitted.
    ui.submitButton.isEnabled = true
    ui.loading.visibility = View.GONE
  }
}
