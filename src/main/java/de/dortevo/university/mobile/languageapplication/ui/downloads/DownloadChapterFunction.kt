/*
 * Acts as a flat-mapping step that turns a Boolean emission into the Chapter stream supplied at
 * construction.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

/**
 * Continues with the given chapter [maybe], ignoring the incoming value.
 */
internal class DownloadChapterFunction(
    private val maybe: Maybe<Chapter>
) : Function<Boolean, MaybeSource<out Chapter>> {

    /**
     * The same maybe instance is returned on every call, whatever the Boolean is.
     */
    override fun apply(it: Boolean): MaybeSource<out Chapter> {
        return maybe
    }
}
