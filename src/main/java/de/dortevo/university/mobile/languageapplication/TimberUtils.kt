package de.dortevo.university.mobile.languageapplication

import kotlin.jvm.JvmStatic

object TimberUtils {

    @JvmStatic
    fun configTimber() {
    }
}
