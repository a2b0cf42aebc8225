/*
 * Turns one slide JSON object into DialogueAudioMultipleChoiceContent, using org.json getters and
 * the helper parsers inherited from SlideParseable. The get* calls throw JSONException when a key
 * is absent or has the wrong type. Every field except rightDialogueImage is therefore required,
 * and any missing one aborts the whole parse.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.DialogProperty
import de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.audio.DialogueAudioMultipleChoiceContent
import org.json.JSONObject

class DialogueAudioMultipleChoiceParser : SlideParseable<DialogueAudioMultipleChoiceContent>() {
    override fun parse(jsonObject: JSONObject): DialogueAudioMultipleChoiceContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val leftImageJson  = jsonObject.getJSONObject("leftDialogueImage")
        val image = parseSimpleImage(leftImageJson)
        // optJSONObject yields null when the key is missing or is not an object, so this is the
        // one image that may be left out.
        val rightImage = parseNullableSimpleImage(jsonObject.optJSONObject("rightDialogueImage"))
        // The shared helper receives the whole slide object rather than a value read from a named
        // key.
        val audioGroups = parseAudioGroupList(jsonObject)
        val dialogueSentencesArray = jsonObject.getJSONArray("dialogueSentences")
        val dialogueSentences = parseStringArray(dialogueSentencesArray)
        val additionalTermsArray = jsonObject.getJSONArray("additionalTerms")
        val additionalTerms = parseStringArray(additionalTermsArray)
        val answer = jsonObject.getString("answer")
        val layout = jsonObject.getString("layout")
        val property = DialogProperty(layout = layout)

        return DialogueAudioMultipleChoiceContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            startImage = image,
            endImage = rightImage,
            dialogueSentences = dialogueSentences,
            audioGroups = audioGroups,
            answer = answer,
            additionalTerms = additionalTerms,
            property = property
        )
    }

}
