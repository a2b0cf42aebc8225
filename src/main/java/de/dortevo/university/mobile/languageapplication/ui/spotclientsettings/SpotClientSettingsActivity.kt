/*
 * Shows the list of spot servers a client can connect to, either as a full screen or, when the
 * intent asks for popup mode, as a floating panel. In popup mode it also connects by itself to the
 * last known server once that server appears in the list. The view model drives the screen through
 * a stream of state strings, which is split into throttled navigation events and unthrottled
 * progress updates. Other streams fill fields such as nextActivity, detailsSpotServer and
 * lastKnowServerName, which navigate() and the list handler read later. popupMode() uses ui, so it
 * runs only after super.onCreate.
 */
package de.dortevo.university.mobile.languageapplication.ui.spotclientsettings

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.startNavigation
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import java.util.concurrent.TimeUnit

class SpotClientSettingsActivity : BaseActivity() {

    private var isPopupMode = false
    private var noCameraButton = false
    private lateinit var ui: UIObjects

    override val layoutResource = R.layout.activity_spot_client_settings
    override val viewModelClass = SpotClientSettingsViewModel::class.java
    override val viewModel: SpotClientSettingsViewModel by lazy {
        super.viewModel as SpotClientSettingsViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both flags are read before super.onCreate, so isPopupMode already holds its value when
        // any setup that follows reads it.
        isPopupMode = intent.getBooleanExtra("spotSettingsPopup", false)
        noCameraButton = intent.getBooleanExtra("spotSettingsNoCamera", false)
        super.onCreate(savedInstanceState)
        if (isPopupMode) {
            popupMode()
        }
        viewModel.initialize(isPopupMode)
    }

    override fun onResume() {
        super.onResume()
        viewModel.resume()
    }

    override fun onPause() {
        super.onPause()
        viewModel.pause()
    }

    override fun onDestroy() {
        viewModel.destroy()
        super.onDestroy()
    }

    override fun initialize() {
        super.initialize()
        ui = UIObjects()
    }

    override fun initializeUi() {
        // The first callback runs when a server is chosen for connecting. The second opens that
        // server's details, which the view model answers through detailsSpotServer and a later
        // "navigate" state.
        serverListAdapter = ServerListAdapter(isPopupMode, {
            serverData -> viewModel.connectTo(serverData)
        }, {
            serverData -> viewModel.details(serverData)
        })

        ui.recyclerView.adapter = serverListAdapter

        // Popup mode hides the connect group here and again in popupMode(), so both paths agree.
        ui.connectGroup.visibility = if (!isPopupMode) View.VISIBLE else View.GONE
    }

    override fun initializeListeners() {

        // throttleFirst passes the first navigation state and drops any that follow within 500 ms.
        // For example, "navigate" at 0 ms and 300 ms starts one activity, and another at 600 ms
        // starts a second one.
        subscription(viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) { state ->
                when(state) {
                    "navigate" -> navigate()
                    "cleanRedirect" -> startCleanRedirect(nextActivity)
                }
            })

        // Only the progress bar reacts to these states. Any string other than the three listed is
        // ignored.
        subscription(viewModel.state.filter { !States.shallThrottle(it) }
            .subscribeUiThread(this) { state ->
                when(state) {
                    "loading" -> ui.serversProgressBar.visibility = View.VISIBLE
                    "ready" -> ui.serversProgressBar.visibility = View.GONE
                    "error" -> ui.serversProgressBar.visibility = View.GONE
                }
            })

        // Only stores the value for navigate(), so it is not moved to the UI thread.
        subscription(viewModel.detailsSpotServer
            .subscribe { detailsSpotServer = it })

        subscription(viewModel.spotServerDataList
            .subscribeUiThread(this) {
                spotServerDataList -> run {
                    serverListAdapter.updateList(spotServerDataList)
                    // if in popup mode connect to the last known spot server
                    if (isPopupMode) {
                        // Every matching entry calls connectTo, not just the first one. A match
                        // also depends on spotLastKnownServerName having delivered a name before
                        // this list arrives.
                        for (key in spotServerDataList) {
                            if (key.name == lastKnowServerName && key.status == 3f) {
                                viewModel.connectTo(key)
                            }
                        }
                    }
                }
        })

        subscription(viewModel.spotLastKnownServerName
            .subscribeUiThread(this) { lastKnowServerName = it})

        // navigate() and the "cleanRedirect" branch read this lateinit field, so next must emit
        // before either state arrives. Otherwise the access throws.
        subscription(viewModel.next.subscribe { nextActivity = it })

        // The disconnect button is enabled only while spotOn last emitted true.
        subscription(viewModel.spotOn
            .subscribeUiThread(this) { ui.disconnectButton.isEnabled = it})

        subscription(viewModel.actionNotPossible
            .subscribeUiThread(this) { showDialogAlreadyServerRunning() })

