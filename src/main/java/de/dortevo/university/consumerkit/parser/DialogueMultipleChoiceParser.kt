/*
 * Maps a slide JSON object to DialogueMultipleChoiceContent. It combines the common slide fields
 * with a required left image, an optional right image, an imagesCount value, the sentences, the
 * answer and the extra terms. Each value is read independently, so the order of reads only decides
 * which missing key is reported first.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.simple.DialogueMultipleChoiceContent
import org.json.JSONObject

class DialogueMultipleChoiceParser : SlideParseable<DialogueMultipleChoiceContent>() {
  override fun parse(jsonObject: JSONObject): DialogueMultipleChoiceContent {
    val id = jsonObject.getLong("id")
    val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
    val order = jsonObject.getInt("order")
    val audioGroups = parseAudioGroupList(jsonObject)
    val leftImageJson = jsonObject.getJSONObject("leftDialogueImage")
    val image = parseSimpleImage(leftImageJson)
    // imagesCount is read as a plain integer and is not compared with how many images were
    // actually parsed.
    val imagesCount = jsonObject.getInt("imagesCount")
    val dialogueSentencesArray = jsonObject.getJSONArray("dialogueSentences")
    val dialogueSentences = parseStringArray(dialogueSentencesArray)
    val answer = jsonObject.getString("answer")
    val additionalTermsArray = jsonObject.getJSONArray("additionalTerms")
    val additionalTerms = parseStringArray(additionalTermsArray)
    // It is read through optJSONObject, so an absent right image yields null instead of an
    // exception.
    val rightImage = parseNullableSimpleImage(jsonObject.optJSONObject("rightDialogueImage"))

    return DialogueMultipleChoiceContent(
      slideId = id,
      requiresAnswer = requiresAnswer,
      order = order,
      audioGroups = audioGroups,
      startImage = image,
      imagesCount = imagesCount,
      dialogueSentences = dialogueSentences,
      answer = answer,
      additionalTerms = additionalTerms,
      endImage = rightImage
    )
  }
}
