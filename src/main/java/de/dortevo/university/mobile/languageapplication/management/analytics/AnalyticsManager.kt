/*
 * Collects analytics events in an in-memory queue and forwards them to Firebase Analytics only
 * once a device id has been loaded from the application profile store and collection is enabled.
 * Every logging path adds the event to the queue and then calls ensureDeviceId. That method either
 * loads the id asynchronously or, once the id is known, drains the queue through dequeue. Draining
 * stamps each event with the device id. The enabled flag and the queue are shared by all methods,
 * and disable discards whatever is still waiting.
 */
package de.dortevo.university.mobile.languageapplication.management.analytics

import android.content.Context
import android.os.Bundle

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics

import de.dortevo.university.mobile.languageapplication.data.entity.AnalyticsLogEvent
import de.dortevo.university.mobile.languageapplication.data.entity.ApplicationProfile
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext
import de.dortevo.university.mobile.languageapplication.observable.applicationprofile.ApplicationProfileObservable
import de.dortevo.university.mobile.languageapplication.rafter.Rafter

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

import org.jalvavo.instancefactory.Fi

import timber.log.Timber

class AnalyticsManager @JvmOverloads constructor(
        private val applicationProfileObservable: ApplicationProfileObservable = Fi.get(ApplicationProfileObservable::class.java),
        context: Context = Fi.get(ApplicationContext::class.java)
){

    companion object {
        private const val KEY_APP_DEVICE_ID = "key_app_device_id"

        private const val EVENT_GOOGLE_SERVICE_MISSING = "google_service_missing"
    }

    /**
     * Held weakly so the manager does not keep the context alive; logGoogleServicesStatus reads it
     * back with get().
     */
    private val context = WeakReference(context)

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    private val compositeDisposable = CompositeDisposable()

    /**
     * Events wait here while the device id is unknown or collection is disabled; they are sent in
     * insertion order.
     */
    private val queue: Queue<AnalyticsLogEvent> = LinkedList()

    private var enabled = false
    private var deviceId: String? = null

    /**
     * Sets only the flag and does not flush the queue; events already queued are sent on the next
     * log, logEvent or proceed call.
     */
    fun enable() {
        enabled = true
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
    }

    /**
     * Clearing the queue means events logged before enable are dropped rather than sent later.
     */
    fun disable() {
        enabled = false
        queue.clear()
        firebaseAnalytics.resetAnalyticsData()
        firebaseAnalytics.setAnalyticsCollectionEnabled(false)
    }

    /**
     * Loads the device id or flushes the queue, then may queue a missing-services event.
     */
    fun proceed() {
        ensureDeviceId()
        logGoogleServicesStatus()
    }

    private fun log(event: String, bundle: Bundle = Bundle()) {
        queue.add(
                AnalyticsLogEvent(
                        event, bundle))

        ensureDeviceId()
    }

    /**
     * A null paramsMap still yields an event with an empty bundle, which dequeue then fills with
     * the device id.
     */
    fun logEvent(event: String? = null, paramsMap: Map<String, Any?>? = null) {
        queue.add(AnalyticsLogEvent(
                event, paramsMap.toBundle()))

        ensureDeviceId()
    }

    /**
     * While deviceId is null, each call starts a new lookup, and several lookups may be pending at
     * once. A lookup that returns nothing or an empty value leaves the queue untouched until a
     * later call retries.
     */
    private fun ensureDeviceId() {
        if (deviceId == null) {
            compositeDisposable.add(
                    applicationProfileObservable.fetchOnly("DEVICE_ID").defaultIfEmpty(ApplicationProfile.empty())
                            .subscribe({ applicationProfile ->
                                if (!applicationProfile.isEmpty() && applicationProfile.value.isNotEmpty()) {
                                    deviceId = applicationProfile.value
                                    dequeue()
                                } else {
                                    Rafter.I("AnalyticsManager", "logEvent", "deviceId still not ready, keeping event in the queue")
                                }
                            }
                            ))
        } else {
            dequeue()
        }
    }

    private fun logGoogleServicesStatus() {
        // Only SERVICE_MISSING produces an event; every other availability result is ignored.
        when (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.get()!!)) {
            ConnectionResult.SERVICE_MISSING -> logGooglePlayServiceMissing()
        }
    }

    private fun logGooglePlayServiceMissing() {
        log(EVENT_GOOGLE_SERVICE_MISSING, Bundle())
    }

    private fun dequeue() {
        if (enabled) {
            while (queue.size > 0) {
                try {
                    val event = queue.remove()
                    // A caller-supplied device id key is kept; otherwise the loaded id is added.
                    if (!event.bundle.containsKey(KEY_APP_DEVICE_ID)) {
                        event.bundle.putString(KEY_APP_DEVICE_ID, deviceId)
                    }
                    firebaseAnalytics.logEvent(event.event, event.bundle)
                    Rafter.I("AnalyticsManager", "logEvent", "${event.event} :: ${event.bundle}")
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Converts values by runtime type and recurses into nested maps. For example, {"a" to 1, "b"
     * to mapOf("c" to "x")} gives an Int under "a" and a child bundle under "b" holding the string
     * "c". Null values and unsupported types go to the else branch, are logged and are left out.
     */
    private fun Map<String, Any?>?.toBundle(): Bundle {
        val bundle = Bundle()

        this?.forEach { (key, value) ->
            when (value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                is Map<*, *> -> {
                    val nestedValue = value as? Map<String, Any>
                    bundle.putBundle(key, nestedValue.toBundle())
                }
                else -> Timber.e("Analytics Manager Unsupported type for key '$key'")
            }
        }

        return bundle
    }
}
