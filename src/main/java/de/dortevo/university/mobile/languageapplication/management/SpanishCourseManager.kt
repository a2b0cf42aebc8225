/*
 * Shows the Mexican Spanish variant when any one of three sources asks for it.
 */
package de.dortevo.university.mobile.languageapplication.management

import de.dortevo.university.mobile.languageapplication.management.localpreference.SpecialSettingsPreferenceManager
import org.jalvavo.instancefactory.Fi

class SpanishCourseManager {

    private val timeZoneManager by lazy { Fi.get(TimeZoneManager::class.java) }
    private val remoteConfig by lazy { Fi.get(RemoteConfig::class.java) }
    private val specialSettingsPreferenceManager by lazy { Fi.get(SpecialSettingsPreferenceManager::class.java) }

    /**
     * The checks run left to right and stop at the first true one, so the time zone is read only
     * when both flags are off.
     */
    fun showSpanishMexico() =
        specialSettingsPreferenceManager.isSpanishMexicoEnabled() || remoteConfig.showSpanishMexico() || timeZoneManager.isLatinAmericaZone()
}
