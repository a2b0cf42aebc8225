/*
 * Wraps the personal coach chat endpoints for starting a chat, sending a message, checking a
 * message for correctness, fetching its correction and translating it. Each public method
 * delegates to a private call method that builds an authenticated JSON POST with OkHttp, sends it
 * through getResponse and getResponseString, and maps named fields of the JSON reply into a
 * response object. Any exception is logged with a method tag and rethrown, except a
 * RequestFailedException with status 429, which becomes a ChatLimitReachedException so callers can
 * handle the usage limit on its own. Results are returned directly, so each call blocks until the
 * reply is parsed.
 */
package de.dortevo.university.mobile.languageapplication.api.rao

import de.dortevo.university.mobile.languageapplication.api.exceptions.RequestFailedException
import de.dortevo.university.mobile.languageapplication.api.transformer.GetMessageCorrectionRequest
import de.dortevo.university.mobile.languageapplication.api.transformer.IsMessageCorrectRequest
import de.dortevo.university.mobile.languageapplication.api.transformer.SendMessageRequest
import de.dortevo.university.mobile.languageapplication.api.transformer.StartChatRequest
import de.dortevo.university.mobile.languageapplication.api.transformer.TranslateMessageRequest
import de.dortevo.university.mobile.languageapplication.data.dto.ChatResponse
import de.dortevo.university.mobile.languageapplication.data.dto.CorrectResponse
import de.dortevo.university.mobile.languageapplication.data.dto.CorrectionResponse
import de.dortevo.university.mobile.languageapplication.data.dto.StartChatResponse
import de.dortevo.university.mobile.languageapplication.data.dto.TranslationResponse
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ChatLimitReachedException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject
import org.jalvavo.hal.Hal

class PersonalCoachRao : BaseRao() {

    companion object {
        /**
         * HTTP status Too Many Requests; every public method turns a RequestFailedException with
         * this code into ChatLimitReachedException.
         */
        private const val LIMIT_REACHED_CODE = 429
    }

    /**
     * Returns the new chat id, the id of the opening message and its text. JSON errors from
     * missing fields are caught here too and rethrown unchanged.
     */
    fun startChat(endpoint: String, user: User, languageCode: String, chapterId: Long): StartChatResponse {
        try {
            return callStartChat(endpoint, user, languageCode, chapterId)
        } catch (e: Exception) {
            logException(e, "PersonalCoachRao::startChat")
            // The 429 check must precede the plain rethrow; the new exception gets no cause, so
            // the original details survive only through logException.
            if (e is RequestFailedException && e.code == LIMIT_REACHED_CODE) {
                throw ChatLimitReachedException()
            }
            throw e
        }
    }

    /**
     * Posts the user's text to an existing chat and returns the ids given to the user message and
     * the assistant reply, plus the reply text.
     */
    fun sendMessage(endpoint: String, user: User, chatId: Long, message: String): ChatResponse {
        try {
            return callSendMessage(endpoint, user, chatId, message)
        } catch (e: Exception) {
            logException(e, "PersonalCoachRao::sendMessage")
            if (e is RequestFailedException && e.code == LIMIT_REACHED_CODE) {
                throw ChatLimitReachedException()
            }
            throw e
        }
    }

    /**
     * Asks whether an already sent message is correct; the correctionId in the result is the kind
     * of id getMessageCorrection takes.
     */
    fun isMessageCorrect(endpoint: String, user: User, messageId: Long): CorrectResponse {
        try {
            return callIsCorrect(endpoint, user, messageId)
        } catch (e: Exception) {
            // The log tag says isCorrect, not the public method name, so search logs for that
            // string.
            logException(e, "PersonalCoachRao::isCorrect")
            if (e is RequestFailedException && e.code == LIMIT_REACHED_CODE) {
                throw ChatLimitReachedException()
            }
            throw e
        }
    }

    fun getMessageCorrection(endpoint: String, user: User, correctionId: Long): CorrectionResponse {
        try {
            return callGetMessageCorrection(endpoint, user, correctionId)
        } catch (e: Exception) {
            logException(e, "PersonalCoachRao::getMessageCorrection")
            if (e is RequestFailedException && e.code == LIMIT_REACHED_CODE) {
                throw ChatLimitReachedException()
            }
            throw e
        }
    }

