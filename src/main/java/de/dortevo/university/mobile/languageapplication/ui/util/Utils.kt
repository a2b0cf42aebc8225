/*
 * Holds Activity and Context helpers: store and browser launches, action dialogs, strings for a
 * given locale, a review-mode badge in a ConstraintLayout, transitions that depend on the API
 * level, and SHA-256 hex hashing. Launch helpers catch a failed start: some log it through Rafter,
 * one opens a store page, and one ignores it. Both locale functions map a code to a Locale in the
 * same way through Languages.
 */
package de.dortevo.university.mobile.languageapplication.ui.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import de.dortevo.university.consumerkit.util.inflate
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.rafter.Rafter

import java.security.MessageDigest
import java.util.Locale

fun Context.openAppPlayStore() {
    try {
        startActivity(appPlayStoreIntent())
    } catch (e: ActivityNotFoundException) {
        Rafter.e(e.message)
    }
}

fun Context.openTeacherAppPlayStore() {
    try {
        startActivity(appPlayStoreIntent("de.dortevo.university.mobile.teacherapplication"))
    } catch (e: ActivityNotFoundException) {
        Rafter.e(e.message)
    }
}

fun appPlayStoreIntent(): Intent {
    return appPlayStoreIntent("de.dortevo.university.mobile.languageapplication")
}

/**
 * Builds a view intent for the store page of appId, bound to the com.android.vending package.
 * Without that package, startActivity throws ActivityNotFoundException. NEW_TASK lets a Context
 * that is not an Activity start the intent.
 */
