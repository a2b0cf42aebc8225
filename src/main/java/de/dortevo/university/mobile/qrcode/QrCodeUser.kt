package de.dortevo.university.mobile.qrcode

import android.graphics.Bitmap

/**
 * One student card of the QR code PDF: the code holds the authentication key.
 */
data class QrCodeUser(
    val userId: String?,
    val username: String,
    val authenticationKey: String,
    val avatar: Bitmap?,
    val nickname: String?
) {
    constructor(username: String, authenticationKey: String) : this(null, username, authenticationKey, null, null)
}
