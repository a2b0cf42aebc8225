package de.dortevo.university.consumerkit.slide.nointeraction.videoonly

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleVideo

/**
 * Content for a slide holding a single video and nothing else.
 */
data class VideoOnlyContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    val video: SimpleVideo
) : BaseContent
