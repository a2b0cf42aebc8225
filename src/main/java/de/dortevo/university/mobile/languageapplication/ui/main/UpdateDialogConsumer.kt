/*
 * Reacts to an emitted update code on the UI thread. The two MainViewModel dialog codes open the
 * matching one-year or one-month update dialog, and SHOW_URL_UPDATE opens an external link to a
 * release APK instead.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.util.openExternalLink
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UpdateDialogConsumer<T : Any>(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity):
    Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            // Any other Int matches no branch, so no dialog or link is opened.
            when (it.let { it as Int }) {
                MainViewModel.SHOW_ONE_YEAR_UPDATE -> mainActivity.showOneYearUpdateDialog()
                MainViewModel.SHOW_ONE_MONTH_UPDATE -> mainActivity.showOneMonthUpdateDialog()
                MainViewModel.SHOW_URL_UPDATE -> {
                    mainActivity.openExternalLink("https://storage.example/releases/latest_app.apk")
                }
            }
        }
    }
}
