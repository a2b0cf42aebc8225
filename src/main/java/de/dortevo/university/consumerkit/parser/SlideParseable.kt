/*
 * Serves as the base for slide parsers that turn org.json objects into content model objects of
 * type T. Subclasses implement parse and build their result from the protected helpers here. Each
 * list helper walks its array by index and hands every element to a single-object helper, so a
 * failure on one element aborts the whole list. Keys read with getX are required and throw
 * JSONException when absent, while optX reads fall back to the defaults shown. Any helper that
 * resolves an asset goes through getAssetPath, so the parser field must be assigned before parse
 * runs.
 */
package de.dortevo.university.consumerkit.parser

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.InteractionImage
import de.dortevo.university.consumerkit.slide.common.SelectableAnswerData
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.SimpleVideo
import de.dortevo.university.consumerkit.slide.common.TextImageData
import de.dortevo.university.consumerkit.slide.common.audio.AudioData
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.dialog.ChatSide
import de.dortevo.university.consumerkit.slide.dragdrop.text.TextToTextDrag
import org.json.JSONArray
import org.json.JSONObject

@Suppress(
        "MemberVisibilityCanBePrivate",
        "TooManyFunctions"
)
abstract class SlideParseable<T : BaseContent> {

    /**
     * Only getAssetPath reads this, but every image, video and audio helper depends on it; reading
     * it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var parser: Parser

    /**
     * The id, requiresAnswer and order keys are all required, so a slide missing any of them fails
     * to parse rather than getting a default.
     */
    protected open fun parseSlideId(jsonObject: JSONObject): Long = jsonObject.getLong("id")

    protected open fun parseSlideRequiresAnswer(jsonObject: JSONObject): Boolean = jsonObject.getBoolean("requiresAnswer")

    protected open fun parseSlideOrder(jsonObject: JSONObject): Int = jsonObject.getInt("order")

    protected open fun parseSimpleImage(jsonObject: JSONObject): SimpleImage {
        val assetId = jsonObject.optLong("assetId", 0L)
        // The path lookup uses getLong, so a missing "assetId" throws here and the 0 fallback on
        // the line above never produces an image.
        val assetPath = getAssetPath(jsonObject.getLong("assetId"))
        val assetTitle = jsonObject.optString("assetTitle", "")
        val imageFlipType = getImageFlipType(jsonObject)

        return SimpleImage(
                id = assetId,
                imageSource = assetPath,
                imageDescription = assetTitle,
                flipType = imageFlipType
        )
    }

    protected open fun parseNullableSimpleImage(jsonObject: JSONObject?): SimpleImage? {
        if (jsonObject == null) return null

        // Any exception is turned into null, so a malformed optional image leaves the slide
        // without that image instead of failing the whole slide.
        return try {
            parseSimpleImage(jsonObject)
        } catch (ex: Exception) {
            null
        }
    }

    protected open fun parseInteractionImage(jsonObject: JSONObject): InteractionImage {
        // The same JSON object supplies both the interaction's own "id" and, through
        // parseSimpleImage, the image's "assetId".
        return InteractionImage(
                id = jsonObject.getLong("id"),
                image = parseSimpleImage(jsonObject),
                isSelected = jsonObject.optBoolean("expectedSelection", false)
        )
    }

    protected open fun parseTextImageData(jsonObject: JSONObject): TextImageData {
        return TextImageData(
                id = jsonObject.optLong("id", -1L),
                image = parseSimpleImage(jsonObject),
                text = jsonObject.getString("sentence")
        )
    }

    protected open fun parseTextToTextDrag(jsonObject: JSONObject): TextToTextDrag {
        return TextToTextDrag(
                id = jsonObject.getLong("id"),
                answer = jsonObject.getString("answer"),
                sentence = jsonObject.getString("sentence")
        )
    }

    protected open fun parseSimpleVideo(jsonObject: JSONObject): SimpleVideo {
        return SimpleVideo(
                videoSource = getAssetPath(jsonObject.getLong("assetId")),
                background = jsonObject.optString("background", "WHITE"),
                objectFit = jsonObject.optString("objectFit", "CONTAIN")
        )
    }

