/*
 * Turns one slide JSON object into sort-words drag-and-drop content, reading the shared slide
 * fields and two word groups from the categories array. parse builds the content in one expression
 * and calls parseGroup once per group.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.sortwords.DragDropSortWordsContent
import de.dortevo.university.consumerkit.slide.dragdrop.sortwords.WordsGroup
import org.json.JSONObject

class DragDropSortWordsParser: SlideParseable<DragDropSortWordsContent>() {
    override fun parse(jsonObject: JSONObject): DragDropSortWordsContent {
        // The first categories entry becomes startGroup and the second becomes endGroup.
        // optJSONObject yields null when an index is missing, so a one-element array gives an
        // empty endGroup, but a missing categories key throws.
        return DragDropSortWordsContent(
            slideId = jsonObject.getLong("id"),
            requiresAnswer = jsonObject.getBoolean("requiresAnswer"),
            order = jsonObject.getInt("order"),
            audioGroups = parseAudioGroupList(jsonObject),
            feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject),
            startGroup = parseGroup(jsonObject.getJSONArray("categories").optJSONObject(0)),
            endGroup = parseGroup(jsonObject.getJSONArray("categories").optJSONObject(1))
        )
    }

    private fun parseGroup(jsonObject: JSONObject?): WordsGroup {
        // A null group becomes an empty title and word list instead of failing.
        if (jsonObject == null) {
            return WordsGroup("", emptyList())
        } else {
            return WordsGroup(
                title = jsonObject.getString("name"),
                words = parseStringArray(jsonObject.getJSONArray("words"))
            )
        }
    }
}
