/*
 * One-shot screen events from auto progression: continue with a given content unit, or leave.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.autoplay

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit

sealed interface AutoProgressionAction {
    data class ProceedNext(val contentUnit: ContentUnit) : AutoProgressionAction
    data object Exit : AutoProgressionAction
}
