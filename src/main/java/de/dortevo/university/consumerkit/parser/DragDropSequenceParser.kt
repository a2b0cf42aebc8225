/*
 * Parses a sequence slide from its top-level keys: the shared slide fields, an optional title and
 * the required "sentences" string array.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.sequence.DragDropSequenceContent
import org.json.JSONObject

class DragDropSequenceParser : SlideParseable<DragDropSequenceContent>() {

    override fun parse(jsonObject: JSONObject): DragDropSequenceContent {
        // Reads the id, flag and order keys directly with org.json get calls, each of which throws
        // when its key is missing.
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val audioGroups = parseAudioGroupList(jsonObject)
        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)
        // optString without a default gives an empty string when "text" is absent, so the title is
        // an empty string rather than null.
        val text = jsonObject.optString("text")
        val sentences = parseStringArray(jsonObject.getJSONArray("sentences"))
        return DragDropSequenceContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            title = text,
            sentences = sentences
        )
    }
}
