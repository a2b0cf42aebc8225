/*
 * Extension that is true only when a ping response's quality equals PingResponses.QUALITY_LOST,
 * and false for any other value.
 */
@file:JvmName("ErrorCodeViewModelKt")

package de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode

import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses

fun PingResponse.isConnectionLost(): Boolean {
    return quality == PingResponses.QUALITY_LOST // quality 6 marks a lost connection
}
