/*
 * Shows the teacher-permission error screen, where the scan button is the only action, and reacts
 * to what the view model publishes. The target activity class and the extras arrive on separate
 * subjects and are cached in fields. A later "redirect" state launches that activity with the
 * cached extras, then closes this screen with a fade.
 */
package de.dortevo.university.mobile.languageapplication.ui.addteacherpermission.error

import android.content.Intent
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController
import java.io.Serializable
import java.util.HashMap
import java.util.concurrent.TimeUnit

class AddTeacherPermissionErrorActivity : BaseActivity() {

    override val layoutResource: Int = R.layout.activity_teacher_permission_error

    override val viewModelClass: Class<AddTeacherPermissionErrorViewModel> =
        AddTeacherPermissionErrorViewModel::class.java

    override val viewModel: AddTeacherPermissionErrorViewModel by lazy {
        super.viewModel as AddTeacherPermissionErrorViewModel
    }

    override val toolbar: Toolbar by lazy {
        findViewById<Toolbar>(R.id.topMenu)
    }

    override val toolbarController: MainController by lazy {
        super.toolbarController as MainController
    }

    private val ui = object {
        val scanQRButton: Button by lazy {
            findViewById<Button>(R.id.scanQRButton)
        }
    }

    /**
     * Holds the extras for the next launch. Each redirectParameters emission replaces it, and
     * redirect() clears it so the extras are sent only once.
     */
    private var redirectParameters: Map<String, Serializable> = HashMap()
    /**
     * Must be assigned from viewModel.next before redirect() reads it, or the lateinit access
     * throws; openQrCodeActivity emits next before the state, so a button press sets it first.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    override fun initializeUi() {
        toolbarController.backVisible = true
        toolbarController.coinsVisible = false
        toolbarController.languageVisible = false
        toolbarController.profileVisible = false

    }

    override fun initializeListeners() {
        ui.scanQRButton.setOnClickListener { viewModel.openQrCodeActivity() }

        // PublishSubject delivers only values emitted after subscribing, so these subscriptions
        // must be in place before the button can trigger an emission.
        subscription(
            viewModel
                .redirectParameters
                .subscribe { redirectParameters = it }
        )

        subscription(
            viewModel
                .next
                .subscribe { nextActivity = it }
        )

        // Only states accepted by States.shallThrottle reach the handler, and throttleFirst keeps
        // the first in each 500 ms window, so taps at 0 and 300 ms start one redirect.
        val stateObservable = viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)

        subscription(stateObservable.subscribeUiThread(this) {
            when (it) {
                "redirect" -> redirect()
            }
        })
    }

    // Redirect to next screen
    private fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        for ((key, value) in redirectParameters) {
            intent.putExtra(key, value)
        }
        // Reset so extras from this launch do not carry into a later one.
        redirectParameters = HashMap()

        startActivity(intent)

        this.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
        // Finishing removes the error screen, so going back does not return to it.
        finish()
    }
}
