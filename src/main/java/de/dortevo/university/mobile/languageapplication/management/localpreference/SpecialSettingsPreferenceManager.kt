/*
 * Keeps a set of optional feature toggles in a separate private SharedPreferences file, opened
 * lazily through a weakly held context. Each getter reads one boolean key and returns false when
 * the key is absent or the file is unavailable. Each setter writes that same key with apply(). The
 * getters and setters share no other state and can be called in any order.
 */
package de.dortevo.university.mobile.languageapplication.management.localpreference

import android.content.Context
import android.content.SharedPreferences

import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext

import java.lang.ref.WeakReference

class SpecialSettingsPreferenceManager {

    companion object {
        const val SPECIAL_SETTINGS_PREFERENCE = "SPECIAL_SETTINGS_PREFERENCE"
        const val KEY_SPECIAL_SETTINGS_ENABLED = "SPCL_STTNGS"
        const val KEY_TABLET_TITLE_ENABLED = "TBLT_TTL"
        const val KEY_BACK_WARNING_ENABLED = "BCK_WRNNG"
        const val KEY_AUTO_PLAY_DISABLED = "AUT_PLY"
        const val KEY_HIDE_DOWNLOADS = "HIDE_DWNLOD"
        const val KEY_SPANISH_MEXICO_ENABLED = "SPNSH_MXC"
        const val qr_code_start = "opn_advncd_sttngs"
    }

    // region params
    private val context: WeakReference<Context> by lazyWeakContext()

    /**
     * This file is separate from the one LocalPreferenceManager uses, so clearing one does not
     * affect the other.
     */
    private val preferences: SharedPreferences? by lazy {
        context.get()?.getSharedPreferences(SPECIAL_SETTINGS_PREFERENCE, Context.MODE_PRIVATE)
    }
    // endregion

    fun isSpecialSettingsActive(): Boolean {
        // A false result also comes back when the context is no longer reachable, so a missing
        // file cannot be told apart from a stored false.
        return preferences?.getBoolean(KEY_SPECIAL_SETTINGS_ENABLED, false) ?: false
    }

    fun isBackWarningEnabled(): Boolean {
        return preferences?.getBoolean(KEY_BACK_WARNING_ENABLED, false) ?: false
    }

    /**
     * The key stores a disabled state, so true here means auto-play is off.
     */
    fun isAutoPlayDisabled(): Boolean {
        return preferences?.getBoolean(KEY_AUTO_PLAY_DISABLED, false) ?: false
    }

    fun isHideDownloadsEnabled(): Boolean {
        return preferences?.getBoolean(KEY_HIDE_DOWNLOADS, false) ?: false
    }

    fun isSpanishMexicoEnabled(): Boolean {
        return preferences?.getBoolean(KEY_SPANISH_MEXICO_ENABLED, false) ?: false
    }

    fun isTabletLessonTitleEnabled(): Boolean {
        return preferences?.getBoolean(KEY_TABLET_TITLE_ENABLED, false) ?: false
    }


    fun setTabletLessonTitleState(isActive: Boolean){
        preferences?.edit()?.putBoolean(KEY_TABLET_TITLE_ENABLED, isActive)?.apply()
    }

    fun setSpecialSettingsState(isActive: Boolean){
        preferences?.edit()?.putBoolean(KEY_SPECIAL_SETTINGS_ENABLED, isActive)?.apply()
    }

    fun setBackWarningState(isActive: Boolean){
        preferences?.edit()?.putBoolean(KEY_BACK_WARNING_ENABLED, isActive)?.apply()
    }

    /**
     * Passing true stores the disabled state, which isAutoPlayDisabled then reports as true.
     */
    fun setAutoPlayState(isDisabled: Boolean){
        preferences?.edit()?.putBoolean(KEY_AUTO_PLAY_DISABLED, isDisabled)?.apply()
    }

    /**
     * The value goes under KEY_HIDE_DOWNLOADS, which isHideDownloadsEnabled reads.
     */
    fun setHideDownloadsState(hidden: Boolean){
        preferences?.edit()?.putBoolean(KEY_HIDE_DOWNLOADS, hidden)?.apply()
    }

    /**
     * The value is stored under the same key isSpanishMexicoEnabled reads.
     */
    fun setShowSpanishMexicoState(isActive: Boolean){
        preferences?.edit()?.putBoolean(KEY_SPANISH_MEXICO_ENABLED, isActive)?.apply()
    }
}
