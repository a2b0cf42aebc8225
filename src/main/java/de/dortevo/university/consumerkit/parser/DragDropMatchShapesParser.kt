package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.matchshapes.DragDropMatchShapesContent
import de.dortevo.university.consumerkit.slide.dragdrop.matchshapes.ShapePair
import org.json.JSONObject

internal class DragDropMatchShapesParser : SlideParseable<DragDropMatchShapesContent>() {

    override fun parse(jsonObject: JSONObject): DragDropMatchShapesContent {
        val id = jsonObject.parseSlideId()
        val requiresAnswer = jsonObject.parseSlideRequiresAnswer()
        val order = jsonObject.parseSlideOrder()
        val audioGroups = jsonObject.parseAudioGroupList()
        val feedbackAudioGroups = jsonObject.parseFeedbackAudioGroupList()
        val pairsJson = jsonObject.getJSONArray("pairs")
        val pairs = pairsJson.parseJsonArray(::parseShapePair)
        return DragDropMatchShapesContent(
            id = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            pairs = pairs
        )
    }

    /**
     * "image" and "shape" objects are required; a pair without either throws.
     */
    private fun parseShapePair(jsonObject: JSONObject): ShapePair {
        val image = jsonObject.getJSONObject("image").parseSimpleImage()
        val shape = jsonObject.getJSONObject("shape").parseSimpleImage()
        // An absent "text" becomes an empty string, never null.
        val text = jsonObject.optString("text")
        return ShapePair(image, shape, text)
    }
}
