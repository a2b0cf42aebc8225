/*
 * Reads a multiple-choice slide with a sentence and one image from JSON. The common fields and
 * audio come from SlideParseable's helpers, and the slide's own fields are required keys.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.multiplechoice.imagesentence.MultipleChoiceImageSentenceContent
import org.json.JSONObject

/**
 * Silences deprecation warnings for the whole class, including the calls made in parse.
 */
@Suppress("DEPRECATION")
class MultipleChoiceImageSentenceParser : SlideParseable<MultipleChoiceImageSentenceContent>() {
    /**
     * "sentence", "image", "alternatives" and "layout" are required.
     */
    override fun parse(jsonObject: JSONObject): MultipleChoiceImageSentenceContent {
        // Each getString, getJSONObject and getJSONArray throws JSONException when its key is
        // missing or of the wrong type, so one absent field fails the whole slide. layout goes to
        // SlideProperties as a raw string.
        return MultipleChoiceImageSentenceContent(
            slideId = parseSlideId(jsonObject),
            requiresAnswer = parseSlideRequiresAnswer(jsonObject),
            order = parseSlideOrder(jsonObject),
            audioGroups = parseAudioGroupList(jsonObject),
            feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject),
            sentence = jsonObject.getString("sentence"),
            image = parseSimpleImage(jsonObject.getJSONObject("image")),
            alternatives = parseSelectableAnswerDataList(jsonObject.getJSONArray("alternatives")),
            properties = SlideProperties(jsonObject.getString("layout")),
        )
    }
}
