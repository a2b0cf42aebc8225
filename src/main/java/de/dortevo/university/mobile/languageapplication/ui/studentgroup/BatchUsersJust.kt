/*
 * Ignores the incoming Boolean and emits the user list fixed at construction as a Maybe, so a
 * chain can go on with those users after a Boolean-producing step.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

class BatchUsersJust(private val creationBatchUsers: List<CreationBatchUser>) :
    Function<Boolean, MaybeSource<out List<CreationBatchUser>>> {

    override fun apply(t: Boolean): MaybeSource<out List<CreationBatchUser>> {
        return Maybe.just(creationBatchUsers)
    }
}
