/*
 * Parses a password reset response JSON into a success flag and server message, then classifies
 * failures by searching that message for known phrases.
 */
package de.dortevo.university.mobile.languageapplication.api.map

import kotlin.text.contains

import org.json.JSONObject

data class PasswordResetParser(
        val responseJasonString: String
) {
    companion object {
        private const val CODE_EXPIRED = "code is expired"
        private const val CODE_INCORRECT = "code is incorrect"
    }
    var isSuccess = false
    var message = ""

    init {
        // The JSONObject constructor runs outside the try, so malformed JSON throws from
        // construction instead of being caught.
        with(JSONObject(responseJasonString)) {
            try {
                isSuccess = get("result").equals("success")
                message = getString("message")
            } catch(e: Exception) {
                isSuccess = false
                message = ""
            }
        }
    }

    val isCodeExpired: Boolean
        get() = message.contains(CODE_EXPIRED) && !isSuccess

    val isCodeIncorrect: Boolean
        get() = message.contains(CODE_INCORRECT) && !isSuccess

}
