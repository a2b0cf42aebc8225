/*
 * Plain holder for a slide's id, its answer requirement and its position.
 */
package de.dortevo.university.consumerkit.slide.noslide

import de.dortevo.university.consumerkit.BaseContent

class NoSlideContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int
) : BaseContent
