/*
 * Ends the normalization chain. If the shared flag shows that any avatar was replaced, it deletes
 * the group batch's entry from userBatchPdfObservable, then emits the flag.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.User
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.atomic.AtomicReference

internal class NormalizeUsersFinish(
        private val atomicReference: AtomicReference<Boolean>,
        private val viewModel: StudentGroupViewModel
) : Function<List<User>, MaybeSource<Boolean>> {

    override fun apply(it: List<User>): MaybeSource<Boolean> {
        // The reference must hold a non-null value here, because the if check needs a real
        // Boolean. It is read only after every user has been processed.
        val changed = this.atomicReference.get()
        if (changed) {
            this.viewModel.userBatchPdfObservable.delete(this.viewModel.groupBatch.id)
        }
        return Maybe.just(changed)
    }
}
