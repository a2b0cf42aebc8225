/*
 * Runs the profile screen for a user who has not signed in, passing lifecycle events and button
 * taps to AnonymousUserProfileViewModel and reacting to what it emits. The view model's state
 * stream is split in two: states chosen by States.shallThrottle keep only the first within each
 * 500 ms, and the rest are handled at once, with all view changes posted to the UI thread. A
 * target class must arrive on the next stream before a "redirect" state, because redirect reads
 * it. initialize must run before initializeUi and initializeListeners, since both read ui.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.UiThread
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters
import de.dortevo.university.mobile.languageapplication.ui.common.maintopmenu.MainTopMenuFragment
import de.dortevo.university.mobile.languageapplication.ui.mesh.MeshActivity
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import java.util.concurrent.TimeUnit

class AnonymousUserProfileActivity : BaseActivity() {

  /**
   * The cast is deferred to first use by lazy, so it reads whatever view model the base class
   * holds at that point.
   */
  override val viewModel by lazy { super.viewModel as AnonymousUserProfileViewModel }

  override val layoutResource = R.layout.activity_anonymous_user_profile

  override val viewModelClass = AnonymousUserProfileViewModel::class.java

  private lateinit var ui: UIObjects
  /**
   * Only the next stream sets this, so a redirect that runs before any value has arrived throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var nextActivity: Class<out AppCompatActivity>

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    viewModel.initialize()
  }
  override fun onResume() {
    super.onResume()
    viewModel.onResume()
  }
  override fun onPause() {
    super.onPause()
    viewModel.onPause()
  }
  override fun onDestroy() {
    super.onDestroy()
    viewModel.onDestroy()
  }
  override fun initialize() {
    super.initialize()
    ui = UIObjects()
  }
  override fun initializeUi() {
    ui.run {
      topMenu.showBack()
      topMenu.markProfile()
      topMenu.actionOnProfile = MainTopMenuFragment.ACTION_FINISH
    }
  }
  override fun initializeListeners() {
    // Throttled states, such as the redirect to the next activity
    subscription(viewModel.state.filter { States.shallThrottle(it) }
        .throttleFirst(500, TimeUnit.MILLISECONDS)
        .subscribe { s ->
          when (s) {
            "redirect" -> runOnUiThread { redirect() }
          }
        })
    // States that are handled without throttling
    subscription(viewModel.state.filter { !States.shallThrottle(it) }
        .subscribe { s ->
          when (s) {
            "ready" -> runOnUiThread { ready() }
            "loading" -> runOnUiThread { loading() }
            "startAsClient" -> runOnUiThread {
              // MeshActivity is opened in the client role with its header hidden, and the
              // back-stack flags plus the finish call below mean this screen is not returned to.
              with(Intent(applicationContext, MeshActivity::class.java)) {
                putExtra("role", "client")
                putExtra("hideHeader", true)
                flags = IntentParameters.CLEAR_BACK_STACK
                startActivity(this)
              }
              finish()
            }
          }
        })
    subscription(viewModel.next.subscribe {
      // A null value throws here because of the !! operator.
      nextActivity = it!!
    })
    // Permission and location requests
    subscription(viewModel.requestPermissions.subscribeUiThread(this, {
      // The system is asked only for permissions not yet granted, and the request code identifies
      // the reply.
      if (!it!!.granted) ActivityCompat.requestPermissions(this@AnonymousUserProfileActivity, it.permissions, it.requestCode)
    }))
    subscription(viewModel.requestLocation.subscribeUiThread(this, {
      // A false value opens a dialog that can send the user to the location settings.
      if (!it!!) showLocationRequired()
    }))

    ui.run {
      signUp.setOnClickListener { viewModel.signUp()}
      logIn.setOnClickListener { viewModel.login()}
      subjectSelectionButton.setOnClickListener { viewModel.subjectSelection() }
      // Tapping the profile picture five times without Wi-Fi activates Wi-Fi Direct
      profilePicture.setOnClickListener{
        // Taps count only while Wi-Fi is off. Taps 2, 3 and 4 show 3, 2 and 1 taps remaining, and
        // tap 5 activates Wi-Fi Direct. Tap 1 and every tap after 5 show nothing, because the
        // counter is never reset here.
        if (!viewModel.wifiEnabled()) {
          ++profileClicked
          if (profileClicked < 5 && profileClicked >= 2) {
            Toast.makeText(applicationContext, String.format(getString(R.string.user_profile_click_more_to_expose_mac_with_wifi_direct), 5 - profileClicked), Toast.LENGTH_SHORT).show()
          } else if (profileClicked == 5){
            viewModel.activateWifiDirect()
            Toast.makeText(applicationContext, getString(R.string.user_profile_wifi_direct_exposed), Toast.LENGTH_LONG).show()
          }
        }
      }
    }
  }
  /**
   * The count lasts only as long as this activity instance.
   */
  private var profileClicked = 0
  @UiThread
  fun loading() {
    ui.run {
      logIn.isEnabled = false
      signUp.isEnabled = false
    }
  }
  @UiThread
  fun ready() {
    ui.run {
      logIn.isEnabled = true
      signUp.isEnabled = true
    }
  }
  @UiThread
  fun redirect() {
    val intent = Intent()
    // The explicit target is the class last received from the next stream.
    intent.setClass(applicationContext, nextActivity)
    startActivity(intent)
    finish()
  }

  @UiThread
  fun showLocationRequired(){
    val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
    dialogBuilder.setIcon(R.drawable.ic_alert_orange_24dp)
    dialogBuilder.setTitle(getString(R.string.mesh_location_required_title))
    dialogBuilder.setMessage(getString(R.string.mesh_location_required_body))
    // Only the positive button acts, by opening the system location settings. The negative button
    // and cancelling just close the dialog.
    dialogBuilder.setPositiveButton(getString(R.string.mesh_location_required_ok)) { dialogInterface, which ->
      startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
    dialogBuilder.setNegativeButton(getString(R.string.mesh_location_required_cancel)) { dialogInterface, which ->
    }
    dialogBuilder.setCancelable(true)
    dialogBuilder.setOnCancelListener {
    }
    val alertDialog: AlertDialog = dialogBuilder.create()
    alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
    alertDialog.show()
  }

  /**
   * The lookups run when the object is built, so it needs the layout to be set first. Otherwise
   * the fragment cast or the non-null typed views fail.
   */
  private inner class UIObjects {
    val topMenu: MainTopMenuFragment = supportFragmentManager.findFragmentById(R.id.topMenu) as MainTopMenuFragment
    val profilePicture : ImageView = findViewById(R.id.profilePicture)
    val signUp = findViewById<View>(R.id.signUp)
    val logIn = findViewById<View>(R.id.logIn)
    val subjectSelectionButton : TextView = findViewById(R.id.subjectSelectionButton)
  }
}
