/*
 * Describes an on-screen keyboard: rows of letters plus, for each base letter, the accented
 * letters a long press offers. forLanguage picks Latin, Russian or Greek base rows by the
 * language's name and may add a row of extra letters. createPasswordKeyboard uses the base rows
 * only. specialLetters is looked up once, at construction, from the language name.
 */
package de.dortevo.university.consumerkit.slide.common

import de.dortevo.university.consumerkit.Configuration
import de.dortevo.university.consumerkit.consumer.Language

/**
 * On-screen keyboard: rows of letters, and per letter the special letters a long press offers.
 */
class Keyboard(val letters: List<Array<Char>>, language: String) {

    /**
     * Counts the extra-letters row too when forLanguage added one, e.g. 4 for german.
     */
    val nrOfRows: Int = letters.size
    /**
     * Width of the widest row. Latin rows give 10, the french extra row of 13 letters gives 13,
     * and Greek gives 9. maxOf throws on an empty letters list.
     */
    val maxLettersHorizontal: Int = letters.maxOf { it.size }

    /**
     * Keys whose text shift leaves as it is.
     */
    val noUpperCaseList = listOf("ß")

    /**
     * Long-press maps keyed by the base letter shown on the keyboard.
     */
    val SPANISH_SPECIAL_LETTERS = mapOf(
        'a' to arrayOf('á'), 'e' to arrayOf('é'), 'i' to arrayOf('í'), 'o' to arrayOf('ó'),
        'u' to arrayOf('ú', 'ü'), 'n' to arrayOf('ñ')
    )
    val SWEDISH_SPECIAL_LETTERS = mapOf('a' to arrayOf('å', 'ä'), 'o' to arrayOf('ö'))
    /**
     * Empty: English offers no long-press letters.
     */
    val ENGLISH_SPECIAL_LETTERS = emptyMap<Char, Array<Char>>()
    val FRENCH_SPECIAL_LETTERS = mapOf(
        'a' to arrayOf('à', 'â', 'æ'), 'c' to arrayOf('ç'), 'e' to arrayOf('é', 'è', 'ê', 'ë'),
        'i' to arrayOf('î', 'ï'), 'o' to arrayOf('ô', 'œ'), 'u' to arrayOf('ù', 'û', 'ü'), 'y' to arrayOf('ÿ')
    )
    val GERMAN_SPECIAL_LETTERS = mapOf('a' to arrayOf('ä'), 'o' to arrayOf('ö'), 'u' to arrayOf('ü'), 's' to arrayOf('ß'))
    val BRAZILIAN_SPECIAL_LETTERS = mapOf(
        'a' to arrayOf('á', 'â', 'ã', 'à'), 'c' to arrayOf('ç'), 'e' to arrayOf('é', 'ê'),
        'i' to arrayOf('í'), 'o' to arrayOf('ó', 'ô', 'õ'), 'u' to arrayOf('ú', 'ü')
    )
    val POLISH_SPECIAL_LETTERS = mapOf(
        'a' to arrayOf('ą'), 'c' to arrayOf('ć'), 'e' to arrayOf('ę'), 'l' to arrayOf('ł'), 'n' to arrayOf('ń'),
        'o' to arrayOf('ó'), 's' to arrayOf('ś'), 'z' to arrayOf('ź', 'ż')
    )
    /**
     * All keys are lowercase Greek letters found in GREEK_LETTERS. The final-sigma form ς is
     * offered from σ.
     */
    val GREEK_SPECIAL_LETTERS = mapOf(
        'α' to arrayOf('ά'), 'ε' to arrayOf('έ'), 'η' to arrayOf('ή'), 'ι' to arrayOf('ί', 'ϊ', 'ΐ'),
        'ο' to arrayOf('ό'), 'υ' to arrayOf('ύ', 'ϋ', 'ΰ'), 'ω' to arrayOf('ώ'), 'σ' to arrayOf('ς')
    )
    /**
     * Same map instance as Brazilian, so both offer identical variants.
     */
    val PORTUGUESE_SPECIAL_LETTERS = BRAZILIAN_SPECIAL_LETTERS
    /**
     * Keys are the Cyrillic е and ь from RUSSIAN_LETTERS. ъ appears in no base row and no extra
     * row.
     */
    val RUSSIAN_SPECIAL_LETTERS = mapOf('е' to arrayOf('ё'), 'ь' to arrayOf('ъ'))
    val ITALIAN_SPECIAL_LETTERS = mapOf(
        'a' to arrayOf('à'), 'e' to arrayOf('è', 'é'), 'i' to arrayOf('ì'), 'o' to arrayOf('ò'), 'u' to arrayOf('ù')
    )
    val DEFAULT_SPECIAL_LETTERS = emptyMap<Char, Array<Char>>()

