/*
 * Builds DialogueImageMultipleChoiceContent from a slide JSON object: identity and ordering
 * fields, audio groups, one image, the dialogue sentences, the answer string and the additional
 * terms. Unlike the left/right dialogue parsers, it reads a single "image" key. Every lookup uses
 * a throwing getter, so any missing field aborts the parse with JSONException.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.image.DialogueImageMultipleChoiceContent
import org.json.JSONObject

class DialogueImageMultipleChoiceParser : SlideParseable<DialogueImageMultipleChoiceContent>() {
    override fun parse(jsonObject: JSONObject): DialogueImageMultipleChoiceContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val audioGroups = parseAudioGroupList(jsonObject)
        val imageJson = jsonObject.getJSONObject("image")
        val image = parseSimpleImage(imageJson)
        val dialogueSentencesArray = jsonObject.getJSONArray("dialogueSentences")
        val dialogueSentences = parseStringArray(dialogueSentencesArray)
        // The answer is kept as a raw string, and nothing here checks it against the sentences or
        // terms.
        val answer = jsonObject.getString("answer")
        val additionalTermsArray = jsonObject.getJSONArray("additionalTerms")
        val additionalTerms = parseStringArray(additionalTermsArray)

        return DialogueImageMultipleChoiceContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            dialogueImage = image,
            dialogueSentences = dialogueSentences,
            answer = answer,
            additionalTerms = additionalTerms
        )
    }
}
