/*
 * Parses a slide holding only a video: the common id, requiresAnswer and order fields, plus a
 * required "video" object handed to parseSimpleVideo.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.nointeraction.videoonly.VideoOnlyContent
import org.json.JSONObject

class VideoOnly : SlideParseable<VideoOnlyContent>() {
    override fun parse(jsonObject: JSONObject): VideoOnlyContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val videoJson = jsonObject.getJSONObject("video")
        val video = parseSimpleVideo(videoJson)
        // Audio groups are parsed inline while the result is built.
        return VideoOnlyContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = parseAudioGroupList(jsonObject),
            video = video
        )
    }
}
