/*
 * Wraps the activity feedback DAO in lazy Rx types, each running its DAO call on the IO scheduler
 * only when subscribed.
 */
package de.dortevo.university.mobile.languageapplication.observable.userfeedback

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase
import de.dortevo.university.mobile.languageapplication.data.dao.ActivityFeedbackDao
import de.dortevo.university.mobile.languageapplication.data.entity.ActivityFeedback

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers

import org.jalvavo.instancefactory.Fi

internal class DataObservable constructor(
    private val dao: ActivityFeedbackDao = Fi.get(ApplicationDatabase::class.java).activityFeedbackDao()
) {
    fun fetchAll(): Maybe<List<ActivityFeedback>> {
        // If the DAO returns null, the Maybe completes empty.
        return Maybe.fromCallable {
            dao.fetchAll()
        }.subscribeOn(Schedulers.io())
    }

    fun storeLocalFeedback(feedback: List<ActivityFeedback>): Completable {
        // The DAO result is ignored; only completion or an exception reaches the subscriber.
        return Completable.fromCallable {
            // The spread passes the list as the DAO's vararg parameter.
            dao.saveFeedback(*feedback.toTypedArray())
        }.subscribeOn(Schedulers.io())
    }

    fun deleteLocalFeedback(sentSuccess: List<ActivityFeedback>): Completable {
        return Completable.fromCallable {
            dao.deleteFeedback(sentSuccess)
        }.subscribeOn(Schedulers.io())
    }
}
