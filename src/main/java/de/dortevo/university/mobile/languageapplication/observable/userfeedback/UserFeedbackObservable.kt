package de.dortevo.university.mobile.languageapplication.observable.userfeedback

import de.dortevo.university.mobile.languageapplication.data.entity.ActivityFeedback
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable

import io.reactivex.rxjava3.core.Completable

import org.jalvavo.instancefactory.Fi

/**
 * Handles sending user feedback to the backend when available and otherwise stores
 * the feedback data locally
 */
internal class UserFeedbackObservable constructor(
    private val dataObservable: DataObservable = Fi.get(DataObservable::class.java),
    private val apiObservable: ApiObservable = Fi.get(ApiObservable::class.java),
    private val endpointsObservable: ApiEndpointsObservable = Fi.get(ApiEndpointsObservable::class.java)
) {

    /**
     * Try to send the feedback to the server and use local storage as fallback
     * @param feedback the feedback data collected
     * @return a completable stream of work to be performed
     */
    fun submitFeedback(feedback: List<ActivityFeedback>): Completable {
        return endpointsObservable.fetch().flatMapCompletable {
            // Only a failed send falls back to local storage. An error from fetching endpoints
            // propagates, and the feedback is stored nowhere.
            apiObservable.sendFeedback(it.statisticsEvent, feedback)
                .onErrorResumeNext { dataObservable.storeLocalFeedback(feedback) }
        }
    }

    /**
     * Process all existing local feedback entries
     * @return a completable stream of request processing
     */
    fun processAllLocal(): Completable {
        return endpointsObservable.fetch().flatMapCompletable {
            doProcessLocal(it.statisticsEvent)
        }
    }

    /**
     * Sends all local feedback entries and deletes the successfully sent ones
     * from local storage
     * @param endpoint the endpoint to send the data to
     * @return a completable stream of network request processing
     */
    private fun doProcessLocal(endpoint: String): Completable {
        // Only entries confirmed sent are deleted, so failed groups stay stored for the next run.
        // If the fetch completes empty, nothing is sent or deleted.
        return dataObservable
            .fetchAll()
            .flatMap { all ->
                apiObservable.sendAllLocal(endpoint, all)
            }.flatMapCompletable {
                // Called even with an empty list when nothing was sent.
                dataObservable.deleteLocalFeedback(it)
            }
    }
}
