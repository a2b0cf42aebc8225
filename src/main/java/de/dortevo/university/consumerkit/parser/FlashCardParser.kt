/*
 * Maps a flash card slide JSON object to FlashCardContent using the shared slide helpers. image is
 * optional because optJSONObject gives null, and optString tolerates an absent text key.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.game.flashcards.FlashCardContent
import org.json.JSONObject

class FlashCardParser : SlideParseable<FlashCardContent>() {

    override fun parse(jsonObject: JSONObject): FlashCardContent {
        return FlashCardContent(
            slideId = parseSlideId(jsonObject) ,
            requiresAnswer = parseSlideRequiresAnswer(jsonObject),
            order = parseSlideOrder(jsonObject),
            audioGroups = parseAudioGroupList(jsonObject),
            image = parseNullableSimpleImage(jsonObject.optJSONObject("image")),
            text = jsonObject.optString("text")
        )
    }

}
