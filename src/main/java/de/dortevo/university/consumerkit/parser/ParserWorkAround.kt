/*
 * Chooses the maxScore for a slide's weight. GAME_WINDOW uses its item count, GAME_FALLING_LEAVES
 * uses the sum of FallingObjectPoints.roundPoints, GAME_PASSWORD uses 20.0, and other templates
 * keep the JSON value.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.game.fallingobjects.FallingObjectPoints
import org.json.JSONObject

/**
 * Overrides the given maxScore for some game templates.
 */
fun scoreMaxScoreParseWorkaround(jsonObject: JSONObject): Double {
    // Read first, so a missing maxScore throws even for overridden templates.
    val maxScore = jsonObject.getDouble("maxScore")
    return when (jsonObject.getString("template")) {
        "GAME_WINDOW" -> jsonObject.getJSONArray("items").length().toDouble()
        "GAME_FALLING_LEAVES" -> FallingObjectPoints.roundPoints.sum().toDouble()
        "GAME_PASSWORD" -> 20.0
        else -> maxScore
    }
}
