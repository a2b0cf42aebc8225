/*
 * Ignores the incoming Boolean and emits the model's groupBatch as a Maybe, continuing a chain
 * with the current group batch.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

class GroupBatchJust(
    private val model: StudentGroupViewModel
) : Function<Boolean, MaybeSource<out CreationBatch>> {

    override fun apply(t: Boolean): MaybeSource<out CreationBatch> {
        // Read when apply runs, not at construction, so the model's value at that moment is used.
        return Maybe.just(model.groupBatch)
    }
}
