/*
 * Builds HiddenObjectContent from JSON, including the highlighter shape that marks the hidden
 * object. Each shape coordinate and size passes through fixWrongShapeValues. layout falls back to
 * SlideProperties.WITH_TEXT when absent.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.quiz.hiddenobject.HiddenObjectContent
import de.dortevo.university.consumerkit.slide.quiz.hiddenobject.ObjectProperties
import org.json.JSONObject
import kotlin.math.min

class HiddenObjectParser: SlideParseable<HiddenObjectContent>() {

    override fun parse(jsonObject: JSONObject): HiddenObjectContent {
        // highlighterShape is required; getJSONObject throws if it is missing, before any content
        // is built.
        val shapeToParse = jsonObject.getJSONObject("highlighterShape")

        return HiddenObjectContent(
            slideId = jsonObject.getLong("id"),
            requiresAnswer = jsonObject.getBoolean("requiresAnswer"),
            order = jsonObject.getInt("order"),
            audioGroups = parseAudioGroupList(jsonObject),
            image = parseSimpleImage(jsonObject.getJSONObject("image")),
            sentence = jsonObject.optString("text"),
            objectProperties = ObjectProperties(
                type = shapeToParse.getString("type"),
                x = fixWrongShapeValues(shapeToParse.getInt("x")),
                y = fixWrongShapeValues(shapeToParse.getInt("y")),
                height = fixWrongShapeValues(shapeToParse.getInt("height")),
                width = fixWrongShapeValues(shapeToParse.getInt("width")),
            ),
            properties = SlideProperties(
                layout = jsonObject.optString("layout", SlideProperties.WITH_TEXT)
            )
        )
    }


    // Caps shape values at 1000.
    private fun fixWrongShapeValues(value: Int): Int {
        // Only the upper bound applies. A value above ObjectProperties.MAX_VALUE_INT is replaced
        // by it, while smaller values, including negatives such as -20, pass through unchanged.
        return min(value, ObjectProperties.MAX_VALUE_INT)
    }
}
