package de.dortevo.university.consumerkit

import de.dortevo.university.consumerkit.consumer.Language
import de.dortevo.university.consumerkit.consumer.Progression
import de.dortevo.university.consumerkit.consumer.ScoreType
import de.dortevo.university.consumerkit.slide.common.SlideScoreWeight
import de.dortevo.university.consumerkit.slide.quiz.SlideShowProperties

/**
 * A parsed slideshow, as Parser builds it and ConsumerView plays it.
 */
data class InputData(
    val slideshowId: Long,
    val contentUnitId: Long,
    val progression: Progression,
    val language: Language,
    val scoreType: ScoreType,
    val slideList: List<BaseContent>,
    val slideScoreWeights: List<SlideScoreWeight>,
    val slideShowProperties: SlideShowProperties?,
)
