/*
 * Builds a MultipleChoiceImagesContent from one slide JSON object. The id, requiresAnswer, order
 * and images fields are read with throwing getters, so org.json raises a JSONException when any is
 * missing. A missing title becomes an empty string through optString.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.multiplechoice.images.MultipleChoiceImagesContent
import org.json.JSONObject

class MultipleChoiceImagesSlideParser : SlideParseable<MultipleChoiceImagesContent>() {
    override fun parse(jsonObject: JSONObject): MultipleChoiceImagesContent {
        return MultipleChoiceImagesContent(
            slideId = jsonObject.getLong("id"),
            requiresAnswer = jsonObject.getBoolean("requiresAnswer"),
            order = jsonObject.getInt("order"),
            audioGroups = parseAudioGroupList(jsonObject),
            feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject),
            title = jsonObject.optString("title"),
            images = parseInteractionImageList(jsonObject.getJSONArray("images"))
        )
    }
}
