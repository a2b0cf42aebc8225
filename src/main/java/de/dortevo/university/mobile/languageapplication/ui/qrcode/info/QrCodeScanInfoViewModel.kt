/*
 * View model for the scan info screen; its initialize has an empty body.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode.info

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel

class QrCodeScanInfoViewModel : BaseViewModel() {

    fun initialize() {

    }
}