        ui.scanSpotServerButton.setOnClickListener {
            viewModel.scanSpotServer()
        }

        ui.disconnectButton.setOnClickListener {
            viewModel.turnOff()
        }

        ui.toolbarBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Sets RESULT_CANCELED, then takes the same back path as the toolbar arrow. That means a
        // required reset still runs first.
        ui.closeTextView.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            onBackPressedDispatcher.onBackPressed()
        }

        // While the view model needs a reset, a back press resets it instead of leaving. Only a
        // back press made when no reset is needed finishes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!viewModel.requiresReset()) {
                        finish()
                } else {
                    viewModel.reset()
                }
            }
        })
    }


    lateinit var serverListAdapter : ServerListAdapter
    lateinit var nextActivity: Class<out AppCompatActivity>
    private lateinit var detailsSpotServer: SpotServerData
    var lastKnowServerName : String = ""


    private fun popupMode() {
        ui.connectGroup.visibility = View.GONE
        ui.closeGroup.visibility = View.VISIBLE
        ui.toolbar.visibility = View.GONE

        // Tablets get the larger side margin and phones the smaller one. The same value is used
        // for the start, end and bottom edges.
        val sideMargin = if (resources.getBoolean(R.bool.isTablet)) {
            resources.getDimensionPixelSize(R.dimen.global_spacing_m)
        } else {
            resources.getDimensionPixelSize(R.dimen.global_spacing_xs)
        }

        val set = ConstraintSet()
        set.clone(ui.activityLayout)

        set.connect(ui.settingsLayout.id, TOP, PARENT_ID, TOP)
        set.connect(ui.settingsLayout.id, START, PARENT_ID, START, sideMargin)
        set.connect(ui.settingsLayout.id, END, PARENT_ID, END, sideMargin)
        set.connect(ui.settingsLayout.id, BOTTOM, PARENT_ID, BOTTOM, sideMargin)
        set.connect(ui.settingsLayout.id, END, PARENT_ID, END, sideMargin)

        // The panel takes 80% of the parent height in landscape and 50% otherwise. A vertical bias
        // of 0.65 places it a little below the centre.
        val percentage = if (resources.getBoolean(R.bool.isLandscape)) 0.8f else 0.5f
        set.constrainPercentHeight(ui.settingsLayout.id, percentage)
        set.setVerticalBias(ui.settingsLayout.id, 0.65f)
        set.applyTo(ui.activityLayout)

        ui.settingsLayout.setBackgroundResource(R.drawable.shape_rounded_white_background)
        // The panel gets a rounded white shape, and the activity root gets the transparent
        // background colour resource.
        ui.activityLayout.setBackgroundResource(R.color.ak_activity_transparent_background)

    }

    private fun navigate(){
        val bundle = Bundle()
        // Server details are attached only when a details item was received and the target is the
        // details screen. The QR scanner instead gets completeMode "justFinish", and any other
        // target gets an empty bundle. The else-if has no braces, so it covers only the putString
        // line.
        if(this::detailsSpotServer.isInitialized && nextActivity == SpotServerDetailsActivity::class.java) {
            bundle.putSerializable("spotServer", detailsSpotServer)

        } else if (nextActivity == QrCodeScanActivity::class.java)
            bundle.putString("completeMode", "justFinish")
        startNavigation(nextActivity, bundle)
    }

    /**
     * Shown when the view model reports that the action is not possible. Because the dialog cannot
     * be cancelled, its button is the only way out, and that button closes this activity.
     */
    private fun showDialogAlreadyServerRunning(){
        val builder = AlertDialog.Builder(this@SpotClientSettingsActivity)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_center_error_spot_server_running))
        builder.setMessage(getString(R.string.teacher_center_stop_classroom_to_do_action))
        builder.setPositiveButton(getString(R.string.go_back)) { dialogInterface, _ ->
            finish()
        }
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Each view is looked up when the object is built, so it must be created after the layout is
     * in place. initialize() creates it before any other code here uses ui.
     */
    inner class UIObjects {
        val activityLayout : ConstraintLayout = findViewById(R.id.activityLayout)
        val closeGroup : Group = findViewById(R.id.closeGroup)
        val closeTextView : TextView = findViewById(R.id.closeTextView)
        val connectGroup : Group = findViewById(R.id.connectGroup)
        val disconnectButton : Button = findViewById(R.id.disconnectSpotServer)
        val recyclerView : RecyclerView = findViewById(R.id.recyclerView)
        val scanSpotServerButton : Button = findViewById(R.id.scanSpotServerButton)
        val serversProgressBar : ProgressBar = findViewById(R.id.serversProgressBar)
        val settingsLayout : ConstraintLayout = findViewById(R.id.settingsLayout)
        val toolbar : Toolbar = findViewById(R.id.toolbar)
        val toolbarBack : ImageButton = findViewById(R.id.toolbarBack)
    }
}
