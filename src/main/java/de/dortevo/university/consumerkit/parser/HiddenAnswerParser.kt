/*
 * Turns a hidden-object quiz slide JSON into HiddenObjectContent. It pairs the common slide
 * fields, an image and a text with a highlighter shape read from a nested object.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.quiz.hiddenobject.HiddenObjectContent
import de.dortevo.university.consumerkit.slide.quiz.hiddenobject.ObjectProperties
import de.dortevo.university.consumerkit.slide.common.SlideProperties
import org.json.JSONObject

class HiddenAnswerParser : SlideParseable<HiddenObjectContent>() {
  override fun parse(jsonObject: JSONObject): HiddenObjectContent {
    // The nested highlighterShape object is fetched first, so its absence fails before any other
    // field is read.
    val shapeToParse = jsonObject.getJSONObject("highlighterShape")
    val id = jsonObject.getLong("id")
    val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
    val order = jsonObject.getInt("order")
    val audioGroups = parseAudioGroupList(jsonObject)
    val imageJson = jsonObject.getJSONObject("image")
    val image = parseSimpleImage(imageJson)
    val text = jsonObject.getString("text")
    // The shape's type string and its x, y, height and width integers come from the nested object,
    // not from the slide itself.
    val type = shapeToParse.getString("type")
    val x = shapeToParse.getInt("x")
    val y = shapeToParse.getInt("y")
    val height = shapeToParse.getInt("height")
    val width = shapeToParse.getInt("width")
    val properties = ObjectProperties(type, x, y, height, width)

    // Slide properties are not read from JSON; they are always set to SlideProperties.WITH_TEXT.
    return HiddenObjectContent(
      slideId = id,
      requiresAnswer = requiresAnswer,
      order = order,
      audioGroups = audioGroups,
      image = image,
      sentence = text,
      objectProperties = properties,
      properties = SlideProperties(SlideProperties.WITH_TEXT)
    )
  }
}
