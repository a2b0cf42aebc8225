/*
 * Decides whether the avatar offline bundle still needs installing. A bundle not marked installed
 * starts an installation for the user held in the shared reference; an installed one emits true at
 * once.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle
import de.dortevo.university.mobile.languageapplication.data.entity.User
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.atomic.AtomicReference

/**
 * Used as an RxJava flatMap step; both constructor values are shared with the rest of the chain.
 */
internal class EnsureLatestAvatarOfflineBundleCheck(
        private val viewModel: StudentGroupViewModel,
        private val userAtomicReference: AtomicReference<User>
) : Function<AvatarOfflineBundle, MaybeSource<Boolean>> {

    override fun apply(avatarOfflineBundle: AvatarOfflineBundle): MaybeSource<Boolean> {
        return if (!avatarOfflineBundle.installed)
            // The user is read from the reference when this step runs, so an earlier step must
            // already have stored it.
            this.viewModel.avatarOfflineBundleObservable.installAvatarOfflineBundle(this.userAtomicReference.get())
        else
            Maybe.just(true)
    }

}
