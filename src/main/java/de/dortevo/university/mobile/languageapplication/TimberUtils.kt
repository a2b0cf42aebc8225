package de.dortevo.university.mobile.languageapplication

import kotlin.jvm.JvmStatic

import timber.log.Timber

object TimberUtils {

    /**
     * Plants one debug tree (logcat), once per process.
     */
    @JvmStatic
    fun configTimber() {
        if (Timber.treeCount == 0) {
            Timber.plant(Timber.DebugTree())
        }
    }
}
