/*
 * Reads a dialog slide with audio multiple choice from JSON into DialogAudioMultipleChoiceContent.
 * Audio is parsed first and copied into mutable lists, so fixEmptyFeedbackAudio can move one entry
 * from the slide audio to the feedback audio before both are stored. The remaining fields are then
 * read: id, flags, a required left image, an optional right image, dialogue sentences, answer,
 * additional terms and the top-level layout. Missing required keys make the org.json getters
 * throw.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.dialog.DialogProperty
import de.dortevo.university.consumerkit.slide.multiplechoice.dialog.audio.DialogAudioMultipleChoiceContent
import org.json.JSONObject

class DialogAudioMultipleChoiceParser : SlideParseable<DialogAudioMultipleChoiceContent>() {

    override fun parse(jsonObject: JSONObject): DialogAudioMultipleChoiceContent {

        // Audio and feedback audio
        val audioGroupList = parseAudioGroupList(jsonObject).toMutableList()
        // These lists must be mutable because fixEmptyFeedbackAudio edits them in place, and the
        // edited lists are what end up in the content.
        val feedbackAudioGroupList = parseFeedbackAudioGroupList(jsonObject).toMutableList()

        // Fixing missing feedback audio
        fixEmptyFeedbackAudio(slideAudioList = audioGroupList, feedbackAudioList = feedbackAudioGroupList)

        // id and other basic information
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")

        // Images and text
        val leftDialogueImage = parseSimpleImage(jsonObject.getJSONObject("leftDialogueImage"))
        val rightDialogueImage = parseNullableSimpleImage(jsonObject.optJSONObject("rightDialogueImage"))
        // Dialogue sentences are required; the right image is optional and stays null when absent.
        val dialogueSentences = parseStringArray(jsonObject.getJSONArray("dialogueSentences"))

        // Additional terms and answer
        val additionalTerms = parseStringArray(jsonArray = jsonObject.getJSONArray("additionalTerms"))
        val answer = jsonObject.getString("answer")

        // Property
        val layout = jsonObject.getString("layout")
        val property = DialogProperty(layout)

        // Chat side
        val chatSide = parseChatSide(jsonObject.optString("startDialogueOn"))

        return DialogAudioMultipleChoiceContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroupList,
            feedbackAudioGroups = feedbackAudioGroupList,
            startImage = leftDialogueImage,
            endImage = rightDialogueImage,
            dialogSentences = dialogueSentences,
            additionalTerms = additionalTerms,
            answer = answer,
            property = property,
            chatStartSide = chatSide,
        )
    }

    /**
     * For example, slide audio [A, B, C] with empty feedback audio becomes slide [A, B] and
     * feedback [C]. If feedback already has entries, or both lists are empty, nothing changes.
     */
    private fun fixEmptyFeedbackAudio(slideAudioList: MutableList<AudioGroup>, feedbackAudioList: MutableList<AudioGroup>) {
        // When feedback audio data is empty and the slide audio data is not, move the last slide audio
        // into the feedback audio data
        if (feedbackAudioList.isEmpty() && slideAudioList.isNotEmpty()) {
            // The last entry is added before it is removed; removing it first would make last()
            // return a different entry.
            feedbackAudioList.add(slideAudioList.last())
            slideAudioList.removeLast()
        }
    }
}
