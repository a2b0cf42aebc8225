@file:JvmName("ErrorCodeViewModelKt")

package de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode

import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse

/**
 * Only the exact value 6 counts; every other quality reads as not lost.
 */
fun PingResponse.isConnectionLost(): Boolean {
    return quality == 6 // quality 6 marks a lost connection
}