    /**
     * Returns the translation of a stored message identified by its id.
     */
    fun translateMessage(endpoint: String, user: User, messageId: Long): TranslationResponse {
        try {
            return callTranslateMessage(endpoint, user, messageId)
        } catch (e: Exception) {
            logException(e, "PersonalCoachRao::translateMessage")
            if (e is RequestFailedException && e.code == LIMIT_REACHED_CODE) {
                throw ChatLimitReachedException()
            }
            throw e
        }
    }

    /**
     * The endpoint passes through Hal.safe before becoming the URL, and the fixed content type
     * string always parses, so toMediaTypeOrNull yields a real media type.
     */
    private fun callStartChat(endpoint: String, user: User, languageCode: String, chapterId: Long): StartChatResponse {
        val request = Request.Builder()
                .url(Hal.safe(endpoint))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(StartChatRequest(languageCode, chapterId)
                        .getJsonString(null)
                        .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                .build()

        // Exceptions from sending or reading the response propagate to startChat's catch block.
        val responseString = getResponseString(getResponse(request))
        val json = JSONObject(responseString)

        // getLong and getString throw a JSONException when a field is missing or not convertible,
        // so an incomplete reply fails the call instead of producing defaults.
        return StartChatResponse(
            chatId = json.getLong("chatId"),
            messageId = json.getLong("messageId"),
            message = json.getString("message")
        )
    }

    private fun callSendMessage(endpoint: String, user: User, chatId: Long, message: String): ChatResponse {
        val request = Request.Builder()
                .url(Hal.safe(endpoint))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(SendMessageRequest(chatId, message)
                        .getJsonString(null)
                        .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                .build()

        val responseString = getResponseString(getResponse(request))
        val json = JSONObject(responseString)

        // Reply field names differ from the request: userMessageId and assistantMessageId rather
        // than chatId.
        return ChatResponse(
            userMessageId = json.getLong("userMessageId"),
            assistantMessageId = json.getLong("assistantMessageId"),
            assistantMessage = json.getString("assistantMessage")
        )
    }

    private fun callIsCorrect(endpoint: String, user: User, messageId: Long): CorrectResponse {
        val request = Request.Builder()
                .url(Hal.safe(endpoint))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(IsMessageCorrectRequest(messageId)
                        .getJsonString(null)
                        .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                .build()

        // Reading and parsing happen in one expression here; getBoolean accepts a JSON boolean or
        // the strings true and false.
        val json = JSONObject(getResponseString(getResponse(request)))
        return CorrectResponse(
            correctionId = json.getLong("correctionId"),
            correct = json.getBoolean("correct")
        )
    }

    /**
     * Although it only fetches data, this is also a POST carrying the correction id in the body.
     */
    private fun callGetMessageCorrection(endpoint: String, user: User, correctionId: Long): CorrectionResponse {
        val request = Request.Builder()
                .url(Hal.safe(endpoint))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .post(GetMessageCorrectionRequest(correctionId)
                        .getJsonString(null)
                        .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                .build()

        val responseString = getResponseString(getResponse(request))
        val json = JSONObject(responseString)

        return CorrectionResponse(
            correctedMessage = json.getString("correctedMessage"),
            explanation = json.getString("explanation")
        )
    }

    /**
     * Only this request sends Accept-Language, taken from user.preferences.language, so the server
     * receives the user's preferred language along with the message id.
     */
    private fun callTranslateMessage(endpoint: String, user: User, messageId: Long): TranslationResponse {
        val request = Request.Builder()
                .url(Hal.safe(endpoint))
                .addHeader("Authorization", "Bearer " + user.accessToken)
                .addHeader("Accept-Language", user.preferences.language)
                .post(TranslateMessageRequest(messageId)
                        .getJsonString(null)
                        .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                .build()

        val responseString = getResponseString(getResponse(request))
        val json = JSONObject(responseString)

        // Only the translation field is read; any other fields in the reply are ignored.
        return TranslationResponse(json.getString("translation"))
    }
}
