/*
 * Ends random avatar generation by throwing away the interaction and emitting the user the avatar
 * was generated for.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarInteraction
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

internal class GenerateRandomAvatarResult(
        private val user: User
) : Function<UserAvatarInteraction, MaybeSource<User>> {

    /**
     * The emitted user is the one captured at construction, not anything derived from the
     * interaction.
     */
    override fun apply(it: UserAvatarInteraction): MaybeSource<User> {
        return Maybe.just(this.user)
    }

}
