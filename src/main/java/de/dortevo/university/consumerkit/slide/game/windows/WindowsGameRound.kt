package de.dortevo.university.consumerkit.slide.game.windows

import de.dortevo.university.consumerkit.slide.common.audio.AudioData

/**
 * One round: the items behind the windows and the audio of the one to find.
 */
class WindowsGameRound(
    val gameItemId: Long,
    val items: List<WindowsItem>,
    val audio: AudioData,
) {
    var isAnswered = false
    var isCorrect = false
}
