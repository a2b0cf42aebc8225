package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle
import de.dortevo.university.mobile.languageapplication.data.entity.User

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

import java.util.concurrent.atomic.AtomicReference

/**
 * Installs the avatar offline bundle for the referenced user if the mapped [AvatarOfflineBundle]
 * is currently not installed already.
 *
 * @param viewModel the viewmodel to borrow the avatar offline bundle observable from
 * @param userAtomicReference a reference to the User the avatar is associated to
 */
internal class InstallIfNotInstalledFunction(
    private val viewModel: DownloadsViewModel,
    private val userAtomicReference: AtomicReference<User>
) : Function<AvatarOfflineBundle, MaybeSource<out Boolean>> {

    override fun apply(avatarOfflineBundle: AvatarOfflineBundle): MaybeSource<out Boolean> {
        // Installs only when the bundle is missing. An installed bundle maps straight to true
        // without reading the user reference.
        return if (!avatarOfflineBundle.installed) {
            // The user must already be in the reference from an earlier step in the chain.
            viewModel.avatarOfflineBundleObservable.installAvatarOfflineBundle(userAtomicReference.get())
        } else {
            Maybe.just(true)
        }
    }
}
