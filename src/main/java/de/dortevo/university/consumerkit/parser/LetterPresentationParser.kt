/*
 * Parses a letter presentation slide from the shared slide fields and audio groups, plus required
 * text, a background colour string and an animation flag. Arguments go to
 * LetterPresentationContent by position, so their order must match its constructor, and any
 * missing key throws JSONException.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.nointeraction.letterpresentation.LetterPresentationContent
import org.json.JSONObject

class LetterPresentationParser : SlideParseable<LetterPresentationContent>() {

    override fun parse(jsonObject: JSONObject): LetterPresentationContent {
        val id = parseSlideId(jsonObject)
        val requiresAnswer = parseSlideRequiresAnswer(jsonObject)
        val order = parseSlideOrder(jsonObject)
        val audioGroups = parseAudioGroupList(jsonObject)
        val text = jsonObject.getString("text")
        val backgroundColorHex = jsonObject.getString("backgroundColor")
        val isAnimated = jsonObject.getBoolean("isAnimated")

        return LetterPresentationContent(id, requiresAnswer, order, audioGroups, text,
            backgroundColorHex, isAnimated)
    }
}
