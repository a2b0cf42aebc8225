/*
 * Handles permission results from an RxJava stream on the UI thread: missing permissions are
 * requested from the system once, and after that an explanatory prompt is shown instead.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import androidx.core.app.ActivityCompat
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class PermissionRequestConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity?>,
    private val teacherActivity: TeacherShareBatchesActivity
) : Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            val permissions = it as RequestPermissions
            if (permissions.granted) {
                teacherActivity.permissionsRequested = 0
            } else {
                // Post-increment tests the old count: 0 triggers the system request, and any later
                // denial shows the prompt until a grant resets the count to 0.
                if (teacherActivity.permissionsRequested++ < 1) {
                    ActivityCompat.requestPermissions(
                        teacherActivity,
                        permissions.permissions,
                        permissions.requestCode
                    )
                } else {
                    teacherActivity.showLocationPermissionRequired()
                }
            }
        }
    }
}
