/*
 * Parses a slide that shows only a dialogue: the common fields, audio groups, a required left
 * image, an optional right image, the sentences and a layout string wrapped in DialogProperty. No
 * answer or terms are read, in contrast to the multiple-choice dialogue parsers.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.DialogProperty
import de.dortevo.university.consumerkit.slide.dialogueonly.DialogueOnlyContent
import org.json.JSONObject

class DialogueOnlySlideParser : SlideParseable<DialogueOnlyContent>() {

    override fun parse(jsonObject: JSONObject): DialogueOnlyContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val audioGroups = parseAudioGroupList(jsonObject)
        val leftImageJson = jsonObject.getJSONObject("leftDialogueImage")
        val image = parseSimpleImage(leftImageJson)
        val rightImage = parseNullableSimpleImage(jsonObject.optJSONObject("rightDialogueImage"))
        val dialogueSentencesArray = jsonObject.getJSONArray("dialogueSentences")
        val dialogueSentences = parseStringArray(dialogueSentencesArray)
        val layout = jsonObject.getString("layout")
        val property = DialogProperty(layout = layout)
        // Arguments are positional up to the sentences, so their order must follow the
        // DialogueOnlyContent constructor; only property is passed by name.
        return DialogueOnlyContent(
            id,
            requiresAnswer,
            order,
            audioGroups,
            image,
            rightImage,
            dialogueSentences,
            property = property
        )
    }
}
