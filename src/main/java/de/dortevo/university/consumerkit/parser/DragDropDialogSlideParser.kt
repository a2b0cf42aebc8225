/*
 * Builds a DragDropDialogContent from slide JSON. The common slide fields come through the
 * inherited helpers. Each entry of the required "dialogues" array becomes an InteractiveDialog,
 * and the required "avatars" array becomes the image list.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.dialog.DragDropDialogContent
import de.dortevo.university.consumerkit.slide.dragdrop.dialog.InteractiveDialog
import org.json.JSONArray
import org.json.JSONObject

internal class DragDropDialogSlideParser : SlideParseable<DragDropDialogContent>() {

    override fun parse(jsonObject: JSONObject): DragDropDialogContent {
        val id = parseSlideId(jsonObject)
        val requiresAnswer = parseSlideRequiresAnswer(jsonObject)
        val order = parseSlideOrder(jsonObject)
        val audioGroups = parseAudioGroupList(jsonObject)
        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)
        val dialoguesJson = jsonObject.getJSONArray("dialogues")
        val dialogs = dialoguesJson.parseDialogs()
        val avatarsJson = jsonObject.getJSONArray("avatars")
        val avatars = parseSimpleImageList(avatarsJson)
        return DragDropDialogContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            dialogs = dialogs,
            images = avatars
        )
    }

    /**
     * Maps each object in order through parseDialog, so the dialogs keep their JSON order.
     */
    private fun JSONArray.parseDialogs(): List<InteractiveDialog> {
        val list = mutableListOf<InteractiveDialog>()
        for (i in 0 until this.length()) {
            val jsonObject = this.getJSONObject(i)
            list.add(jsonObject.parseDialog())
        }
        return list
    }

    /**
     * Maps one dialogue object. "text", "avatar", "startDialogueOn" and "isFixed" are required,
     * and the side string goes through parseChatSide.
     */
    private fun JSONObject.parseDialog(): InteractiveDialog {

        return InteractiveDialog(
            text = this.getString("text"),
            imageId = this.getLong("avatar"),
            audioId = if (this.has("audioGroup")) {
                // Once the key exists, optLong gives its numeric value, or -1 when it is JSON null
                // or not a number. Only an absent key yields a null audioId.
                this.optLong("audioGroup", -1L)
            } else {
                null
            },
            gravity = parseChatSide(this.getString("startDialogueOn")),
            isFixed = this.getBoolean("isFixed")
        )
    }

}
