/*
 * Keeps a map of status entries keyed by Types (spot server, internet, failed QR code) and pushes
 * it through statuses whenever one of them changes. initialize stores the failed code, registers
 * for network status, fills all three entries and then subscribes to spotPing, whose responses
 * rewrite only the SPOT_SERVER entry. The two network-status overrides refresh either the INTERNET
 * entry alone or all three entries. Every emission passes the same map object, updated in place.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode

import de.dortevo.university.mobile.languageapplication.data.entity.NetworkStatus
import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import io.reactivex.rxjava3.subjects.PublishSubject

class ErrorCodeViewModel : BaseViewModel() {

    /**
     * A PublishSubject keeps no past values, so a subscriber added after initialize sees nothing
     * until the next change.
     */
    val statuses = PublishSubject.create<Map<Types, Status>>()
    private val connectionStatusMap = mutableMapOf<Types, Status>()
    /**
     * Stays null until initialize runs, and is copied into the QR_CODE entry on every full update.
     */
    private var failedQrCode: String? = null

    /**
     * The code is stored before the first full update so that the QR_CODE entry carries it from
     * the first emission.
     */
    fun initialize(failedQrCode: String) {
        this.failedQrCode = failedQrCode
        registerForNetworkStatus()
        updateConnectionDetails()
        subscription(spotPing.subscribe({
            setPingResponse(it)
        }, { }))
    }

    /**
     * This variant refreshes only the INTERNET entry and emits.
     */
    override fun triggerNetworkStatus(networkStatus: NetworkStatus) {
        super.triggerNetworkStatus(networkStatus)
        setNetworkSource()
    }

    /**
     * This variant rebuilds all three entries.
     */
    override fun triggerNetworkStatus(isOnline: Boolean) {
        super.triggerNetworkStatus(isOnline)
        updateConnectionDetails()
    }

    private fun updateConnectionDetails() {
        val spotServerStatus =
            if (isSpotClientConnected()) Status.Available(connectionType, spotClientPing)
            else Status.NotAvailable

        connectionStatusMap[Types.SPOT_SERVER] = spotServerStatus

        val internetStatus =
            if (isOnline()) Status.Available(connectionType)
            else Status.NotAvailable

        connectionStatusMap[Types.INTERNET] = internetStatus

        val qrCodeInfo = Status.QrCodeInformation(failedQrCode)
        connectionStatusMap[Types.QR_CODE] = qrCodeInfo

        statuses.onNext(connectionStatusMap)
    }

    private fun setNetworkSource() {
        val internetStatus =
            if (isOnline()) Status.Available(connectionType)
            else Status.NotAvailable

        connectionStatusMap[Types.INTERNET] = internetStatus
        statuses.onNext(connectionStatusMap)
    }

    /**
     * A ping that arrives while isSpotClientConnected is false still yields NotAvailable.
     */
    private fun setPingResponse(pingResponse: PingResponse) {
        val spotServerStatus =
            if (isSpotClientConnected()) Status.Available(connectionType, pingResponse)
            else Status.NotAvailable

        connectionStatusMap[Types.SPOT_SERVER] = spotServerStatus

        statuses.onNext(connectionStatusMap)
    }

    /**
     * The checks run in order and the first true one wins, so if isWifi and isMobile are both true
     * the result is WIFI.
     */
    private val connectionType: ConnectionType
        get() {
            return when {
                isWifi() -> ConnectionType.WIFI
                isMobile() -> ConnectionType.MOBILE
                isEthernet() -> ConnectionType.ETHERNET
                else -> ConnectionType.UNDEFINED
            }
        }

    enum class Types {
        SPOT_SERVER,
        INTERNET,
        QR_CODE
    }

    enum class ConnectionType {
        WIFI, MOBILE, ETHERNET, UNDEFINED
    }

    /**
     * Each subclass fills only its own fields: Available sets type and ping, QrCodeInformation
     * sets only qrCodeInformation, and Loading and NotAvailable leave all three null.
     */
    sealed class Status(val type: ConnectionType? = null,
                        val pingResponse: PingResponse? = null,
                        val qrCodeInformation: String? = null) {
        object Loading : Status()
        object NotAvailable : Status()
        class Available(connectionType: ConnectionType? = null,
                        pingResponse: PingResponse? = null) : Status(connectionType, pingResponse)

        class QrCodeInformation(qrCodeInformation: String? = null): Status(qrCodeInformation = qrCodeInformation)
    }
}
