/*
 * Converts a falling-objects game slide from JSON into FallingObjectsContent. parse reads the
 * shared slide fields, a properties object with difficulty and base speed, each item through
 * parseGameItem via parseJsonArray, and an optional background image. Only feedback audio groups
 * are read at slide level.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.game.fallingobjects.FallingObject
import de.dortevo.university.consumerkit.slide.game.fallingobjects.FallingObjectsContent
import de.dortevo.university.consumerkit.slide.game.fallingobjects.FallingObjectsProperties
import org.json.JSONObject

class FallingObjectsGameParser : SlideParseable<FallingObjectsContent>() {

    override fun parse(jsonObject: JSONObject): FallingObjectsContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")

        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)

        // Both values are required integers inside properties, so a missing properties object or
        // key throws.
        val properties = FallingObjectsProperties(
            jsonObject.getJSONObject("properties").getInt("gameDifficulty"),
            jsonObject.getJSONObject("properties").getInt("baseSpeedMilliseconds")
        )

        val items = parseJsonArray(jsonObject.getJSONArray("items"), ::parseGameItem)

        val backgroundImage = parseNullableSimpleImage(jsonObject.optJSONObject("backgroundImage"))

        // Arguments are positional, so their order must match the FallingObjectsContent
        // constructor.
        return FallingObjectsContent(id, requiresAnswer, order, feedbackAudioGroups, properties, items, backgroundImage)
    }

    private fun parseGameItem(jsonObject: JSONObject): FallingObject {
        val audio = parseAudio(jsonObject.getJSONObject("audio"))
        // The item's text key becomes correctWord. Each item requires audio, while its image may
        // be absent.
        val correctWord = jsonObject.getString("text")
        val image = parseNullableSimpleImage(jsonObject.optJSONObject("image"))

        return FallingObject(audio, correctWord, image)
    }
}
