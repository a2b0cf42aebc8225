/*
 * Converts a memory game slide from JSON into MemoryGameContent. parse reads the shared slide
 * fields and a properties object, then maps each items entry through parseGameItem via
 * parseJsonArray. No audio groups are read at slide level.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.game.memory.MemoryGameContent
import de.dortevo.university.consumerkit.slide.game.memory.MemoryItem
import de.dortevo.university.consumerkit.slide.game.memory.MemoryProperties
import org.json.JSONObject

class MemoryGameParser : SlideParseable<MemoryGameContent>() {

    override fun parse(jsonObject: JSONObject): MemoryGameContent {
        val propertiesJson = jsonObject.getJSONObject("properties")
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")

        // numberOfPairs comes from the layout key and layoutType from the type key, so the JSON
        // names differ from the field names.
        val properties = MemoryProperties(
            numberOfPairs = propertiesJson.getInt("layout"),
            layoutType = propertiesJson.getString("type"),
            showPreview = propertiesJson.getBoolean("showPreview")
        )

        val items = parseJsonArray(jsonObject.getJSONArray("items"), ::parseGameItem)

        return MemoryGameContent(id, requiresAnswer, order, properties, items)
    }

    private fun parseGameItem(jsonObject: JSONObject): MemoryItem {
        // Each item needs an id, while its audio, image and text may all be absent.
        return MemoryItem(
            id = jsonObject.getLong("id"),
            audio = parseNullableAudio(jsonObject.optJSONObject("audio")),
            image = parseNullableSimpleImage(jsonObject.optJSONObject("image")),
            text = jsonObject.optString("text")
        )
    }
}
