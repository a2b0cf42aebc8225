package de.dortevo.university.consumerkit.slide.game.fallingobjects

import de.dortevo.university.consumerkit.slide.common.audio.AudioData

/**
 * One round: the items that fall and the audio of the one to catch (gameItemId is its audio's
 * asset id).
 */
class FallingObjectsGameRound(
    val gameItemId: Long,
    val items: List<FallingObject>,
    val audio: AudioData,
) {
    var isAnswered = false
    var isCorrect = false
}
