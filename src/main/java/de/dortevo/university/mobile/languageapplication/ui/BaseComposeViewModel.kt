/*
 * Base ViewModel that turns network, spot client and spot server state into UI-facing subjects, a
 * snackbar flow and message and dialogue streams. Subclasses opt in through the protected register
 * and check helpers. Their long-lived subscriptions go into one CompositeDisposable, which is
 * cleared in onCleared. The ping and inactivity subscriptions exist only between onResume and
 * onPause. Those two are plain functions, not ViewModel callbacks, so screen code must call them
 * as its focus changes. Snackbar messages reach the UI through consumeMessage, which emits into
 * snackbarMessagesSF.
 */
package de.dortevo.university.mobile.languageapplication.ui

import androidx.annotation.CallSuper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.NetworkStatus
import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager
import de.dortevo.university.mobile.languageapplication.management.NetworkManager
import de.dortevo.university.mobile.languageapplication.message.MessageCenter
import de.dortevo.university.mobile.languageapplication.observable.spotconfiguration.SpotConfigurationObservable
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotServerEventCallBack
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.ui.common.composables.snackbar.MessageSpotsAdapter
import de.dortevo.university.mobile.languageapplication.ui.common.composables.snackbar.ProducedMessageConsumer
import de.dortevo.university.mobile.languageapplication.ui.common.composables.snackbar.SnackbarMessage
import de.dortevo.university.mobile.languageapplication.ui.exceptions.SpotInactiveForTooLongException
import de.dortevo.university.mobile.languageapplication.ui.publishable.Dialogue
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedDialogues
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessagesSpots

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

import org.jalvavo.instancefactory.Fi

