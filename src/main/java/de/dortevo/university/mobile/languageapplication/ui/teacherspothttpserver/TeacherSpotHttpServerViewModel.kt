/*
 * Holds the state and actions for the teacher screen that runs a classroom HTTP server, an
 * optional local Wi-Fi hotspot, and the network checks around them. The view subscribes to the
 * public PublishSubjects, and the other methods push results into them. initialize hands the
 * activity to SpotHttpServerInstance and starts a self-repeating IPv4 poll. That poll, the Wi-Fi
 * and hotspot broadcast receivers and serverState together decide when the server is restarted.
 * Server events go through eventMapper into spotClientEventList, which is re-emitted as
 * spotClientEvents. onCleared turns off the hotspot and terminates the server.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.Build

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress
import de.dortevo.university.mobile.languageapplication.data.tools.HotspotStates
import de.dortevo.university.mobile.languageapplication.management.LocalWifiHotspotManager
import de.dortevo.university.mobile.languageapplication.management.LocationManager
import de.dortevo.university.mobile.languageapplication.management.TeacherManager
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable
import de.dortevo.university.mobile.languageapplication.rafter.Rafter
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServer
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.EventGroups
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.assets.FetchAssetEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.plugins.LatestDistinctClientEventKeeperPlugin
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.teachershareapk.TeacherShareApkActivity
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserverconfiguration.TeacherSpotHttpServerConfigurationActivity
import de.dortevo.university.mobile.qrcode.BitmapUtil
import de.dortevo.university.mobile.qrcode.QrCodeUtil

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import org.jalvavo.instancefactory.Fi

class TeacherSpotHttpServerViewModel : BaseViewModel() {

    /**
     * RUNNING, STOPPED and STOPPED_NO_IP are the values of serverState. LOW and HIGH are delays in
     * seconds used by ipCheckRepeater: HIGH re-checks after 2 s and LOW after 10 s.
     */
    companion object {
        private const val RUNNING = 300
        private const val STOPPED = 400
        private const val STOPPED_NO_IP = 401
        private const val LOW = 10
        private const val HIGH = 2
    }

    private val locationManager: LocationManager by lazy {
        Fi.get(LocationManager::class.java)
    }
    /**
     * These are PublishSubjects, so an observer only gets values emitted after it subscribes.
     * Anything emitted before the view subscribes is lost.
     */
    val state = PublishSubject.create<String>()
    val next = PublishSubject.create<Class<out AppCompatActivity>>()
    val localIpAddresses = PublishSubject.create<List<LocalIpAddress>>()
    val running = PublishSubject.create<Boolean>()
    val requestPermissions = PublishSubject.create<RequestPermissions>()
    val locationServicesStatus = PublishSubject.create<Boolean>()
    val ssidSubject = PublishSubject.create<String>()
    val wifiChangeWarning = PublishSubject.create<String>()
    val ipsChangeWarning = PublishSubject.create<Boolean>()
    val batteryWarning = PublishSubject.create<Boolean>()
    val hotspot = PublishSubject.create<Boolean>()
    val noConfigurationWarning = PublishSubject.create<Boolean>()
    val classroomName = PublishSubject.create<String>()
    val localWifiHotspotQrCode = PublishSubject.create<Bitmap>()
    val localWifiHotspotOffline = PublishSubject.create<Boolean>()
    val localHotspotButtonText = PublishSubject.create<ParameterizedMessage>()
    val localWifiHotspotCredentials = PublishSubject.create<String>()
    val spotClientEvents = PublishSubject.create<List<ClientEvent>>()
    val transmittedFileSizePublisher = PublishSubject.create<Long>()

    /**
     * Set by onCleared and reset by initialize. While it is true, updateLocalIpAddresses returns
     * at once and neither delayed check is scheduled.
     */
    private var viewModelDestroyed = false
    private var spotHttpServer: SpotHttpServer? = null
    /**
     * eventMapper fills this list after initialize passes it in. Stopping or destroying the server
     * clears it. dispatchClientEventData emits the same mutable instance every time.
     */
    private val spotClientEventList = mutableListOf<ClientEvent>()
    private var wifiSSID = ""
    /**
     * Null until the first updateLocalIpAddresses call. After that it holds the address strings
     * from the previous poll, which ipListDifferent compares against.
     */
    private var ipList: List<String>? = null
    private var spotClientEventDisposable: Disposable? = null
    /**
     * Set to RUNNING or STOPPED by operateServer. updateLocalIpAddresses changes it to
     * STOPPED_NO_IP when a running server loses all addresses.
     */
    private var serverState = STOPPED
    private var refreshRate = HIGH
    /**
     * These two flags allow only one pending delayed check in each chain. A call made while a
     * check is pending does nothing.
     */
    private var ipCheckRepeaterInProgress = false
    private var ipChangeAfterWifiChangeInProgress = false
    /**
     * Only set to true in the shown code, so the battery warning is emitted at most once per
     * ViewModel.
     */
    private var batteryWarningOnce = false
    private var localWifiHotSpot: LocalWifiHotspotManager? = null
    /**
     * Set only when operateServer creates the server. A restart through destroyServer therefore
     * resets it.
     */
    private var startTime = 0L
    private val fiveMin : Long = 1000 * 60 * 5
    /**
     * Adds up FetchAssetEvent byte sizes across every start and restart. onCleared reports it.
     */
    private var transmittedFileSize = 0L
    private val context: WeakReference<Context> by lazyWeakContext()
    private val teacherManager: TeacherManager by lazy {
        Fi.get(TeacherManager::class.java)
    }
    private val eventMapper: EventMapper by lazy {
        Fi.get(EventMapper::class.java)
    }
    private val temporaryDataKeeperManager: TemporaryDataKeeperManager by lazy {
        Fi.get(TemporaryDataKeeperManager::class.java)
    }
    private val apiEndpointsObservable: ApiEndpointsObservable by lazy {
        Fi.get(ApiEndpointsObservable::class.java)
    }
    private val analyticsEventManager: AnalyticsEventManager by lazy {
        Fi.get(AnalyticsEventManager::class.java)
    }

    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateWifiSSID()
        }
    }

    private val hotspotReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateHotspotState(intent)
        }
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both extras default to -1. For example, level 15 with scale 100 gives 0.15, which is
            // below 0.2 and raises the warning. If both are missing, -1/-1 gives 1.0 and no
            // warning is raised.
            val batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val batteryLevelRatio = batteryLevel.toFloat() / batteryScale.toFloat()

            if (!batteryWarningOnce && batteryLevelRatio < 0.2) {
                batteryWarningOnce = true
                batteryWarning.onNext(true)
            }
        }
    }

    /**
     * triggerNetworkStatus ignores isOnline and always re-reads the local addresses.
     */
    init {
        registerForNetworkStatus()
    }

    /**
     * The broadcast receivers are active only between onResume and onPause. onPause also slows
     * polling to the 10 s LOW delay.
     */
    override fun onResume() {
        super.onResume()
        checkClassroomConfiguration()
        registerBroadcastReceivers()
    }

    override fun onPause() {
        super.onPause()
        unregisterBroadcastReceivers()
        refreshRate = LOW
    }

    /**
     * The hotspot is turned off only on Android 8 or later, matching canCreateLocalHotspot. The
     * reference is cleared either way.
     */
    override fun onCleared() {
        super.onCleared()
        viewModelDestroyed = true
        if (localWifiHotSpot != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                localWifiHotSpot?.turnOffHotspot()
            }

            localWifiHotSpot = null
        }

        SpotHttpServerInstance.terminate()
        eventMapper.dispose()

        // fiveMin is 300 000 ms. The event is queued only when more than five minutes have passed
        // since startTime. startTime stays 0 if the server was never started, and then no event
        // is queued.
        if (startTime != 0L && startTime + fiveMin < System.currentTimeMillis()) {
            // transmittedFileSize is the total across all server runs of this ViewModel.
            analyticsEventManager.addToQueue(
                AnalyticsEventManager.AnalyticEvent.ClassroomServerUploadEvent(transmittedFileSize)
            )
        }

    }

    override fun triggerNetworkStatus(isOnline: Boolean) {
        updateLocalIpAddresses()
    }

    /**
     * Re-emits the cached SSID so a newly attached view shows it at once. It then starts the poll,
     * reads the addresses immediately, and wires eventMapper to the shared list with
     * dispatchClientEventData as its callback. The endpoint fetch is subscribed only for its side
     * effect.
     */
    fun initialize(activity: TeacherSpotHttpServerActivity) {
        setSpotHttpServerActivity(activity)
        viewModelDestroyed = false

        if (wifiSSID.isNotEmpty()) {
            ssidSubject.onNext(wifiSSID)
        }

        ipCheckRepeater()
        updateLocalIpAddresses()
        eventMapper.initialize(spotClientEventList) {
            dispatchClientEventData()
        }

        subscription(
            apiEndpointsObservable.fetch().subscribe()
        )

    }

    /**
     * Does nothing when no server exists. Unsetting the instance makes the next operateServer
     * fetch one again from SpotHttpServerInstance. serverState is left unchanged.
     */
    @Synchronized
    fun destroyServer() {
        if (spotHttpServer != null) {
            spotHttpServer?.finish()
            spotHttpServer = null
            SpotHttpServerInstance.unset()
            spotClientEventList.clear()
            spotClientEventDisposable?.dispose()
            spotClientEventDisposable = null
        }
    }

    /**
     * Toggles the server. It is synchronized because both UI actions and the timer callbacks
     * (through updateLocalIpAddresses, on the computation scheduler) call it. Stopping keeps the
     * same server object, so a later start reuses it.
     */
    @Synchronized
    fun operateServer() {
        if (spotHttpServer == null) {
            spotHttpServer = SpotHttpServerInstance.getInstance()
            startTime = System.currentTimeMillis()
        }
        if (spotHttpServer?.isRunning() == true) {
            spotHttpServer?.finish()
            serverState = STOPPED
            spotClientEventList.clear()
            spotClientEventDisposable?.dispose()
            spotClientEventDisposable = null
            // Stopping also clears the list, drops the event subscription and resets score-log
            // completion events held in temporaryDataKeeperManager.
            temporaryDataKeeperManager.resetScoreLogCompleteEvents()
        } else {
            spotHttpServer?.registerPlugin(LatestDistinctClientEventKeeperPlugin())
            spotHttpServer?.run()
            serverState = RUNNING
            // Emitted before subscribing, so the view sees the list as it is at start.
            dispatchClientEventData()

            spotClientEventDisposable = spotHttpServer?.events?.subscribe { event ->

                if (event is ClientEvent &&
                    !EventGroups.isExtraDetailed(event)) {
                    // The two checks are independent. Only non-extra-detailed ClientEvents reach
                    // the mapper, and FetchAssetEvents are counted whether or not they are also
                    // ClientEvents.
                    eventMapper.process(event)
                }
                if (event is FetchAssetEvent){
                    transmittedFileSize += event.byteSize
                    transmittedFileSizePublisher.onNext(transmittedFileSize)
                }
            }
        }

        // Emits the server's actual state, or false when no server exists.
        running.onNext(spotHttpServer?.isRunning() ?: false)
    }//end of operateServer

    /**
     * Starts the server unless it already runs, so a second start request does not stop it.
     */
    @Synchronized
    fun startServer() {
        if (spotHttpServer?.isRunning() != true) {
            operateServer()
        }
    }

    /**
     * A local-only hotspot needs Android 8.
     */
    fun canCreateLocalHotspot(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Whether this device runs its own local hotspot.
     */
    fun hasLocalpod(): Boolean = localWifiHotSpot != null

    /**
     * Returns an empty string when the context is no longer available.
     */
    fun getQrCodeTitle(): String = context.get()?.getString(
        if (localWifiHotSpot != null) R.string.teacher_spot_http_server_hotspot_qr_code_title
        else R.string.teacher_spot_http_server_hotspot_off
    ) ?: ""

    fun dispatchClientEventData() {
        spotClientEvents.onNext(spotClientEventList)
    }

    fun spotHttpServerConfiguration() {
        // The target class is emitted before the "navigate" state. shareApk keeps the same order.
        next.onNext(TeacherSpotHttpServerConfigurationActivity::class.java)
        state.onNext("navigate")
    }

    fun shareApk() {
        next.onNext(TeacherShareApkActivity::class.java)
        state.onNext("navigate")
    }

    fun normalUserMode() {
        teacherManager.setTeacherMode(false)
    }

    /**
     * Toggles the local hotspot. Nothing happens if checkLocationPermissions returns false, which
     * covers a missing permission (a request is emitted) and location services being off.
     */
    fun operateWifiHotspot(){
        if (checkLocationPermissions()){

            if (localWifiHotSpot == null){
                localWifiHotSpot = LocalWifiHotspotManager()

                // Each hotspot state is mapped to a Wi-Fi QR payload and then to a bitmap. A state
                // that is not running throws, so the error handler emits offline. RxJava then ends
                // this chain, and later states on that subject are no longer handled here.
                subscription(
                localWifiHotSpot?.localHotspotPublishSubject?.let{
                    it
                        .map {
                            // For a running state, the escaped SSID and password are formatted as
                            // "WIFI:S:<ssid>;T:WPA;P:<password>;H:false;;". The button text and
                            // the credentials are emitted as side effects.
                            if(HotspotStates.isRunning(it)){
                                // escape special characters for the WIFI QR code format
                                val ssid = it.ssid.replace(Regex("\\\\"), "\\\\\\\\")
                                    .replace(Regex("^\"|\"$"), "")
                                    .replace(Regex(";"), "\\\\;")
                                    .replace(Regex(":"), "\\\\:")
                                // Backslashes are doubled first, so the escapes added afterwards
                                // are not doubled. Next, one quote at the start or end is removed,
                                // and ";" and ":" are escaped. For example, "my;net" becomes
                                // my\;net. The SSID gets the same treatment.
                                val password = it.password.replace(Regex("\\\\"), "\\\\\\\\")
                                    .replace(Regex("^\"|\"$"), "")
                                    .replace(Regex(";"), "\\\\;")
                                    .replace(Regex(":"), "\\\\:")

                                localHotspotButtonText.onNext(
                                    ParameterizedMessage(
                                        R.string.teacher_spot_http_server_stop_hotspot_name,
                                        arrayOf<Any>(ssid)))

                                // Joins the escaped values, so SSID a and password b give "a;b".
                                localWifiHotspotCredentials.onNext(listOf(ssid, password).joinToString(";"))

                                "WIFI:S:${ssid};T:WPA;P:${password};H:false;;"

                            }
                            else{
                                throw RuntimeException("hotspotState: ${it.state}")
                            }

                        }
                        .flatMap {ssidPassword ->
                            val logo = context.get()?.let {
                                // logo is null when the context is gone, and the QR code is then
                                // built without it.
                                BitmapUtil.getBitmapFromVectorDrawable(
                                    it,
                                    R.drawable.shape_rounded_3_white,
                                    0
                                )
                            }
                            logo?.let { bitmap ->
                                bitmap.config?.let { config ->
                                    bitmap.copy(
                                        config,
                                        true
                                    )
                                }
                            }

                            QrCodeUtil.generateQrCode(
                                ssidPassword,
                                logo,
                                "high",
                                0
                            )

                            .toObservable()
                        }
                        .subscribe({
                            localWifiHotspotQrCode.onNext(it)
                        },{
                            // Logs the failure and reports the hotspot as offline.
                            Rafter.E("TeacherSpotHttpServerViewModel", "operateWifiHotspot", it.message)
                            localWifiHotspotOffline.onNext(true)
                        })
                })

                // Called after subscribing, so the first states from the PublishSubject are not
                // missed.
                localWifiHotSpot?.turnOnHotspot()
                localHotspotButtonText.onNext(ParameterizedMessage(R.string.teacher_spot_http_server_stop_hotspot))

            }
            else{
                // Clears the reference, so hasLocalpod and getQrCodeTitle report no hotspot and
                // the next call creates a new manager.
                localWifiHotSpot?.turnOffHotspot()
                localWifiHotSpot = null
                localHotspotButtonText.onNext(ParameterizedMessage(R.string.teacher_spot_http_server_create_hotspot))

            }
        }

    }

    private fun setSpotHttpServerActivity(activity: TeacherSpotHttpServerActivity) {
        SpotHttpServerInstance.set(activity)
    }

    /**
     * Reschedules itself after each tick. refreshRate is read when each delay is set up, so a
     * change made by updateLocalIpAddresses applies to the next wait. For example, with no
     * addresses it waits 2 s, and with an address it waits 10 s. An error clears the flag without
     * rescheduling, which ends the loop.
     */
    private fun ipCheckRepeater() {
        if (!viewModelDestroyed && !ipCheckRepeaterInProgress) {
            ipCheckRepeaterInProgress = true
            subscription(
                Maybe.just(true)
                    .subscribeOn(Schedulers.computation())
                    .delay(refreshRate.toLong(), TimeUnit.SECONDS)
                    .subscribe({
                        ipCheckRepeaterInProgress = false
                        updateLocalIpAddresses()
                        ipCheckRepeater()
                    }, { ipCheckRepeaterInProgress = false })
            )
        }
    }

    /**
     * Each registration is tried on its own, and failures are ignored. ACTION_BATTERY_CHANGED is a
     * sticky broadcast, so the battery receiver gets the current level right after each resume.
     */
    private fun registerBroadcastReceivers() {
        try {
            context.get()?.registerReceiver(wifiReceiver, IntentFilter().apply {
                addAction("android.net.wifi.STATE_CHANGE")
            })
        } catch (e: Exception) {
            // ignore
        }

        try {
            context.get()?.registerReceiver(
                hotspotReceiver,
                IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED")
            )
        } catch (e: Exception) {
            // ignore
        }

        try {
            context.get()?.registerReceiver(
                batteryReceiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Failures are ignored, for example unregistering a receiver whose registration failed.
     */
    private fun unregisterBroadcastReceivers() {
        try {
            context.get()?.unregisterReceiver(wifiReceiver)
        } catch (e: Exception) {
            // ignore
        }

        try {
            context.get()?.unregisterReceiver(hotspotReceiver)
        } catch (e: Exception) {
            // ignore
        }

        try {
            context.get()?.unregisterReceiver(batteryReceiver)
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Rates and actions depend on serverState. Every branch compares against the previous ipList,
     * which is replaced only at the end.
     */
    @Synchronized
    private fun updateLocalIpAddresses() {
        if (viewModelDestroyed) return
        val localIp4Addresses = networkManager.localIp4Addresses
        val syncIpList = mutableListOf<String>()
        localIp4Addresses.forEach {
            syncIpList.add(it.ipAddress)
        }
        // While the server is stopped, polling speeds up to HIGH only when there is no address.
        // The SSID is refreshed when the list changed or when the previous list was null or empty.
        if (serverState == STOPPED) {
            if (syncIpList.isEmpty()) {
                refreshRate = HIGH
            } else {
                if (ipListDifferent(syncIpList)) {
                    refreshRate = LOW
                    updateWifiSSID()
                } else {
                    if (!ipList.isNullOrEmpty()) {
                        refreshRate = LOW
                    } else {
                        refreshRate = LOW
                        updateWifiSSID()
                    }
                }
            }
        } else if (serverState == RUNNING){
            if (syncIpList.isEmpty()) {
                serverState = STOPPED_NO_IP
                refreshRate = HIGH
            } else {
                if (ipListDifferent(syncIpList)) {
                    ipsChangeWarning.onNext(true)
                    refreshRate = LOW
                    destroyServer() // first terminate
                    operateServer() // then start again
                    updateWifiSSID()
                } else {
                    refreshRate = LOW
                }
            }
        } else if (serverState == STOPPED_NO_IP){
            // As soon as any address returns, the server is restarted from scratch.
            if (!syncIpList.isEmpty()) {
                ipsChangeWarning.onNext(true)
                refreshRate = LOW
                destroyServer() // first terminate
                operateServer() // then start again
            } else {
                refreshRate = HIGH
            }
        }

        // The addresses are emitted to the view only when the set changed since the last poll.
        if (ipListDifferent(syncIpList)) {
            localIpAddresses.onNext(localIp4Addresses)
        }
        ipList = syncIpList
    }

    /**
     * Order is ignored, so [a, b] against the previous [b, a] returns false. With equal sizes, it
     * only checks that every old entry is in the new list.
     */
    private fun ipListDifferent(refreshedIpList: MutableList<String>): Boolean {
        if (ipList == null) {
            // There is no previous list yet, so an empty result counts as unchanged and any
            // address counts as a change.
            return !refreshedIpList.isEmpty()
        } else {
            // Empty after empty is unchanged. Empty after a non-empty list reaches the final
            // return true.
            if (refreshedIpList.isEmpty()) {
                if (ipList.isNullOrEmpty()) {
                    return false
                }
            } else {
                if (refreshedIpList.size != ipList?.size) {
                    return true
                } else {
                    return ipList?.let {
                        !refreshedIpList.containsAll(
                            it
                        )
                    } ?: true
                }
            }
        }
        return true
    }

    /**
     * Emits only when the SSID changed. The warning and the delayed 2 s address check follow only
     * while the server is running or waiting for an address.
     */
    private fun updateWifiSSID() {
        val currentWifiSSID = networkManager.getWifiSSID()
        if (currentWifiSSID != wifiSSID) {
            wifiSSID = currentWifiSSID
            ssidSubject.onNext(currentWifiSSID)

            if (serverState == RUNNING || serverState == STOPPED_NO_IP) {
                wifiChangeWarning.onNext(wifiSSID)
                ipChangeAfterWifiChange()
            }
        }
    }

    private fun updateHotspotState(intent: Intent) {
        val action = intent.action
        if ("android.net.wifi.WIFI_AP_STATE_CHANGED" == action) {
            // The extra defaults to 0 when absent. Any hotspot state change while the server runs
            // or waits for an address schedules an address re-check.
            val state = intent.getIntExtra("wifi_state", 0)
            hotspot.onNext(3 == (state % 10))

            if (serverState == RUNNING || serverState == STOPPED_NO_IP) {
                ipChangeAfterWifiChange()
            }
        }
    }

    /**
     * Batches bursts of Wi-Fi or hotspot events into one address check 2 s later. Events during a
     * pending check are ignored.
     */
    private fun ipChangeAfterWifiChange(){
        if (!viewModelDestroyed && !ipChangeAfterWifiChangeInProgress) {
            ipChangeAfterWifiChangeInProgress = true
            subscription(
                Maybe.just(true)
                    .subscribeOn(Schedulers.computation())
                    .delay(2, TimeUnit.SECONDS)
                    .subscribe({
                        ipChangeAfterWifiChangeInProgress = false
                        updateLocalIpAddresses()
                    }, { ipChangeAfterWifiChangeInProgress = false })
            )
        }
    }

    /**
     * A successful fetch shows the classroom name, clears the warning and runs the permission
     * check, which may emit a request. Any error shows the no-configuration warning.
     */
    private fun checkClassroomConfiguration() {
        subscription(
            spotConfigurationObservable.fetchServer()
                .subscribe({
                    classroomName.onNext(it.name)
                    checkLocationPermissions()
                    noConfigurationWarning.onNext(false)
                }, {
                    noConfigurationWarning.onNext(true)
                })
        )
    }

    /**
     * On Android 13 or later, NEARBY_WIFI_DEVICES is also required and requested. A lost context
     * counts as not granted. Once the permissions are granted, it emits whether location services
     * are on and returns that value.
     */
    fun checkLocationPermissions(): Boolean{
        var granted = context.get()?.let {
            ContextCompat.checkSelfPermission(it, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        } ?: false
        var permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted = granted && context.get()?.let {
                ContextCompat.checkSelfPermission(it, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED
            } == true
            permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        }

        if (!granted) {
            requestPermissions.onNext(
                RequestPermissions(false,
                    permissions,
                    171
                )
            )
            return false
        }

        locationServicesStatus.onNext(
            locationManager.isEnabled()
        )
        return locationManager.isEnabled()
    }

}//end of TeacherSpotHttpServerViewModel
