/*
 * Stores a new nickname for a student and publishes the outcome to the fragment through two
 * subjects. changeNickname emits "error" at once when either id is null. Otherwise it emits
 * "loading" and saves through NicknameObservable. On success it calls
 * userBatchPdfObservable.delete with the batch id, then emits the saved Nickname and "success"; on
 * failure it emits "error".
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile.changenickname

import de.dortevo.university.mobile.languageapplication.data.entity.Nickname
import de.dortevo.university.mobile.languageapplication.observable.nickname.NicknameObservable
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchPdfObservable
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import io.reactivex.rxjava3.subjects.PublishSubject
import org.jalvavo.instancefactory.Fi

class NicknameChangeModel() : BaseViewModel() {
    private val nicknameObservable: NicknameObservable by lazy { Fi.get(NicknameObservable::class.java) }
    private val userBatchPdfObservable: UserBatchPdfObservable by lazy { Fi.get(UserBatchPdfObservable::class.java) }
    /**
     * A PublishSubject delivers only to current subscribers, so states emitted before the fragment
     * subscribes are lost.
     */
    val state: PublishSubject<String> = PublishSubject.create<String>()
    val nicknameChangeSuccess: PublishSubject<Nickname> = PublishSubject.create<Nickname>()

    fun changeNickname(groupBatchId: Long?, studentUserId: String?, newNickname: String) {
        if (groupBatchId == null || studentUserId == null) {
            state.onNext("error")
            return
        }

        state.onNext("loading")
        subscription(nicknameObservable.store(
            Nickname(studentUserId, newNickname)
        ).subscribe({ nickname ->
            userBatchPdfObservable.delete(groupBatchId)
            nicknameChangeSuccess.onNext(nickname)
            state.onNext("success")
        }, {
            state.onNext("error")
        }))
    }
}
