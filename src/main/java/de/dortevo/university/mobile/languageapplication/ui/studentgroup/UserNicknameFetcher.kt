/*
 * Fetches a nickname for the incoming user through the model's nicknameObservable.fetchLocal,
 * after saving that user in a shared AtomicReference.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.Nickname
import de.dortevo.university.mobile.languageapplication.data.entity.User

import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

import java.util.concurrent.atomic.AtomicReference

class UserNicknameFetcher(
    private val userReference: AtomicReference<User>,
    private val model: StudentGroupViewModel
) : Function<User, MaybeSource<out Nickname>> {

    override fun apply(t: User): MaybeSource<out Nickname> {
        // Set before the lookup so a later step, such as StudentCreator holding the same
        // reference, can read this user.
        userReference.set(t)

        return model.nicknameObservable.fetchLocal(t)
    }
}