    /**
     * This property must stay below the maps. Initializers run top to bottom and
     * SpecialLettersLookup receives this, so any map declared after this line would still be null
     * if it were read.
     */
    val specialLetters: Map<Char, Array<Char>> = SpecialLettersLookup(language, this).invoke()

    companion object {
        // Base rows for every language not matched in rowsFor: 10, 9 and 7 keys.
        private val LATIN_LETTERS = listOf(
            "qwertyuiop".toCharArray().toTypedArray(),
            "asdfghjkl".toCharArray().toTypedArray(),
            "zxcvbnm".toCharArray().toTypedArray()
        )
        // Used only when the name is exactly "russian": 11, 11 and 9 keys.
        private val RUSSIAN_LETTERS = listOf(
            "йцукенгшщзх".toCharArray().toTypedArray(),
            "фывапролджэ".toCharArray().toTypedArray(),
            "ячсмитьбю".toCharArray().toTypedArray()
        )
        // Used only when the name is exactly "greek": 8, 9 and 7 keys.
        private val GREEK_LETTERS = listOf(
            "ερτυθιοπ".toCharArray().toTypedArray(),
            "ασδφγηξκλ".toCharArray().toTypedArray(),
            "ζχψωβνμ".toCharArray().toTypedArray()
        )

        /**
         * The language's letters that a long press cannot reach get a row of their own, so every
         * letter of the language can be typed or dragged.
         */
        private val EXTRA_LETTERS = mapOf(
            "spanish" to "áéíóúüñ",
            "swedish" to "åäö",
            "french" to "àâçéèêëîïôùûü",
            "german" to "äöüß",
            "brazilian portuguese" to "áâãàçéêíóôõú",
            "portuguese" to "áâãàçéêíóôõú",
            "polish" to "ąćęłńóśźż",
            "russian" to "ё",
            "greek" to "άέήίόύώς",
            "italian" to "àèéìòù",
        )

        // Matches the lowercase name exactly, so "Russian" or an unknown name falls back to
        // LATIN_LETTERS.
        private fun rowsFor(language: Language) = when (language.name) {
            "russian" -> RUSSIAN_LETTERS
            "greek" -> GREEK_LETTERS
            else -> LATIN_LETTERS
        }

        fun forLanguage(language: Language): Keyboard {
            val rows = rowsFor(language)
            // A language with no entry, e.g. english, gets the base rows only. For german, the
            // result is the three Latin rows plus a row ä ö ü ß.
            val extra = EXTRA_LETTERS[language.name]
            val letters = if (extra == null) rows else rows + listOf(extra.toCharArray().toTypedArray())
            // The same name drives the rows, the extra row and the long-press map.
            return Keyboard(letters, language.name)
        }

        /**
         * The language's base rows only; its special letters are reached by long press.
         */
        fun createPasswordKeyboard(): Keyboard {
            // Uses whatever Configuration.language holds at call time, and never adds an extra
            // row.
            return Keyboard(rowsFor(Configuration.language), Configuration.language.name)
        }
    }
}
