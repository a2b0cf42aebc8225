/*
 * Checks Google Play for a newer version of the app and, depending on the update's priority and
 * how many days the installed version has been stale, starts an immediate or flexible update flow
 * for the given activity. The check runs once during construction, and that step also registers
 * the object as an install-state listener. The host activity must forward onResume,
 * onActivityResult and onDestroy, and onDestroy removes the listener. currentType remembers the
 * last flow started, so onResume knows whether to announce a finished download or re-enter an
 * immediate flow.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener
import de.dortevo.university.mobile.languageapplication.R
import java.lang.ref.WeakReference

class InAppUpdate(activity: Activity) : InstallStateUpdatedListener {

    /**
     * Request code passed to startUpdateFlowForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private val MY_REQUEST_CODE = 500

    /**
     * Held weakly so this object does not keep the activity alive; get() can return null once the
     * activity has been collected.
     */
    private val parentActivity = WeakReference(activity)

    /**
     * During construction the activity parameter is still strongly referenced, so get() returns it
     * here and the !! does not throw.
     */
    private var appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(WeakReference(parentActivity.get()).get()!!)

    /**
     * Type of the most recently started flow, compared against AppUpdateType values in onResume.
     */
    private var currentType = 0


    private fun startUpdate(appUpdateInfo: AppUpdateInfo, updateType: Int) {
        appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                updateType,
                parentActivity.get(),
                MY_REQUEST_CODE
        )
        // Recorded after the flow is launched so that a later onResume branches on the type that
        // was actually requested.
        currentType = updateType
    }


    /**
     * Maps priority and staleness to a flow. For example, priority 4 with 4 stale days fails the
     * 5-day immediate test but passes the 3-day test, so a flexible update starts. Priority 3 with
     * 20 days also gives flexible. Priority 5 starts only an immediate update and does nothing if
     * that type is not allowed. Any priority outside 1 to 5 starts nothing.
     */
    init {
        // Requests the current update information from Google Play.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
            override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                // Check if update is available
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    // If priority is set to 5 (critical)
                    if (appUpdateInfo.updatePriority() == 5) {
                        // Check if immediate update is allowed
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                        }
                        // If priority is set to 4 (high)
                    } else if (appUpdateInfo.updatePriority() == 4) {
                        // Update has been available for 5 days or more
                        val bundle = appUpdateInfo.clientVersionStalenessDays()
                        // clientVersionStalenessDays is null when Play has no staleness for this
                        // version; then neither branch matches and no flow starts for priorities 2
                        // to 4.
                        if (bundle != null && bundle >= 5 && appUpdateInfo.isUpdateTypeAllowed(
                                AppUpdateType.IMMEDIATE
                            )
                        ) {
                            startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                            // Otherwise a flexible update after 3 days or more
                        } else if (bundle != null && bundle >= 3 && appUpdateInfo.isUpdateTypeAllowed(
                                AppUpdateType.FLEXIBLE
                            )
                        ) {
                            startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                        }
                        // Medium priority
                    } else if (appUpdateInfo.updatePriority() == 3) {
                        // Update has been available for 30 days or more
                        val bundle = appUpdateInfo.clientVersionStalenessDays()
                        if (bundle != null && bundle >= 30 && appUpdateInfo.isUpdateTypeAllowed(
                                AppUpdateType.IMMEDIATE
                            )
                        ) {
                            startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                        } else if (bundle != null && bundle >= 15 && appUpdateInfo.isUpdateTypeAllowed(
                                AppUpdateType.FLEXIBLE
                            )
                        ) {
                            startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                        }
                        // Low priority
                    } else if (appUpdateInfo.updatePriority() == 2) {
                        // Update has been available for 90 days or more
                        val bundle = appUpdateInfo.clientVersionStalenessDays()
                        if (bundle != null && bundle >= 90 && appUpdateInfo.isUpdateTypeAllowed(
                                AppUpdateType.IMMEDIATE
                            )
                        ) {
                            startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                        } else if (bundle != null && bundle >= 30 && appUpdateInfo.isUpdateTypeAllowed(
                                AppUpdateType.FLEXIBLE
                            )
                        ) {
                            startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                        }
                        // Lowest priority
                    } else if (appUpdateInfo.updatePriority() == 1) {
                        // The lowest priority starts a flexible update at once, regardless of
                        // staleness.
                        startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                    }
                }
            }
        })
        // From here on onStateUpdate receives install progress until onDestroy unregisters this
        // object.
        appUpdateManager.registerListener(this)
    }

    fun onResume() {
        // Re-queries the status on every resume, because a download or an immediate flow may have
        // progressed while the activity was not in front.
        appUpdateManager
            .appUpdateInfo
            .addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
                override fun onSuccess(appUpdateInfo: AppUpdateInfo) {

                    if (currentType == AppUpdateType.FLEXIBLE) {
                        // A flexible update already fully downloaded is announced again, so the
                        // user can still restart to install it.
                        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                            flexibleUpdateDownloadCompleted()
                        }
                    } else if (currentType == AppUpdateType.IMMEDIATE) {
                        // An immediate flow that was interrupted is reported in this state, and
                        // starting it again brings the full-screen update back.
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            // If an in-app update is already running, resume the update.
                            startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                        }
                    }
                }
            })
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MY_REQUEST_CODE) {
            // Failed or cancelled flows are only logged; nothing is retried here.
            if (resultCode != Activity.RESULT_OK) {
                Log.e("ERROR", "Update flow failed! Result code: " + resultCode)
            }
        }
    }

    private fun flexibleUpdateDownloadCompleted() {

        // If the activity is already gone, no prompt is shown. Otherwise the layout must contain
        // activityConstraintLayout, which anchors the snackbar.
        parentActivity.get()?.let { activity ->
            val snackBar = Snackbar.make(
                activity.findViewById(R.id.activityConstraintLayout),
                "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE
            )

            // The indefinite snackbar stays until its action is used. completeUpdate installs the
            // downloaded update and restarts the app.
            snackBar.setAction("RESTART", object : View.OnClickListener {
                override fun onClick(view: View) {
                    appUpdateManager.completeUpdate()
                }
            })

            snackBar.setActionTextColor(Color.WHITE)
            snackBar.show()
        }
    }

    fun onDestroy() {
        appUpdateManager.unregisterListener(this)
    }

    override fun onStateUpdate(state: InstallState) {
        when {
            // Only the DOWNLOADED status reacts. Since onResume can also show the prompt, the
            // snackbar may appear more than once for one download.
            state.installStatus() == InstallStatus.DOWNLOADED -> {
                flexibleUpdateDownloadCompleted()
            }
        }
    }
}
