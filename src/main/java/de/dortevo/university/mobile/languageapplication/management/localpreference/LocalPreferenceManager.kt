/*
 * Stores app-wide one-off flags, a popup counter, update-prompt checkpoints and a CDN switch in a
 * private SharedPreferences file. The file is opened lazily through a weakly held context. If that
 * context is gone, preferences is null, so every getter returns its fallback and every setter does
 * nothing. Each setter commits asynchronously with apply().
 */
package de.dortevo.university.mobile.languageapplication.management.localpreference

import android.content.Context
import android.content.SharedPreferences

import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext

import java.lang.ref.WeakReference

class LocalPreferenceManager {

    companion object {
        const val APP_LOCAL_PREFERENCE = "APP_LOCAL_PREFERENCE"
        const val KEY_IS_FIRST_TIME = "IS_FIRST_TIME"
        const val KEY_IS_LOGGED_IN_AT_LEAST_ONCE = "IS_LOGGED_IN_AT_LEAST_ONCE"
        const val KEY_MESHNET_DEPRECATION_POPUP_SHOWN = "IS_MESHNET_DEPRECATION_POPUP_SHOWN"
        const val KEY_SHOW_NEW_SPANISH_COURSES_POPUP = "IS_NEW_SPANISH_COURSES_POPUP_SHOWN"
        const val KEY_SPECIAL_LOCAL_CDN = "IS_LOCAL_CDN_ACTIVE"
        const val KEY_UPDATE_CHECKPOINT_TIMESTAMP = "KEY_UPDATE_CHECKPOINT_TIMESTAMP"
        const val KEY_UPDATE_CHECKPOINT_VERSION = "KEY_UPDATE_CHECKPOINT_VERSION"
        const val KEY_UPDATE_CHECKPOINT_CANCELED = "KEY_UPDATE_CHECKPOINT_CANCELED"
    }

    // region params
    private val context: WeakReference<Context> by lazyWeakContext()

    /**
     * Resolved once on first access; a null result stays null for the life of this instance.
     */
    private val preferences: SharedPreferences? by lazy {
        context.get()?.getSharedPreferences(APP_LOCAL_PREFERENCE, Context.MODE_PRIVATE)
    }
    // endregion

    fun isFirstTime() : Boolean {
        // Returns true until setFirstTime stores false. It returns false when the preferences file
        // is unavailable.
        return preferences?.getBoolean(KEY_IS_FIRST_TIME, true)?: false
    }

    fun isLoggedInAtLeastOnce() : Boolean {
        // Follows the same pattern: true until setLoggedInAtLeastOnce stores false.
        return preferences?.getBoolean(KEY_IS_LOGGED_IN_AT_LEAST_ONCE, true)?: false
    }

    fun isShowNewSpanishCoursesPopup() : Boolean {
        return preferences?.getBoolean(KEY_SHOW_NEW_SPANISH_COURSES_POPUP, true)?: false
    }

    fun getMeshNetDeprecationPopupShows() : Int  {
        return preferences?.getInt(KEY_MESHNET_DEPRECATION_POPUP_SHOWN, 0) ?: 0
    }

    fun setFirstTime(){
        preferences?.edit()?.putBoolean(KEY_IS_FIRST_TIME, false)?.apply()
    }

    fun setLoggedInAtLeastOnce(){
        preferences?.edit()?.putBoolean(KEY_IS_LOGGED_IN_AT_LEAST_ONCE, false)?.apply()
    }

    /**
     * Increments the stored count by one, so successive calls store 1, 2, 3 and so on.
     */
    fun showMeshNetDeprecationPopup(){
        preferences?.edit()?.putInt(
            KEY_MESHNET_DEPRECATION_POPUP_SHOWN,
            getMeshNetDeprecationPopupShows() + 1)?.apply()
    }

    fun setNewSpanishCoursesPopupShown(){
        preferences?.edit()?.putBoolean(KEY_SHOW_NEW_SPANISH_COURSES_POPUP, false)?.apply()
    }

    fun saveUpdateCheckpoint(nowSec: Long, versionCode: Int) {
        // Uses three separate edits; the canceled flag is reset so a fresh checkpoint counts as
        // not canceled.
        preferences?.edit()?.putBoolean(KEY_UPDATE_CHECKPOINT_CANCELED, false)?.apply()
        preferences?.edit()?.putLong(KEY_UPDATE_CHECKPOINT_TIMESTAMP, nowSec)?.apply()
        preferences?.edit()?.putInt(KEY_UPDATE_CHECKPOINT_VERSION, versionCode)?.apply()
    }

    /**
     * Both public cancel variants share one implementation and store the same values.
     */
    fun saveOneYearUpdateCanceled(nowSec: Long) {
        saveAppUpdateCanceled(nowSec)
    }

    fun saveOneMonthUpdateCanceled(nowSec: Long) {
        saveAppUpdateCanceled(nowSec)
    }

    /**
     * Updates only the flag and the timestamp; the stored version from the last checkpoint is
     * kept.
     */
    private fun saveAppUpdateCanceled(nowSec: Long) {
        preferences?.edit()?.putBoolean(KEY_UPDATE_CHECKPOINT_CANCELED, true)?.apply()
        preferences?.edit()?.putLong(KEY_UPDATE_CHECKPOINT_TIMESTAMP, nowSec)?.apply()
    }

    fun getUpdateCheckpointTimestamp(): Long {
        // Returns 1 when nothing has been saved yet or the file is unavailable.
        return preferences?.getLong(KEY_UPDATE_CHECKPOINT_TIMESTAMP, 1L) ?: 1L
    }

    fun getUpdateCheckpointVersion(): Int {
        return preferences?.getInt(KEY_UPDATE_CHECKPOINT_VERSION, 1) ?: 1
    }

    fun getUpdateCheckpointCanceled(): Boolean {
        return preferences?.getBoolean(KEY_UPDATE_CHECKPOINT_CANCELED, false) ?: false
    }

    fun isLocalCdnActive(): Boolean {
        // Unlike the other flags here, this one falls back to true even when the preferences file
        // is unavailable.
        return preferences?.getBoolean(KEY_SPECIAL_LOCAL_CDN, true) ?: true
    }

    fun setLocalCdnActive(isActive: Boolean){
        preferences?.edit()?.putBoolean(KEY_SPECIAL_LOCAL_CDN, isActive)?.apply()
    }
}
