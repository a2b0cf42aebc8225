/*
 * Sends feedback requests through the RAO on the IO scheduler. Both public methods build requests
 * with FeedbackRequestMapper and send each one through doSendFeedback, which emits the request
 * back on success.
 */
package de.dortevo.university.mobile.languageapplication.observable.userfeedback

import de.dortevo.university.mobile.languageapplication.api.rao.UserActivityFeedbackRao
import de.dortevo.university.mobile.languageapplication.data.dto.UserActivityFeedbackRequestData
import de.dortevo.university.mobile.languageapplication.data.entity.ActivityFeedback

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers

import org.jalvavo.instancefactory.Fi

internal class ApiObservable constructor(
    private val activityFeedbackRao: UserActivityFeedbackRao = Fi.get(UserActivityFeedbackRao::class.java)
) {
    fun sendAllLocal(
        endpoint: String,
        local: List<ActivityFeedback>
    ): Maybe<List<ActivityFeedback>> {
        val requestData = FeedbackRequestMapper.toRequest(local)

        // Groups are sent one after another. onErrorComplete drops a failed group, so toList holds
        // only the requests that were sent and emits even when that list is empty.
        return Maybe.concat(requestData.map {
            doSendFeedback(endpoint, it).onErrorComplete()
        }).toList().toMaybe().flatMap {
            // Entries whose id is null never count as sent.
            val sentIds = it.map { data -> data.events.mapNotNull { entry -> entry.id } }
                .flatten()
            Maybe.just(local.filter { local -> local.id in sentIds })
        }
    }

    fun sendFeedback(
        endpoint: String,
        feedback: List<ActivityFeedback>
    ): Completable {
        // first() throws on an empty list.
        return doSendFeedback(endpoint, FeedbackRequestMapper.toRequest(feedback).first())
            .ignoreElement()
    }

    private fun doSendFeedback(
        endpoint: String,
        feedback: UserActivityFeedbackRequestData
    ): Maybe<UserActivityFeedbackRequestData> {
        return Maybe.fromCallable {
            // An exception here becomes the Maybe's error; otherwise the request is emitted.
            activityFeedbackRao.sendFeedback(endpoint, feedback)
            feedback
        }.subscribeOn(Schedulers.io())
    }
}
