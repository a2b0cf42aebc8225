package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.User

import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

import java.util.concurrent.atomic.AtomicReference

/**
 * Remembers the given [User] and checks whether an update of the user's avatar offline bundle
 * is available.
 *
 * @param userAtomicReference a reference that receives the [User]
 * @param viewModel the view model to borrow the avatar offline bundle observable from
 */
internal class PrecacheAvatarOfflineBundleFunction(
    private val userAtomicReference: AtomicReference<User>,
    private val viewModel: DownloadsViewModel
) : Function<User, MaybeSource<out Boolean>> {

    /**
     * Must run before the install functions that share this reference. They call get() and would
     * see no user, or a previous one, if this had not run.
     */
    @Throws(Throwable::class)
    override fun apply(user: User): MaybeSource<out Boolean> {
        // keep the user for installing the bundle later
        userAtomicReference.set(user)
        // check if an update is available for the offline bundle
        return viewModel.avatarOfflineBundleObservable.checkAvatarOfflineBundleUpdateAvailable(user)
    }
}
