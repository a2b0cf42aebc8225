package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.dialog.DragDropDialogContent
import de.dortevo.university.consumerkit.slide.dragdrop.dialog.InteractiveDialog
import org.json.JSONArray
import org.json.JSONObject

internal class DragDropDialogSlideParser : SlideParseable<DragDropDialogContent>() {

    /**
     * "dialogues" and "avatars" are required arrays; either one missing throws JSONException.
     */
    override fun parse(jsonObject: JSONObject): DragDropDialogContent {
        val id = jsonObject.parseSlideId()
        val requiresAnswer = jsonObject.parseSlideRequiresAnswer()
        val order = jsonObject.parseSlideOrder()
        val audioGroups = jsonObject.parseAudioGroupList()
        val feedbackAudioGroups = jsonObject.parseFeedbackAudioGroupList()
        val dialoguesJson = jsonObject.getJSONArray("dialogues")
        val dialogs = dialoguesJson.parseDialogs()
        val avatarsJson = jsonObject.getJSONArray("avatars")
        val avatars = avatarsJson.parseSimpleImageList()
        return DragDropDialogContent(
            id = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            dialogs = dialogs,
            avatars = avatars
        )
    }

    private fun JSONArray.parseDialogs(): List<InteractiveDialog> {
        val list = mutableListOf<InteractiveDialog>()
        for (i in 0 until this.length()) {
            val jsonObject = this.getJSONObject(i)
            list.add(jsonObject.parseDialog())
        }
        return list
    }

    private fun JSONObject.parseDialog(): InteractiveDialog {

        // "text", "avatar", "startDialogueOn" and "isFixed" are mandatory for every entry; only
        // "audioGroup" is optional.
        return InteractiveDialog(
            text = this.getString("text"),
            avatar = this.getLong("avatar"),
            audioGroup = if (this.has("audioGroup")) {
                // A present key holding null or a non-numeric value gives -1L here; only an absent
                // key gives null.
                this.optLong("audioGroup", -1L)
            } else {
                null
            },
            startDialogueOn = this.getString("startDialogueOn").parseChatSide(),
            isFixed = this.getBoolean("isFixed")
        )
    }

}
