/*
 * Builds a SentenceBuilderContent from one slide JSON object. The id, requiresAnswer and order
 * fields go through the parseSlideId, parseSlideRequiresAnswer and parseSlideOrder helpers rather
 * than direct getters.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.dragdrop.sentencebuilder.SentenceBuilderContent
import org.json.JSONObject

class SentenceBuilderParser : SlideParseable<SentenceBuilderContent>() {
    override fun parse(jsonObject: JSONObject): SentenceBuilderContent {
        // correctCombination, additionalTerms, feedbackSentence and layout are required and throw
        // when missing. A missing image reaches parseNullableSimpleImage as null through
        // optJSONObject, and a missing title becomes an empty string.
        return SentenceBuilderContent(
            slideId = parseSlideId(jsonObject),
            requiresAnswer = parseSlideRequiresAnswer(jsonObject),
            order = parseSlideOrder(jsonObject),
            audioGroups = parseAudioGroupList(jsonObject),
            feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject),
            title = jsonObject.optString("title"),
            correctCombination = parseStringArray(jsonObject.getJSONArray("correctCombination")),
            feedbackSentence = jsonObject.getString("feedbackSentence"),
            properties = SlideProperties(jsonObject.getString("layout")),
            image = parseNullableSimpleImage(jsonObject.optJSONObject("image")),
            additionalTerms = parseStringArray(jsonObject.getJSONArray("additionalTerms")),
        )
    }
}
