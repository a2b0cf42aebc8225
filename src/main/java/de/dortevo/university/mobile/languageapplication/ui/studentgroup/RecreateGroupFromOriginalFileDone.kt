/*
 * Turns the nested CreationBatchUser lists into a single true, ignoring their content.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

internal object RecreateGroupFromOriginalFileDone : Function<List<List<CreationBatchUser>>, MaybeSource<Boolean>> {

    /**
     * Any input, including an empty outer list, maps to true.
     */
    override fun apply(it: List<List<CreationBatchUser>>): MaybeSource<Boolean> {
        return Maybe.just(true)
    }

}
