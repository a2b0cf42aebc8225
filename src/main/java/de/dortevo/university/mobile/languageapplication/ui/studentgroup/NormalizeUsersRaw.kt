/*
 * Checks one user's raw avatar. If its dressed items fail the view model's uniqueness check, it
 * sets the shared flag and generates a random avatar; otherwise it emits the user unchanged.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.atomic.AtomicReference

internal class NormalizeUsersRaw(
        private val viewModel: StudentGroupViewModel,
        private val atomicReference: AtomicReference<Boolean>,
        private val user: User
) : Function<UserAvatar.Raw, MaybeSource<User>> {

    override fun apply(raw: UserAvatar.Raw): MaybeSource<User> {
        return if (!this.viewModel.checkIfUniqueItemExists(raw.dressed)) {
            // The flag is set to true and never reset, so a single replaced user marks the whole
            // batch as changed.
            this.atomicReference.set(true)
            this.viewModel.generateRandomAvatar(user)
        } else Maybe.just(user)
    }
}
