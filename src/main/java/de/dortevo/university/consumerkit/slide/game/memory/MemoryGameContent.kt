/*
 * Carries a memory game slide's id, answer flag and order, with its game settings and item list.
 */
package de.dortevo.university.consumerkit.slide.game.memory

import de.dortevo.university.consumerkit.BaseContent

data class MemoryGameContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    val gameProperties: MemoryProperties,
    val items: List<MemoryItem>,
) : BaseContent
