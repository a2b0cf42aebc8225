/*
 * Starts other activities from an AppCompatActivity with a fade transition, and reads Serializable
 * values back from a Bundle or Intent on any API level. The two navigation helpers build an
 * explicit Intent that carries the given Bundle's extras, start it, and can swap in the fade
 * animation. startCleanRedirect adds the flags from IntentParameters, always fades, and finishes
 * the caller. The serializable helpers use the typed getter on API 33 and above and fall back to a
 * cast on older versions.
 */
package de.dortevo.university.mobile.languageapplication.ui.util

import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters

import java.io.Serializable

fun AppCompatActivity.startNavigation(
    nextActivity: Class<out AppCompatActivity>,
    bundle: Bundle = Bundle.EMPTY,
    overridePendingTransition: Boolean = true
) {
    val intent = Intent().apply {
        (bundle)?.let {
            putExtras(it)
        }
        setClass(this@startNavigation, nextActivity)
    }
    startActivity(intent)

    // The override is called right after the start call so that it applies to this launch; pass
    // false to keep the platform's default animation.
    if (overridePendingTransition)
        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out,
        )
}

fun AppCompatActivity.startNavigationForResult(
    nextActivity: Class<out AppCompatActivity>,
    requestCode: Int,
    bundle: Bundle = Bundle.EMPTY,
    overridePendingTransition: Boolean = true
) {
    val intent = Intent().apply {
        (bundle)?.let {
            putExtras(it)
        }
        setClass(this@startNavigationForResult, nextActivity)
    }
    // The launched activity's result is delivered to the caller's onActivityResult, matched by
    // requestCode.
    startActivityForResult(intent, requestCode)

    if (overridePendingTransition)
        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out,
        )
}

fun AppCompatActivity.startCleanRedirect(nextActivity: Class<out AppCompatActivity>) {
    val intent = Intent().apply {
        setClass(this@startCleanRedirect, nextActivity)
        addFlags(IntentParameters.CLEAR_BACK_STACK)
    }
    startActivity(intent)
    overrideTransition(
        enterAnim = R.anim.fade_in,
        exitAnim = R.anim.fade_out,
    )
    // The caller finishes after the new activity starts, so pressing back does not return to it.
    finish()
}

inline fun <reified T : Serializable> Bundle.serializable(key: String): T? = when {
    // On API 33 and above the platform checks the class. On older versions the cast with as?
    // returns null instead of throwing when the stored value is not a T.
    Build.VERSION.SDK_INT >= 33 -> getSerializable(key, T::class.java)
    else -> @Suppress("DEPRECATION") getSerializable(key) as? T
}

inline fun <reified T : Serializable> Intent.serializable(key: String): T? = when {
    Build.VERSION.SDK_INT >= 33 -> getSerializableExtra(key, T::class.java)
    else -> @Suppress("DEPRECATION") getSerializableExtra(key) as? T
}
