/*
 * Builds a NarrationContent from one slide JSON object. Of the direct fields, only id,
 * requiresAnswer, order and text are required. Layout defaults to FULLSCREEN, and a missing
 * backgroundImage reaches parseNullableSimpleImage as null through optJSONObject.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.nointeraction.narration.NarrationContent
import org.json.JSONObject

class NarrationParser : SlideParseable<NarrationContent>() {
    override fun parse(jsonObject: JSONObject): NarrationContent {
        // The JSON key fontColor feeds textColor, and a missing secondaryText, backgroundColor or
        // fontColor becomes an empty string.
        return NarrationContent(
            slideId = jsonObject.getLong("id"),
            requiresAnswer = jsonObject.getBoolean("requiresAnswer"),
            order = jsonObject.getInt("order"),
            audioGroups = parseAudioGroupList(jsonObject),
            text = jsonObject.getString("text"),
            properties = SlideProperties(jsonObject.optString("layout", "FULLSCREEN")),
            secondaryText = jsonObject.optString("secondaryText"),
            backgroundImage = parseNullableSimpleImage(jsonObject.optJSONObject("backgroundImage")),
            backgroundColor = jsonObject.optString("backgroundColor"),
            textColor = jsonObject.optString("fontColor"),
        )
    }
}
