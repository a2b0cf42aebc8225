/*
 * Reads a dialog slide without interaction from JSON into DialogOnlyContent. It has no answer,
 * additional terms or feedback audio, though requiresAnswer is still read from the JSON. It takes
 * slide audio, a required left image, an optional right image, dialogue sentences, the top-level
 * layout and the starting chat side.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.dialog.DialogProperty
import de.dortevo.university.consumerkit.slide.nointeraction.dialogonly.DialogOnlyContent
import org.json.JSONObject

class DialogOnlySlideParser : SlideParseable<DialogOnlyContent>() {

    override fun parse(jsonObject: JSONObject): DialogOnlyContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")

        // Only slide audio is read here; this slide type has no feedback audio.
        val audioGroupList = parseAudioGroupList(jsonObject)

        // Images
        val leftDialogueImage = parseSimpleImage(jsonObject.getJSONObject("leftDialogueImage"))
        // The right image is null when the key is absent.
        val rightDialogueImage = parseNullableSimpleImage(jsonObject.optJSONObject("rightDialogueImage"))

        // Dialogues
        val dialogueSentences = parseStringArray(jsonObject.getJSONArray("dialogueSentences"))

        // Property
        val layout = jsonObject.getString("layout")
        val properties = DialogProperty(layout)

        // Chat side
        val chatSide = parseChatSide(jsonObject.optString("startDialogueOn"))

        return DialogOnlyContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroupList,
            startImage = leftDialogueImage,
            endImage = rightDialogueImage,
            dialogSentences = dialogueSentences,
            property = properties,
            chatStartSide = chatSide,
        )
    }

}
