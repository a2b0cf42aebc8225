/*
 * Parses a match-pairs slide. It reads the shared slide fields, then turns the required
 * "sentences" array into SentencePair values through a private JSONArray extension, and adds the
 * shuffle flag and layout string. Every key is read with a get call, so none is optional and a
 * missing one throws JSONException.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.matchpairs.DragDropMatchPairsContent
import de.dortevo.university.consumerkit.slide.dragdrop.matchpairs.SentencePair
import org.json.JSONArray
import org.json.JSONObject

internal class DragDropMatchPairsParser : SlideParseable<DragDropMatchPairsContent>() {

    override fun parse(jsonObject: JSONObject): DragDropMatchPairsContent {
        val id = jsonObject.getLong("id")
        val requiresAnswer = jsonObject.getBoolean("requiresAnswer")
        val order = jsonObject.getInt("order")
        val audioGroups = parseAudioGroupList(jsonObject)
        val feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject)
        val sentencesJson = jsonObject.getJSONArray("sentences")
        val sentences = sentencesJson.parseSentences()
        val shuffleSentences = jsonObject.getBoolean("shuffleSentences")
        // The "sentenceLayout" string is stored unchanged as layoutFixedPosition.
        val sentenceLayout = jsonObject.getString("sentenceLayout")
        return DragDropMatchPairsContent(
            slideId = id,
            requiresAnswer = requiresAnswer,
            order = order,
            audioGroups = audioGroups,
            feedbackAudioGroups = feedbackAudioGroups,
            sentences = sentences,
            shuffleSentences = shuffleSentences,
            layoutFixedPosition = sentenceLayout
        )
    }

    /**
     * Each array entry must be an object with both a "sentence" and an "answer" string. Pairs keep
     * their array order, and an empty array gives an empty list.
     */
    private fun JSONArray.parseSentences(): List<SentencePair> {
        val list = mutableListOf<SentencePair>()
        for (i in 0 until this.length()) {
            val jsonObject = this.getJSONObject(i)
            list.add(
                SentencePair(
                    sentence = jsonObject.getString("sentence"),
                    answer = jsonObject.getString("answer")
                )
            )
        }
        return list
    }

}
