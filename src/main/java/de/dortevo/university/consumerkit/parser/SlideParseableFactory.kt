/*
 * Picks the parser for a slide JSON object by its "template" string. Each parser is created the
 * first time its template is requested and then cached per template in this factory's map, so
 * later calls reuse the same instance. get reads the template and hands it to getSlideParseable.
 * The caller then runs parse on the returned parser. A template with no matching branch is never
 * cached and throws UndefinedSlideParserException on every call.
 */
package de.dortevo.university.consumerkit.parser

import org.json.JSONObject

/**
 * returns the correct [SlideParseable] to parse the given [JSONObject]
 */
class SlideParseableFactory {
    /**
     * Template strings matched against the JSON. Lookup compares the string value, which can
     * differ from the constant's name: DRAG_DROP_MATCH_PAIRS matches "MATCH_PAIRS", DIALOG_ONLY
     * matches "DIALOGUE_ONLY" and DRAG_DROP_SENTENCES matches "DRAG_DROP_SENTENCES_V2".
     */
    companion object {
        const val PICK_ANSWER = "PICK_ANSWER"
        const val DRAG_DROP_SEQUENCE_N_RANKING = "DRAG_DROP_SEQUENCE_N_RANKING"
        const val IMAGE_SENTENCE = "IMAGE_TITLE_SENTENCE"
        const val DIALOG_MULTIPLE_CHOICE_V2 = "DIALOGUE_MULTIPLE_CHOICE_V2"
        const val DRAG_DROP_MATCH_SHAPES = "DRAG_DROP_MATCH_SHAPES"
        const val DIALOG_OPEN_QUESTION = "DIALOGUE_OPEN_QUESTION"
        const val DRAG_DROP_SEQUENCE = "DRAG_DROP_SEQUENCE"
        const val MULTIPLE_ANSWERS = "MULTIPLE_ANSWERS"
        const val MULTIPLE_CHOICE_IMAGE_SENTENCE = "MULTIPLE_CHOICE_IMAGE_SENTENCE"
        const val VIDEO_SENTENCE = "VIDEO_TITLE_SENTENCE"
        const val VIDEO_ONLY = "VIDEO_ONLY"
        const val MULTIPLE_CHOICE_TEXT = "MULTIPLE_CHOICE_TEXT"
        const val SPEECH_BUBBLE = "SPEECH_BUBBLE"
        const val DRAG_DROP_MISSING_WORDS = "DRAG_DROP_MISSING_WORDS"
        const val IMAGE_ONLY = "IMAGE_ONLY"
        const val SPELL_TYPE = "SPELL_TYPE"
        const val GAME_HIDDEN_OBJECT = "GAME_HIDDEN_OBJECT"
        const val SENTENCE_BUILDER = "SENTENCE_BUILDER"
        const val GAME_FALLING_LEAVES = "GAME_FALLING_LEAVES"
        const val DRAG_DROP_TEXT = "DRAG_DROP_TEXT"
        const val NARRATION = "NARRATION"
        const val GAME_MEMORY = "GAME_MEMORY"
        const val DRAG_DROP_SORT_WORDS = "DRAG_DROP_SORT_WORDS"
        const val GAME_WINDOW = "GAME_WINDOW"
        const val DRAG_DROP_MATCH_PAIRS = "MATCH_PAIRS"
        const val GAME_PASSWORD = "GAME_PASSWORD"
        const val DIALOG_OBJECT = "DIALOGUE_OBJECT"
        const val DRAG_AND_DROP_DIALOGUES = "DRAG_AND_DROP_DIALOGUES"
        const val COMPLETE_SENTENCE = "COMPLETE_SENTENCE"
        const val DRAG_DROP_PUZZLE = "DRAG_DROP_PUZZLE"
        const val MULTIPLE_CHOICE_IMAGES = "MULTIPLE_CHOICE_IMAGES"
        const val DRAG_DROP_LETTERS = "DRAG_DROP_LETTERS"
        const val LETTER_PRESENTATION = "LETTER_PRESENTATION"
        const val DRAG_DROP_SENTENCES = "DRAG_DROP_SENTENCES_V2"
        const val DRAG_DROP_TEXT_TO_IMAGE = "DRAG_DROP_TEXT_TO_IMAGE"
        const val FLASHCARD = "FLASHCARD"
        const val DRAG_DROP_CROSSWORDS = "DRAG_DROP_CROSSWORDS"
        const val GAME_BINGO = "GAME_BINGO"
        const val DIALOG_ONLY = "DIALOGUE_ONLY"
        const val GROUP_DIALOG = "DIALOGUE_GROUP"
    }

