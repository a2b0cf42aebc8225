/*
 * Resolves the current API endpoints and then issues one personal coach request against the
 * matching URL. Each method chains ApiEndpointsObservable.fetch into the corresponding
 * ApiObservable call with flatMap, so endpoints are fetched on every call and the request runs
 * only after they arrive. If the fetch completes empty, no request is made and the result is
 * empty; a fetch error reaches the subscriber without a request.
 */
package de.dortevo.university.mobile.languageapplication.observable.personalcoach

import de.dortevo.university.mobile.languageapplication.data.dto.ChatResponse
import de.dortevo.university.mobile.languageapplication.data.dto.CorrectResponse
import de.dortevo.university.mobile.languageapplication.data.dto.CorrectionResponse
import de.dortevo.university.mobile.languageapplication.data.dto.StartChatResponse
import de.dortevo.university.mobile.languageapplication.data.dto.TranslationResponse
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable
import io.reactivex.rxjava3.core.Maybe
import org.jalvavo.instancefactory.Fi

class PersonalCoachObservable {
    /**
     * Both collaborators are resolved from the instance factory at construction, not per call.
     */
    private val apiObservable: ApiObservable = Fi.get(ApiObservable::class.java)
    private val apiEndpointsObservable: ApiEndpointsObservable = Fi.get(ApiEndpointsObservable::class.java)

    fun startChat(
            user: User,
            languageCode: String,
            chapterId: Long
    ): Maybe<StartChatResponse> {
        return apiEndpointsObservable.fetch().flatMap {
            // chatStart selects the start endpoint; the other methods pick chatSendMessage,
            // chatCheckIsCorrect, chatGetCorrection and chatGetTranslation in the same way.
            apiObservable.startChat(it.chatStart, user, languageCode, chapterId)
        }
    }

    fun sendMessage(
            user: User,
            chatId: Long,
            message: String
    ): Maybe<ChatResponse> {
        return apiEndpointsObservable.fetch().flatMap {
            apiObservable.sendMessage(it.chatSendMessage, user, chatId, message)
        }
    }

    fun isMessageCorrect(
            user: User,
            messageId: Long
    ): Maybe<CorrectResponse> {
        return apiEndpointsObservable.fetch().flatMap {
            apiObservable.isMessageCorrect(it.chatCheckIsCorrect, user, messageId)
        }
    }

    fun getMessageCorrection(
            user: User,
            correctionId: Long
    ): Maybe<CorrectionResponse> {
        return apiEndpointsObservable.fetch().flatMap {
            apiObservable.getMessageCorrection(it.chatGetCorrection, user, correctionId)
        }
    }

    fun translateMessage(
            user: User,
            messageId: Long
    ): Maybe<TranslationResponse> {
        return apiEndpointsObservable.fetch().flatMap {
            apiObservable.translateMessage(it.chatGetTranslation, user, messageId)
        }
    }
}
