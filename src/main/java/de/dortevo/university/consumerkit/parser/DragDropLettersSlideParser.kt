/*
 * Reads a letters drag-and-drop slide. The shared slide fields and the two term arrays come from
 * the top level. The letter-specific settings come from the required nested "properties" object
 * and are combined into DragDropLetterProperties.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.letters.DragDropLetterProperties
import de.dortevo.university.consumerkit.slide.dragdrop.letters.DragDropLettersContent
import org.json.JSONObject

class DragDropLettersSlideParser : SlideParseable<DragDropLettersContent>() {

    override fun parse(jsonObject: JSONObject): DragDropLettersContent {
        val propertiesJson = jsonObject.getJSONObject("properties")
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val audioGroups = parseAudioGroupList(jsonObject)
        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)
        val correctCombination = parseStringArray(jsonObject.getJSONArray("correctCombination"))
        val additionalTerms = parseStringArray(jsonObject.getJSONArray("additionalTerms"))
        // The indexes come from "properties", not from the top level like the two term arrays
        // above.
        val fixedLetterIndexes = parseIntArray(propertiesJson.getJSONArray("fixedLetterIndexes"))
        val layout = propertiesJson.getString("layout")
        // Keyboard display defaults to true and the text transform to "lowercase" when these keys
        // are absent. The layout, by contrast, is required.
        val showKeyboard = propertiesJson.optBoolean("showKeyboard", true)
        val textTransform = propertiesJson.optString("textTransform", "lowercase")
        val props = DragDropLetterProperties(
            fixedIndexes = fixedLetterIndexes,
            imageLayout = layout,
            hasKeyboard = showKeyboard,
            textTransform = textTransform
        )
        // The image object is optional; optJSONObject yields null when "image" is missing or not
        // an object.
        val image = parseNullableSimpleImage(jsonObject.optJSONObject("image"))
        return DragDropLettersContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            correctCombination = correctCombination,
            additionalTerms = additionalTerms,
            properties = props,
            image = image
        )
    }
}