    /**
     * Parser cache keyed by template string, one per factory instance. Only recognized templates
     * get an entry, so it never holds more parsers than the when below has branches.
     */
    private val map: MutableMap<String, SlideParseable<*>> = mutableMapOf()

    /**
     * Only the "template" key is read here. getString throws JSONException when it is absent,
     * before any parser is looked up.
     */
    fun get(jsonObject: JSONObject): SlideParseable<*> {
        val template = jsonObject.getString("template")
        return getSlideParseable(template)
    }

    /**
     * Runs in two steps: fill the cache on a miss, then answer from the cache. The second check is
     * what separates a known template from an unknown one.
     */
    private fun getSlideParseable(template: String): SlideParseable<*> {
        if (!map.containsKey(template)) {
            // The when yields a new parser or null, and ?.let stores only non-null results. For
            // example, the first "FLASHCARD" request stores a FlashCardParser; the second skips
            // the when and returns that same object.
            when (template) {
                PICK_ANSWER -> PickAnswerParser()
                DRAG_DROP_SEQUENCE_N_RANKING -> DragDropSequenceRankingParser()
                IMAGE_SENTENCE -> ImageSentenceSlideParser()
                DIALOG_MULTIPLE_CHOICE_V2 -> DialogMultipleChoiceParser()
                SENTENCE_BUILDER -> SentenceBuilderParser()
                GAME_BINGO -> BingoGameParser()
                VIDEO_SENTENCE -> VideoSentenceSlideParser()
                DRAG_DROP_MATCH_SHAPES -> DragDropMatchShapesParser()
                DIALOG_OPEN_QUESTION -> DialogAudioMultipleChoiceParser()
                DRAG_DROP_SEQUENCE -> DragDropSequenceParser()
                MULTIPLE_ANSWERS -> MultipleAnswersParser()
                MULTIPLE_CHOICE_IMAGE_SENTENCE -> MultipleChoiceImageSentenceParser()
                VIDEO_ONLY -> VideoOnlyParser()
                MULTIPLE_CHOICE_TEXT -> MultipleChoiceTextParser()
                SPELL_TYPE -> SpellTypeParser()
                DRAG_DROP_MISSING_WORDS -> DragDropMissingWordsParser()
                IMAGE_ONLY -> ImageOnlySlideParser()
                SPEECH_BUBBLE -> SpeechBubbleParser()
                DRAG_DROP_TEXT -> DragDropTextParser()
                DRAG_DROP_LETTERS -> DragDropLettersSlideParser()
                DRAG_DROP_TEXT_TO_IMAGE -> DragDropTextToImageSlideParser()
                GAME_FALLING_LEAVES -> FallingObjectsGameParser()
                NARRATION -> NarrationParser()
                GROUP_DIALOG -> GroupDialogParser()
                GAME_MEMORY -> MemoryGameParser()
                DRAG_DROP_CROSSWORDS -> DragDropCrosswordsSlideParser()
                DRAG_DROP_SORT_WORDS -> DragDropSortWordsParser()
                GAME_WINDOW -> WindowGameParser()
                DRAG_DROP_MATCH_PAIRS -> DragDropMatchPairsParser()
                GAME_PASSWORD -> PasswordGameParser()
                DIALOG_OBJECT -> DialogImageMultipleChoiceParser()
                DRAG_AND_DROP_DIALOGUES -> DragDropDialogSlideParser()
                DRAG_DROP_PUZZLE -> DragDropPuzzleParser()
                MULTIPLE_CHOICE_IMAGES -> MultipleChoiceImagesSlideParser()
                LETTER_PRESENTATION -> LetterPresentationParser()
                DRAG_DROP_SENTENCES -> DragDropWordsSlideParser()
                GAME_HIDDEN_OBJECT -> HiddenObjectParser()
                FLASHCARD -> FlashCardParser()
                COMPLETE_SENTENCE -> CompleteSentenceParser()
                DIALOG_ONLY -> DialogOnlySlideParser()
                else -> null
            }?.let {
                map[template] = it
            }
        }
        // Values are only ever inserted non-null, so once the key is present the !! below cannot
        // throw.
        if (map.containsKey(template)) {
            return map[template]!!
        } else {
            // Reached for any template outside the when, e.g. "QUIZ" gives "Undefined parser for
            // template QUIZ". Nothing was cached, so repeating the call throws again.
            throw UndefinedSlideParserException(template)
        }
    }
}
