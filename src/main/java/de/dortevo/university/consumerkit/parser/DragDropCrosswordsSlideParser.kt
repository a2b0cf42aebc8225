/*
 * Turns one crossword drag-and-drop slide JSON object into a DragDropCrosswordContent. parse reads
 * the shared slide fields from the top level, then the nested "crosswords" object, whose three
 * arrays the private helpers convert into the Crossword value. Layout, images and text hints come
 * from the top level again. Required keys use org.json get calls, so a missing or mistyped one
 * throws JSONException and aborts the whole slide. Layout, images and textOptions are optional.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.dragdrop.crossword.Crossword
import de.dortevo.university.consumerkit.slide.dragdrop.crossword.DragDropCrosswordContent
import de.dortevo.university.consumerkit.slide.dragdrop.crossword.LeadingLetter
import org.json.JSONArray
import org.json.JSONObject

class DragDropCrosswordsSlideParser : SlideParseable<DragDropCrosswordContent>() {

    override fun parse(jsonObject: JSONObject): DragDropCrosswordContent {
        // Fetched first, so a slide without a "crosswords" object fails before any other field is
        // read.
        val crosswordJson = jsonObject.getJSONObject("crosswords")
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val audioGroups = parseAudioGroupList(jsonObject)
        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)

        val elementsJson = crosswordJson.getJSONArray("elements")
        val elements = parseStringArrayOfArrays(elementsJson)

        val fixedCharactersJson = crosswordJson.getJSONArray("fixedCharacters")
        val fixedCharacters = parseIntArrayOfArrays(fixedCharactersJson)

        val leadingLettersJson = crosswordJson.getJSONArray("leadingLetters")
        val leadingLetters = parseLeadingLetterArray(leadingLettersJson)

        val crossword = Crossword(
            elements = elements,
            fixedCharacters = fixedCharacters,
            leadingLetters = leadingLetters
        )
        // An absent layout falls back to "WITH_IMAGE"; any value that is present is passed through
        // unchecked.
        val layout = jsonObject.optString("layout", "WITH_IMAGE")
        val properties = SlideProperties(layout = layout)
        // optJSONArray returns null when "images" is missing or not an array, and that null is
        // handed on to the nullable image helper.
        val images = parseNullableSimpleImageList(jsonObject.optJSONArray("images"))

        // A missing or non-array "textOptions" gives a null hint list, not an empty one.
        val textOptions = parseHintStringArray(jsonObject.optJSONArray("textOptions"))
        return DragDropCrosswordContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            crossword = crossword,
            properties = properties,
            imageList = images,
            textHintList = textOptions
        )

    }

    /**
     * Collects the "text" string of each object in the array, keeping their order. Null input
     * yields null, and an empty array yields an empty list. An entry without "text" throws.
     */
    private fun parseHintStringArray(jsonArray: JSONArray?): List<String>? {
        if (jsonArray != null) {
            val list = mutableListOf<String>()
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                val text = item.getString("text")
                list.add(text)
            }
            return list
        }
        return null
    }

    /**
     * Copies an array of arrays of strings into nested lists, keeping both orders and each inner
     * length, so ragged inner arrays stay ragged. JSON null entries become Kotlin null; for
     * example [["a",null],["b"]] gives [["a",null],["b"]].
     */
    private fun parseStringArrayOfArrays(jsonArray: JSONArray): List<List<String?>> {
        val list = mutableListOf<List<String?>>()
        for (i in 0 until jsonArray.length()) {
            val item = mutableListOf<String?>()
            val arrayString = jsonArray.getJSONArray(i)
            for (j in 0 until arrayString.length()) {
                // The explicit check keeps a JSON null as Kotlin null instead of passing it to
                // getString.
                val element = if (!arrayString.isNull(j)) {
                    arrayString.getString(j)
                } else {
                    null
                }
                item.add(element)
            }
            list.add(item)
        }
        return list
    }

    /**
     * Uses the same nesting as the string variant, but each value must convert to Int via getInt,
     * so a null or non-numeric entry throws.
     */
    private fun parseIntArrayOfArrays(jsonArray: JSONArray): List<List<Int>> {
        val list = mutableListOf<List<Int>>()
        for (i in 0 until jsonArray.length()) {
            val item = mutableListOf<Int>()
            val arrayInt = jsonArray.getJSONArray(i)
            for (j in 0 until arrayInt.length()) {
                item.add(arrayInt.getInt(j))
            }
            list.add(item)
        }
        return list
    }

    /**
     * Parses each object through parseLeadingLetter, keeping array order; an empty array gives an
     * empty list.
     */
    private fun parseLeadingLetterArray(jsonArray: JSONArray): List<LeadingLetter> {
        val list = mutableListOf<LeadingLetter>()
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            list.add(parseLeadingLetter(jsonObject))
        }
        return list
    }

    /**
     * Reads one leading letter: its "word" string and the integers "x" and "y", passed
     * positionally to LeadingLetter in that order. All three keys are required.
     */
    private fun parseLeadingLetter(jsonObject: JSONObject): LeadingLetter {
        val word = jsonObject.getString("word")
        val x = jsonObject.getInt("x")
        val y = jsonObject.getInt("y")
        return LeadingLetter(word,x,y)
    }

}
