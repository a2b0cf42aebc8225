/*
 * Shows a screen after a crash, driven by the CustomActivityOnCrash library's launch intent. On
 * creation it hands the intent's error details and activity log to the view model. It then waits
 * for the view model's state to become "ready" and either restarts the app with the intent's crash
 * config or just closes. Tapping the logo often enough copies the error details to the clipboard.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug.crashcatch

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import cat.ereza.customactivityoncrash.CustomActivityOnCrash

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

class CrashCatchActivity : BaseActivity() {
  private var clickCounter = 0

  override val layoutResource: Int
    get() = R.layout.activity_crash_catch
  override val viewModelClass: Class<CrashCatchViewModel>
    get() = CrashCatchViewModel::class.java

  /**
   * Narrows the base class's view model to CrashCatchViewModel; the cast throws if it holds
   * another type.
   */
  override val viewModel: CrashCatchViewModel by lazy {
    super.viewModel as CrashCatchViewModel
  }

  /**
   * Views are looked up on first use, not when the activity is constructed.
   */
  private val ui = object {
    val containerLayout: ConstraintLayout by lazy { findViewById(R.id.containerLayout) }
    val dortevoLogo: ImageView by lazy { findViewById(R.id.dortevoLogo) }
  }

  override fun initializeUi() {
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A missing activity log is passed on as an empty string.
    viewModel.initialize(
        CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, intent),
        CustomActivityOnCrash.getActivityLogFromIntent(intent) ?: ""
    )
  }

  override fun initializeListeners() {
    subscription(
        viewModel
            .state
            .subscribeUiThread(this) { state ->
              when (state) {
                "ready" -> {
                  // Without a crash config there is nothing to restart with, so the screen only
                  // closes.
                  val config = CustomActivityOnCrash.getConfigFromIntent(intent)
                  if (config == null) {
                    finish()
                  } else {
                    CustomActivityOnCrash.restartApplication(this, config)
                  }
                }
              }
            }
    )

    // Error details are copied to the clipboard once the logo has been tapped five times
    ui.dortevoLogo.setOnClickListener {
      // The counter is never reset, so taps one to four do nothing and every tap from the fifth on
      // copies again.
      clickCounter++
      if (clickCounter < 5) {
        return@setOnClickListener
      }

      copyErrorToClipboard()
    }
  }

  private fun copyErrorToClipboard() {
    val errorInformation = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, intent)
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?)?.let { clipboard ->
      clipboard.setPrimaryClip(
          ClipData.newPlainText(
              getString(cat.ereza.customactivityoncrash.R.string.customactivityoncrash_error_activity_error_details_clipboard_label),
              errorInformation
          )
      )
      // The toast shows only when the clipboard service was obtained.
      Toast.makeText(
          this,
          R.string.crash_catch_copied_clipboard,
          Toast.LENGTH_SHORT
      ).show()
    }
  }
}
