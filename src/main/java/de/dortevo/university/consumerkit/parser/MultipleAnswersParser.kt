/*
 * Builds MultipleAnswersContent from a slide JSON object. It reads the shared fields, audio and
 * feedback audio groups, and a required sentence, answers array and layout. It also reads an
 * optional text, image, video, background colour and feedback image.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.multiplechoice.multipleanswers.MultipleAnswersContent
import org.json.JSONObject

class MultipleAnswersParser : SlideParseable<MultipleAnswersContent>() {

    override fun parse(jsonObject: JSONObject): MultipleAnswersContent {
        // Layout is read from the top level here, not from a properties object, and the feedback
        // image comes from the imageFeedback key. The get reads throw when their keys are missing,
        // while the opt reads do not.
        return MultipleAnswersContent(
            slideId = jsonObject.getLong("id"),
            requiresAnswer = jsonObject.getBoolean("requiresAnswer"),
            order = jsonObject.getInt("order"),
            audioGroups = parseAudioGroupList(jsonObject),
            feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject),
            sentence = jsonObject.getString("sentence"),
            answers = parseSelectableAnswerDataList(jsonObject.getJSONArray("answers")),
            properties = SlideProperties(
                layout = jsonObject.getString("layout")
            ),
            text = jsonObject.optString("text"),
            image = parseNullableSimpleImage(jsonObject.optJSONObject("image")),
            video = parseNullableSimpleVideo(jsonObject.optJSONObject("video")),
            backgroundColor = jsonObject.optString("backgroundColor"),
            feedbackImage = parseNullableSimpleImage(jsonObject.optJSONObject("imageFeedback"))
        )
    }
}
