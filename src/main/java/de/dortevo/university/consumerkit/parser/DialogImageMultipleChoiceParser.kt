/*
 * Reads a dialog slide with image multiple choice from JSON into DialogImageMultipleChoiceContent.
 * It takes id, requiresAnswer, order, one required image, dialogue sentences, answer and
 * additional terms. It also reads slide and feedback audio through the shared helpers and the
 * starting chat side. Unlike the audio variant, it reads no layout and leaves empty feedback audio
 * as it is.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.multiplechoice.dialog.image.DialogImageMultipleChoiceContent
import org.json.JSONObject

class DialogImageMultipleChoiceParser : SlideParseable<DialogImageMultipleChoiceContent>() {

    override fun parse(jsonObject: JSONObject): DialogImageMultipleChoiceContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")

        // Audio and feedback audio
        val audioGroupList = parseAudioGroupList(jsonObject)
        val feedbackAudioGroupList = parseFeedbackAudioGroupList(jsonObject)

        // This variant has a single required dialog image rather than separate left and right
        // images.
        val image = parseSimpleImage(jsonObject.getJSONObject("image"))
        val dialogueSentences = parseStringArray(jsonObject.getJSONArray("dialogueSentences"))
        val answer = jsonObject.getString("answer")
        val additionalTermsJsonArray = jsonObject.getJSONArray("additionalTerms")
        val additionalTerms = parseStringArray(additionalTermsJsonArray)

        // Chat side
        val chatSide = parseChatSide(jsonObject.optString("startDialogueOn"))

        return DialogImageMultipleChoiceContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroupList,
            feedbackAudioGroups = feedbackAudioGroupList,
            dialogImage = image,
            dialogSentences = dialogueSentences,
            answer = answer,
            additionalTerms = additionalTerms,
            chatStartSide = chatSide,
        )
    }

}
