/*
 * Exposes the special-settings preferences to the advanced settings screen as boolean reads, and
 * writes all of them back together in one call. Every read and write goes through a single
 * preference manager held by the view model.
 */
package de.dortevo.university.mobile.languageapplication.ui.settings

import de.dortevo.university.mobile.languageapplication.management.localpreference.SpecialSettingsPreferenceManager
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import org.jalvavo.instancefactory.Fi

class AdvancedSettingsViewModel: BaseViewModel() {

    /**
     * Held behind lazy, so the manager is fetched on first use rather than when the view model is
     * constructed.
     */
    private val specialSettingsPreferenceManager by lazy {
        Fi.get(SpecialSettingsPreferenceManager::class.java)
    }

    /**
     * Each getter asks the manager on every call, so no value is cached in this class.
     */
    fun advancedSettingsEnabled(): Boolean = specialSettingsPreferenceManager.isSpecialSettingsActive()
    fun backWarningEnabled(): Boolean = specialSettingsPreferenceManager.isBackWarningEnabled()
    fun autoPlayDisabled(): Boolean = specialSettingsPreferenceManager.isAutoPlayDisabled()
    fun hideDownloadsEnabled(): Boolean = specialSettingsPreferenceManager.isHideDownloadsEnabled()
    fun spanishMexicoEnabled(): Boolean = specialSettingsPreferenceManager.isSpanishMexicoEnabled()

    fun isTabletLessonTitleEnabled() = specialSettingsPreferenceManager.isTabletLessonTitleEnabled()

    /**
     * Every flag is written on each call, so callers must pass the current value even for settings
     * that did not change. Here spanishMexicoEnabled comes before hideDownloads, the reverse of
     * the getter order, so positional arguments must follow this signature.
     */
    fun saveState(isAdvancedSettingsEnabled: Boolean, backWarningEnabled: Boolean, autoPlayDisabled: Boolean, spanishMexicoEnabled: Boolean, hideDownloads: Boolean, showTabletTitle: Boolean){
        specialSettingsPreferenceManager.setSpecialSettingsState(isAdvancedSettingsEnabled)
        specialSettingsPreferenceManager.setBackWarningState(backWarningEnabled)
        specialSettingsPreferenceManager.setAutoPlayState(autoPlayDisabled)
        specialSettingsPreferenceManager.setShowSpanishMexicoState(spanishMexicoEnabled)
        specialSettingsPreferenceManager.setHideDownloadsState(hideDownloads)
        specialSettingsPreferenceManager.setTabletLessonTitleState(showTabletTitle)
    }
}
