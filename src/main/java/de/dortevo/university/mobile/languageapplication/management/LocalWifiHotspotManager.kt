/*
 * Starts the hotspot through WifiManager, with callbacks delivered on the main looper, and keeps
 * the returned reservation so turnOffHotspot can close it. Each callback and each caught exception
 * becomes a HotspotState on the subject: credentials on start, OFFLINE on stop or manual shutdown,
 * and ERROR on failure.
 */
package de.dortevo.university.mobile.languageapplication.management

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import de.dortevo.university.mobile.languageapplication.data.entity.HotspotState
import de.dortevo.university.mobile.languageapplication.data.tools.HotspotStates

import io.reactivex.rxjava3.subjects.PublishSubject

import org.jalvavo.instancefactory.Fi

/**
 * Runs a local-only Wi-Fi hotspot and publishes its state: running with its ssid and password,
 * then offline or error.
 */
class LocalWifiHotspotManager(
    private val context: Context = Fi.get(ApplicationContext::class.java)
) {
    /**
     * Nothing is replayed, so subscribe before turnOnHotspot or the credentials are missed.
     */
    val localHotspotPublishSubject: PublishSubject<HotspotState> = PublishSubject.create()

    /**
     * Set only while the hotspot runs; closing it is how turnOffHotspot stops the hotspot.
     */
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null

    fun turnOnHotspot() {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        try {
            wifiManager.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
                    // The parameter shadows the property, hence the qualified name.
                    this@LocalWifiHotspotManager.reservation = reservation

                    // From Android R the configuration comes from softApConfiguration; older
                    // releases use the deprecated wifiConfiguration, which may be null. Missing
                    // values are published as empty strings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val configuration = reservation.softApConfiguration
                        localHotspotPublishSubject.onNext(HotspotState(configuration.ssid ?: "", configuration.passphrase ?: ""))
                    } else {
                        @Suppress("DEPRECATION")
                        val configuration = reservation.wifiConfiguration
                        localHotspotPublishSubject.onNext(HotspotState(configuration?.SSID ?: "", configuration?.preSharedKey ?: ""))
                    }
                }

                override fun onStopped() {
                    reservation = null
                    localHotspotPublishSubject.onNext(HotspotState(HotspotStates.OFFLINE))
                }

                override fun onFailed(reason: Int) {
                    reservation = null
                    localHotspotPublishSubject.onNext(HotspotState(HotspotStates.ERROR))
                }
            }, Handler(Looper.getMainLooper()))
        } catch (e: SecurityException) {
            // Exceptions thrown by the start call itself are published as ERROR, like onFailed.
            localHotspotPublishSubject.onNext(HotspotState(HotspotStates.ERROR))
        } catch (e: IllegalStateException) {
            localHotspotPublishSubject.onNext(HotspotState(HotspotStates.ERROR))
        }
    }

    fun turnOffHotspot() {
        // Without a reservation nothing is closed, but OFFLINE is still published.
        reservation?.close()
        reservation = null
        localHotspotPublishSubject.onNext(HotspotState(HotspotStates.OFFLINE))
    }
}
