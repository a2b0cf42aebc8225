/*
 * Parses a group dialog slide from its shared slide fields, a dialogues array and an avatar image
 * list. parseDialogs walks the array in order and passes each object to parseDialog. parseDialog
 * builds one Dialog with its text, speaker avatar id, optional audio group id and the chat side it
 * starts on.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.nointeraction.groupdialog.Dialog
import de.dortevo.university.consumerkit.slide.nointeraction.groupdialog.GroupDialogContent
import org.json.JSONArray
import org.json.JSONObject

class GroupDialogParser : SlideParseable<GroupDialogContent>() {

    override fun parse(jsonObject: JSONObject): GroupDialogContent {
        val id = parseSlideId(jsonObject)
        val requiresAnswer = parseSlideRequiresAnswer(jsonObject)
        val order = parseSlideOrder(jsonObject)
        val audioGroups = parseAudioGroupList(jsonObject)
        val dialogs = parseDialogs(jsonObject.getJSONArray("dialogues"))
        val avatars = parseSimpleImageList(jsonObject.getJSONArray("avatars"))

        return GroupDialogContent(id, requiresAnswer, order, audioGroups, dialogs, avatars)
    }

    private fun parseDialogs(jsonArray: JSONArray): List<Dialog> {
        val listOfDialogs = mutableListOf<Dialog>()
        for (i in 0 until jsonArray.length()) {
            val dialog = jsonArray.getJSONObject(i)
            listOfDialogs.add(parseDialog(dialog))
        }
        return listOfDialogs
    }

    private fun parseDialog(jsonObject: JSONObject): Dialog {
        val text = jsonObject.getString("text")
        val avatar = jsonObject.getLong("avatar")
        val hasAudio = jsonObject.has("audioGroup")
        // A present audioGroup key yields its long value, or -1 when that value cannot be read as
        // a number, such as JSON null. An absent key yields null, so -1 and null are distinct
        // cases.
        val audioGroup = if (hasAudio) jsonObject.optLong("audioGroup", -1L) else null
        return Dialog(text, avatar, audioGroup, parseChatSide(jsonObject.getString("startDialogueOn")))
    }

}