    protected open fun parseNullableSimpleVideo(jsonObject: JSONObject?): SimpleVideo? {
        if (jsonObject == null) return null

        // Like the image variant, this swallows any parse failure and yields null.
        return try {
            parseSimpleVideo(jsonObject)
        } catch (ex: Exception) {
            null
        }
    }

    private fun parseSelectableAnswerData(json: JSONObject): SelectableAnswerData {
        return SelectableAnswerData(
                json.getLong("id"),
                json.optBoolean("expectedSelection", false),
                json.getString("text")
        )
    }

    /**
     * Splits non-feedback audio from the feedback groups that parseFeedbackAudioGroupList returns,
     * so the two methods together see every entry of "audioGroups" exactly once.
     */
    protected open fun parseAudioGroupList(jsonObject: JSONObject): List<AudioGroup> {
        val audioGroups = mutableListOf<AudioGroup>()
        val oldAudios = jsonObject.optJSONArray("audios")
        val newAudioGroups = jsonObject.optJSONArray("audioGroups")

        // audio groups take precedence over the legacy audio list
        val size = newAudioGroups?.length() ?: 0

        // A non-empty "audioGroups" wins even when every entry is feedback. For example, two
        // groups with one marked FEEDBACK give a one-element list, and two FEEDBACK groups give an
        // empty list, with "audios" ignored in both cases.
        if (newAudioGroups != null && size > 0) {
            for (i in 0 until size) {
                val item = newAudioGroups.getJSONObject(i)
                if (!isFeedbackAudioGroup(item)) audioGroups.add(parseAudioGroup(item))
            }
        } else if (oldAudios != null && oldAudios.length() > 0) {
            // adapt old audio to new audio format
            audioGroups.add(AudioGroup(-1, parseOldAudioList(oldAudios), 0, 0))
        }

        return audioGroups
    }

    private fun parseAudioGroup(json: JSONObject): AudioGroup {
        // All four keys are required here, unlike the defaults used for single audio entries.
        return AudioGroup(
                id = json.getLong("id"),
                audios = parseAudioList(json.getJSONArray("audios")),
                repeat = json.getInt("repeat"),
                order = json.getInt("order")
        )
    }

    private fun parseAudioList(audios: JSONArray): List<AudioData> =
            mutableListOf<AudioData>().apply {
                for (i in 0 until audios.length()) {
                    add(parseAudio(audios.getJSONObject(i)))
                }
            }

    /**
     * Unlike the nullable image and video helpers, nothing is caught here, so a malformed audio
     * object still throws.
     */
    protected open fun parseNullableAudio(jsonObject: JSONObject?): AudioData? {
        if (jsonObject == null) return null
        return parseAudio(jsonObject)
    }

    protected open fun parseAudio(jsonObject: JSONObject): AudioData {
        // "assetTitle" is required, and the delay defaults to 1000 ms when absent.
        return AudioData(
                assetId = jsonObject.getLong("assetId"),
                assetTitle = jsonObject.getString("assetTitle"),
                file = getAssetPath(jsonObject.getLong("assetId")),
                delayAfterMs = jsonObject.optLong("delayAfterMs", 1000L)
        )
    }

    /**
     * Iterates and parses exactly like parseAudioList; the legacy entries share the current audio
     * object format.
     */
    private fun parseOldAudioList(audios: JSONArray): List<AudioData> =
            mutableListOf<AudioData>().apply {
                for (i in 0 until audios.length()) {
                    add(parseAudio(audios.getJSONObject(i)))
                }
            }

    /**
     * Has no fallback to the legacy "audios" array, so slides without "audioGroups" get an empty
     * feedback list.
     */
    protected fun parseFeedbackAudioGroupList(jsonObject: JSONObject): List<AudioGroup> {
        val audioGroups = mutableListOf<AudioGroup>()
        val newAudioGroups = jsonObject.optJSONArray("audioGroups")
        val size = newAudioGroups?.length() ?: 0

        if (newAudioGroups != null && size > 0) {
            for (i in 0 until size) {
                val item = newAudioGroups.getJSONObject(i)
                if (isFeedbackAudioGroup(item)) audioGroups.add(parseAudioGroup(item))
            }
        }

        return audioGroups
    }

