/*
 * Wraps each blocking PersonalCoachRao call in a cold Maybe that runs on the RxJava IO scheduler.
 * Nothing is sent until subscription, and each new subscription repeats the request. The caller
 * supplies the endpoint and user, which pass through unchanged.
 */
package de.dortevo.university.mobile.languageapplication.observable.personalcoach

import de.dortevo.university.mobile.languageapplication.api.rao.PersonalCoachRao
import de.dortevo.university.mobile.languageapplication.data.dto.ChatResponse
import de.dortevo.university.mobile.languageapplication.data.dto.CorrectResponse
import de.dortevo.university.mobile.languageapplication.data.dto.CorrectionResponse
import de.dortevo.university.mobile.languageapplication.data.dto.StartChatResponse
import de.dortevo.university.mobile.languageapplication.data.dto.TranslationResponse
import de.dortevo.university.mobile.languageapplication.data.entity.User
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import org.jalvavo.instancefactory.Fi

class ApiObservable {
    /**
     * Resolved once from the instance factory when this object is created and shared by all five
     * calls.
     */
    private val rao: PersonalCoachRao = Fi.get(PersonalCoachRao::class.java)

    fun startChat(
            endpoint: String,
            user: User,
            languageCode: String,
            chapterId: Long
    ): Maybe<StartChatResponse> {
        // fromCallable turns a thrown exception into onError and a null result into an empty
        // completion; subscribeOn moves the blocking call off the subscribing thread.
        return Maybe.fromCallable {
            rao.startChat(endpoint, user, languageCode, chapterId)
        }.subscribeOn(Schedulers.io())
    }

    fun sendMessage(
            endpoint: String,
            user: User,
            chatId: Long,
            message: String
    ): Maybe<ChatResponse> {
        return Maybe.fromCallable {
            rao.sendMessage(endpoint, user, chatId, message)
        }.subscribeOn(Schedulers.io())
    }

    fun isMessageCorrect(
            endpoint: String,
            user: User,
            messageId: Long
    ): Maybe<CorrectResponse> {
        return Maybe.fromCallable {
            rao.isMessageCorrect(endpoint, user, messageId)
        }.subscribeOn(Schedulers.io())
    }

    fun getMessageCorrection(
            endpoint: String,
            user: User,
            correctionId: Long
    ): Maybe<CorrectionResponse> {
        return Maybe.fromCallable {
            // The id passed here is a correction id, not the message id used by isMessageCorrect
            // and translateMessage.
            rao.getMessageCorrection(endpoint, user, correctionId)
        }.subscribeOn(Schedulers.io())
    }

    fun translateMessage(
            endpoint: String,
            user: User,
            messageId: Long
    ): Maybe<TranslationResponse> {
        return Maybe.fromCallable {
            rao.translateMessage(endpoint, user, messageId)
        }.subscribeOn(Schedulers.io())
    }
}
