package de.dortevo.university.mobile.languageapplication.ui.util

import android.app.Activity
import android.content.Intent

import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity

import kotlin.system.exitProcess

/**
 * Starts the app again from the splash screen in a fresh task, then ends this process so that
 * every shared instance is built anew.
 */
fun Activity.restartApp() {
    val intent = Intent(applicationContext, SplashScreenActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    applicationContext.startActivity(intent)
    exitProcess(0)
}
