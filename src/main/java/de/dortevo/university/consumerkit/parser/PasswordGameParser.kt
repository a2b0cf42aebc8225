/*
 * Reads a password game slide from JSON: common fields, feedback audio, the word, an optional hint
 * and the number of tries.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.game.password.PasswordGameContent
import de.dortevo.university.consumerkit.slide.game.password.PasswordGameProperties
import org.json.JSONObject

class PasswordGameParser : SlideParseable<PasswordGameContent>() {
    /**
     * "word" and "properties.numberOfTries" are required; a missing "hint" becomes an empty string.
     */
    override fun parse(jsonObject: JSONObject): PasswordGameContent {
        // Only feedback audio is parsed, with no audioGroups. numberOfTries must sit inside a
        // "properties" object and be readable as an int, or getJSONObject or getInt throws
        // JSONException.
        return PasswordGameContent(
            slideId = parseSlideId(jsonObject),
            requiresAnswer = parseSlideRequiresAnswer(jsonObject),
            order = parseSlideOrder(jsonObject),
            feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject),
            word = jsonObject.getString("word"),
            hint = jsonObject.optString("hint"),
            gameProperties = PasswordGameProperties(jsonObject.getJSONObject("properties").getInt("numberOfTries")),
        )
    }
}
