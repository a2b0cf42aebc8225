/*
 * Holds a bingo slide's identity, answer requirement, order, game settings and items as shared
 * content data.
 */
package de.dortevo.university.consumerkit.slide.game.bingo

import de.dortevo.university.consumerkit.BaseContent

data class BingoGameContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    val gameProperties: BingoProperties,
    val items: List<BingoItem>,
) : BaseContent
