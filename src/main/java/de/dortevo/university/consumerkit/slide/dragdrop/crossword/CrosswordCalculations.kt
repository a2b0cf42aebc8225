/*
 * Turns a Crossword's grid of cell strings into layout data and grading for a drag-and-drop
 * puzzle. Construction scans the grid once to size it and to collect the shuffled letters the user
 * must drag, then stamps a direction onto each LeadingLetter. The later methods rely on those
 * directions. iterateCrosswordLetters hands each filled cell to caller callbacks, and
 * getCrosswordAnswerResult grades a filled grid word by word against the same leading letters.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.crossword

import de.dortevo.university.consumerkit.slide.common.Coordinate
import de.dortevo.university.consumerkit.slide.dragdrop.crossword.LeadingLetter.Companion.HORIZONTAL_DIRECTION
import de.dortevo.university.consumerkit.slide.dragdrop.crossword.LeadingLetter.Companion.VERTICAL_DIRECTION

class CrosswordCalculations(crossword: Crossword) {
    val draggableCharacters = mutableListOf<String>()
    val leadingLetters: List<LeadingLetter> = crossword.leadingLetters
    private val elements: List<List<String?>> = crossword.elements
    /**
     * Fixed cells are keyed by the x digits followed by the y digits, so [3, 1] becomes "31";
     * isLetterFixedCharacter builds the same key.
     */
    private val fixedCharactersMap = crossword.fixedCharacters.map { "${it[0]}${it[1]}" }.toHashSet()
    val gridColumnCount: Int
    val gridRowCount: Int

    init {
        var maxX = 0
        var maxY = 0
        elements.forEachIndexed { y, items ->
            items.forEachIndexed { x, value ->
                if (!value.isNullOrBlank()) {
                    if (x > maxX) {
                        maxX = x
                    }
                    if (y > maxY) {
                        maxY = y
                    }

                    // Each non-blank cell that is not fixed adds its value to the pool, duplicates
                    // included.
                    if (!isLetterFixedCharacter(x, y)) {
                        draggableCharacters.add(value)
                    }
                }
            }
        }

        draggableCharacters.shuffle()
        // Counts are one past the largest index of any non-blank cell, not the row lengths: a
        // highest cell at x = 4 and y = 2 gives 5 columns and 3 rows, and an all-blank grid still
        // gives 1 by 1.
        gridColumnCount = maxX + 1
        gridRowCount = maxY + 1

        // Runs last because it reads elements and the full leadingLetters list. It mutates the
        // LeadingLetter objects shared with the Crossword.
        calculateLeadingLetterDirection(leadingLetters)
    }

    /**
     * Walks rows top to bottom and cells left to right, skips null or blank cells, and calls one
     * callback per remaining cell; the description is empty unless a word starts there.
     */
    fun iterateCrosswordLetters(
        onFixedLetter: (value: String, x: Int, y: Int, leadingLetterDescription: String) -> Unit,
        onEmptyLetter: (x: Int, y: Int, leadingLetterDescription: String) -> Unit
    ) {
        elements.forEachIndexed { y, items ->
            items.forEachIndexed { x, value ->
                if (!value.isNullOrBlank()) {
                    val leadingLetterDescription =
                        if (isLeadingLetter(x, y)) leadingLetterDescription(x, y) else ""
                    if (isLetterFixedCharacter(x, y)) {
                        onFixedLetter(value, x, y, leadingLetterDescription)
                    } else {
                        onEmptyLetter(x, y, leadingLetterDescription)
                    }
                }
            }
        }
    }

    fun isLetterFixedCharacter(x: Int, y: Int): Boolean {
        return fixedCharactersMap.contains("$x$y")
    }

    /**
     * Each character position of a word is located through its stored direction and read from
     * crosswordAnswer, which is indexed [y][x] and must cover every word cell or the lookup
     * throws.
     */
    fun getCrosswordAnswerResult(crosswordAnswer: ArrayList<ArrayList<String?>>): CrosswordAnswerResult {
        val finalTruthyCoordinatesList = mutableListOf<Coordinate>()
        val finalTruthyLeadingLetters = mutableListOf<LeadingLetter>()
        val truthyCoordinatesList = mutableListOf<Coordinate>()
        leadingLetters.forEach { leadingLetter ->
            var word = ""
            leadingLetter.word.forEachIndexed { index, truthyValue ->
                val coordinate = crosswordLetterCoordinate(leadingLetter, index)
                val currentValue = crosswordAnswer[coordinate.y][coordinate.x]
                // A null cell is appended as the text "null", so that word cannot match.
                word += currentValue
                // Example: "CAT" at (0, 0) going right against the row C, X, T records (0, 0) and
                // (2, 0) as correct letters, but "CXT" keeps the word out of correctWords.
                if (currentValue == truthyValue.toString()) {
                    truthyCoordinatesList.add(coordinate)
                }
            }
            if (word == leadingLetter.word) {
                finalTruthyLeadingLetters.add(leadingLetter)
            }
            // A crossing cell is recorded once for each word it belongs to, so a coordinate can
            // appear twice.
            finalTruthyCoordinatesList.addAll(truthyCoordinatesList)
            truthyCoordinatesList.clear()
        }

        return CrosswordAnswerResult(
            correctLettersList = finalTruthyCoordinatesList,
            correctWords = finalTruthyLeadingLetters
        )
    }

    private fun calculateLeadingLetterDirection(leadingLetters: List<LeadingLetter>) {
        leadingLetters.forEach { leadingLetter ->
            leadingLetter.direction = leadingLetterWordDirection(leadingLetter)
        }
    }

    /**
     * Any direction other than horizontal counts as vertical; for example, start (2, 1) with index
     * 3 going down gives (2, 4).
     */
    private fun crosswordLetterCoordinate(letter: LeadingLetter, letterIndex: Int): Coordinate {
        if (letter.direction == HORIZONTAL_DIRECTION) {
            return Coordinate(
                x = letter.xPosition + letterIndex,
                y = letter.yPosition
            )
        } else { // vertical
            return Coordinate(
                x = letter.xPosition,
                y = letter.yPosition + letterIndex
            )
        }
    }

    private fun isLeadingLetter(x: Int, y: Int): Boolean {
        leadingLetters.forEach {
            if (it.xPosition == x && it.yPosition == y) {
                return true
            }
        }
        return false
    }

    /**
     * Numbers are 1-based positions in leadingLetters, each followed by its arrow; two words
     * sharing a start cell give, for example, "1→\n3↓".
     */
    private fun leadingLetterDescription(x: Int, y: Int): String {
        var description = ""
        leadingLetters.forEachIndexed { index, letter ->
            val leadingLetterNumber = index + 1
            if (letter.xPosition == x && letter.yPosition == y) {
                if (description.isNotBlank()) {
                    description += "\n"
                }
                description += "$leadingLetterNumber"
                description += letter.direction
            }
        }
        return description
    }

    private fun leadingLetterWordDirection(
        leadingLetter: LeadingLetter
    ): String {
        // Reads the start row from xPosition for up to the word's length, clipped at the row end,
        // and drops null cells; "SUN" at (1, 0) with the row null, S, U, N yields "SUN".
        val result =
            elements[leadingLetter.yPosition]
                .slice(leadingLetter.xPosition until minOf(
                    leadingLetter.xPosition + leadingLetter.word.length,
                    elements[leadingLetter.yPosition].size
                ))
                .filterNotNull()
                .joinToString("")

        val allowIgnoreCaseOnDirectionCheck = allowIgnoreCaseOnDirectionCheck(result)

        // When the row does not spell the word, vertical is assumed without checking the column.
        return if (result.equals(leadingLetter.word, ignoreCase = allowIgnoreCaseOnDirectionCheck)) {
            HORIZONTAL_DIRECTION
        } else {
            VERTICAL_DIRECTION
        }
    }

    /**
     * Ignores case only when no word matches the result exactly but one matches it ignoring case.
     */
    private fun allowIgnoreCaseOnDirectionCheck(result: String): Boolean {
        // The exact pass covers every leading letter, so row text equal to any other word turns
        // case-insensitive matching off for this one too.
        leadingLetters.forEach {
            if (result == it.word) {
                return false
            }
        }

        leadingLetters.forEach {
            if (result.equals(it.word, ignoreCase = true)) {
                return true
            }
        }

        return false
    }
}
