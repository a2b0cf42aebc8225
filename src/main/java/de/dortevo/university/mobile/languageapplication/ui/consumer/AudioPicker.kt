/*
 * Builds an audio selection that keeps every SLIDE entry, cuts SLIDESHOW entries down to one per
 * score type and drops any other type.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedbackNormalized
import kotlin.random.Random

object AudioPicker {
    fun pick(audios: List<AudioFeedbackNormalized>): List<AudioFeedbackNormalized> {
        val grouped = audios.groupBy { it.audioFeedbackType }
        val slides = grouped["SLIDE"] ?: emptyList()
        // One randomly chosen slideshow audio per score type
        val slideshow = grouped["SLIDESHOW"]?.groupBy {it.scoreType}?.mapValues {
            // Groups from groupBy are never empty, so random cannot throw here.
            it.value.random<AudioFeedbackNormalized>(Random.Default)
        }?.values?.toList() ?: emptyList()
        return slides + slideshow
    }
}
