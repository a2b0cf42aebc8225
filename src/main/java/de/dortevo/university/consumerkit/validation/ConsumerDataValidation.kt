/*
 * Checks consumer input for consistency before it is used and gathers every problem into one
 * message string. Each failing check appends a dash-prefixed line, so an empty result means all
 * checks passed. An unsupported language name is only logged as an error and never added to the
 * message.
 */
package de.dortevo.university.consumerkit.validation

import de.dortevo.university.consumerkit.InputData
import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.output.OutputData
import de.dortevo.university.consumerkit.slide.common.Keyboard

fun checkConsumerData(
    inputData: InputData, startFromSlide: Int, outputData: OutputData?
): String {
    var message = ""
    if (inputData.slideList.isEmpty()) {
        message += "- there are no slides"
    }
    // An empty slide list also fails this check, because no index satisfies 0 <= i < 0, so both
    // messages appear together.
    if (startFromSlide < 0 || startFromSlide >= inputData.slideList.size) {
        message += "\n- startFromSlide should be between 0 and size of slide list and list should not be empty"
    }
    // Id matching is skipped entirely when no output data is supplied.
    if (outputData != null) {
        if (outputData.contentUnitId != inputData.contentUnitId) {
            message += "\n- outputData.contentUnitId != inputData.contentUnitId"
        }
        if (outputData.slideshowId != inputData.slideshowId) {
            message += "\n- outputData.slideshowId != inputData.slideshowId"
        }
    }
    if (inputData.progression.type != "INTERACTION"
        && inputData.progression.type != "GAME" && inputData.progression.type != "QUIZ"
        && inputData.progression.type != "SUBJECT_TEST" && inputData.progression.type != "PRESENTATION"
        && inputData.progression.type != "FLASHCARD"
    ) {
        message += "\n- inputData.progression.type has wrong type, check INTERACTION, GAME, QUIZ, FLASHCARD, SUBJECT_TEST and PRESENTATION."
    }
    if (inputData.progression.type == "QUIZ") {
        // A missing slideShowProperties or duration falls back to -1, so it is reported; a
        // duration of 0 passes.
        if ((inputData.slideShowProperties?.duration ?: -1) < 0) {
            message += "\n- inputData.slideShowProperties?.duration in Progression:QUIZ is not valid"
        }
    }
    if (inputData.language.name != "english" && inputData.language.name != "french" && inputData.language.name != "german" && inputData.language.name != "italian"
        && inputData.language.name != "portuguese" && inputData.language.name != "brazilian portuguese" && inputData.language.name != "swedish"
        && inputData.language.name != "polish" && inputData.language.name != "spanish"
        && inputData.language.name != "russian" && inputData.language.name != "greek"
    ) {
        // Logged rather than appended, so a wrong language name alone still returns an empty
        // message.
        ConsumerLog.e(
            "\n- inputData.language.name has wrong name, check ${Keyboard::class.java.canonicalName} ",
            "SLIDE_DATA_NOT_VALID"
        )
    }
    // Every appended line after the first check starts with a newline, so a non-empty result can
    // begin with one.
    return message
}
