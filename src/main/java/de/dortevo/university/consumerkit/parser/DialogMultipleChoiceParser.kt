/*
 * Reads a dialog multiple-choice slide from JSON into DialogMultipleChoiceContent. It reads id,
 * flags, slide and feedback audio, a required left image, the images count, dialogue sentences,
 * answer, additional terms, an optional right image and the starting chat side. Each field is read
 * independently, so the order of the reads does not affect the result. Missing required keys make
 * the org.json getters throw.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.multiplechoice.dialog.simple.DialogMultipleChoiceContent
import org.json.JSONObject

class DialogMultipleChoiceParser : SlideParseable<DialogMultipleChoiceContent>() {

    override fun parse(jsonObject: JSONObject): DialogMultipleChoiceContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")

        // Audio and feedback audio
        val audioGroupList = parseAudioGroupList(jsonObject)
        val feedbackAudioGroupList = parseFeedbackAudioGroupList(jsonObject)

        // Images
        val leftDialogueImage = parseSimpleImage(jsonObject.getJSONObject("leftDialogueImage"))
        // imagesCount is a required integer that is stored as given, with no check against the
        // images actually present.
        val imagesCount = jsonObject.getInt("imagesCount")

        // Dialogues
        val dialogueSentences = parseStringArray(jsonObject.getJSONArray("dialogueSentences"))
        val answer = jsonObject.getString("answer")
        val additionalTermsJsonArray = jsonObject.getJSONArray("additionalTerms")
        val additionalTerms = parseStringArray(additionalTermsJsonArray)
        // The right image is optional: optJSONObject returns null when it is absent, and endImage
        // then stays null.
        val rightDialogueImage = parseNullableSimpleImage(jsonObject.optJSONObject("rightDialogueImage"))

        // Chat side
        val chatSide = parseChatSide(jsonObject.optString("startDialogueOn"))

        return DialogMultipleChoiceContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroupList,
            feedbackAudioGroups = feedbackAudioGroupList,
            startImage = leftDialogueImage,
            imagesCount = imagesCount,
            dialogSentences = dialogueSentences,
            answer = answer,
            additionalTerms = additionalTerms,
            endImage = rightDialogueImage,
            chatStartSide = chatSide,
        )
    }

}
