/*
 * Puts a loaded bitmap on the student, republishes the student through the view model and caches
 * the bitmap by user id, then emits true.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.graphics.Bitmap
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

internal class LoadAvatarsStore(
        private val student: Student,
        private val viewModel: StudentGroupViewModel
) : Function<Bitmap, MaybeSource<Boolean>> {

    override fun apply(avatar: Bitmap): MaybeSource<Boolean> {
        this.student.avatar = avatar
        // The avatar is set before onNext, so observers receive the student with the new bitmap.
        this.viewModel.student.onNext(student)
        this.viewModel.avatars[student.userId] = avatar
        return Maybe.just(true)
    }
}
