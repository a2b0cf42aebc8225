/*
 * Reads a bingo game slide from JSON into BingoGameContent. Slide id, requiresAnswer and order
 * come from the top level, while layout, type and shuffle come from the required properties
 * object. Each entry of the items array is turned into a BingoItem by parseGameItem.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.game.bingo.BingoGameContent
import de.dortevo.university.consumerkit.slide.game.bingo.BingoItem
import de.dortevo.university.consumerkit.slide.game.bingo.BingoProperties
import org.json.JSONObject

class BingoGameParser : SlideParseable<BingoGameContent>() {

    override fun parse(jsonObject: JSONObject): BingoGameContent {
        // getJSONObject throws a JSONException when properties is missing, so a bingo slide
        // without it cannot be parsed.
        val propertyJson = jsonObject.getJSONObject("properties")

        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val layout = propertyJson.getInt("layout")
        val type = propertyJson.getString("type")
        val shuffle = propertyJson.getBoolean("shuffle")
        val properties = BingoProperties(layout, type, shuffle)

        val itemsJson = jsonObject.getJSONArray("items")
        // parseGameItem is applied to each object in the items array.
        val items = parseJsonArray(itemsJson) { parseGameItem(it) }

        return BingoGameContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            gameProperties = properties,
            items = items
        )
    }

    private fun parseGameItem(jsonObject: JSONObject): BingoItem {
        val id = jsonObject.getLong("id")
        // Audio is required for every item, while image and text are optional.
        val audioGroup = parseAudio(jsonObject.getJSONObject("audio"))
        // optJSONObject yields null when the key is absent, so the item simply has no image.
        val image = parseNullableSimpleImage(jsonObject.optJSONObject("image"))
        // optString returns an empty string rather than null when text is absent.
        val text = jsonObject.optString("text")

        return BingoItem(
            id = id,
            audio = audioGroup,
            image = image,
            text = text
        )
    }
}
