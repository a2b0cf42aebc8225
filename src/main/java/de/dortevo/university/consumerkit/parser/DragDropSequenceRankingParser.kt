/*
 * Parses a sequence-ranking slide. It reads the same title and sentence fields as a plain sequence
 * slide, plus fixed term indexes and a required layout string.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.sequenceranking.DragDropSequenceRankingContent
import org.json.JSONObject

class DragDropSequenceRankingParser : SlideParseable<DragDropSequenceRankingContent>() {
    override fun parse(jsonObject: JSONObject): DragDropSequenceRankingContent {
        val id = parseSlideId(jsonObject)
        val requiresAnswer = parseSlideRequiresAnswer(jsonObject)
        val order = parseSlideOrder(jsonObject)
        val audioGroups = parseAudioGroupList(jsonObject)
        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)
        val text = jsonObject.optString("text")
        val sentences = parseStringArray(jsonObject.getJSONArray("sentences"))
        // optJSONArray gives null when "fixedTermsIndexes" is missing or not an array, and that
        // null is passed to parseIntArray. So this key is optional at this level, while
        // "sentences" is required.
        val fixedTermsIndexes = parseIntArray(jsonObject.optJSONArray("fixedTermsIndexes"))
        val layout = jsonObject.getString("layout")

        return DragDropSequenceRankingContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            title = text,
            sentences = sentences,
            fixedIndexes = fixedTermsIndexes,
            layoutType = layout
        )
    }
}
