/*
 * Reads a drag-and-drop text slide from its JSON object into DragDropTextContent. SlideParseable's
 * helpers read the common fields, the audio and the sentence list.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.text.DragDropTextContent
import de.dortevo.university.consumerkit.slide.dragdrop.text.DragDropTextProperties
import org.json.JSONObject

class DragDropTextParser : SlideParseable<DragDropTextContent>() {
    /**
     * "sentences" is required: objects with "id", "sentence" and "answer". A missing "shuffle"
     * keeps the given order.
     */
    override fun parse(jsonObject: JSONObject): DragDropTextContent {
        // getJSONArray throws JSONException when "sentences" is missing or not an array, so the
        // whole slide fails to parse. optBoolean never throws for "shuffle".
        return DragDropTextContent(
            slideId = parseSlideId(jsonObject),
            requiresAnswer = parseSlideRequiresAnswer(jsonObject),
            order = parseSlideOrder(jsonObject),
            audioGroups = parseAudioGroupList(jsonObject),
            feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject),
            textToTextDragList = parseTextToTextDragList(jsonObject.getJSONArray("sentences")),
            dragDropTextProperties = DragDropTextProperties(jsonObject.optBoolean("shuffle", false)),
        )
    }
}
