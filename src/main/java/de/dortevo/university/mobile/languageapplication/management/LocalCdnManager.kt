/*
 * Decides whether the local CDN is used. A device qualifies either through an ethernet connection
 * on a model that remote config does not exclude, or through a forced debug setting.
 */
package de.dortevo.university.mobile.languageapplication.management

import android.os.Build
import de.dortevo.university.mobile.languageapplication.Settings
import de.dortevo.university.mobile.languageapplication.management.localpreference.LocalPreferenceManager
import org.jalvavo.instancefactory.Fi

class LocalCdnManager {

    val remoteConfig by lazy { Fi.get(RemoteConfig::class.java) }
    val networkManager by lazy { Fi.get(NetworkManager::class.java) }
    private val localPreferenceManager by lazy { Fi.get(LocalPreferenceManager::class.java) }

    /**
     * The local preference must also be active, even when the debug flag forces the local CDN;
     * neither condition is enough alone.
     */
    fun isLocalCdnEnabled() = (hasDeviceEthernetConnection() || Settings.debugModeLocalCdnForced) &&
        localPreferenceManager.isLocalCdnActive()

    private fun hasDeviceEthernetConnection() = networkManager.isEthernet() && canUseLocalCdn()

    private fun canUseLocalCdn() = !remoteConfig.noLocalCdnDevices().contains(Build.MODEL)
}
