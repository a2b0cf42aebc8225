/*
 * Reads a multiple-choice text slide from JSON: the common fields and audio through
 * SlideParseable's helpers, an optional title and the required alternatives.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.multiplechoice.text.MultipleChoiceTextContent
import org.json.JSONObject

class MultipleChoiceTextParser : SlideParseable<MultipleChoiceTextContent>() {
    /**
     * "alternatives" is required: objects with "id", "text" and "expectedSelection". A missing
     * title becomes an empty string.
     */
    override fun parse(jsonObject: JSONObject): MultipleChoiceTextContent {
        // getJSONArray throws JSONException when "alternatives" is missing. optString never
        // throws, so a slide without a title still parses.
        return MultipleChoiceTextContent(
            slideId = parseSlideId(jsonObject),
            requiresAnswer = parseSlideRequiresAnswer(jsonObject),
            order = parseSlideOrder(jsonObject),
            audioGroups = parseAudioGroupList(jsonObject),
            feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject),
            title = jsonObject.optString("title"),
            alternatives = parseSelectableAnswerDataList(jsonObject.getJSONArray("alternatives")),
        )
    }
}