fun appPlayStoreIntent(appId: String): Intent {
    return Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("https://play.google.com/store/apps/details?id=$appId")
        setPackage("com.android.vending")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

fun Activity.openUnpublishedContent(launchIntent: Intent) {
    // Replaces any action already set on launchIntent, so the intent resolves only if an installed
    // app declares this action.
    launchIntent.action = "de.dortevo.university.consumerkit.example.ui.SlideshowRunnerActivity"

    try {
        startActivity(launchIntent)
    } catch (e: Exception) {
        // Example App not installed: send them to the Play Store
        try {
            // Any failure to start, not only a missing app, leads to the example app's store page.
            startActivity(appPlayStoreIntent("de.dortevo.university.consumerkit.example"))
        } catch (e: ActivityNotFoundException) {
            Rafter.e(e.message)
        }
    }
}

fun Activity.openExternalLink(url: String) {
    val uri = Uri.parse(url)
    // The selector picks a browser app and the URI is set as the intent's data; a failure to start
    // is ignored.
    val intent: Intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
    intent.setData(uri)

    try {
        startActivity(intent)
    } catch (e: Exception) {
        // Cannot open the Intent
    }
}

/**
 * Returns null when the package is not installed or has no launchable activity.
 */
fun getInstalledAppIntent(context: Context, packageName: String): Intent? {
    return context.packageManager.getLaunchIntentForPackage(packageName)
}

fun Activity.showActionDialog(
    title: String,
    description: String,
    okButton: String = getString(android.R.string.ok),
    cancelButton: String? = getString(android.R.string.cancel),
    action: (() -> Unit)? = null,
) {
    val builder = AlertDialog.Builder(this)
    builder.apply {
        setCancelable(true)
        setTitle(title)
        setMessage(description)
        setPositiveButton(okButton) { _, _ ->
            action?.invoke()
        }
        // Passing null for cancelButton leaves out the negative button. The positive button runs
        // action, if one is given.
        cancelButton?.let {
            setNegativeButton(cancelButton) { _, _ -> }
        }
    }

    builder.create()
    builder.show()
}

fun getStringForLocale(
    context: Context,
    @StringRes stringId: Int,
    code: String,
    arguments: Any? = null,
): String {
    // Languages gives a language plus an optional qualifier. A qualifier starting with r is a
    // region, so rBR gives Locale(language, "BR"). Any other non-blank qualifier is treated as a
    // script. A null or blank qualifier gives a Locale with the language alone.
    val androidLanguageCode = Languages.normalizeLanguageCode(Languages.dictionaryLanguageCodeToAndroidLanguageCode(code))

    val language = androidLanguageCode[0]!!
    val localeStringCombinedWithU = androidLanguageCode[1]

    val locale = androidLanguageCode[1]?.let {
        if (localeStringCombinedWithU!!.isNotBlank()) {
            if (localeStringCombinedWithU.startsWith("r")) {
                Locale(language, localeStringCombinedWithU.substring(1))
            } else {
                Locale.Builder()
                    .setLanguage(language)
                    .setScript(localeStringCombinedWithU)
                    .build()
            }
        } else {
            Locale(language)
        }
    } ?: Locale(language)

    // Reads the string through a context built from a copy of the current configuration set to
    // that locale, so the app's own configuration is not changed.
    val config = Configuration(context.resources.configuration)
    config.setLocale(locale)
    // A non-null arguments value is passed as a single format argument.
    return if (arguments != null) {
        context.createConfigurationContext(config).resources.getString(stringId, arguments)
    } else {
        context.createConfigurationContext(config).resources.getString(stringId)
    }
}

/**
 * Applies the same code-to-Locale mapping as getStringForLocale and returns the Locale.
 */
fun getLocaleForCode(
    context: Context,
    code: String,
): Locale {
    val androidLanguageCode = Languages.normalizeLanguageCode(Languages.dictionaryLanguageCodeToAndroidLanguageCode(code))

    val language = androidLanguageCode[0]!!
    val localeStringCombinedWithU = androidLanguageCode[1]

    val locale = androidLanguageCode[1]?.let {
        if (localeStringCombinedWithU!!.isNotBlank()) {
            if (localeStringCombinedWithU.startsWith("r")) {
                Locale(language, localeStringCombinedWithU.substring(1))
            } else {
                Locale.Builder()
                    .setLanguage(language)
                    .setScript(localeStringCombinedWithU)
                    .build()
            }
        } else {
            Locale(language)
        }
    } ?: Locale(language)

    val config = Configuration(context.resources.configuration)
    config.setLocale(locale)
    return locale
}

/**
 * Inserts the badge before startOfView only on the first call, and after that only updates the
 * badge's text.
 */
fun setToolbarReviewContentBadge(startOfView: View, languageCode: String? = null, addPaddingEnd: Boolean = true) {
    // Throws ClassCastException if the parent of startOfView is not a ConstraintLayout.
    val layout = startOfView.parent as ConstraintLayout
    var textView: TextView? = layout.findViewById(R.id.badgeTextView)
    if (textView == null) {
        layout.inflate(R.layout.layout_review_mode_badge, true)
        val pillMarginEnd = if (addPaddingEnd) {
            startOfView.context.resources.getDimensionPixelSize(R.dimen.top_menu_outline_bit_bigger_spacing)
        } else {
            0
        }

        // Clones the current constraints, puts the badge's end at the start of startOfView with
        // the chosen margin, and centers the badge vertically in the parent.
        val constraintSet = ConstraintSet()
        constraintSet.clone(layout)
        constraintSet.constrainWidth(R.id.badgeTextView, ConstraintSet.WRAP_CONTENT)
        constraintSet.constrainHeight(R.id.badgeTextView, ConstraintSet.WRAP_CONTENT)
        constraintSet.connect(
            R.id.badgeTextView, // ID of view to connect
            ConstraintSet.END, // Attach to end of view
            startOfView.id,
            ConstraintSet.START, // Of right view
            pillMarginEnd, // Any margin
        )

        constraintSet.connect(R.id.badgeTextView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.connect(R.id.badgeTextView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraintSet.applyTo(layout)

        textView = layout.findViewById(R.id.badgeTextView)
    }

    // A null or blank code leaves the text as it is. Otherwise pt_pt is shown as pt and pt as
    // pt-BR; for example, de gives the badge string, a space, and then de.
    if (!languageCode.isNullOrBlank()) {
        @Suppress("IMPLICIT_CAST_TO_ANY")
        val realLanguageCodeForDisplay: Any = when (languageCode) {
            "pt_pt" -> "pt"
            "pt" -> "pt-BR"
            else -> languageCode
        }

        textView!!.text = textView.resources.getString(R.string.main_unpublished_content_badge) + " " + realLanguageCodeForDisplay
    }
}

/**
 * On API 34 and above a null overrideType is passed as 0; older versions use
 * overridePendingTransition, which ignores overrideType.
 */
fun Activity.overrideTransition(overrideType: Int? = null, enterAnim: Int, exitAnim: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        overrideActivityTransition(
            overrideType ?: 0,
            enterAnim,
            exitAnim,
        )
    } else {
        @Suppress("DEPRECATION")
        overridePendingTransition(
            enterAnim,
            exitAnim,
        )
    }
}

/**
 * Hashes the string's UTF-8 bytes and writes each byte as two lowercase hex digits, which gives 64
 * characters.
 */
fun String.toSHA256(): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(this.toByteArray())
    @Suppress("MagicNumber")
    return bytes.joinToString("") { "%02x".format(it) }
}