    private fun isFeedbackAudioGroup(json: JSONObject): Boolean =
            json.optString("position") == "FEEDBACK"

    protected open fun parseSimpleImageList(jsonArray: JSONArray): List<SimpleImage> =
            mutableListOf<SimpleImage>().apply {
                for (i in 0 until jsonArray.length()) add(parseSimpleImage(jsonArray.getJSONObject(i)))
            }

    /**
     * Keeps null distinct from an empty array, whereas the string and int helpers below map null
     * to an empty list.
     */
    protected open fun parseNullableSimpleImageList(jsonArray: JSONArray?): List<SimpleImage>? {
        if (jsonArray == null) return null
        return parseSimpleImageList(jsonArray)
    }

    protected open fun parseInteractionImageList(jsonArray: JSONArray): List<InteractionImage> =
            mutableListOf<InteractionImage>().apply {
                for (i in 0 until jsonArray.length()) add(parseInteractionImage(jsonArray.getJSONObject(i)))
            }

    protected open fun parseTextImageDataList(jsonArray: JSONArray): List<TextImageData> =
            mutableListOf<TextImageData>().apply {
                for (i in 0 until jsonArray.length()) add(parseTextImageData(jsonArray.getJSONObject(i)))
            }

    protected open fun parseTextToTextDragList(jsonArray: JSONArray): List<TextToTextDrag> =
            mutableListOf<TextToTextDrag>().apply {
                for (i in 0 until jsonArray.length()) add(parseTextToTextDrag(jsonArray.getJSONObject(i)))
            }

    protected open fun parseStringArray(jsonArray: JSONArray?): List<String> {
        // A missing array becomes an empty list, so callers cannot tell absent from empty.
        if (jsonArray == null) return emptyList()
        return mutableListOf<String>().apply {
            for (i in 0 until jsonArray.length()) {
                add(jsonArray.getString(i))
            }
        }
    }

    protected open fun parseIntArray(jsonArray: JSONArray?): List<Int> {
        if (jsonArray == null) return emptyList()
        return mutableListOf<Int>().apply {
            for (i in 0 until jsonArray.length()) {
                add(jsonArray.getInt(i))
            }
        }
    }

    protected open fun parseSelectableAnswerDataList(jsonArray: JSONArray): List<SelectableAnswerData> =
            mutableListOf<SelectableAnswerData>().apply {
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(i)
                    add(parseSelectableAnswerData(item))
                }
            }

    /**
     * The type parameter T here is independent of the class's T, so this works for any element
     * type the supplied lambda produces.
     */
    protected open fun <T> parseJsonArray(jsonArray: JSONArray, parseObject: (JSONObject) -> T): List<T> =
            mutableListOf<T>().apply {
                for (i in 0 until jsonArray.length()) {
                    add(parseObject(jsonArray.getJSONObject(i)))
                }
            }

    protected open fun parseChatSide(chatSide: String?): ChatSide {
        // Only the exact string "RIGHT" selects the right side. Null, "LEFT", lowercase "right" or
        // any other value fall back to LEFT.
        return if (chatSide == ChatSide.RIGHT.name) ChatSide.RIGHT
        else ChatSide.LEFT
    }

    @Suppress("MagicNumber")
    protected open fun getImageFlipType(jsonObject: JSONObject): Int {
        val flipHorizontal = jsonObject.optBoolean("flipHorizontal", false)
        val flipVertical = jsonObject.optBoolean("flipVertical", false)

        // Both flags give 12, horizontal alone gives 1, vertical alone gives 2, and neither gives
        // 0. For example, flipHorizontal true with flipVertical absent yields 1.
        return if (flipHorizontal && flipVertical) 12
        else if (flipHorizontal) 1
        else if (flipVertical) 2
        else 0
    }

    /**
     * The path is the assets path, then the id, a dot and the extension looked up by the same id.
     * For example, assetsPath "/a/", id 42 and extension "png" give "/a/42.png".
     */
    protected open fun getAssetPath(assetId: Long): String =
            "${parser.parseParameters.assetsPath}${assetId}.${parser.extensionMap[assetId]}"

    /**
     * Implementations must produce the complete content object and may call any helper above, as
     * long as parser is already set.
     */
    abstract fun parse(jsonObject: JSONObject): T
}
