/*
 * Records a chosen avatar item in a shared reference and adds it to the given user through the
 * view model's interaction observable, emitting the resulting UserAvatarInteraction.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarInteraction
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.atomic.AtomicReference

internal class GenerateRandomAvatarItem(
        private val atomicReferenceItem: AtomicReference<AvatarOfflineBundleItem>,
        private val viewModel: StudentGroupViewModel,
        private val user: User
) : Function<AvatarOfflineBundleItem, MaybeSource<UserAvatarInteraction>> {

    override fun apply(item: AvatarOfflineBundleItem): MaybeSource<UserAvatarInteraction> {
        // The reference is passed in by the caller, so the caller can read which item was assigned
        // after this step runs.
        this.atomicReferenceItem.set(item)
        // get() returns the item just stored unless another thread replaced it in between, so the
        // id normally matches the emitted item.
        return this.viewModel.userAvatarInteractionComboObservable.addToUser(
                this.user, this.atomicReferenceItem.get().id
        )
    }
}
