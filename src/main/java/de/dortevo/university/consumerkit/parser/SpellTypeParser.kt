/*
 * Converts a spell-type slide JSON object into SpellTypeContent. Required keys are read with get*
 * calls, which throw JSONException when the key is missing. Optional keys are read with opt*
 * calls, which return a default instead.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.spelltype.SpellTypeContent
import org.json.JSONObject

class SpellTypeParser : SlideParseable<SpellTypeContent>() {

    override fun parse(jsonObject: JSONObject): SpellTypeContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val audioGroups = parseAudioGroupList(jsonObject)
        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)
        // "question" is optional: optString returns a default rather than throwing when the key is
        // absent.
        val question = jsonObject.optString("question")
        val sentence = jsonObject.getString("sentence")
        val answer = jsonObject.getString("answer")
        // "correctVariations" is optional; optJSONArray yields null when it is absent, and that
        // null is passed straight to parseStringArray.
        val correctVariations = parseStringArray(jsonObject.optJSONArray("correctVariations"))
        // Layout comes from a top-level "layout" key here, unlike VideoSentenceSlideParser, which
        // reads it from inside a "properties" object.
        val properties = SlideProperties(jsonObject.getString("layout"))
        // optJSONObject yields null for a missing "image", which parseNullableSimpleImage accepts.
        val image = parseNullableSimpleImage(jsonObject.optJSONObject("image"))

        return SpellTypeContent(
            id,
            requiresAnswer,
            order,
            audioGroups,
            feedbackAudioGroups,
            question,
            sentence,
            answer,
            correctVariations,
            properties,
            image,
        )
    }
}
