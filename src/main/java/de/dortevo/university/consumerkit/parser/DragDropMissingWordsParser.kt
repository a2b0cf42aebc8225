/*
 * Parses a missing-words slide: the shared slide fields plus the full sentence and two string
 * arrays. All of these are required, so a missing key throws JSONException.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.missingwords.DragDropMissingWordsContent
import org.json.JSONObject

internal class DragDropMissingWordsParser : SlideParseable<DragDropMissingWordsContent>() {

    override fun parse(jsonObject: JSONObject): DragDropMissingWordsContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val audioGroups = parseAudioGroupList(jsonObject)
        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)
        // The sentence is read as one string; nothing here splits it.
        val fullSentence = jsonObject.getString("fullSentence")
        // Both arrays go through parseStringArray and are stored as separate fields, with
        // correctCombination stored under the plural name correctCombinations.
        val correctCombination = parseStringArray(jsonObject.getJSONArray("correctCombination"))
        val additionalTerms = parseStringArray(jsonObject.getJSONArray("additionalTerms"))
        return DragDropMissingWordsContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            fullSentence = fullSentence,
            correctCombinations = correctCombination,
            additionalTerms = additionalTerms,
        )
    }
}
