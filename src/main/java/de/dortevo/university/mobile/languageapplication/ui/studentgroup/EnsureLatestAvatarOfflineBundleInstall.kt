/*
 * Installs the avatar offline bundle for the user held in the shared reference, whatever the
 * emitted bundle says.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle
import de.dortevo.university.mobile.languageapplication.data.entity.User
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.atomic.AtomicReference

internal class EnsureLatestAvatarOfflineBundleInstall(
        private val viewModel: StudentGroupViewModel,
        private val userAtomicReference: AtomicReference<User>
) : Function<AvatarOfflineBundle, MaybeSource<Boolean>> {

    /**
     * Unlike EnsureLatestAvatarOfflineBundleCheck, this ignores the bundle's installed flag, so
     * installation runs even when the bundle is already installed.
     */
    override fun apply(it: AvatarOfflineBundle): MaybeSource<Boolean> {
        return this.viewModel.avatarOfflineBundleObservable.installAvatarOfflineBundle(this.userAtomicReference.get())
    }
}
