/*
 * Parses a puzzle slide, which carries only the shared slide fields, read through the inherited
 * helpers, and one required image.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.puzzle.DragDropPuzzleContent
import org.json.JSONObject

internal class DragDropPuzzleParser : SlideParseable<DragDropPuzzleContent>() {

    override fun parse(jsonObject: JSONObject): DragDropPuzzleContent {
        val id = parseSlideId(jsonObject)
        val requiresAnswer = parseSlideRequiresAnswer(jsonObject)
        val order = parseSlideOrder(jsonObject)
        val audioGroups = parseAudioGroupList(jsonObject)
        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)
        // getJSONObject throws when "image" is missing, so a puzzle slide cannot be built without
        // one.
        val image = parseSimpleImage(jsonObject.getJSONObject("image"))
        return DragDropPuzzleContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            image = image
        )
    }
}
