/*
 * Builds VideoOnlyContent from the common slide fields, the audio groups and a required "video"
 * object. A missing required key raises JSONException.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.nointeraction.videoonly.VideoOnlyContent
import org.json.JSONObject

class VideoOnlyParser : SlideParseable<VideoOnlyContent>() {

    override fun parse(jsonObject: JSONObject): VideoOnlyContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val audioGroup = parseAudioGroupList(jsonObject)
        // The video is required: getJSONObject throws when "video" is absent.
        val video = parseSimpleVideo(jsonObject.getJSONObject("video"))

        return VideoOnlyContent(
            id,
            requiresAnswer,
            order,
            audioGroup,
            video,
        )
    }
}
