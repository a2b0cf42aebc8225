/*
 * Builds a PickAnswerContent from one slide JSON object, mapping the JSON title to sentence and
 * textOptions to alternatives.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.quiz.pickanswer.PickAnswerContent
import org.json.JSONObject

class PickAnswerParser : SlideParseable<PickAnswerContent>() {
    override fun parse(jsonObject: JSONObject): PickAnswerContent {
        // Unlike in NarrationParser, layout and image are required here. getString and
        // getJSONObject throw when they are missing, so there is no FULLSCREEN default.
        return PickAnswerContent(
            slideId = jsonObject.getLong("id"),
            requiresAnswer = jsonObject.getBoolean("requiresAnswer"),
            order = jsonObject.getInt("order"),
            audioGroups = parseAudioGroupList(jsonObject),
            sentence = jsonObject.optString("title"),
            image = parseSimpleImage(jsonObject.getJSONObject("image")),
            alternatives = parseSelectableAnswerDataList(jsonObject.getJSONArray("textOptions")),
            properties = SlideProperties(jsonObject.getString("layout")),
        )
    }
}
