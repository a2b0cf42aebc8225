/*
 * Reads an image-only slide from JSON: the shared slide fields, its audio groups and one required
 * image, passed by position to ImageOnlyContent. A missing image key throws JSONException.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.nointeraction.imageonly.ImageOnlyContent
import org.json.JSONObject

class ImageOnlySlideParser : SlideParseable<ImageOnlyContent>() {
    override fun parse(jsonObject: JSONObject): ImageOnlyContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val audioGroups = parseAudioGroupList(jsonObject)
        val image = parseSimpleImage(jsonObject.getJSONObject("image"))

        return ImageOnlyContent(id, requiresAnswer, order, audioGroups, image)
    }
}
