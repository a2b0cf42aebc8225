/*
 * Picks, from a list of creation batches, the one whose id equals the group id given at
 * construction, for use as an RxJava mapping step.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch

import io.reactivex.rxjava3.functions.Function

class BatchFinder(
    private val groupId: Long
) : Function<List<CreationBatch>, CreationBatch> {

    override fun apply(t: List<CreationBatch>): CreationBatch {
        for (batch in t) {
            if (batch.id == groupId) {
                return batch
            }
        }

        // Reached when no batch matches, including on an empty list, so the stream using this
        // function fails with this exception.
        throw IllegalArgumentException("Batch not found")
    }
}
