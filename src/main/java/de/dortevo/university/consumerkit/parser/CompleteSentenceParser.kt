/*
 * Reads a complete-sentence multiple-choice slide from JSON into CompleteSentenceContent. Slide
 * id, requiresAnswer, order, answer, additionalTerms and properties.layout are required, and a
 * missing one makes the org.json getters throw. Slide audio and feedback audio come from the
 * shared helpers. Image, video and several text fields are optional.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.multiplechoice.completesentence.CompleteSentenceContent
import org.json.JSONObject

class CompleteSentenceParser : SlideParseable<CompleteSentenceContent>() {

    override fun parse(jsonObject: JSONObject): CompleteSentenceContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")

        // Audio and feedback audio
        val audioGroupList = parseAudioGroupList(jsonObject)
        val feedbackAudioGroupList = parseFeedbackAudioGroupList(jsonObject)

        // Answer and additional terms
        val answer = jsonObject.getString("answer")
        // The additional terms are plain strings read from a JSON array, alongside the single
        // answer string.
        val additionalTermsJsonArray = jsonObject.getJSONArray("additionalTerms")
        val additionalTerms = parseStringArray(additionalTermsJsonArray)

        // Properties
        val layout = jsonObject.getJSONObject("properties").getString("layout")
        val properties = SlideProperties(layout)

        // Image, text, video and question
        val image = parseNullableSimpleImage(jsonObject.optJSONObject("image"))
        val text = jsonObject.optString("text")
        val video = parseNullableSimpleVideo(jsonObject.optJSONObject("video"))
        val question = jsonObject.optString("question")
        val backgroundColor = jsonObject.optString("backgroundColor")
        // The JSON key imageFeedback is stored in the content's feedbackImage field.
        val imageFeedback = parseNullableSimpleImage(jsonObject.optJSONObject("imageFeedback"))

        return CompleteSentenceContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroupList,
            feedbackAudioGroups = feedbackAudioGroupList,
            answer = answer,
            additionalTerms = additionalTerms,
            properties = properties,
            image = image,
            text = text,
            video = video,
            question = question,
            backgroundColor = backgroundColor,
            feedbackImage = imageFeedback,
        )
    }
}
