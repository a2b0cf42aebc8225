/*
 * Parses a window-game slide into WindowsGameContent. The "properties" object supplies the round
 * count and opening time for WindowsProperties. Each element of "items" becomes a WindowsItem
 * through parseGameItem, applied by parseJsonArray. Only feedback audio groups are read; no plain
 * audio-group list is parsed for this slide type.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.game.windows.WindowsGameContent
import de.dortevo.university.consumerkit.slide.game.windows.WindowsItem
import de.dortevo.university.consumerkit.slide.game.windows.WindowsProperties
import org.json.JSONObject

class WindowGameParser : SlideParseable<WindowsGameContent>() {
    override fun parse(jsonObject: JSONObject): WindowsGameContent {
        // "properties" is fetched first, so if it is missing the parse fails before any other
        // field is read.
        val propertiesJson = jsonObject.getJSONObject("properties")

        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)
        // Both numbers are required ints inside "properties"; getInt throws JSONException when
        // either is absent.
        val numberOfRounds = propertiesJson.getInt("numberOfRounds")
        val openingTime = propertiesJson.getInt("openingTime")

        val properties = WindowsProperties(numberOfRounds, openingTime)
        // parseGameItem is passed as a bound method reference, so it is applied to each element of
        // the required "items" array.
        val items = parseJsonArray(jsonObject.getJSONArray("items"), this::parseGameItem)

        return WindowsGameContent(
            id,
            requiresAnswer,
            order,
            feedbackAudioGroups,
            properties,
            items,
        )
    }

    /**
     * Each item must have an "id" and an "audio" object. "image" and "text" are optional, so an
     * item may carry either, both or neither.
     */
    private fun parseGameItem(jsonObject: JSONObject): WindowsItem {
        val id = jsonObject.getLong("id")
        val audio = parseAudio(jsonObject.getJSONObject("audio"))
        val image = parseNullableSimpleImage(jsonObject.optJSONObject("image"))
        // optString returns a default instead of throwing when "text" is absent.
        val text = jsonObject.optString("text")

        return WindowsItem(
            id,
            audio,
            image,
            text,
        )
    }
}
