/*
 * Checks that every creation batch user has a QR code, emitting true if so and an
 * UnsupportedUsersFoundException error otherwise.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

object UnsupportedUsersCheck : Function<List<CreationBatchUser>, MaybeSource<out Boolean>> {

    override fun apply(t: List<CreationBatchUser>): MaybeSource<out Boolean> {
        for (user in t) {
            // The first user without a QR code ends the check at once; an empty list passes.
            if (user.qrCode == null) {
                return Maybe.error(UnsupportedUsersFoundException())
            }
        }

        return Maybe.just(true)
    }
}
