/*
 * Reads a drag-and-drop dialogue slide from JSON into DragDropDialogueContent. It takes the common
 * slide fields, audio groups, both dialogue images and the sentence list, and every key is
 * mandatory.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.dialogue.DragDropDialogueContent
import org.json.JSONObject

class DragDropDialogueSlideParser : SlideParseable<DragDropDialogueContent>() {
  override fun parse(jsonObject: JSONObject): DragDropDialogueContent {
    val id = jsonObject.getLong("id")
    val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
    val order = jsonObject.getInt("order")
    val audioGroups = parseAudioGroupList(jsonObject)
    val leftImageJson = jsonObject.getJSONObject("leftDialogueImage")
    val image = parseSimpleImage(leftImageJson)
    // Unlike the other dialogue parsers, this one fetches the right image with getJSONObject, so
    // the image is required and its absence throws JSONException.
    val rightImageJson = jsonObject.getJSONObject("rightDialogueImage")
    val rightImage = parseSimpleImage(rightImageJson)
    val dialogueSentencesArray = jsonObject.getJSONArray("dialogueSentences")
    val dialogueSentences = parseStringArray(dialogueSentencesArray)

    return DragDropDialogueContent(
      slideId = id,
      requiresAnswer = requiresAnswer,
      order = order,
      audioGroups = audioGroups,
      startImage = image,
      endImage = rightImage,
      sentences = dialogueSentences
    )
  }
}