abstract class BaseComposeViewModel @JvmOverloads constructor(
    protected val networkManager: NetworkManager = Fi.get(NetworkManager::class.java),
    protected val messageCenter: MessageCenter = Fi.get(MessageCenter::class.java),
    val spotClient: SpotClient = Fi.get(SpotClient::class.java),
    protected val crashlyticsManager: CrashlyticsManager = Fi.get(CrashlyticsManager::class.java),
    protected val spotConfigurationObservable: SpotConfigurationObservable = Fi.get(SpotConfigurationObservable::class.java)
) : ViewModel(), ProducedMessageConsumer {

    /**
     * PublishSubject does not replay, so a subscriber only sees pings emitted after it subscribes.
     */
    val spotPing = PublishSubject.create<PingResponse>()
    val spotInactive = PublishSubject.create<Boolean>()
    /**
     * Carries the spot SSID when the spot Wi-Fi link is up, and an empty string when it goes down.
     */
    val spotWifi = PublishSubject.create<String>()

    val messages = ParameterizedMessagesSpots()
    val dialogues = ParameterizedDialogues()

    /**
     * With no replay and no buffer, emit suspends until the current collectors take the value. If
     * nothing is collecting, the value is dropped.
     */
    val snackbarMessagesSF = MutableSharedFlow<SnackbarMessage>()

    private val compositeDisposable = CompositeDisposable()

    /**
     * Null means no status has been seen yet, so the first status is always forwarded.
     */
    private var isCurrentlyOnline: Boolean? = null
    private var isCurrentlyFocused: Boolean = false
    /**
     * Null means no Wi-Fi state has been seen yet, so the first true or false always passes the
     * change check.
     */
    private var isCurrentlySpotWifiConnected: Boolean? = null

    /**
     * Receives the shared compositeDisposable and the messages holder; observeMessages starts it.
     */
    private val messageAdapter = MessageSpotsAdapter(compositeDisposable, messages)

    /**
     * These four are kept outside compositeDisposable so each can be disposed and replaced on its
     * own.
     */
    private var spotClientPingDisposable: Disposable? = null
    private var spotClientInactiveForTooLongDisposable: Disposable? = null
    private var spotServerEventRegistrationDisposable: Disposable? = null
    private var spotWifiSSIDEventRegistrationDisposable: Disposable? = null
    /**
     * One-way latch: nothing shown resets it, so inactivity is logged and forwarded at most once
     * per ViewModel.
     */
    private var isSpotInactiveForTooLong: Boolean = false

    protected fun triggerNetworkStatus(isOnline: Boolean) {
    }

    /**
     * emit is a suspend call, so it runs in viewModelScope. A pending emit is cancelled when the
     * ViewModel is cleared.
     */
    override fun consumeMessage(message: SnackbarMessage) {
        viewModelScope.launch {
            snackbarMessagesSF.emit(message)
        }
    }

    /**
     * These queries read the current state from the managers at call time; nothing is cached here.
     */
    fun isOnline(): Boolean {
        return networkManager.isOnline()
    }

    fun isWifi(): Boolean {
        return networkManager.isWifi()
    }

    fun isMobile(): Boolean {
        return networkManager.isMobile()
    }

    fun isEthernet(): Boolean {
        return networkManager.isEthernet()
    }

    fun isConnected(): Boolean {
        return networkManager.isConnected()
    }

    fun isSpotClientConnected(): Boolean {
        return spotClient.isConnected()
    }

    fun getSpotClientPing(): PingResponse {
        return spotClient.ping
    }

    fun observeMessages() {
        // Passes this ViewModel to the adapter as the ProducedMessageConsumer.
        messageAdapter.begin(this)
    }

    @CallSuper
    fun onResume() {
        isCurrentlyFocused = true
        // Disposing first keeps a second onResume without onPause from leaving two live
        // subscriptions. The empty error consumer ends the subscription on an upstream error
        // instead of handing the error to RxJava's global handler.
        spotClientPingDisposable?.dispose()
        spotClientPingDisposable = messageCenter.spotPing.observable()
            .subscribe({
                spotPing.onNext(it)
            }, {})

        spotClientInactiveForTooLongDisposable?.dispose()
        spotClientInactiveForTooLongDisposable = messageCenter.spotPing.inactiveForTooLong
            .subscribe({
                // Only the first inactivity signal gets through; later ones are ignored because of
                // the latch.
                if (!isSpotInactiveForTooLong) {
                    isSpotInactiveForTooLong = true

                    // Records a non-fatal exception together with a snapshot of the spot and
                    // network state at that moment.
                    crashlyticsManager.logException(
                        SpotInactiveForTooLongException(),
                        "spotClient.getWifiSSID() = ${spotClient.wifiSSID}",
                        "spotClient.isConnected() = ${spotClient.isConnected()}",
                        "networkManager.isConnected() = ${networkManager.isConnected()}",
                        "networkManager.getForcedOfflineMode() = ${networkManager.forcedOfflineMode}",
                        "networkManager.getForcedOfflineModeEnabled() = ${networkManager.forcedOfflineModeEnabled}",
                        "networkManager.isWifi() = ${networkManager.isWifi()}",
                        "networkManager.isMobile() = ${networkManager.isMobile()}",
                        "networkManager.isEthernet() = ${networkManager.isEthernet()}",
                    )

                    spotInactive.onNext(it)
                }
            }, {})

        // The SSID repeat is requested only when registerSpotWifiChangesCallbacks is active.
        if (spotWifiSSIDEventRegistrationDisposable != null) {
            networkManager.repeatWifiSSID()
        }
    }

    @CallSuper
    fun onPause() {
        // Only the focus-bound subscriptions end here. Server, Wi-Fi and composite subscriptions
        // stay alive until onCleared.
        isCurrentlyFocused = false
        spotClientPingDisposable?.dispose()
        spotClientPingDisposable = null

        spotClientInactiveForTooLongDisposable?.dispose()
        spotClientInactiveForTooLongDisposable = null
    }

    @CallSuper
    override fun onCleared() {
        // clear disposes everything added so far but leaves the composite usable, unlike dispose.
        compositeDisposable.clear()
        spotClientPingDisposable?.dispose()
        spotClientPingDisposable = null

        spotClientInactiveForTooLongDisposable?.dispose()
        spotClientInactiveForTooLongDisposable = null

        spotServerEventRegistrationDisposable?.dispose()
        spotServerEventRegistrationDisposable = null

        spotWifiSSIDEventRegistrationDisposable?.dispose()
        spotWifiSSIDEventRegistrationDisposable = null
    }

    protected fun triggerNetworkStatus(networkStatus: NetworkStatus) {
        // Forwards only changes. For the statuses online, online, offline, the overload is called
        // with true and then false.
        if (isCurrentlyOnline == null || isCurrentlyOnline != networkStatus.isOnline) {
            isCurrentlyOnline = networkStatus.isOnline
            triggerNetworkStatus(networkStatus.isOnline)
        }
    }

    protected fun registerForNetworkStatus() {
        // Every call adds another subscription to the composite, so calling this twice delivers
        // each status twice.
        subscription(
            networkManager.status
                .subscribe {
                    triggerNetworkStatus(it)
                }
        )
    }

    protected fun registerForSpotServerEventsCallbacks(spotServerEventCallBack: SpotServerEventCallBack?) {
        // Any previous registration is dropped first. Passing null therefore only unregisters.
        spotServerEventRegistrationDisposable?.dispose()
        spotServerEventRegistrationDisposable = null
        if (spotServerEventCallBack != null) {
            // If the server instance is not set yet, nothing is registered, and this method does
            // not retry later.
            if (SpotHttpServerInstance.isSet()) {
                spotServerEventRegistrationDisposable = SpotHttpServerInstance.getInstance().events
                    .subscribe({
                        // Only ClientEvent instances reach the callback; every other event type is
                        // skipped.
                        if (it is ClientEvent) {
                            spotServerEventCallBack.onSpotServerEvent(it)
                        }
                    })
            }
        }
    }

    protected fun registerSpotWifiChangesCallbacks() {
        spotWifiSSIDEventRegistrationDisposable?.dispose()
        spotWifiSSIDEventRegistrationDisposable = null
        spotWifiSSIDEventRegistrationDisposable = spotClient.wifiConnected
            .subscribe({
                // Suppresses repeats. For the inputs true, true, false, it emits the SSID once and
                // then an empty string.
                if (isCurrentlySpotWifiConnected != it) {
                    isCurrentlySpotWifiConnected = it
                    if (it) {
                        spotWifi.onNext(spotClient.wifiSSID)
                    } else {
                        spotWifi.onNext("")
                    }
                }
            })
    }

    protected fun checkForQueuedUserMessages(user: User): MutableList<Int> {
        // The queue is both processed here and returned, so the caller sees every code it
        // contained.
        val queue = messageCenter.user.cleanQueue()
        // Each queued code maps to a message or dialogue; unknown codes are ignored
        queue.forEach {
            when (it) {
                1 -> {
                    messages.top.success.onNext(
                        ParameterizedMessage(
                            R.string.set_password_success_info
                        )
                    )
                }
                2 -> {
                    messages.top.success.onNext(
                        ParameterizedMessage(
                            R.string.sign_in_success,
                            arrayOf<Any>(user.username)
                        )
                    )
                }
                // Code 3 is the only one that raises a dialogue rather than a top message. Its
                // title carries the username.
                3 -> {
                    dialogues.info.onNext(
                        Dialogue(
                            R.raw.lottie_user_delete_warning,
                            ParameterizedMessage(
                                R.string.sign_in_user_delete_warning_title,
                                arrayOf<Any>(user.username)
                            ),
                            ParameterizedMessage(
                                R.string.sign_in_user_delete_warning_body
                            ),
                            ParameterizedMessage(
                                R.string.sign_in_user_delete_warning_footer
                            )
                        )
                    )
                }
                // As with code 2, the username is passed as a format argument of the string
                // resource.
                4 -> {
                    messages.top.success.onNext(
                        ParameterizedMessage(
                            R.string.add_teacher_received_teacher_role,
                            arrayOf<Any>(user.username)
                        )
                    )
                }
            }
        }
        return queue
    }

    protected fun checkForSpotMessages() {
        // delay moves delivery by 500 ms onto RxJava's computation scheduler by default, so the
        // callback runs off the main thread.
        subscription(
            messageCenter.spotClient
                .observable()
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribe({
                    // While unfocused, nothing is shown and reset is not called. The value 1 means
                    // connected, and any other value shows the disconnected warning.
                    if (isCurrentlyFocused) {
                        if (it == 1) {
                            messages.top.success.onNext(
                                ParameterizedMessage(
                                    R.string.spot_client_message_connected
                                )
                            )
                        } else {
                            messages.top.warning.onNext(
                                ParameterizedMessage(
                                    R.string.spot_client_message_disconnected
                                )
                            )
                        }
                        // reset runs only after a message has been shown.
                        messageCenter.spotClient.reset()
                    }
                }, {})
        )
    }

    protected fun subscription(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    protected fun unsubscribe(disposable: Disposable) {
        // CompositeDisposable.remove also disposes the disposable if it was in the set.
        compositeDisposable.remove(disposable)
    }
}
