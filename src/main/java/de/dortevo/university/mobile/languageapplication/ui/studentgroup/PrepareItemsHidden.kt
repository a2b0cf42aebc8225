/*
 * Picks the bundle items flagged hidden and emits them in random order as a new list, leaving the
 * bundle body unchanged.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

internal object PrepareItemsHidden : Function<AvatarOfflineBundleBody, MaybeSource<List<AvatarOfflineBundleItem>>> {
    override fun apply(avatarOfflineBundleBody: AvatarOfflineBundleBody): MaybeSource<List<AvatarOfflineBundleItem>> {
        val items = mutableListOf<AvatarOfflineBundleItem>()
        for (item in avatarOfflineBundleBody.items) {
            if (item.hidden) items.add(item)
        }
        // After shuffling, the first element is a random hidden item. When no item is hidden, the
        // empty list is still emitted rather than completing empty.
        items.shuffle()
        return Maybe.just(items)
    }
}
