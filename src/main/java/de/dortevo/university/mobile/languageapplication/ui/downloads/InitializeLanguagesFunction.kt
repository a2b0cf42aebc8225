/*
 * Acts as a flat-mapping step that may record the incoming subject in a shared AtomicReference and
 * then switches the stream to the predefined content languages. Anyone holding the same reference
 * sees the stored subject once apply has run.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.data.tools.Subjects

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

import java.util.concurrent.atomic.AtomicReference

/**
 * Remember the given subject if it is set and continue with the predefined content languages.
 *
 */
internal class InitializeLanguagesFunction(
    private val initiallySelectedSubject: AtomicReference<Subject>
) : Function<Subject, MaybeSource<out List<PredefinedContentLanguage>>> {

    /**
     * The incoming subject is not passed downstream; only the language list is.
     */
    override fun apply(it: Subject): MaybeSource<out List<PredefinedContentLanguage>> {
        /** memorize the initially selected subject */
        if (Subjects.isSet(it)) {
            // When Subjects.isSet is false, the reference keeps whatever it held before, possibly
            // null.
            initiallySelectedSubject.set(it)
        }
        // The list is fetched again on each call rather than kept in this function.
        val predefinedContentLanguages = Languages.getPredefinedContentLanguages()
        return Maybe.just(predefinedContentLanguages)
    }
}
