package de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.close

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.CompletableContentUnit
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.NavigationResult
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.ScorableContentUnit

/**
 * Decides where to go when the content closes. Implementations read stored state, so setCompleted
 * and setScore must be called before getCloseRedirectResult.
 */
interface ConsumerKitCloseStrategy : CompletableContentUnit, ScorableContentUnit {

    /**
     * [nextContentUnit] is currentUnit's next unit
     * [isSameMethod] indicates if learning method has changed in the post method feedback
     */
    fun getCloseRedirectResult(
        currentContentUnit: ContentUnit?,
        nextContentUnit: ContentUnit?,
        isSameMethod: Boolean
    ): NavigationResult
}
