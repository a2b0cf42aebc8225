/*
 * Turns a JSON object into ImageSentenceContent. It combines the shared slide fields with an
 * images list, a separately stored imagesCount, an optional sentence, a singleSentence flag and a
 * layout nested inside properties.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.nointeraction.imagesentence.ImageSentenceContent
import org.json.JSONObject

class ImageSentenceSlideParser: SlideParseable<ImageSentenceContent>() {
    override fun parse(jsonObject: JSONObject): ImageSentenceContent {
        return ImageSentenceContent(
            slideId = jsonObject.getLong("id"),
            requiresAnswer = jsonObject.getBoolean("requiresAnswer"),
            order = jsonObject.getInt("order"),
            audioGroups = parseAudioGroupList(jsonObject),
            feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject),
            imageList = parseTextImageDataList(jsonObject.getJSONArray("images")),
            imagesCount = jsonObject.getInt("imagesCount"),
            sentence = jsonObject.optString("sentence"),
            singleSentence = jsonObject.getBoolean("singleSentence"),
            properties = SlideProperties(
                layout = jsonObject.getJSONObject("properties").getString("layout"))
        )
    }
}
