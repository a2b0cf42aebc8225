/*
 * Builds VideoSentenceContent from the common slide fields, audio groups, a required video and
 * title, and a layout. Every key read here is required, so any missing one raises JSONException.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.nointeraction.videosentence.VideoSentenceContent
import org.json.JSONObject

class VideoSentenceSlideParser : SlideParseable<VideoSentenceContent>() {
    override fun parse(jsonObject: JSONObject): VideoSentenceContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val audioGroups = parseAudioGroupList(jsonObject)
        val video = parseSimpleVideo(jsonObject.getJSONObject("video"))
        val title = jsonObject.getString("title")
        // Layout is nested: both the "properties" object and its "layout" string must exist, or
        // getJSONObject/getString throws.
        val properties = SlideProperties(jsonObject.getJSONObject("properties").getString("layout"))

        return VideoSentenceContent(
            id,
            requiresAnswer,
            order,
            audioGroups,
            video,
            title,
            properties,
        )
    }
}
