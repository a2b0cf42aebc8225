/*
 * Carries a generated QR bitmap to the UI thread together with the disposableRandom tag of the
 * request that produced it, so the runnable can recognise results that are out of date. Nothing
 * runs once the weak activity reference is empty.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class GenerateQrCodeUiConsumer<T: Any> constructor(
    private val weakActivity: WeakReference<Activity>,
    private val disposableRandom: Double,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Consumer<T> {

    override fun accept(t: T) {
        weakActivity.get()?.runOnUiThread(GenerateQrCodeUiRunnable(t, disposableRandom, teacherActivity))
    }

}
