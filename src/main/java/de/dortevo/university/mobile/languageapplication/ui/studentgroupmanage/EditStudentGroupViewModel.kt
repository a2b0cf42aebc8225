/*
 * Loads one student group for editing, lets the screen change its color and icon, and saves the
 * label, color and icon back. `initialize` runs `refreshData`, which takes the active user's
 * creation batches, picks the one with the given id, fills in a default color and icon, stores it
 * in `_group` and emits it on `group`. `updateColor`, `updateIcon` and `saveChanges` all change
 * that stored `_group`, so they should only be called after `group` has emitted. Progress is
 * reported on `state` as "loading", then "ready", "complete" or "error".
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches
import de.dortevo.university.mobile.languageapplication.data.tools.GroupIcons
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Group

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.subjects.PublishSubject

import org.jalvavo.instancefactory.Fi

class EditStudentGroupViewModel : BaseViewModel() {

    private val userObservable: UserObservable by lazy {
        Fi.get(UserObservable::class.java)
    }

    private val userBatchProcessObservable: UserBatchProcessObservable by lazy {
        Fi.get(UserBatchProcessObservable::class.java)
    }

    private val assetsObservable: AssetsObservable by lazy {
        Fi.get(AssetsObservable::class.java)
    }

    /**
     * Assigned only by a successful `refreshData`; reading it before then throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var _group: Group

    /**
     * A `PublishSubject` does not replay, so a subscriber must attach before `initialize` or it
     * misses "loading" and the result.
     */
    val state = PublishSubject.create<String>()
    val next = PublishSubject.create<Class<out AppCompatActivity>>()
    val group = PublishSubject.create<Group>()
    val groupNonExistent = PublishSubject.create<Boolean>()

    fun initialize(groupId: Long) {
        refreshData(groupId)
    }

    fun updateColor(color: Int) {
        _group.color = color
    }

    fun updateIcon(icon: String) {
        _group.icon = GroupIcons.getIcon(icon)
    }

    fun saveChanges(groupName: String) {
        state.onNext("loading")
        // The label is set before the save runs, so if the save fails, `_group` still holds the
        // new label.
        _group.label = groupName

        subscription(
            userBatchProcessObservable.updateCreationBatchLabelIconColor(
                _group.id, _group.label, _group.color, _group.icon.name
            )
                .flatMap {
                    // After the update succeeds, the stored PDF at a path keyed by the group id is
                    // deleted (id 7 gives "/user.batches/7.pdf"). "complete" is emitted only when
                    // both steps succeed.
                    assetsObservable.deleteRawPath(
                        "/user.batches/${_group.id}.pdf"
                    )
                }
                .subscribe(
                    {
                        state.onNext("complete")
                    }, {
                        // Both a failed update and a failed delete end here.
                        messages.top.error.onNext(ParameterizedMessage(
                            R.string.student_group_save_error
                        ))
                        state.onNext("error")
                    }
                )
        )
    }

    private fun refreshData(groupId: Long) {
        state.onNext("loading")

        subscription(
            userObservable
                .fetchActive()
                .flatMap { _user ->
                    userBatchProcessObservable.fetchCreationBatches(_user)
                }
                .map { userCreationBatches ->
                    userCreationBatches.firstOrNull { it.id == groupId }
                        ?: throw IllegalArgumentException("Batch not found")
                }
                .doOnError {
                    // `doOnError` sees every upstream error: a failure of `fetchActive`, a failure
                    // of `fetchCreationBatches`, or the missing-id check. So this also fires when
                    // the fetch itself fails. The error still continues to the subscribe error
                    // handler, which posts the read message and emits "error".
                    groupNonExistent.onNext(true)
                }
                // Fill in the default color and icon where the batch has none
                .flatMap {
                    Maybe.just(
                        CreationBatch(
                            it.id,
                            it.key,
                            it.label,
                            it.creatorId,
                            it.color ?: CreationBatches.getDefaultColor(),
                            it.icon ?: CreationBatches.getDefaultIcon().name,
                            it.createdAt,
                            it.updatedAt
                        )
                    )
                }
                .subscribe(
                    {
                        // `_group` is assigned before `group` emits, so a listener can call the
                        // update methods as soon as it receives the group.
                        _group = Group(
                            it.id,
                            it.label,
                            it.color,
                            GroupIcons.getIcon(it.icon),
                            null
                        )

                        group.onNext(_group)
                        state.onNext("ready")
                    }, {
                        messages.top.error.onNext(ParameterizedMessage(
                            R.string.student_group_read_error
                        ))
                        state.onNext("error")
                    }
                )
        )
    }
}
