/*
 * Reads a word-ordering drag-and-drop slide from JSON. parse gathers the shared slide fields,
 * three arrays and the feedback sentence into locals, then passes them by name to
 * DragDropWordsContent.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.word.DragDropWordsContent
import org.json.JSONObject

class DragDropWordsSlideParser : SlideParseable<DragDropWordsContent>() {
    override fun parse(jsonObject: JSONObject): DragDropWordsContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val audioGroups = parseAudioGroupList(jsonObject)
        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)
        // Each key below is read with a get call, so a missing correctCombination,
        // additionalTerms, fixedTermsIndexes or feedbackSentence throws JSONException instead of
        // taking a default.
        val correctCombination = parseStringArray(jsonObject.getJSONArray("correctCombination"))
        val additionalTerms = parseStringArray(jsonObject.getJSONArray("additionalTerms"))
        // Unlike the two string arrays above, this array is parsed as integers.
        val fixedTermsIndexes = parseIntArray(jsonObject.getJSONArray("fixedTermsIndexes"))
        val feedbackSentence = jsonObject.getString("feedbackSentence")

        return DragDropWordsContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            correctCombination = correctCombination,
            additionalTerms = additionalTerms,
            fixedTermsIndexes = fixedTermsIndexes,
            feedbackSentence = feedbackSentence
        )
    }
}
