package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.data.entity.Language
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LanguageDirectionConsumer<T : Any>(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity) :
    Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            // Only right-to-left course languages change anything; for other codes the label keeps
            // whatever direction it already had, since nothing here resets it.
            if (it
                    .let { it as Language }
                    .code
                    .let { code ->
                        Languages.isRTLCourseLanguage(code)
                    }) {

                mainActivity
                    .ui
                    .buttonTestLabel
                    .textDirection = mainActivity.layoutDirection

            }
        }
    }
}
