package de.dortevo.university.consumerkit.slide.quiz

/**
 * duration: the quiz time in seconds (0: no limit, repeat wrong answers); slidesCount: how many
 * random slides a subject test plays.
 */
data class SlideShowProperties(
    val duration: Int?,
    val slidesCount: Int?,
)
