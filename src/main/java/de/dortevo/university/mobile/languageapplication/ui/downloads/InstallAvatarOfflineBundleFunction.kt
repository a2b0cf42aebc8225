package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle
import de.dortevo.university.mobile.languageapplication.data.entity.User

import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

import java.util.concurrent.atomic.AtomicReference

/**
 * Installs the avatar offline bundle for the referenced user.
 *
 * @param viewModel the viewmodel to borrow the avatar offline bundle observable from
 * @param userAtomicReference a reference to the User the avatar is associated to
 */
internal class InstallAvatarOfflineBundleFunction(
    private val viewModel: DownloadsViewModel,
    private val userAtomicReference: AtomicReference<User>
) : Function<AvatarOfflineBundle, MaybeSource<out Boolean>> {

    override fun apply(it: AvatarOfflineBundle): MaybeSource<out Boolean> {
        // The bundle value is ignored and only the user is used. This relies on the user having
        // been stored in the reference earlier in the chain.
        return viewModel.avatarOfflineBundleObservable.installAvatarOfflineBundle(userAtomicReference.get())
    }
}
