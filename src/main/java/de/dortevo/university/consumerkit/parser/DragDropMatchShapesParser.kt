/*
 * Parses a match-shapes slide into DragDropMatchShapesContent. It reads the shared fields through
 * the inherited helpers and hands each entry of the required "pairs" array to parseShapePair
 * through the generic parseJsonArray helper.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.matchshapes.DragDropMatchShapesContent
import de.dortevo.university.consumerkit.slide.dragdrop.matchshapes.ShapePair
import org.json.JSONObject

internal class DragDropMatchShapesParser : SlideParseable<DragDropMatchShapesContent>() {

    override fun parse(jsonObject: JSONObject): DragDropMatchShapesContent {
        val id = parseSlideId(jsonObject)
        val requiresAnswer = parseSlideRequiresAnswer(jsonObject)
        val order = parseSlideOrder(jsonObject)
        val audioGroups = parseAudioGroupList(jsonObject)
        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)
        val pairsJson = jsonObject.getJSONArray("pairs")
        val pairs = parseJsonArray(pairsJson, ::parseShapePair)
        return DragDropMatchShapesContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            shapePairs = pairs
        )
    }

    /**
     * Builds one pair from an "image" object and a "shape" object, each parsed with
     * parseSimpleImage.
     */
    private fun parseShapePair(jsonObject: JSONObject): ShapePair {
        val image = parseSimpleImage(jsonObject.getJSONObject("image"))
        val shape = parseSimpleImage(jsonObject.getJSONObject("shape"))
        // Only "text" is optional: optString returns an empty string when it is missing. Both
        // image objects are required.
        val text = jsonObject.optString("text")
        return ShapePair(image, shape, text)
    }
}
