package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.puzzle.DragDropPuzzleContent
import org.json.JSONObject

internal class DragDropPuzzleParser : SlideParseable<DragDropPuzzleContent>() {

    override fun parse(jsonObject: JSONObject): DragDropPuzzleContent {
        val id = jsonObject.parseSlideId()
        val requiresAnswer = jsonObject.parseSlideRequiresAnswer()
        val order = jsonObject.parseSlideOrder()
        val audioGroups = jsonObject.parseAudioGroupList()
        val feedbackAudioGroups = jsonObject.parseFeedbackAudioGroupList()
        // Unlike the optional images in other slide types, this image is mandatory: a missing
        // "image" object throws JSONException.
        val image = jsonObject.getJSONObject("image").parseSimpleImage()
        return DragDropPuzzleContent(
            id = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            image = image
        )
    }
}
