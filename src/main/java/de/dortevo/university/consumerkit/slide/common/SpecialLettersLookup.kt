/*
 * Picks a special-letter table by language name and acts as a function object, so callers get the
 * table simply by invoking it. Each call matches the stored language string against fixed names
 * and returns the corresponding table from the given Keyboard.
 */
package de.dortevo.university.consumerkit.slide.common

internal class SpecialLettersLookup(
        private val language: String,
        private val keyboard: Keyboard
) : () -> Map<Char, Array<Char>> {

    override fun invoke(): Map<Char, Array<Char>> {
        // Matching is exact and case-sensitive, so any unlisted or differently spelled name, such
        // as "Spanish", falls through to the default table.
        return when (language) {
            "spanish" -> keyboard.SPANISH_SPECIAL_LETTERS
            "swedish" -> keyboard.SWEDISH_SPECIAL_LETTERS
            "english" -> keyboard.ENGLISH_SPECIAL_LETTERS
            "french" -> keyboard.FRENCH_SPECIAL_LETTERS
            "german" -> keyboard.GERMAN_SPECIAL_LETTERS
            "brazilian portuguese" -> keyboard.BRAZILIAN_SPECIAL_LETTERS
            "polish" -> keyboard.POLISH_SPECIAL_LETTERS
            "greek" -> keyboard.GREEK_SPECIAL_LETTERS
            "portuguese" -> keyboard.PORTUGUESE_SPECIAL_LETTERS
            "russian" -> keyboard.RUSSIAN_SPECIAL_LETTERS
            "italian" -> keyboard.ITALIAN_SPECIAL_LETTERS
            else -> { keyboard.DEFAULT_SPECIAL_LETTERS}
        }
    }
}
