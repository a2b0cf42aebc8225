/*
 * Builds a Student from a fetched Nickname, adding the user held in the shared AtomicReference,
 * the model's group batch fields and any stored avatar.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.Nickname
import de.dortevo.university.mobile.languageapplication.data.entity.User

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

import java.util.concurrent.atomic.AtomicReference

class StudentCreator(
    private val userReference: AtomicReference<User>,
    private val model: StudentGroupViewModel
) : Function<Nickname, MaybeSource<out Student>> {

    override fun apply(t: Nickname): MaybeSource<out Student> {
        // Relies on the reference having been set earlier in the chain, as UserNicknameFetcher
        // does before its nickname lookup.
        val user = userReference.get()

        // The avatar is null when the model has no entry for this user id.
        return Maybe.just(
            Student(
                user.userId,
                user.username,
                model.groupBatch.createdAt,
                model.groupBatch.color,
                if (model.avatars.containsKey(user.userId)) model.avatars[user.userId] else null,
                t.nickname
            )
        )
    }
}
