/*
 * For each user it loads the raw avatar, trying the local copy first and the online one if that
 * fails. It checks the dressed items through NormalizeUsersRaw. It generates a random avatar when
 * those items fail the check or when loading fails. Any replacement sets the shared flag, and the
 * users are collected in input order.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.User
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.atomic.AtomicReference

/**
 * This code normalizes the ids to avatar items
 * so we do not end up with a reference to items that do not exist anymore
 */
internal class NormalizeUsersFetch(
        private val users: List<User>,
        private val viewModel: StudentGroupViewModel,
        private val atomicReference: AtomicReference<Boolean>
) : Function<Boolean, MaybeSource<List<User>>> {
    override fun apply(it: Boolean): MaybeSource<List<User>> {
        val rawsMaybe: MutableList<Maybe<User>> = mutableListOf()
        for (user in users) {
            rawsMaybe.add(this.viewModel.userAvatarObservable.fetchLocalUserAvatarRaw(user).onErrorResumeNext {
                this.viewModel.userAvatarObservable.fetchOnlineUserAvatarRaw(user)
            }.flatMap(
                NormalizeUsersRaw(this.viewModel, this.atomicReference, user)
            ).onErrorResumeNext {
                // This handles errors from both fetches and from NormalizeUsersRaw. A user whose
                // avatar cannot be read at all still gets a random avatar and marks the batch as
                // changed.
                this.atomicReference.set(true)
                this.viewModel.generateRandomAvatar(user)
            })
        }
        // concat subscribes one user at a time. An empty users list yields an empty list.
        return Maybe.concat(rawsMaybe).toList().toMaybe()
    }
}
