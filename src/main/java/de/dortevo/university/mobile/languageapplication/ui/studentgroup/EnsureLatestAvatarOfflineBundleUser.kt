/*
 * First step of the bundle update chain. It keeps the emitted user in a shared reference and asks
 * whether an avatar offline bundle update is available for that user.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.User
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.atomic.AtomicReference

internal class EnsureLatestAvatarOfflineBundleUser(
        private val userAtomicReference: AtomicReference<User>,
        private val viewModel: StudentGroupViewModel
) : Function<User, MaybeSource<Boolean>> {

    override fun apply(user: User): MaybeSource<Boolean> {
        /* We need the current user later for the installation of the bundle */
        this.userAtomicReference.set(user)
        // The reference is set before the check is built, so the reference already holds this user
        // when the result flows downstream.
        return this.viewModel.avatarOfflineBundleObservable.checkAvatarOfflineBundleUpdateAvailable(user)
    }
}
