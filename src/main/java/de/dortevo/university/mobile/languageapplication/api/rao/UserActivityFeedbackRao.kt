/*
 * Sends user activity feedback as a JSON POST and discards the reply body. Unlike the chat calls,
 * the request carries no Authorization header and no limit handling; any exception is logged with
 * a tag and rethrown unchanged.
 */
package de.dortevo.university.mobile.languageapplication.api.rao

import de.dortevo.university.mobile.languageapplication.api.transformer.ActivityFeedbackRequest
import de.dortevo.university.mobile.languageapplication.data.dto.UserActivityFeedbackRequestData

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.jalvavo.hal.Hal

class UserActivityFeedbackRao : BaseRao() {
    fun sendFeedback(endpoint: String, feedback: UserActivityFeedbackRequestData) {
        try {
            doSendFeedback(endpoint, feedback)
        } catch (e: Exception) {
            logException(e, "UserActivityFeedbackRao::sendFeedback")
            throw e
        }
    }

    private fun doSendFeedback(endpoint: String, feedback: UserActivityFeedbackRequestData) {
        val jsonString = ActivityFeedbackRequest(feedback).getJsonString(null)
        val request = Request.Builder()
                .url(Hal.safe(endpoint))
                .post(jsonString.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                .build()


        // The result is discarded; the call still lets exceptions from sending or reading the
        // response reach sendFeedback.
        getResponseString(getResponse(request))
    }
}
