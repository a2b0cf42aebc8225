package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.slide.dragdrop.texttoimage.DragDropTextToImageContent
import de.dortevo.university.consumerkit.slide.dragdrop.texttoimage.DragDropTextToImageProperties
import org.json.JSONObject

class DragDropTextToImageSlideParser : SlideParseable<DragDropTextToImageContent>() {
    /**
     * "images" is required: objects with the image fields ("assetId", …) and the "sentence" that
     * belongs to the image. A missing "shuffle" keeps the given order.
     */
    override fun parse(jsonObject: JSONObject): DragDropTextToImageContent {
        return DragDropTextToImageContent(
            slideId = parseSlideId(jsonObject),
            requiresAnswer = parseSlideRequiresAnswer(jsonObject),
            order = parseSlideOrder(jsonObject),
            audioGroups = parseAudioGroupList(jsonObject),
            feedbackAudioGroups = parseFeedbackAudioGroupList(jsonObject),
            textImageList = parseTextImageDataList(jsonObject.getJSONArray("images")),
            dragDropTextToImageProperties = DragDropTextToImageProperties(jsonObject.optBoolean("shuffle", false)),
        )
    }
}
