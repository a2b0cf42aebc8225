/*
 * Hands a list of users to the model's normalizeUsers and returns its Maybe, so that call can
 * serve as an RxJava flatMap step.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.entity.User

import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

class UserNormalizer(
    private val model: StudentGroupViewModel
) : Function<List<User>, MaybeSource<out Boolean>> {

    override fun apply(t: List<User>): MaybeSource<out Boolean> {
        return model.normalizeUsers(t)
    }
}
