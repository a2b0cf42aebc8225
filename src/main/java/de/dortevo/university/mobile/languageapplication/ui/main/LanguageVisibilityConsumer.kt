/*
 * Copies each emitted Boolean into the toolbar controller's languageVisible flag on the UI thread;
 * emissions arriving after the weakly held activity is gone are dropped.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LanguageVisibilityConsumer<T : Any>(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity) :
    Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            it.let { it as Boolean }.let { languageVisible ->
                mainActivity.toolbarController.languageVisible = languageVisible
            }
        }
    }
}
