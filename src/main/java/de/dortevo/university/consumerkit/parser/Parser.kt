/*
 * Turns a slideshow JSON document into InputData. parseInputData first fills extensionMap, then
 * reads the top-level fields and walks the _embedded slides array twice: once for slide contents
 * and once for score weights. Each slide goes to the SlideParseable chosen by
 * SlideParseableFactory, with this Parser attached before it parses.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.InputData
import de.dortevo.university.consumerkit.consumer.Language
import de.dortevo.university.consumerkit.consumer.Progression
import de.dortevo.university.consumerkit.consumer.ScoreType
import de.dortevo.university.consumerkit.slide.common.SlideScoreWeight
import de.dortevo.university.consumerkit.slide.quiz.SlideShowProperties
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Parser translates the given slideshow json into InputData.
 */
class Parser(val parseParameters: ParseParameters) {

    private val slideParseableFactory = SlideParseableFactory()

    /**
     * Replaced on every parseInputData call, so it holds only the latest document's mapping and is
     * empty before the first call.
     */
    var extensionMap = emptyMap<Long, String>()
        private set

    fun parseInputData(jsonObject: String): InputData {
        return parseInputData(JSONObject(jsonObject))
    }

    fun parseInputData(jsonObject: JSONObject): InputData {
        // Assigned before parseSlides runs, so it is already filled when slide parsers are handed
        // this Parser.
        extensionMap = parseExtensionMap(jsonObject.getJSONObject("assetExtensionsMapping"))
        val embedded = jsonObject.getJSONObject("_embedded")
        // The language name is lowercased with the default locale, so "German" becomes "german". A
        // missing scoreType falls back to "A".
        return InputData(
            parseParameters.slideshowId,
            parseParameters.contentUnitId,
            Progression(jsonObject.getString("progressionType")),
            Language(embedded.getJSONObject("language").getString("name").lowercase(Locale.getDefault())),
            ScoreType(jsonObject.optString("scoreType", "A")),
            parseSlides(embedded.getJSONArray("slides")),
            parseSlideScoreWeights(embedded.getJSONArray("slides")),
            parseSlideProperties(jsonObject),
        )
    }

    /**
     * Checks json to see if all the slides can be parsed.
     */
    fun canSlidesBeParsed(jsonObject: JSONObject): Boolean {
        // Returns false when the factory lookup throws for any slide.
        jsonObject
            .getJSONObject("_embedded")
            .getJSONArray("slides")
            .let {
                // Stops at the first slide the factory rejects, and an empty array gives true.
                // Only the lookup runs; parse is never attempted. A missing _embedded or slides
                // throws instead of returning false.
                for (i in 0 until it.length()) {
                    try {
                        slideParseableFactory.get(it.getJSONObject(i))
                    } catch (e: Exception) {
                        return false
                    }
                }
            }
        return true
    }

    private fun parseSlides(jsonArray: JSONArray): List<BaseContent> {
        val slideContents = arrayListOf<BaseContent>()
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            slideContents.add(parseSlide(jsonObject))
        }
        return slideContents
    }

    /**
     * The parser property is set on the returned parseable before parse, so the slide parser can
     * reach this Parser.
     */
    private fun parseSlide(jsonObject: JSONObject): BaseContent {
        return slideParseableFactory.get(jsonObject)
            .apply { parser = this@Parser }
            .parse(jsonObject)
    }

    private fun parseSlideScoreWeights(jsonArray: JSONArray): List<SlideScoreWeight> {
        return arrayListOf<SlideScoreWeight>().apply {
            for (i in 0 until jsonArray.length()) {
                // Slides without weights are skipped. With three slides of which one has both
                // maxScore and weight, the list holds one entry and does not line up with the
                // slide list by index.
                parseWeights(jsonArray.getJSONObject(i))?.let { add(it) }
            }
        }
    }

    /**
     * Slides missing the maxScore or weight property are ignored.
     */
    private fun parseWeights(jsonObject: JSONObject): SlideScoreWeight? {
        // maxScore goes through scoreMaxScoreParseWorkaround, which also requires a template
        // field.
        return if (jsonObject.has("maxScore") && jsonObject.has("weight")) {
            SlideScoreWeight(
                slideId = jsonObject.getLong("id"),
                maxScore = scoreMaxScoreParseWorkaround(jsonObject),
                weight = jsonObject.getDouble("weight")
            )
        } else null
    }

    private fun parseExtensionMap(jsonObject: JSONObject): Map<Long, String> {
        return mutableMapOf<Long, String>().apply {
            // Each key must be numeric: "12" mapped to "png" gives 12L to "png", and a non-numeric
            // key throws NumberFormatException.
            jsonObject.keys().forEach { key ->
                put(key.toLong(), jsonObject.getString(key))
            }
        }
    }

    private fun parseSlideProperties(jsonObject: JSONObject): SlideShowProperties? {
        val jsonObjectProperties = jsonObject.optJSONObject("properties") ?: return null
        // A missing field gives an empty string, which toIntOrNull turns into null, as it does any
        // non-integer text; "30" gives 30.
        val quizDuration = jsonObjectProperties.optString("quizDuration").toIntOrNull()
        val subjectTestSlidesCount: Int? =
            jsonObjectProperties.optString("subjectTestSlidesCount").toIntOrNull()

        return SlideShowProperties(
            duration = quizDuration,
            slidesCount = subjectTestSlidesCount,
        )
    }
}
