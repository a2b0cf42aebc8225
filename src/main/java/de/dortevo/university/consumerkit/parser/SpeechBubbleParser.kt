/*
 * Builds SpeechBubbleContent from a slide JSON object. The shared id, requiresAnswer, order and
 * audio-group fields come from inherited helpers, plus a required "sentence" string and "video"
 * object.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.nointeraction.speechbubble.SpeechBubbleContent
import org.json.JSONObject

class SpeechBubbleParser : SlideParseable<SpeechBubbleContent>() {

    override fun parse(jsonObject: JSONObject): SpeechBubbleContent {
        // The common header fields go through the inherited parseSlide* helpers rather than direct
        // getLong/getBoolean/getInt calls.
        val id = parseSlideId(jsonObject)
        val requiresAnswer = parseSlideRequiresAnswer(jsonObject)
        val order = parseSlideOrder(jsonObject)
        val audioGroup = parseAudioGroupList(jsonObject)
        val sentence = jsonObject.getString("sentence")
        // getJSONObject throws JSONException when "video" is absent, so the whole slide fails to
        // parse.
        val video = parseSimpleVideo(jsonObject.getJSONObject("video"))

        return SpeechBubbleContent(
            id,
            requiresAnswer,
            order,
            audioGroup,
            sentence,
            video,
        )
    }
}
