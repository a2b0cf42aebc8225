package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.sequenceranking.DragDropSequenceRankingContent
import org.json.JSONObject

class DragDropSequenceRankingParser : SlideParseable<DragDropSequenceRankingContent>() {
    override fun parse(jsonObject: JSONObject): DragDropSequenceRankingContent {
        val id = jsonObject.parseSlideId()
        val requiresAnswer = jsonObject.parseSlideRequiresAnswer()
        val order = jsonObject.parseSlideOrder()
        val audioGroups = jsonObject.parseAudioGroupList()
        val feedbackAudioGroups = jsonObject.parseFeedbackAudioGroupList()
        val text = jsonObject.optString("text")
        val sentences = jsonObject.getJSONArray("sentences").parseStringArray()
        // optJSONArray gives null when "fixedTermsIndexes" is absent, so parseIntArray must accept
        // a null receiver here.
        val fixedTermsIndexes = jsonObject.optJSONArray("fixedTermsIndexes").parseIntArray()
        // "layout" is required; a missing key throws.
        val layout = jsonObject.getString("layout")

        return DragDropSequenceRankingContent(
            id = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            text = text,
            sentences = sentences,
            fixedTermsIndexes = fixedTermsIndexes,
            layout = layout
        )
    }
}
